/*
 * Hooks M2Parser calls for each tag; unlike TagHandler, all three are abstract, so every handler
 * must implement text and end handling.
 */
package com.brivarel.engine.parser.core;

/**
 * Builds plain objects for M2Parser; the services give a table of these to parse their feeds.
 */
public abstract class Tag2Handler {

	/**
	 * Creates the object of the start tag; param is the enclosing object, null for the outermost.
	 */
	public abstract Object handleStart(KXmlParser parser, Object param);

	public abstract void handleText(Object param, String txt);

	public abstract void handleEnd(Object param, Object parent);
}
