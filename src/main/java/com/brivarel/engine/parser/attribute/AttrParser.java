/*
 * Maps registered attribute names to consecutive slot indexes and holds one string value per slot
 * for the element being read. Each DOM class registers its names once. Then initValues copies an
 * element's attributes into the matching slots, and the typed getters read them back by index.
 * Callers must therefore read with the same indexes that registration handed out.
 */
package com.brivarel.engine.parser.attribute;

import com.brivarel.engine.parser.core.KXmlParser;

import java.util.Hashtable;

/**
 * <p>Description: HTML属性解析器</p>
 */

public class AttrParser {
    /**
     * Name to slot index; registering a name twice keeps only the later index.
     */
    private Hashtable<String, Integer> mKnownNames = new Hashtable<String, Integer>();
    private String[] mValues = null;
    private int mValuesLength = 0;

    public void registerName(String name) {
        if (name == null) {
            throw new NullPointerException("Attibuate name cannot be null!");
        }
        // The slot index is the count before this call, so the first name gets 0 and the second
        // gets 1.
        mKnownNames.put(name, new Integer(mValuesLength));
        mValuesLength++;
    }

    public void setValue(String name, String value) {
        // Unknown names find no index and are dropped without error.
        Integer index = mKnownNames.get(name);

        if (index != null) {
            // The array is sized on the first stored value, from the names registered up to then.
            if (mValues == null && mValuesLength > 0) {
                mValues = new String[mValuesLength];
            }
            mValues[index.intValue()] = value;
        }
    }

    public String getValue(int index) {
        // Returns null for an index past the registered count, or when nothing has been stored
        // yet.
        return (index < mValuesLength && mValues != null) ? mValues[index] : null;
    }

    public int getIntValue(int index) {
        // Gives -1 for a missing attribute or one that is not a decimal integer, such as "12px".
        int i = -1;
        String value = getValue(index);

        if (value != null) {
            try {
                i = Integer.parseInt(value);
            } catch (Exception e) {
            }
        }
        return i;
    }

    public boolean getBooleanValue(int index) {
        String value = getValue(index);

        // Only the exact string "true" counts; "TRUE" or "1" give false.
        return (value == null) ? false : value.equals("true");
    }

    public boolean getDisableValue(int index) {
        String value = getValue(index);

        return (value == null) ? false : value.equals("disabled");
    }

    public void resetValues() {
        if (mValues != null) {
            for (int i = 0; i < mValuesLength; i++) {
                mValues[i] = null;
            }
        }
    }

    public void initValues(KXmlParser parser) {
        // Slots this element does not name keep the values an earlier call stored, until
        // resetValues clears them.
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            setValue(name, value);
        }
    }
}
