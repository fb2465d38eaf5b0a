/*
 * Reads the alt, src, name and priority attributes of an image into fields, at slots 0 to 3,
 * before the DOM names.
 */
package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;

/**
 * <p>Description: Image 属性表</p>
 */

public class ImageDOM
        extends DOM {
    private static AttrParser mParser = null;
    public String alt;
    public String src;
    public String name;
    public int priority;

    public ImageDOM() {
        // The private helper calls the overridable init(AttrParser), so a subclass version runs if
        // one exists.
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
        parser.registerName("src");
        parser.registerName("name");
        parser.registerName("priority");

        super.init(parser);
    }

    public void parse(KXmlParser kParser) {
        mParser.initValues(kParser);

        parse(mParser, 0);
    }

    protected void parse(AttrParser parser, int currentIndex) {
        int index = currentIndex;
        this.alt = parser.getValue(index++);
        this.src = parser.getValue(index++);
        this.name = parser.getValue(index++);
        // priority is stored as a ranked code, not the raw string.
        this.priority = parsePriority(parser.getValue(index++));

        super.parse(parser, index);
    }

    private int parsePriority(String data) {
        // low, missing or unrecognised values all give 100; medium gives 200 and high 300.
        int code = 100;

        if (data != null) {
            if (data.equals("low")) {
                code = 100;
            } else if (data.equals("medium")) {
                code = 200;
            } else if (data.equals("high")) {
                code = 300;
            }
        }
        return code;
    }
}
