/*
 * Parses a style tag's attributes into a Style and wraps it in a CWebStyle with a fresh DOM. No
 * initStyle is called on that node, so it gets no style of its own.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebStyle of &lt;style&gt;: its attributes are a style entry, named by its id, that
 * joins the document's entries when the tag ends. It is not added to the tree.
 */
public class CWebStyleTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		Style style = new Style();
		style.parse(parser);
		return new CWebStyle(new DOM(), style);
	}

	public void handleEnd(CWebElement element, CWebElement parent) {
		CWebDocument root = element.getRoot();
		// When getRoot returns null, the entry is dropped without any error.
		if (root != null) {
			root.addStyleEntry(((CWebStyle) element).getEntry());
		}
	}
}
