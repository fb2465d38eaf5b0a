/*
 * Displays a div or form element as a container whose layout manager is chosen from the style's
 * layout code each time it is validated, and whose clicks, holds and focus events go to the
 * document. Divs with ID "menu" or "menu_item" inside another such div keep one focused item.
 * itemChanged moves focus to the item and remembers the sibling that lost it, and onGesture either
 * hands focus back to that sibling or drops it.
 */
package com.brivarel.engine.render.control;

import com.brivarel.engine.parser.node.CWebDiv;
import com.brivarel.engine.parser.node.CWebForm;
import com.brivarel.engine.render.core.AbsoluteLayout;
import com.brivarel.engine.render.core.BoxLayout;
import com.brivarel.engine.render.core.Command;
import com.brivarel.engine.render.core.CommandListener;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.FlowLayout;
import com.brivarel.engine.render.core.GridLayout;
import com.brivarel.engine.render.core.LayoutManager;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.engine.render.core.NatureLayout;

public class CWebDivDisplay extends Component implements CommandListener {
	private boolean isLabel;
	private boolean isMenu;
	/**
	 * Sibling menu item that lost focus in itemChanged, given focus back by onGesture.
	 */
	private Component lastFocus = null;
	
	/**
	 * Child count when the layout manager was last chosen; a different count forces a new manager.
	 */
	private int mChildrenNumber;
	
	private static final String MENU = "menu";
	private static final String MENU_ITEM = "menu_item";
    public boolean init() {
    	mChildrenNumber = 0;
    	// Only focusable documents register this display as their command listener.
    	if(mDocument.isFocusable()) {
    		setCommandListener(this);
    	}
    	setPrefSize(mStyle.width, mStyle.height);
    	String curId = mDocument.getID();
    	isMenu = MENU.equals(curId) || MENU_ITEM.equals(curId);
    	// Forms skip the label and selected checks; a label or a selected div takes focus at once.
    	if (!(mDocument instanceof CWebForm)) {
    		isLabel = ((CWebDiv)mDocument).isLabel();
    		if (isLabel || ((CWebDiv) mDocument).isSelected()) {
    			setFocus(true);
    		}
    	}
        return true;
    }
    
    /**
     * Clears the screen reference while all children are removed, then restores it.
     */
    public void releaseChildren() {
    	MScreen screen = getScreen();
		setScreen(null);
		removeAll();
		setScreen(screen);
    }
    
    public void refresh(Object data, Object param) {
    	// A non-null refresh aimed at this document re-reads the preferred size from the style and
    	// lays out again; any other refresh goes to the base class.
    	if (data != null && param == mDocument) {
			setPrefSize(mStyle.width, mStyle.height);
			invalidate();
			repaint();
    	}
    	else {
    		super.refresh(data, param);
    	}
    }
    
	private void initLayoutManager() {
		// Layout code 8201 leaves the current manager untouched. Otherwise a new manager is built
		// when the current one is the absolute layout or the child count changed; with no children
		// only the count is recorded.
		if(mStyle.layout != 8201) {
			LayoutManager manager = getLayoutManager();
			int curChildrenNumber = countComponents();
			if (manager == AbsoluteLayout.instance || mChildrenNumber !=  curChildrenNumber) {
				mChildrenNumber = curChildrenNumber;
				if(mChildrenNumber != 0) {
					LayoutManager newManager;
					switch (mStyle.layout) {
						case 8201:
							newManager = AbsoluteLayout.instance;
							break;
						case 8202:
							newManager  = new BoxLayout(0);
							break;
						case 8205:
							newManager = new NatureLayout();
							break;
						case 8204:
							MScreen screen = getScreen();
							int SCRW = screen.getWidth();
							int column;
							// Grid uses 2 columns on screens up to 200 wide and 3 otherwise, with
							// enough rows for every child: 7 children in 3 columns need 3 rows.
							if (SCRW <= 200) {
								column = 2;
							} else if ((200 < SCRW) && (SCRW <= 240)) {
								column = 3;
							} else if ((SCRW > 240) && (SCRW <= 360)) {
								column = 3;
							} else {
								column = 3;
							}
							int row = mChildrenNumber / column;
							row = (mChildrenNumber % column) == 0 ? row : ++row;
							newManager = new GridLayout(row, column ,0,0);
							break;
						case 8206:
							newManager = new FlowLayout();
							break;
						default:
							newManager  = new BoxLayout(1);
							break;
					}
					setLayoutManager(newManager);
				}
			}
		}
	}
	
    /**
     * The manager is chosen before the base layout runs, so that layout pass uses it.
     */
    public void validate() {
    	initLayoutManager();
    	super.validate();
    }
	/**
	 * Repaints for the click and returns whatever the document's click handler returns.
	 */
	public boolean onCommand(Command cmd, Component cmp) {
		
		repaint();
		return mDocument.onClick();
	}

	public boolean onHold(Command cmd, Component cmp) {
		
		return mDocument.onHold();
	}
	
	public boolean onFocus(Command cmd, Component cmp) {
		return mDocument.onFocus();
	}

	public void setRealVisible(boolean visible) {
		super.setRealVisible(visible);
		if (visible) {
			((CWebDiv)mDocument).handleShowing();
		}
	}

	public void itemChanged() {
		CWebDivDisplay parentDiv = null;
			if (mParent != null && mParent instanceof CWebDivDisplay) {
				parentDiv = (CWebDivDisplay) mParent;
			}
			Component cmp;
			// A menu item inside a menu takes focus and clears it from the first other focused
			// child of the parent, scanning only as many children as the parent counted when it
			// last chose its layout.
			if (isMenu && parentDiv != null && parentDiv.isMenu) {
				setFocus(true);
				for (int i = 0; i < parentDiv.mChildrenNumber; i++) {
					cmp = parentDiv.mChildren.elementAt(i);
					if(cmp != null
							&& cmp.isOnFocus() && !cmp.equals(this)) {
						cmp.setFocus(false);
						lastFocus = cmp;
						break;
					}
				}
			}
			else
			{
					super.itemChanged();
			}
			// Labels take focus again whichever branch ran.
			if(isLabel) {
				setFocus(true);
			}
	}
	
    public boolean onGesture(int event,int param){
		CWebDivDisplay parentDiv = null;
		if (mParent != null && mParent instanceof CWebDivDisplay) {
			parentDiv = (CWebDivDisplay) mParent;
		}
         if(isMenu && parentDiv!=null && parentDiv.isMenu)
         {
			// Events 23, 24, 25 and 28 give focus back to the remembered sibling and are consumed;
			// the screen focus is cleared before it is set again.
			if(event == 25 || event == 24 || event == 28|| event == 23)
			{
				if (lastFocus != null) { 
					setFocus(false);
					mScreen.setFocus(null);
					mScreen.setFocus(lastFocus);
					lastFocus = null;
				}
				return true;
			}
			else if (event == 22 ) {
				// Event 22 takes focus away from the remembered sibling and focuses this item, and
				// the event still reaches the base handler.
				if (lastFocus != null) {
					lastFocus.setFocus(false);
					lastFocus = null;
				}
				mScreen.setFocus(null);
				mScreen.setFocus(this);
			}
        }
        return super.onGesture(event,param);
    }
}
