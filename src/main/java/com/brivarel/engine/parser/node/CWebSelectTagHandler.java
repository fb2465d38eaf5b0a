/*
 * Turns a select start tag into a CWebSelect over its parsed SelectDOM, then styles it from the
 * parser and its parent. The options that CWebSelectDisplay lists are read from the select element
 * itself.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.SelectDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebSelect of &lt;select&gt;.
 */
public class CWebSelectTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		SelectDOM dom = new SelectDOM();
		dom.parse(parser);
		CWebSelect element = new CWebSelect(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
