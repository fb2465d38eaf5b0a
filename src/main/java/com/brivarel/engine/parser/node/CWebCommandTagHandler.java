/*
 * Parser callbacks for the command tag: handleStart reads the DOM attributes, builds the command
 * and resolves its style against the parent, and each text event then appends to that command's
 * label.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebCommand of &lt;command&gt;; its text is the label.
 */
public class CWebCommandTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		DOM dom = new DOM();
		dom.parse(parser);
		CWebCommand element = new CWebCommand(dom);
		element.initStyle(parser, parent);
		return element;
	}

	public void handleText(CWebElement element, String text) {
		((CWebCommand) element).appendContent(text);
	}
}
