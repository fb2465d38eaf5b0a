/*
 * Type 13 element drawn by a CWebButtonDisplay. Its ButtonDOM value answers getValue for the key
 * "value", and any other request falls through to CWebElement.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.base.IllegalFormatException;
import com.brivarel.engine.parser.attribute.dom.ButtonDOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebButtonDisplay;

/**
 * &lt;button&gt;: its value is the label and the value it gives.
 */
public class CWebButton extends CWebElement {

	public static TagHandler tagHandler = null;

	public CWebButton(ButtonDOM dom) {
		setDOM(dom);
		setType(13);
	}

	public Object createDisplay() {
		return new CWebButtonDisplay();
	}

	protected Object getValue(Object caller, Object param) throws IllegalFormatException {
		// Compared with equals on the literal, so a null param or any other key goes to the base
		// class.
		if ("value".equals(param)) {
			return ((ButtonDOM) mDom).value;
		}
		return super.getValue(caller, param);
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebButtonTagHandler();
		}
		return tagHandler;
	}
}
