/*
 * Builds displace nodes from displace start tags: it reads a SliderDOM, whose select attribute
 * names the child shown first, creates the node and resolves its style.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.SliderDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebDisplace of &lt;displace&gt;.
 */
public class CWebDisplaceTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		SliderDOM dom = new SliderDOM();
		dom.parse(parser);
		CWebDisplace element = new CWebDisplace(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
