/*
 * Turns a section start tag into a CWebSection. A plain DOM parses the attributes first, then
 * initStyle applies the style from the parser and its parent.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebSection of &lt;section&gt;.
 */
public class CWebSectionTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		DOM dom = new DOM();
		dom.parse(parser);
		CWebSection element = new CWebSection(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
