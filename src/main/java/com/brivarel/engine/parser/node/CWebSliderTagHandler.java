/*
 * Turns a slider start tag into a CWebSlider. SliderDOM parses attributes such as select, which
 * picks the fallback shown child, and then initStyle applies the style from the parser and its
 * parent.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.SliderDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Creates the CWebSlider of &lt;slider&gt;.
 */
public class CWebSliderTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		SliderDOM dom = new SliderDOM();
		dom.parse(parser);
		CWebSlider element = new CWebSlider(dom);
		element.initStyle(parser, parent);
		return element;
	}
}
