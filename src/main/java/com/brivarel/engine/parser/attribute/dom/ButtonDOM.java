/*
 * Reads button-like input attributes into public fields through a slot table shared by the class.
 * Each class in the chain registers its own names first and then calls up to DOM. parse reads the
 * slots in the same order and hands the next free index to the parent. Changing one order without
 * the other shifts every later field.
 */
package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;

/**
 * <p>Description: input 按钮属性表</p>
 */

public class ButtonDOM
        extends DOM {
    /**
     * One table per class, built by the first constructor call and shared by all instances.
     */
    private static AttrParser mParser = null;
    public String name;
    public int type;
    public String value;
    public boolean disabled;

    public ButtonDOM() {
        if (mParser == null) {
            mParser = new AttrParser();
            // Calls the private helper rather than the overridable init, so building a subclass
            // still fills this table with only button and DOM names.
            initButtonDOMTable(mParser);
        }
    }

    private void initButtonDOMTable(AttrParser parser) {
        // When this class starts the chain, name takes slot 0, type 1, value 2 and disabled 3; DOM
        // names follow.
        parser.registerName("name");
        parser.registerName("type");
        parser.registerName("value");
        parser.registerName("disabled");

        super.init(parser);
    }

    protected void init(AttrParser parser) {
        initButtonDOMTable(parser);
    }

    public void parse(KXmlParser kParser) {
        // Fills the slots from this element's attributes, then reads them back starting at slot 0.
        mParser.initValues(kParser);

        parse(mParser, 0);
    }

    protected void parse(AttrParser parser, int currentIndex) {
        int index = currentIndex;
        this.name = parser.getValue(index++);
        this.type = parseType(parser.getValue(index++));
        this.value = parser.getValue(index++);
        this.disabled = parser.getDisableValue(index++);

        // index is now currentIndex + 4, where DOM's names begin.
        super.parse(parser, index);
    }

    private int parseType(String value) {
        // A missing or unrecognised type keeps 8001; for example type="submit" maps to 8003.
        int i = 8001;

        if (value != null) {
            if (value.equals("text")) {
                i = 8004;
            } else if (value.equals("number")) {
                i = 8011;
            } else if (value.equals("submit")) {
                i = 8003;
            } else if (value.equals("reset")) {
                i = 8002;
            } else if (value.equals("password")) {
                i = 8008;
            } else if (value.equals("radio")) {
                i = 8007;
            } else if (value.equals("checkbox")) {
                i = 8006;
            } else if (value.equals("hidden")) {
                i = 8005;
            } else if (value.equals("date")) {
                i = 8009;
            } else if (value.equals("barcode")) {
                i = 8010;
            }
        }
        return i;
    }
}
