/*
 * Scrollable section node drawn by CWebSectionDisplay. The scroll offset is kept on the element,
 * not on the display: a display stores it with setScrollposition, and a display built later reads
 * it back with getScrollposition to restore it.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebSectionDisplay;

/**
 * &lt;section&gt;: a vertically scrolled box; keeps its scroll position for a re-created display.
 */
public class CWebSection extends CWebElement {

	public static TagHandler tagHandler = null;

	/**
	 * Stays 0 until a display reports a position.
	 */
	private int mScrollPosition;

	public CWebSection(DOM dom) {
		setDOM(dom);
		setType(2);
	}

	public Object createDisplay() {
		return new CWebSectionDisplay();
	}

	public int getScrollposition() {
		return mScrollPosition;
	}

	public void setScrollposition(int scrollPosition) {
		mScrollPosition = scrollPosition;
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebSectionTagHandler();
		}
		return tagHandler;
	}
}
