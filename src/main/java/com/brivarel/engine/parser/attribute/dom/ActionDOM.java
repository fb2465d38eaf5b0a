/*
 * Reads an action item's attributes through one static AttrParser shared by every ActionDOM. Its
 * four names are registered ahead of DOM's, and parse reads the slots in that same order before
 * handing the next index to DOM.
 */
package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;

/**
 * <p>Description: action item 属性表</p>
 * Slots are type 0, actor 1, href 2, param 3, with DOM's names from 4.
 */
public class ActionDOM extends DOM {
	private static AttrParser mParser = null;

	public String type;
	public String actor;
	public String href;
	public String param;

	public ActionDOM() {
		// Built on the first instance only. DOM's constructor has already run by then and filled
		// DOM's own separate table.
		if (mParser == null) {
			mParser = new AttrParser();
			init(mParser);
		}
	}

	protected void init(AttrParser parser) {
		parser.registerName("type");
		parser.registerName("actor");
		parser.registerName("href");
		parser.registerName("param");
		super.init(parser);
	}

	public void parse(KXmlParser kParser) {
		mParser.initValues(kParser);

		parse(mParser, 0);
	}

	/**
	 * Reads must match registration order exactly; adding a name means adding a read here in the
	 * same place, or every later field shifts.
	 */
	protected void parse(AttrParser parser, int currentIndex) {
		int index = currentIndex;
		this.type = parser.getValue(index++);
		this.actor = parser.getValue(index++);
		this.href = parser.getValue(index++);
		this.param = parser.getValue(index++);

		super.parse(parser, index);
	}
}
