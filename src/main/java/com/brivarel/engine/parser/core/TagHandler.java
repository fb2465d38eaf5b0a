/*
 * Each element class keeps one static handler made by its initTagHandler. handleStart reads the
 * tag's attributes into a DOM before building the element.
 */
package com.brivarel.engine.parser.core;

import com.brivarel.engine.parser.node.CWebElement;

/**
 * Builds one kind of {@link CWebElement} for MParser: the element on its start tag, its text, and
 * its joining to the parent on its end tag.
 */
public abstract class TagHandler {

	/**
	 * Creates the element of the start tag the parser stands on; null ignores the tag.
	 */
	public abstract CWebElement handleStart(KXmlParser parser, CWebElement parent);

	/**
	 * Text inside the element; dropped unless the element keeps text.
	 */
	public void handleText(CWebElement element, String text) {
	}

	/**
	 * The element is complete: it is given to its parent, which may refuse it.
	 */
	public void handleEnd(CWebElement element, CWebElement parent) {
		// The root has no parent, so it is left unattached here.
		if (parent != null) {
			parent.addChild(element.getID(), element);
		}
	}
}
