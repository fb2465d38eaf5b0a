/*
 * Type 6 element whose TagHandler is the single static one that initTagHandler creates on first
 * call and every instance returns.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * &lt;action&gt;: holds the page's action items; not drawn.
 */
public class CWebAction extends CWebElement {

	public static TagHandler tagHandler = null;

	public CWebAction(DOM dom) {
		setDOM(dom);
		setType(6);
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebActionTagHandler();
		}
		return tagHandler;
	}
}
