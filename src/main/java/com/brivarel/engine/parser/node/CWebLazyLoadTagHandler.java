/*
 * Turns a lazyload start tag into a CWebLazyLoad. LazyLoadDOM reads the attributes from the parser
 * first, then the element takes its style from the parser and its parent.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.LazyLoadDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebLazyLoad of &lt;lazyload&gt;.
 */
public class CWebLazyLoadTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		LazyLoadDOM dom = new LazyLoadDOM();
		dom.parse(parser);
		CWebLazyLoad element = new CWebLazyLoad(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
