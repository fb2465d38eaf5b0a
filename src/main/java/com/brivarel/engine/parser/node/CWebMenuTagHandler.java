/*
 * Turns a menu start tag into a CWebMenu. MenuDOM parses the tag's attributes first, then
 * initStyle sets the element's style from the parser and its parent.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.MenuDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebMenu of &lt;menu&gt;.
 */
public class CWebMenuTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		MenuDOM dom = new MenuDOM();
		dom.parse(parser);
		CWebMenu element = new CWebMenu(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
