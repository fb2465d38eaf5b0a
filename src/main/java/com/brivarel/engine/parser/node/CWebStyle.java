/*
 * Holds one parsed Style entry for a style tag, with an empty DOM. The entry reaches the document
 * only when CWebStyleTagHandler.handleEnd passes getEntry to the root.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * &lt;style&gt;: one named style entry; elements take it through their class attribute.
 */
public class CWebStyle extends CWebElement {

	public static TagHandler tagHandler = null;

	private Style mEntry;

	public CWebStyle(DOM dom, Style entry) {
		setType(7);
		setDOM(dom);
		mEntry = entry;
	}

	public Style getEntry() {
		return mEntry;
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebStyleTagHandler();
		}
		return tagHandler;
	}
}
