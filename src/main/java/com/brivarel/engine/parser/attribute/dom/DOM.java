/*
 * Holds the attributes common to every element, read by slot from the parser's current start tag.
 * A static AttrParser per class maps registered names to indices, initValues loads one tag's
 * values, and parse reads them back in registration order. Subclasses chain their parse down to
 * this one, passing the next free index, so the static table holds one element's values at a time
 * between initValues and resetValues.
 */
package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;

/**
 * <p>Description: 所有元素共有的属性表</p>
 * Subclasses register their own names first and then call init, so these names follow theirs.
 */
public class DOM {
	/**
	 * Serves only plain DOM instances; each subclass keeps its own static table.
	 */
	private static AttrParser mParser = null;

	public String id;
	public String title;
	/** id of a &lt;style&gt; entry whose values the element takes */
	public String styleClass;
	public String onClick;
	public String onHold;
	public String onFocus;
	public String onShow;
	/** a label keeps its focus */
	public boolean label;
	/** focused when shown */
	public boolean focus;

	public DOM() {
		if (mParser == null) {
			mParser = new AttrParser();
			initDOMTable(mParser);
		}
	}

	/**
	 * This order fixes the slots: id sits at the base index and focus at base + 8. Reordering here
	 * without reordering the reads in parse swaps field values.
	 */
	private void initDOMTable(AttrParser parser) {
		parser.registerName("id");
		parser.registerName("title");
		parser.registerName("class");
		parser.registerName("onclick");
		parser.registerName("onhold");
		parser.registerName("onfocus");
		parser.registerName("onshow");
		parser.registerName("label");
		parser.registerName("focus");
	}

	protected void init(AttrParser parser) {
		initDOMTable(parser);
	}

	public void parse(KXmlParser kParser) {
		mParser.initValues(kParser);

		parse(mParser, 0);
	}

	/**
	 * Last of the chain: after reading, the table is cleared so the next element starts empty.
	 */
	protected void parse(AttrParser parser, int currentIndex) {
		int index = currentIndex;
		this.id = parser.getValue(index++);
		this.title = parser.getValue(index++);
		this.styleClass = parser.getValue(index++);
		this.onClick = parser.getValue(index++);
		this.onHold = parser.getValue(index++);
		this.onFocus = parser.getValue(index++);
		this.onShow = parser.getValue(index++);
		this.label = parser.getBooleanValue(index++);
		this.focus = parser.getBooleanValue(index++);

		parser.resetValues();
	}
}
