/*
 * Turns an hr start tag into a CWebHr. The DOM reads the tag's attributes from the parser first,
 * then the element takes its style from the parser and its parent.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebHr of &lt;hr&gt;.
 */
public class CWebHrTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		DOM dom = new DOM();
		dom.parse(parser);
		CWebHr element = new CWebHr(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
