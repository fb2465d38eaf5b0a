/*
 * Reads a select list's multiple, size and onChange attributes at slots 0 to 2. The button
 * attributes follow at 3 to 6, then DOM's names.
 */
package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;

/**
 * <p>Description: Select 属性表</p>
 */

public class SelectDOM
        extends ButtonDOM {
    private static AttrParser mParser = null;

    public boolean multiple;	
    public int size;  //显示的选项数目
    public String onChange = null;
    
    public SelectDOM() {
        init();
    }

    private void init() {
        if (mParser == null) {
            mParser = new AttrParser();
            init(mParser);
        }
    }
    
    protected void init(AttrParser parser) {
        parser.registerName("multiple");
        parser.registerName("size");
        parser.registerName("onChange");
        super.init(parser);
    }

    /**
     * Re-reads the values left in the shared table by the last parse(KXmlParser).
     */
    public void parse() {
        parse(mParser, 0);
    }

    public void parse(KXmlParser kParser) {
        mParser.initValues(kParser);
        parse(mParser, 0);
    }

    protected void parse(AttrParser parser, int currentIndex) {
        int index = currentIndex;
        this.multiple = parseMultiple(parser.getValue(index++));
        // size is -1 when absent or non-numeric.
        this.size = parser.getIntValue(index++);
        this.onChange = parser.getValue(index++);
        // index is currentIndex + 3, the first button slot.
        super.parse(parser, index);
    }

    private boolean parseMultiple(String data) {
        // True only for multiple="multiple".
        return (data != null) && (data.equals("multiple"));
    }
}
