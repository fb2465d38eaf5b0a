/*
 * Extends the slider attributes with reflection, alpha and selected. Its own table puts these at
 * slots 0 to 2, so the slider's navigation, select and animated land at 3 to 5, and DOM names
 * follow from 6.
 */
package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;

/**
 * 3D封面效果
 * */
public class CoverFlowDOM extends SliderDOM {

	public static final int ON = 0; // 开启
	public static final int OFF = 1; // 关闭

	private static AttrParser mParser = null;

	public int reflection; // 反射强度
	public int alpha; // 透明度
	public int selected; // 默认选中图片位置

	public CoverFlowDOM() {
		if (mParser == null) {
			mParser = new AttrParser();
			initCoverFlowDOMTable(mParser);
		}
	}

	private void initCoverFlowDOMTable(AttrParser parser) {
		parser.registerName("reflection");
		parser.registerName("alpha");
		parser.registerName("selected");

		super.init(parser);
	}

	protected void init(AttrParser parser) {
		initCoverFlowDOMTable(parser);
	}

	@Override
	public void parse(KXmlParser kParser) {
		mParser.initValues(kParser);

		this.parse(mParser, 0);
	}

	@Override
	protected void parse(AttrParser parser, int currentIndex) {
		int offset = currentIndex;

		try {
			this.reflection = parser.getIntValue(offset++);

			// getIntValue reports a missing or non-numeric value as -1, so that case becomes 4; an
			// explicit reflection="-1" also becomes 4.
			if (reflection == -1)
				this.reflection = 4;
		} catch (Exception ex) {
			this.reflection = 4;
		}

		// Any value but "off", including a missing attribute, gives ON.
		this.alpha = parseOnOff(parser.getValue(offset++));

		try {
			// selected stays -1 when absent or not an integer.
			this.selected = parser.getIntValue(offset++);
		} catch (Exception ex) {
			this.selected = -1;
		}

		// offset is currentIndex + 3, where the slider attributes start.
		super.parse(parser, offset);
	}

	private int parseOnOff(String data) {
		int code = ON;

		if (data != null) {
			if (data.equals("off"))
				code = OFF;
			else
				code = ON;
		}

		return code;
	}

}
