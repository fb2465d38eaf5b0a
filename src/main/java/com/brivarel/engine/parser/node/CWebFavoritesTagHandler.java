/*
 * Builds favorites nodes: the category attribute is read from the start tag before the DOM parse,
 * then the node receives it along with its resolved style.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebFavorites of &lt;favorites&gt;; the stored favorites are read when it ends.
 */
public class CWebFavoritesTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		DOM dom = new DOM();
		String category = parser.getAttributeValue(null, "category");
		dom.parse(parser);
		CWebFavorites element = new CWebFavorites(dom);
		element.setCategory(category);
		element.initStyle(parser, parent);
		return element;
	}

	public void handleEnd(CWebElement element, CWebElement parent) {
		((CWebFavorites) element).loadFavorites();
		// The stored favorites are parsed first, so the base end handling runs with the loaded
		// children in place.
		super.handleEnd(element, parent);
	}
}
