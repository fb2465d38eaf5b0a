/*
 * Reads a text field's alt, maxlength, readonly and size attributes at slots 0 to 3. The button
 * attributes follow at 4 to 7, with the DOM names after them.
 */
package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;

/**
 * <p>Description: Text 属性表</p>
 **/

public class TextDOM
        extends ButtonDOM {
    private static AttrParser mParser = null;

    public String alt;
    public int maxLength;
    public boolean readOnly;	
    public int size;

    public TextDOM() {
        init();
    }

    private void init() {
        if (mParser == null) {
            mParser = new AttrParser();
            init(mParser);
        }
    }

    protected void init(AttrParser parser) {
        parser.registerName("alt");
        parser.registerName("maxlength");
        parser.registerName("readonly");
        parser.registerName("size");
        super.init(parser);
    }
    public void parse(KXmlParser kParser) {
        mParser.initValues(kParser);

        parse(mParser, 0);
    }

    /**
     * Re-reads the values left in the shared table by the last parse(KXmlParser).
     */
    public void parse() {
        parse(mParser, 0);
    }

    protected void parse(AttrParser parser, int currentIndex) {
        int index = currentIndex;

        this.alt = parser.getValue(index++);
        // maxLength and size fall back to -1 when absent or non-numeric.
        this.maxLength = parser.getIntValue(index++);
        this.readOnly = parseReadOnly(parser.getValue(index++));
        this.size = parser.getIntValue(index++);
        // index is currentIndex + 4 here, the first button slot.
        super.parse(parser, index);
    }

    private boolean parseReadOnly(String data) {
        // True only for readonly="readonly".
        return (data != null) && (data.equals("readonly"));
    }
}
