/*
 * Shows an input element as text, with the input's type code deciding whether it takes clicks, how
 * its value is drawn and what a click does. Types 8006 and 8007 keep a checked flag in the DOM and
 * redraw after each click. Other listed types post a screen message carrying this display when the
 * base class does not handle the command.
 */
package com.brivarel.engine.render.control;

import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebInput;
import com.brivarel.engine.render.core.Command;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.ScreenManager;

public class CWebInputDisplay extends CWebTextDisplay {
	private InputDOM mDom;

	public boolean init() {
		mDom = (InputDOM) mDocument.getDOM();
		// Inputs that are not focusable still take clicks when their type is one of those handled
		// in onCommand.
		if (mDocument != null && mDocument.isFocusable()) {
			setCommandListener(this);
		} else {
			if (mDom.type == 8004
					|| mDom.type == 8011
					|| mDom.type == 8008
					|| mDom.type == 8009
					|| mDom.type == 8010
					|| mDom.type == 8006
					|| mDom.type == 8007) {
				setCommandListener(this);
			}
		}
		initFont();
		initSize();
		initContentSize();

		return true;
	}
	
	protected String getContent() {
		if (mDom.type == 8006 || mDom.type == 8007) {
			return mDom.checked ? "[x]" : "[ ]";
		}
		CWebInput mCWebElement = (CWebInput) mDocument;

		String content = mCWebElement.getContent();
		// 密码框显示为星号
		if (null != content && mDom.type == 8008) {
			// Masks each character with one asterisk, so "abc" shows as "***"; null content is
			// returned as it is.
			StringBuffer sBuffer = new StringBuffer();
			for (int i = 0; i < content.length(); i++) {
				sBuffer.append("*");
			}
			content = sBuffer.toString();

			return content;
		}

		return content;

	}

	public boolean onCommand(Command cmd, Component cmp) {
		// A click flips a checkbox, or checks a radio and clears the others of its name beside it.
		if (mDom.type == 8007) {
			// Clears every sibling input with the same name, this one included, before this one is
			// set checked below; a null name clears none.
			for (CWebElement e : mDocument.getParent().getChildren()) {
				if (e.getDOM() instanceof InputDOM && mDom.name != null && mDom.name.equals(((InputDOM) e.getDOM()).name)) {
					((InputDOM) e.getDOM()).checked = false;
				}
			}
		}
		if (mDom.type == 8006 || mDom.type == 8007) {
			// Type 8007 always ends up checked, while 8006 flips.
			mDom.checked = mDom.type == 8007 || !mDom.checked;
			invalidate();
			repaint();
		}

		boolean result = super.onCommand(cmd, cmp);

		// Only commands the base class did not handle reach the per-type messages; type 8010
		// clears its value before its message is posted.
		if (!result) {
			switch (mDom.type) {
			case 8004:
			case 8008:
			case 8011: {
				ScreenManager.postMessage(3, this);
				result = true;
				break;
			}
			case 8009:{
				
				ScreenManager.postMessage(17, this);
				result = true;

			    break;
			}
			case 8010:{
				mDom.value = null;
				ScreenManager.postMessage(20, this);
				result = true;
			    break;
			}
			case 8006:
			case 8007:
				result = true;
				break;
			default:
				break;
			}
		}

		return result;
	}
	
	/**
	 * Size is recomputed first, so changed content such as a toggled checkbox is measured.
	 */
	public void validate() {
		initSize();
		super.validate();
	}
}
