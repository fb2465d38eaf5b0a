package com.brivarel.engine.parser.core;

/**
 * The XML pull parser the engine reads pages and feeds with: the kxml2 parser under the engine's
 * own name.
 */
public class KXmlParser extends org.kxml2.io.KXmlParser {
}
