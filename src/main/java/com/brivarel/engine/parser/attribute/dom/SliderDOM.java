/*
 * Reads a sliding image strip's navigation style, starting position and animation flag at slots 0
 * to 2, before the DOM names.
 */
package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;

/**
 * 滚动幻灯图片
 * */
public class SliderDOM extends DOM {

	public static final int NAVI_NONE = 0; // none
	public static final int NAVI_INSET = 1; // inset
	public static final int NAVI_OUTSET = 2; // outset

	/**
	 * Holds only slider and DOM names; CoverFlowDOM builds its own table, where these names sit
	 * after its own three.
	 */
	private static AttrParser mParser = null;

	public int navigation; // 导航器类型
	public String select; // 默认图片位置
	public boolean animated;

	public SliderDOM() {
		if (mParser == null) {
			mParser = new AttrParser();
			// A private helper is used so that constructing a subclass does not register the
			// subclass's names here.
			initSliderDOMTable(mParser);
		}
	}

	private void initSliderDOMTable(AttrParser parser) {
		parser.registerName("navigation");
		parser.registerName("select");
		parser.registerName("animated");

		super.init(parser);
	}

	protected void init(AttrParser parser) {
		initSliderDOMTable(parser);
	}

	public void parse(KXmlParser kParser) {
		mParser.initValues(kParser);

		this.parse(mParser, 0);
	}

	protected void parse(AttrParser parser, int currentIndex) {
		int offset = currentIndex;

		this.navigation = parseNavigation(parser.getValue(offset++));
		// select keeps the raw string and is not converted to a number.
		this.select = parser.getValue(offset++);

		// Only "true" turns animation on.
		this.animated = parser.getBooleanValue(offset++);

		super.parse(parser, offset);
	}

	private int parseNavigation(String data) {
		// "inset" gives NAVI_INSET and "outset" gives NAVI_OUTSET; a missing or any other value
		// gives NAVI_NONE.
		int code = NAVI_NONE;

		if (data != null) {
			if (data.equals("inset")) {
				code = NAVI_INSET;
			} else if (data.equals("outset")) {
				code = NAVI_OUTSET;
			} else {
				code = NAVI_NONE;
			}
		}
		return code;
	}
}
