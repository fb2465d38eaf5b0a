/*
 * Builds div nodes from div start tags: it parses the plain DOM, creates the node and resolves its
 * style against the parent element's style.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebDiv of &lt;div&gt;.
 */
public class CWebDivTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		DOM dom = new DOM();
		dom.parse(parser);
		CWebDiv element = new CWebDiv(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
