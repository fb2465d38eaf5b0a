/*
 * Builds the page root from the mxml start tag: it parses the plain DOM, creates the document node
 * and resolves its style against whatever parent the parser passes.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebDocument of &lt;mxml&gt;.
 */
public class CWebDocumentTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		DOM dom = new DOM();
		dom.parse(parser);
		CWebDocument element = new CWebDocument(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
