/*
 * Adds the checked flag ahead of the button attributes and registers it at slot 0, so name, type,
 * value and disabled move to slots 1 to 4.
 */
package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;

/**
 * <p>Description: Checkbox 选择框属性表</p>
 */

public class CheckboxDOM
        extends ButtonDOM {
    /**
     * This is its own table, separate from ButtonDOM's, which the superclass constructor has
     * already built.
     */
    private static AttrParser mParser = null;
    public boolean checked;

    public CheckboxDOM() {
        init();
    }

    private void init() {
        if (mParser == null) {
            mParser = new AttrParser();
            init(mParser);
        }
    }

    protected void init(AttrParser parser) {
        parser.registerName("checked");
        super.init(parser);
    }

    public void parse(KXmlParser kParser) {
        mParser.initValues(kParser);

        parse(mParser, 0);
    }

    /**
     * Re-reads whatever the last parse(KXmlParser) call left in the shared table.
     */
    public void parse() {
        parse(mParser, 0);
    }

    protected void parse(AttrParser parser, int currentIndex) {
        int index = currentIndex;
        this.checked = parseChecked(parser.getValue(index++));
        super.parse(parser, index);
    }

    private boolean parseChecked(String data) {
        // True only for checked="checked".
        return (data != null) && (data.equals("checked"));
    }

}
