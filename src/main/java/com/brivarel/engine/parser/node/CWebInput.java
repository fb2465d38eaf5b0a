/*
 * Represents an input field whose value is read, validated and optionally saved between runs. A
 * static table of saved values is loaded once from the record-store slot RMSManager.INDEX_AUTOSAVE
 * when the first instance is built. getContent falls back to that table when no content was set
 * and the DOM asks for auto-load; saveContent writes back to it for certain input types when
 * auto-save is on. Entries are keyed by page URL plus element id (see getKey). getValue answers
 * "value" and "id" queries, validating and possibly encrypting the value. setValue fires the
 * onChange action only when the string really changes.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.base.IllegalFormatException;
import com.brivarel.engine.parser.action.ActionParser;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebInputDisplay;
import com.brivarel.util.L;
import com.brivarel.util.RMSManager;
import com.brivarel.util.ValidateInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <input> 解析器
 *
 */
public class CWebInput extends CWebElement {
	
	public static TagHandler tagHandler = null;
	
	private String mContent;
	
	/**
	 * Saved values shared by every instance, mapping getKey() keys to strings; created together
	 * with defaultValueData on first construction.
	 */
	private static Hashtable<String, String> defaultValue = null;
	
	/**
	 * Serialized bytes of each pair (two writeUTF records), appended by readDefaultValue and
	 * addDefaultValue; writeDefaultValue re-serializes from defaultValue instead of this list.
	 */
	private static Vector<byte[]> defaultValueData = null;
	
	/**
	 * Cached result of getKey; stays null until an id and a root are both available.
	 */
	private String saveKey = null;
	
	public CWebInput(DOM dom) {
		if (L.DEBUG) {
			L.d("CWebInput", "created");
		}
		setType(12);
		setDOM(dom);

		// The null check on the static table makes the record store be read only by the first
		// instance constructed; later instances reuse the loaded table.
		if (defaultValue == null) {
			defaultValue = new Hashtable<String, String>();
			defaultValueData = new Vector<byte[]>();
			readDefaultValue();
		}
	}
	
	public void setContent(String content) {
		mContent = content;
	}
	
	/**
	 * Only types 8004, 8008, 8011 and 8009 copy the DOM value into mContent; other types leave it
	 * untouched. With auto-save on, the value is stored under getKey(), and addDefaultValue
	 * ignores a null key or value.
	 */
	public void saveContent() {
		InputDOM dom = ((InputDOM)getDOM());
		if (dom.type == 8004 || dom.type == 8008 
				|| dom.type == 8011 || dom.type == 8009) {
			mContent = ((InputDOM)getDOM()).value;
			
			if (dom.isAutoSave) {
				addDefaultValue(getKey(), mContent);
			}
		}
	}
	
	/**
	 * When nothing was set and auto-load is on, the saved value is returned and also written into
	 * the DOM value; this can be null when no entry exists for the key. Otherwise mContent is
	 * returned as is, possibly null.
	 */
	public String getContent() {
		String content;
		if (mContent == null && ((InputDOM)getDOM()).isAutoLoad) {
			content = getDefaultValue(getKey());
			((InputDOM)getDOM()).value = content;
		} else {
			content = mContent;
		}
		return content;
	}
	
	/**
	 * Returns the cached key if present. Without an id the result is null. With an id, a root with
	 * URL "p1" and id "name" give "p1name"; a root without a URL gives just "name". If getRoot()
	 * is null, nothing is cached, null is returned, and the key is rebuilt on the next call.
	 */
	private String getKey() {
		String key = null;
		if (saveKey != null) {
			key = saveKey;
		} else {
			String id = getID();
			if (id == null) {
				key = saveKey;
			} else {
				if (getRoot() != null) {
					String url = getRoot().getUrl();
					if (url != null) {
						saveKey = url + id;
					} else {
						saveKey = id;
					}
				}
				key = saveKey;
			}
		}
		return key;
	}

	public Object createDisplay() {
		return new CWebInputDisplay();
	} 

	public void rebuild() {
		publish();
		super.rebuild();
	}

	/**
	 * For param "value", types 8007 and 8006 yield the value only while checked, else null. Other
	 * types are validated first, so a failed rule throws instead of returning. Param "id" yields
	 * the id; any other or null param yields null.
	 */
	protected Object getValue(Object caller, Object param)
			throws IllegalFormatException {
		String s = null;
		if (param != null) {
			if (param.equals("value")) {
				InputDOM dom = (InputDOM)getDOM();
				if (dom.type == 8007 || dom.type == 8006) {
					if (dom.checked) {
						s = dom.value;
					}
				} else {
					checkValue(dom);
					// A null value skips encryption and returns null.
					if (dom.type == 8008 || dom.isEncrypted()) {
						if (dom.value != null) {
							s = encrypt(dom.value.toString());
						}
					} else {
						s = dom.value;
					}
				}
			} else if (param.equals("id")) {
				s = getID();
			}
		}
		return s;
	}
	
	/**
	 * Throws IllegalFormatException at the first failing rule, with the field title prefixed to
	 * the message. Each flag counts only when it equals the exact string "true". The non-empty
	 * rule is checked first, then the character classes, then date, email, IP, mobile, postal
	 * code, telephone, time and URL, in that order.
	 */
	private void checkValue(InputDOM dom) throws IllegalFormatException {
		int conditions = 0;
		if (dom.notNull != null && dom.notNull.equals("true")) {
			if (ValidateInput.isEmpty(dom.value)) {
				throw new IllegalFormatException(
						dom.title + " 不能为空");
			}
		} 
		
		// Character classes form a bitmask: Chinese 1, English 2, number 4, symbol 8. For example,
		// isEnglish and isNumber give 6, which is passed to ValidateInput.isValidate.
		if (dom.isChinese != null && dom.isChinese.equals("true")) {
			conditions |= 1;
		}
		
		if (dom.isEnglish != null && dom.isEnglish.equals("true")) {
			conditions |= 2;
		}
		
		if (dom.isNumber != null && dom.isNumber.equals("true")) {
			conditions |= 4;
		}
		
		if (dom.isSymbol != null && dom.isSymbol.equals("true")) {
			conditions |= 8;
		}
		
		// With no class flag set, no character check is run at all.
		if (conditions != 0) {
			if (!ValidateInput.isValidate(dom.value, conditions)) {
				throw new IllegalFormatException(
						dom.title + " 存在非法字符");
			}
		}
		
		if (dom.isDate != null && dom.isDate.equals("true")) {
			if (!ValidateInput.isDate(dom.value)) {
				throw new IllegalFormatException(
						dom.title + " 请输入日期");
			}
		}
		
		if (dom.isEmail != null && dom.isEmail.equals("true")) {
			if (!ValidateInput.isEmail(dom.value)) {
				throw new IllegalFormatException(
						dom.title + " 请输入EMail");
			}
		}
		
		if (dom.isIpAddress != null && dom.isIpAddress.equals("true")) {
			if (!ValidateInput.isIpAddress(dom.value)) {
				throw new IllegalFormatException(
						dom.title + " 请输入正确IP地址");
			}
		}
		
		if (dom.isMobileNum != null && dom.isMobileNum.equals("true")) {
			if (!ValidateInput.isMobileNum(dom.value)) {
				throw new IllegalFormatException(
						dom.title + " 请输入正确手机号码");
			}
		}
		
		if (dom.isPostalCode != null && dom.isPostalCode.equals("true")) {
			if (!ValidateInput.isPostalCode(dom.value)) {
				throw new IllegalFormatException(
						dom.title + " 请输入正确邮编");
			}
		}
		
		if (dom.isTelephoneNum != null && dom.isTelephoneNum.equals("true")) {
			if (!ValidateInput.isTelephoneNum(dom.value)) {
				throw new IllegalFormatException(
						dom.title + " 请输入正确固定电话号码");
			}
		}
		
		if (dom.isTime != null && dom.isTime.equals("true")) {
			if (!ValidateInput.isTime(dom.value)) {
				throw new IllegalFormatException(
						dom.title + " 请输入正确时间");
			}
		}
		
		if (dom.isURL != null && dom.isURL.equals("true")) {
			if (!ValidateInput.isURL(dom.value)) {
				throw new IllegalFormatException(
						"输入错误: \n" + dom.title + " 请输入正确URL地址");
			}
		}
	}
	
	/**
	 * Null or non-String values are ignored. Setting the same string as the current DOM value
	 * changes nothing and fires no action; a null current value always counts as a change.
	 */
	public void setValue(Object value, Object caller, Object param) {
		if (value != null && value instanceof String) {
			InputDOM dom = (InputDOM)getDOM();
			if (!value.equals(dom.value)) {
				dom.value = (String)value;
				onChange();
			}
		}
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}
	
	/**
	 * Creates the shared handler lazily; getTagHandler returns null until this has been called.
	 */
	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebInputTagHandler();
		}
		return tagHandler;
	}
	
	/**
	 * The record holds back-to-back key/value pairs, each a 2-byte big-endian length plus UTF
	 * bytes. The loop ends only through an exception (end of data or a bad record), which is
	 * swallowed, so pairs read before it stay loaded. Pairs with an empty key or value are not
	 * stored. Because lastindex moves only when a pair is kept, a skipped pair's bytes end up in
	 * the next kept pair's slice.
	 */
	private void readDefaultValue() {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		int index = 0;
		int lastindex = 0;
		
		byte[] data = RMSManager.get(RMSManager.INDEX_AUTOSAVE);
		if (data != null) {
			try{
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				
				// 读取直到流结束（EOF 异常退出循环），index 跟踪每个 UTF 串（2 字节长度 + 内容）的位置
				while(true) {
					String key = dis.readUTF();
					// Reads readUTF's length prefix straight from the array to track position:
					// bytes 0x00 0x03 give 3, so index advances by 5.
					int len = (data[index]&0xff)<<8 | (data[index+1]&0xff);
					index += 2 + len;
					String value = dis.readUTF();
					len = (data[index]&0xff)<<8 | (data[index+1]&0xff);
					index += 2 + len;
					
					if (key.length() > 0 && value.length() > 0) {
						defaultValue.put(key, value);
						byte[] pair = new byte[index - lastindex];
						System.arraycopy(data, lastindex, pair, 0, pair.length);
						
						defaultValueData.addElement(pair);
						lastindex = index;
					}
				}
			} catch(Exception e) {
			} finally {
				try{
					if(dis != null) {
						dis.close();
					}
					if(bais != null) {
						bais.close();
					}
				}catch(Exception e){}
			}
		} 
	}
	
	/**
	 * Rewrites the whole table as key/value UTF pairs in Hashtable enumeration order. Any
	 * exception is swallowed, so a failed save is silent.
	 */
	private void writeDefaultValue() {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			if (defaultValue != null) {
				Enumeration<String> e = defaultValue.keys();
				
				while(e.hasMoreElements())   { 
					String key = e.nextElement();
					String value = defaultValue.get(key);
					
					dos.writeUTF(key);
					dos.writeUTF(value);
				} 
			}
			
			RMSManager.set(RMSManager.INDEX_AUTOSAVE, baos.toByteArray());

		} catch (Exception e) {
			
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	private String getDefaultValue(String key) {
		if (key != null && defaultValue != null) {
			return defaultValue.get(key);
		}
		
		return null;
	}
	
	/**
	 * Does nothing for a null key or value. Otherwise it replaces any previous entry, appends the
	 * pair's bytes, then rewrites the full record on every call.
	 */
	private void addDefaultValue(String key, String value) {
		if (key != null && value != null) {
			if (defaultValue != null) {
				defaultValue.put(key, value);
				
				ByteArrayOutputStream baos = null;
				DataOutputStream dos = null;
				
				try {
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					dos.writeUTF(key);
					dos.writeUTF(value);
					
					defaultValueData.addElement(baos.toByteArray());

				} catch(Exception e) {
				} finally {
					if (dos != null) {
						try{
							dos.close();
						} catch(Exception e) {
						}
					}
					
					if (baos != null) {
						try {
							baos.close();
						} catch(Exception e) {
						}
					}
				}
			}
			
			writeDefaultValue();
		}
	}
	
	/**
	 * Returns false when no onChange action id is set; otherwise it hands this element and the id
	 * to ActionParser and returns its result.
	 */
	public boolean onChange() {
		String actionID = getOnChange();
		
		if (L.DEBUG)
			L.d("CWebElement", "onChange ("+ actionID + ")" + " called from "
					+ this);
		
		if (null == actionID) {
			return false;
		}

		return ActionParser.getInstance().handle(this, actionID);
	}	

	/**
	 * Yields null when the DOM is absent or is not an InputDOM.
	 */
	private String getOnChange() {
		return mDom != null && mDom instanceof InputDOM ? ((InputDOM)mDom).onChange : null;
	}
}
