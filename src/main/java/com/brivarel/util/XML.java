/*
 * Builds XML text by appending to a caller-owned StringBuffer through static helpers, each of
 * which does nothing when the buffer or any argument is null. A caller writes a start tag, then
 * its attributes, then text and the end tag. Attributes are inserted before the last '>' in the
 * buffer, so they must come right after their start tag. The header is inserted at the front, so
 * it can be added last. Attribute values and text are escaped, while tag and attribute names are
 * written as given.
 */
package com.brivarel.util;

public class XML {

    /**
     * xml编码格式
     */
    private final static String XMLHEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * 添加节点开始标签
     *
     * @param buff 待生产xml的bufer
     * @param tag  节点值
     */
    public static void addStart(StringBuffer buff, String tag) {
        if (buff != null && tag != null) {
            buff.append("<" + (tag) + ">");
        }
    }

    /**
     * 添加节点属性和属性值
     *
     * @param buff 待生产xml的bufer
     * @param key  属性名
     * @param value 属性值
     */
    public static void addAttribute(StringBuffer buff, String key, String value) {
        if (buff != null && key != null && value != null) {
            // The last '>' closes the most recent tag; for "<a>" the index is 2, and inserting
            // there gives "<a k="v">".
            int index = buff.lastIndexOf(">");
            buff.insert(index, " " + key + "=\"" + checkKeyWord(value) + "\"");
        }
    }

    /**
     * 添加文本内容
     *
     * @param buff 待生产xml的bufer
     * @param content  文本内容
     */
    public static void addText(StringBuffer buff, String content) {
        if (buff != null && content != null) {
            buff.append(checkKeyWord(content));
        }
    }

    /**
     * 添加节点结束标签
     *
     * @param buff 待生产xml的bufer
     * @param tag  节点值
     */
    public static void addEnd(StringBuffer buff, String tag) {
        if (buff != null && tag != null) {
            buff.append("</" + tag + ">");
        }
    }

    /**
     * 添加xml头部,编码格式为UTF-8
     *
     * @param buff 待生产xml的bufer
     */
    public static void addXMLHEADER(StringBuffer buff) {
        if (buff != null) {
            // Inserting at position 0 puts the header before everything already built, whatever
            // the call order.
            buff.insert(0, XMLHEADER);
        }
    }

    /**
     * 检查关键字
     */
    private static String checkKeyWord(String str) {
        // Each of the five XML special characters becomes its entity and every other character is
        // copied, so "a<b" becomes "a&lt;b".
        if (str != null) {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                String word;
                char c = str.charAt(i);
                if (c == '<') {
                    word = "&lt;";
                } else if (c == '>') {
                    word = "&gt;";
                } else if (c == '&') {
                    word = "&amp;";
                } else if (c == '\'') {
                    word = "&apos;";
                } else if (c == '"') {
                    word = "&quot;";
                } else {
                    word = String.valueOf(c);
                }
                result.append(word);
            }
            return result.toString();
        }
        return null;
    }

}
