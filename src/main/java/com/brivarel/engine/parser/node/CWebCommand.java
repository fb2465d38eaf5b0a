/*
 * Menu command node filled by its tag handler: text pieces arrive one at a time through
 * appendContent, and getContent gives the trimmed joined text as the label, or the DOM title when
 * no text came.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * &lt;command&gt;: a labelled command of a menu; its click action runs when chosen. Not drawn by itself.
 */
public class CWebCommand extends CWebElement {

	public static TagHandler tagHandler = null;

	private String mContent;

	public CWebCommand(DOM dom) {
		setDOM(dom);
		setType(9);
	}

	void appendContent(String text) {
		// Pieces are joined in order, so "Sa" followed by "ve" gives "Save"; the first piece
		// replaces the initial null.
		mContent = mContent == null ? text : mContent + text;
	}

	/**
	 * The label: the text, else the title.
	 */
	public String getContent() {
		return mContent != null ? mContent.trim() : mDom.title;
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebCommandTagHandler();
		}
		return tagHandler;
	}
}
