/*
 * Builds count nodes from count start tags by reading a CountDOM instead of the plain text DOM;
 * text events are handled by the inherited CWebTextTagHandler code.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.CountDOM;
import com.brivarel.engine.parser.core.KXmlParser;

/**
 * Creates the CWebCount of &lt;count&gt;; its text is the value counted to.
 */
public class CWebCountTagHandler extends CWebTextTagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		CountDOM dom = new CountDOM();
		dom.parse(parser);
		CWebCount element = new CWebCount(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
