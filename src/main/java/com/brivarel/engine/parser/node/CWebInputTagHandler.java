/*
 * Turns an input start tag into a CWebInput built on its parsed InputDOM. saveContent runs last,
 * after initStyle, so it sees the element with both its attributes and its style set.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebInput of &lt;input&gt;.
 */
public class CWebInputTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		InputDOM dom = new InputDOM();
		dom.parse(parser);
		CWebInput element = new CWebInput(dom);
		element.initStyle(parser, parent);
		element.saveContent();
		return element;
	}
}
