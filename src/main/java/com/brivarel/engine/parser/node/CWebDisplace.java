/*
 * Node that shows one child at a time. Its display stores the scroll offset and the id of the
 * shown child here, and reads the first-show flag to know when to jump to the child named by the
 * select attribute. getSelectedElement decides which child that is.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.SliderDOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebDisplaceDisplay;

/**
 * &lt;displace&gt;: children shown one at a time without dots; on its first showing it scrolls to
 * the child of its select attribute. Keeps the scroll position and the shown child's id.
 */
public class CWebDisplace extends CWebElement {

	public static TagHandler tagHandler = null;

	private int mScrollPosition;
	private String mCurrentID;
	private boolean mFirstShow = true;

	public CWebDisplace(SliderDOM dom) {
		setDOM(dom);
		setType(5);
	}

	public Object createDisplay() {
		return new CWebDisplaceDisplay();
	}

	public int getScrollposition() {
		return mScrollPosition;
	}

	public void setPosAndIndex(int scrollPosition, String id) {
		mScrollPosition = scrollPosition;
		// A null id keeps the last shown child, so an update that carries only a scroll offset
		// does not lose the selection.
		if (id != null) {
			mCurrentID = id;
		}
	}

	public boolean isFirstShow() {
		return mFirstShow;
	}

	public void setFirstShow(boolean firstShow) {
		mFirstShow = firstShow;
	}

	/**
	 * Id of the child to show first.
	 */
	public String getSelected() {
		return ((SliderDOM) mDom).select;
	}

	public CWebElement getSelectedElement() {
		// The last shown id wins over the select attribute. An id with no element, or no id at
		// all, falls back to the first child: select="b" with no element b gives child 0, and with
		// no children the result is null.
		String id = mCurrentID != null ? mCurrentID : getSelected();
		CWebElement e = id != null ? findFirstElement(id) : null;
		if (e == null && mChildren.size() > 0) {
			e = mChildren.firstElement();
		}
		return e;
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebDisplaceTagHandler();
		}
		return tagHandler;
	}
}
