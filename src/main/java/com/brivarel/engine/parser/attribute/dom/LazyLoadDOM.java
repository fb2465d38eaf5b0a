/*
 * Registers maxsize ahead of DOM's names in its own static table, so maxsize is slot 0 and DOM's
 * id is slot 1.
 */
package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;

/**
 * <p>Description: lazyload 属性表</p>
 * maxsize is the number of children kept; -1 when missing or not an integer.
 */
public class LazyLoadDOM extends DOM {
	private static AttrParser mParser = null;

	public int maxSize;

	/**
	 * The table is built on the first instance; every later instance reuses it.
	 */
	public LazyLoadDOM() {
		if (mParser == null) {
			mParser = new AttrParser();
			init(mParser);
		}
	}

	protected void init(AttrParser parser) {
		parser.registerName("maxsize");
		super.init(parser);
	}

	public void parse(KXmlParser kParser) {
		mParser.initValues(kParser);

		parse(mParser, 0);
	}

	protected void parse(AttrParser parser, int currentIndex) {
		int index = currentIndex;
		this.maxSize = parser.getIntValue(index++);

		super.parse(parser, index);
	}
}
