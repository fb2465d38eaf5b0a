/*
 * Text node. CWebTextTagHandler feeds each text chunk into appendContent, which collapses white
 * space and joins the chunks. getContent trims on read, and getValue answers value and text with
 * that result before it defers to the superclass.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.base.IllegalFormatException;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebTextDisplay;

/**
 * &lt;a&gt; and &lt;p&gt;: a run of text; a link is text with a click action.
 */
public class CWebText extends CWebElement {

	public static TagHandler tagHandler = null;

	private String mContent;

	public CWebText(DOM dom) {
		setDOM(dom);
		setType(10);
	}

	public Object createDisplay() {
		return new CWebTextDisplay();
	}

	/**
	 * Runs of white space become one space, as in HTML.
	 */
	void appendContent(String text) {
		text = text.replaceAll("\\s+", " ");
		// Chunks are joined without a separator, so "a  b" followed by " c" becomes "a b c"; only
		// the whole text is trimmed later, so spaces between chunks are kept.
		mContent = mContent == null ? text : mContent + text;
	}

	/**
	 * The text without leading and trailing space; null when there is none.
	 */
	public String getContent() {
		// Content made only of spaces trims to an empty string, not to null.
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
			tagHandler = new CWebTextTagHandler();
		}
		return tagHandler;
	}
}
