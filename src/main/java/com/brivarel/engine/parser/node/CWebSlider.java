/*
 * Slider node whose state outlives its display. A display reports its scroll offset and the id of
 * the shown child through setPosAndIndex. When a display is rebuilt, getSelectedElement turns that
 * id back into an element.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.SliderDOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebSliderDisplay;

/**
 * &lt;slider&gt;: children shown one at a time, with navigation dots; keeps the scroll position and
 * the id of the shown child for a re-created display.
 */
public class CWebSlider extends CWebElement {

	public static TagHandler tagHandler = null;

	private int mScrollPosition;
	/**
	 * Null until a display reports a child; while it is null, the select attribute decides which
	 * child is shown.
	 */
	private String mCurrentID;

	public CWebSlider(SliderDOM dom) {
		setDOM(dom);
		setType(4);
	}

	public Object createDisplay() {
		return new CWebSliderDisplay();
	}

	public int getScrollposition() {
		return mScrollPosition;
	}

	/**
	 * A null id keeps the child last reported.
	 */
	public void setPosAndIndex(int scrollPosition, String id) {
		mScrollPosition = scrollPosition;
		if (id != null) {
			mCurrentID = id;
		}
	}

	/**
	 * The shown child: the one last reported, else the select attribute's, else the first.
	 */
	public CWebElement getSelectedElement() {
		String id = mCurrentID != null ? mCurrentID : ((SliderDOM) mDom).select;
		// When findFirstElement returns null, because the id matches no element, the first child
		// is used instead. A slider with no children yields null.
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
			tagHandler = new CWebSliderTagHandler();
		}
		return tagHandler;
	}
}
