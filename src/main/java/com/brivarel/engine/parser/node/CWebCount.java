/*
 * Count dial node: a CWebText whose attributes come from a CountDOM and whose display is a
 * CWebCountDisplay, with type 20 and one tag handler shared by every count element once
 * initTagHandler has created it.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.CountDOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebCountDisplay;

/**
 * &lt;count&gt;: a dial counting up to its text (CountDOM: type, totaltime, period).
 */
public class CWebCount extends CWebText {

	public static TagHandler tagHandler = null;

	public CWebCount(CountDOM dom) {
		super(dom);
		setType(20);
	}

	public Object createDisplay() {
		return new CWebCountDisplay();
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebCountTagHandler();
		}
		return tagHandler;
	}
}
