/*
 * Holds the elements of a lazy-load document in a container that borrows its parent's layout
 * manager and, when it has no size of its own, its parent's preferred size. A refresh carrying
 * "deleteElement" for its own document takes the removed elements from the document one by one and
 * drops their displays. Exceptions during validate are caught, so layout errors do not propagate.
 */
package com.brivarel.engine.render.control;

import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebLazyLoad;
import com.brivarel.engine.render.core.AbsoluteLayout;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.LayoutManager;
import com.brivarel.util.L;

public class CWebLazyLoadDisplay extends Component {
	
    /**
     * Stays 0 in this class, so any non-zero child count counts as a change.
     */
    private int mChildrenNumber;
	
    public CWebLazyLoadDisplay(){
		
	}
	
	public boolean init() {
		setPrefSize(mStyle.width, mStyle.height);
		return true;
	}
	
	private void initLayoutManager() {
        if(mStyle.layout != 8201) {
            LayoutManager manager = getLayoutManager();
            int curChildrenNumber = countComponents();
            // The parent's manager instance itself is shared, except an absolute layout, which is
            // never copied.
            if (manager == AbsoluteLayout.instance || mChildrenNumber !=  curChildrenNumber) {
            	// 沿用父容器的布局
            	if(mParent != null && !(mParent.getLayoutManager() instanceof AbsoluteLayout))
            		setLayoutManager(mParent.getLayoutManager());
            }
        }
    }
	
    public void validate() {
    	initLayoutManager();
    	// Exceptions from the base layout are swallowed and logged only when debug logging is on.
    	try{
    		super.validate();
    	}
    	catch(Exception e) {
    		if(L.DEBUG) {
    			L.d("CWebLazyLoadDisplay", "throw exception" + e);
    		}
    	}
    }
	
	public void refresh(Object data, Object param) {
		if("deleteElement".equals(data)) {
			if(param == mDocument) {
				// removeElement(null) gives the first removed element, and each call with the
				// previous one gives the next, until null ends the loop.
				for(CWebElement element = ((CWebLazyLoad) mDocument).removeElement(null);element != null;
				element = ((CWebLazyLoad) mDocument).removeElement(element)) {
					if(element.getDisplay() != null) {
						Component cmp = (Component) element.getDisplay();
						// Displays are removed from the parent when it holds them (a slider
						// whose content this is), otherwise from this container. The owner is
						// laid out and repainted once, after the loop.
						if(mParent == null || !mParent.remove(cmp)) {
							remove(cmp);
						}
					}
				}
				if(mParent != null) {
					mParent.invalidate();
					mParent.repaint();
				}
				else {
					invalidate();
					repaint();
				}
				return;
			}
		}
		super.refresh(data, param);
	}
	/**
	 * A negative or AUTO width falls back to the parent's preferred width, or to AUTO when there
	 * is no parent.
	 */
	public int getPrefWidth()
	{
		int pw = mPrefWidth;
		if(pw < 0 || pw == AUTO) {
			Component parent = getParent();
			if(parent != null)
			{
				pw = parent.getPrefWidth();
			}
			else
			{
				pw = AUTO;
			}
		}
		
		return pw;
	
	}
	
	/**
	 * Same fallback as getPrefWidth, for the height.
	 */
	public int getPrefHeight()
	{
		int ph = mPrefHeight;
		if(ph < 0 || ph == AUTO) {
			Component parent = getParent();
			if(parent != null)
			{
				ph = parent.getPrefHeight();
			}
			else
			{
				ph = AUTO;
			}
		}
		
		return ph;
	}
}
