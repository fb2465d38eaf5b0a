/*
 * Builds cover flow nodes: handleStart parses a CoverFlowDOM from the start tag, creates the node
 * and resolves its style against the parent; end and text events use TagHandler's own handling.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.CoverFlowDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebCoverFlow of &lt;coverflow&gt;.
 */
public class CWebCoverFlowTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		CoverFlowDOM dom = new CoverFlowDOM();
		dom.parse(parser);
		CWebCoverFlow element = new CWebCoverFlow(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
