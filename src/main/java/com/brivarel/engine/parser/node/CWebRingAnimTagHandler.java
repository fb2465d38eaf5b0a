/*
 * Turns a ringanim start tag into a CWebRingAnim. The type attribute must equal "failed" exactly,
 * so a missing value or a differently cased one gives the normal ring.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebRingAnim of &lt;ringanim&gt;.
 */
public class CWebRingAnimTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		DOM dom = new DOM();
		boolean failed = "failed".equals(parser.getAttributeValue(null, "type"));
		dom.parse(parser);
		CWebRingAnim element = new CWebRingAnim(dom);
		element.setFailed(failed);
		element.initStyle(parser, parent);
		return element;
	}
}
