/*
 * Reads form input attributes on top of the button attributes: length and read-only limits,
 * storage flags and validation markers. Twenty-one names are registered here at slots 0 to 20.
 * ButtonDOM's name, type, value and disabled follow at 21 to 24, and DOM names start at 25. parse
 * must walk the same sequence.
 */
package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;

/**
 * <p>Description: Input 属性表</p>
 */

public class InputDOM
        extends ButtonDOM {
    /**
     * Separate from ButtonDOM's table, which holds only button and DOM names.
     */
    private static AttrParser mParser = null;

    public int maxLength;
    public boolean readOnly;
    public int size;
    public boolean checked;
    private boolean mIsEncrypted = false;
    public boolean isAutoSave;
    public boolean isAutoLoad;
	public String onChange = null;
	public String isMobileNum;  	//手机号
	public String isTelephoneNum; //固定电话
	public String isEmail;		 //邮箱
	public String isPostalCode;   //邮编
	public String isURL;		 //网址
	public String isNumber;		 //纯数字
	public String isChinese;		 //纯汉字
	public String isEnglish;		 //全英文
	public String isIpAddress;		 //IP
	public String isDate;			//日期
	public String isTime;             //时间
	public String notNull;            //非空  必填项
	public String isSymbol;          //输入不规范字符和特殊字符

    public InputDOM() {
        if (mParser == null) {
            mParser = new AttrParser();
            initInputDOMTable(mParser);
        }
    }

    private void initInputDOMTable(AttrParser parser) {
        // The order of registration, not the order the fields are declared, fixes each slot, from
        // maxlength at 0 through onChange at 20.
        parser.registerName("maxlength");
        parser.registerName("readonly");
        parser.registerName("size");
        parser.registerName("checked");
        parser.registerName("encrypt");
        parser.registerName("autosave");
        parser.registerName("autoload");
        parser.registerName("isChinese");
        parser.registerName("isDate");
        parser.registerName("isEmail");
        parser.registerName("notNull");
        parser.registerName("isEnglish");
        parser.registerName("isIpAddress");
        parser.registerName("isMobileNum");
        parser.registerName("isNumber");
        parser.registerName("isPostalCode");
        parser.registerName("isSymbol");
        parser.registerName("isTelephoneNum");
        parser.registerName("isTime");
        parser.registerName("isURL");
      	parser.registerName("onChange");
        // Called last so the button and DOM names take the slots after onChange.
        super.init(parser);
    }

    protected void init(AttrParser parser) {
        initInputDOMTable(parser);
    }

    public void parse(KXmlParser kParser) {
        mParser.initValues(kParser);

        this.parse(mParser, 0);
    }

    protected void parse(AttrParser parser, int currentIndex) {
        int index = currentIndex;

        // maxLength and size are -1 when absent or non-numeric.
        this.maxLength = parser.getIntValue(index++);
        this.readOnly = parseReadOnly(parser.getValue(index++));
        this.size = parser.getIntValue(index++);
        this.checked = parseChecked(parser.getValue(index++));
        // encrypt, autosave and autoload are true only for the exact string "true"; any other
        // value or a missing attribute gives false.
        this.mIsEncrypted = parser.getBooleanValue(index++);
        this.isAutoSave = parser.getBooleanValue(index++);
        this.isAutoLoad = parser.getBooleanValue(index++);
        // Each validation marker keeps its raw attribute string, null when the attribute is
        // absent; nothing here interprets them.
        this.isChinese = parser.getValue(index++);
        this.isDate = parser.getValue(index++);
        this.isEmail = parser.getValue(index++);
        this.notNull = parser.getValue(index++);
        this.isEnglish = parser.getValue(index++);
        this.isIpAddress = parser.getValue(index++);
        this.isMobileNum = parser.getValue(index++);
        this.isNumber = parser.getValue(index++);
        this.isPostalCode = parser.getValue(index++);
        this.isSymbol = parser.getValue(index++);
        this.isTelephoneNum = parser.getValue(index++);
        this.isTime = parser.getValue(index++);
        this.isURL = parser.getValue(index++);
        this.onChange = parser.getValue(index++);
        // index is currentIndex + 21 here, the first button slot.
        super.parse(parser, index);
    }

    private boolean parseReadOnly(String data) {
        // True only for readonly="readonly".
        return (data != null) && (data.equals("readonly"));
    }

    private boolean parseChecked(String data) {
        return (data != null) && (data.equals("checked"));
    }

    public boolean isEncrypted() {
        return this.mIsEncrypted;
    }

}
