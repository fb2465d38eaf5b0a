/*
 * Reads a menu's background image, active image and alignment at slots 0 to 2, before the DOM
 * names.
 */
package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;

/**
 * Menu 属性表
 */

public class MenuDOM
        extends DOM {
    private static AttrParser mParser = null;

    public String background;	 // 背景图片
    public String active;			 //点击按钮之后这张图片作为按钮的背景
    public int align;			
    public MenuDOM() {
        init();
    }

    private void init() {
        if (mParser == null) {
            mParser = new AttrParser();
            init(mParser);
        }
    }

    protected void init(AttrParser parser) {
        parser.registerName("background");
        parser.registerName("active");
        parser.registerName("align");
        super.init(parser);
    }

    public void parse(KXmlParser kParser) {
        mParser.initValues(kParser);

        // Fills the slots from this element, then reads them from slot 0.
        parse(mParser, 0);
    }

    protected void parse(AttrParser parser, int currentIndex) {
        int index = currentIndex;
        this.background = parser.getValue(index++);
        this.active = parser.getValue(index++);
        this.align = parseAlign(parser.getValue(index++));

        // index is currentIndex + 3 here, where DOM's names begin.
        super.parse(parser, index);
    }

    private int parseAlign(String data) {
    	// Only align="top" gives 8108; a missing value, "bottom" or any other string keeps 8109.
    	int code = 8109;
        if(data!=null && !data.equals("bottom")){
            if (data.equals("top")) {
                code = 8108;
            }
        }
        return code;
    }
}
