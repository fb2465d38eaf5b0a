/*
 * Builds form nodes from form start tags: it parses the plain DOM, creates the form, which
 * replaces the div's type 3 with 16, and resolves its style.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebForm of &lt;form&gt;.
 */
public class CWebFormTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		DOM dom = new DOM();
		dom.parse(parser);
		CWebForm element = new CWebForm(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
