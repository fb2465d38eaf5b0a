/*
 * Adds the selected flag at slot 0 ahead of the button attributes, which move to slots 1 to 4.
 */
package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;

/**
 * <p>Description: Option 属性表</p>
 */

public class OptionDOM
        extends ButtonDOM {
    private static AttrParser mParser = null;

    public boolean selected;	
    public String mContent;  //选项名

    public OptionDOM() {
        init();
    }

    private void init() {
        if (mParser == null) {
            mParser = new AttrParser();
            init(mParser);
        }
    }

    protected void init(AttrParser parser) {
        parser.registerName("selected");
        super.init(parser);
    }

    public void parse(KXmlParser kParser) {
        mParser.initValues(kParser);

        parse(mParser, 0);
    }
    /**
     * Re-reads the values the last parse(KXmlParser) stored; no new attributes are read.
     */
    public void parse() {
        parse(mParser, 0);
    }

    protected void parse(AttrParser parser, int currentIndex) {
        int index = currentIndex;

        this.selected = parseSelected(parser.getValue(index++));

        super.parse(parser, index);
    }

    private boolean parseSelected(String data) {
        // True only for selected="selected".
        return (data != null) && (data.equals("selected"));
    }
}
