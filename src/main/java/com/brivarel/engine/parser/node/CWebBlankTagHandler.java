/*
 * Same steps for both tags: common DOM attributes, a new CWebBlank, then initStyle with the parser
 * and parent.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebBlank of &lt;br&gt; and &lt;blank&gt;.
 */
public class CWebBlankTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		DOM dom = new DOM();
		dom.parse(parser);
		CWebBlank element = new CWebBlank(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
