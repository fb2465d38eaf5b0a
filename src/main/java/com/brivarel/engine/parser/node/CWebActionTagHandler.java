/*
 * Parses only the common DOM attributes, wraps them in a CWebAction and runs initStyle before
 * returning it to the parser.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebAction of &lt;action&gt;.
 */
public class CWebActionTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		DOM dom = new DOM();
		dom.parse(parser);
		CWebAction element = new CWebAction(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
