/*
 * Option node that carries only its OptionDOM; its text is gathered by CWebOptionTagHandler. That
 * handler is created on the first initTagHandler call, so getTagHandler returns null before that
 * call.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.OptionDOM;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * &lt;option&gt;: one choice of a select, its name in OptionDOM.mContent; not drawn.
 */
public class CWebOption extends CWebElement {

	public static TagHandler tagHandler = null;

	public CWebOption(OptionDOM dom) {
		setDOM(dom);
		setType(32);
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebOptionTagHandler();
		}
		return tagHandler;
	}
}
