/*
 * Reuses CWebTextDisplay's drawing and only swaps its content for the ButtonDOM value; a null
 * value is shown as an empty string.
 */
package com.brivarel.engine.render.control;

import com.brivarel.engine.parser.attribute.dom.ButtonDOM;

/**
 * A <button>: its value drawn as text in the button's style; a click runs the button's onclick.
 */
public class CWebButtonDisplay extends CWebTextDisplay {

	protected String getContent() {
		String value = ((ButtonDOM) mDocument.getDOM()).value;
		return value == null ? "" : value;
	}
}
