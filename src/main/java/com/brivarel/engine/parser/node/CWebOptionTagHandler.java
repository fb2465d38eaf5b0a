/*
 * Turns an option start tag into a CWebOption and collects each text chunk into its OptionDOM.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.OptionDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebOption of &lt;option&gt;; its trimmed text is the option's name.
 */
public class CWebOptionTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		OptionDOM dom = new OptionDOM();
		dom.parse(parser);
		CWebOption element = new CWebOption(dom);
		element.initStyle(parser, parent);
		return element;
	}

	public void handleText(CWebElement element, String text) {
		OptionDOM dom = (OptionDOM) element.getDOM();
		String s = text.trim();
		// Each chunk is trimmed before it is joined, so " A " followed by "B" gives "AB"; spaces
		// between chunks are lost.
		dom.mContent = dom.mContent == null ? s : dom.mContent + s;
	}
}
