/*
 * Type 8 element whose ActionDOM holds the action's fields; like the other node classes it shares
 * one lazily created static TagHandler.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.ActionDOM;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * &lt;item&gt;: one action (type, actor, href, param) that ActionParser runs by its id; not drawn.
 */
public class CWebActionItem extends CWebElement {

	public static TagHandler tagHandler = null;

	public CWebActionItem(ActionDOM dom) {
		setDOM(dom);
		setType(8);
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebActionItemTagHandler();
		}
		return tagHandler;
	}
}
