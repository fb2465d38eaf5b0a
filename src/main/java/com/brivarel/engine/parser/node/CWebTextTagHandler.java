/*
 * Turns an a or p start tag into a CWebText with its parsed DOM and style. Each text chunk the
 * parser reports goes to appendContent, which collapses its white space.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebText of &lt;a&gt; and &lt;p&gt;; text is appended to the element.
 */
public class CWebTextTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		DOM dom = new DOM();
		dom.parse(parser);
		CWebText element = new CWebText(dom);
		element.initStyle(parser, parent);
		return element;
	}

	public void handleText(CWebElement element, String text) {
		((CWebText) element).appendContent(text);
	}
}
