/*
 * Reads a counter's style, total time and tick period attributes into fields. They are registered
 * in the order type, totaltime, period, then the DOM names, and parse reads them in the same
 * order.
 */
package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;

/**
 * <p>Description: Count 计数器属性表</p>
 */
public class CountDOM extends DOM {

	private static AttrParser mParser = null;
	public int type;
	public int totalTime;
	public int period;

	public CountDOM() {
		init();
	}

	private void init() {
		if (mParser == null) {
			mParser = new AttrParser();
			init(mParser);
		}
	}

	protected void init(AttrParser parser) {
		parser.registerName("type"); // "horizontal" 水平滚动样式 "horizontal-simple"
										// 简洁版水平数字表盘 "vertical" 垂直滚动样式
										// "vertical-simple" 简洁版垂直数字表盘
		parser.registerName("totaltime"); // 表盘反转整个过程所需要总时间
		parser.registerName("period"); // 计时间隔

		super.init(parser);
	}

	public void parse(KXmlParser kParser) {
		mParser.initValues(kParser);

		parse(mParser, 0);
	}

	protected void parse(AttrParser parser, int currentIndex) {
		// totalTime and period come back as -1 when absent or not an integer.
		int index = currentIndex;
		// 设置表盘样式类型
		this.type = parseType(parser.getValue(index++));
		// 表盘反转整个过程所需要总时间
		this.totalTime = parser.getIntValue(index++);
		// 两次计时间隔时间
		this.period = parser.getIntValue(index++);

		// index is currentIndex + 3 here, the first DOM slot.
		super.parse(parser, index);
	}

	private int parseType(String value) {
		// A null or unrecognised style falls back to 8400, the same code as "horizontal";
		// "vertical-simple" gives 8403.
		int r = 8400;

		if (value != null) {
			if (value.equals("horizontal")) {
				r = 8400;
			} else if (value.equals("horizontal-simple")) {
				r = 8401;
			} else if (value.equals("vertical")) {
				r = 8402;
			} else if (value.equals("vertical-simple")) {
				r = 8403;
			}
		}
		return r;
	}
}
