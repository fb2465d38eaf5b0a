/*
 * Type 11 element that returns a new CWebBlankDisplay from each createDisplay call; one static
 * handler, made on the first initTagHandler, serves both tags.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebBlankDisplay;

/**
 * &lt;br&gt; and &lt;blank&gt;: an empty gap.
 */
public class CWebBlank extends CWebElement {

	public static TagHandler tagHandler = null;

	public CWebBlank(DOM dom) {
		setDOM(dom);
		setType(11);
	}

	public Object createDisplay() {
		return new CWebBlankDisplay();
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebBlankTagHandler();
		}
		return tagHandler;
	}
}
