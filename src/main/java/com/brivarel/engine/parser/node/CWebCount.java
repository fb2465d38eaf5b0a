package com.brivarel.engine.parser.node;

import com.brivarel.engine.base.IllegalFormatException;
import com.brivarel.engine.parser.attribute.dom.CountDOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebCountDisplay;

/**
 * &lt;count&gt;: a dial counting up to its text (CountDOM: type, totaltime, period).
 */
public class CWebCount extends CWebElement {

	public static TagHandler tagHandler = null;

	private String mContent;

	public CWebCount(CountDOM dom) {
		setDOM(dom);
		setType(20);
	}

	public Object createDisplay() {
		return new CWebCountDisplay();
	}

	/**
	 * Runs of white space become one space, as in HTML.
	 */
	void appendContent(String text) {
		text = text.replaceAll("\\s+", " ");
		mContent = mContent == null ? text : mContent + text;
	}

	/**
	 * The text without leading and trailing space; null when there is none.
	 */
	public String getContent() {
		return mContent != null ? mContent.trim() : null;
	}

	/**
	 * "value" and "text" give the text.
	 */
	protected Object getValue(Object caller, Object param) throws IllegalFormatException {
		if ("value".equals(param) || "text".equals(param)) {
			return getContent();
		}
		return super.getValue(caller, param);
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
