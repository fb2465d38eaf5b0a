/*
 * Turns an img start tag into a CWebImage. ImageDOM reads src and the other attributes first, then
 * the element takes its style from the parser and its parent.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.ImageDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebImage of &lt;img&gt;.
 */
public class CWebImageTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		ImageDOM dom = new ImageDOM();
		dom.parse(parser);
		CWebImage element = new CWebImage(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
