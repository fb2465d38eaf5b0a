/*
 * Reads the tag's attributes into a fresh ActionDOM before building the item, then runs initStyle
 * with the parser and parent.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.ActionDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebActionItem of &lt;item&gt; (an action).
 */
public class CWebActionItemTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		ActionDOM dom = new ActionDOM();
		dom.parse(parser);
		CWebActionItem element = new CWebActionItem(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
