/*
 * Reads the tag into a ButtonDOM, whose value CWebButton later reports, then builds and styles the
 * button.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.ButtonDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebButton of &lt;button&gt;.
 */
public class CWebButtonTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		ButtonDOM dom = new ButtonDOM();
		dom.parse(parser);
		CWebButton element = new CWebButton(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
