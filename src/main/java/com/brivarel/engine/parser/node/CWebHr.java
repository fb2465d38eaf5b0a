/*
 * Parse-tree node for a horizontal rule, drawn by a CWebHrDisplay. Its shared tag handler is
 * created on the first initTagHandler call, so getTagHandler returns null until that call.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebHrDisplay;

/**
 * &lt;hr&gt;: a horizontal rule.
 */
public class CWebHr extends CWebElement {

	public static TagHandler tagHandler = null;

	public CWebHr(DOM dom) {
		setDOM(dom);
		setType(19);
	}

	public Object createDisplay() {
		return new CWebHrDisplay();
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebHrTagHandler();
		}
		return tagHandler;
	}
}
