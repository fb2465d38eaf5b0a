/*
 * Reads only the common DOM attributes, builds the CWebBody from them and runs initStyle before
 * handing it back.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebBody of &lt;body&gt;.
 */
public class CWebBodyTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		DOM dom = new DOM();
		dom.parse(parser);
		CWebBody element = new CWebBody(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
