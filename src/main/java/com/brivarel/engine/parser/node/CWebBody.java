/*
 * Extends CWebDiv and sets type 1 after the div constructor, so the body's type replaces any type
 * that constructor set.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * &lt;body&gt;: the page's top box, drawn as a div.
 */
public class CWebBody extends CWebDiv {

	public static TagHandler tagHandler = null;

	public CWebBody(DOM dom) {
		super(dom);
		setType(1);
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebBodyTagHandler();
		}
		return tagHandler;
	}
}
