/*
 * Form node: a div whose "value" content is built by walking the subtree recursively and
 * collecting named input and select fields into a query string; any other content request goes to
 * the base classes.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.base.IllegalFormatException;
import com.brivarel.engine.parser.attribute.dom.ButtonDOM;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;
import java.util.Vector;

/**
 * &lt;form&gt;: a div holding inputs; its "value" is the query of its named fields.
 */
public class CWebForm extends CWebDiv {

	public static TagHandler tagHandler = null;

	public CWebForm(DOM dom) {
		super(dom);
		setType(16);
	}

	/**
	 * "value" gives name=value of each named input and select inside, joined by '&amp;', in
	 * document order; a field without a value is left out. Validation errors of inputs pass on.
	 */
	protected Object getValue(Object caller, Object param) throws IllegalFormatException {
		if ("value".equals(param)) {
			StringBuffer buf = new StringBuffer();
			appendFields(this, caller, buf);
			return buf.toString();
		}
		return super.getValue(caller, param);
	}

	private static void appendFields(CWebElement e, Object caller, StringBuffer buf) throws IllegalFormatException {
		Vector<CWebElement> children = e.getChildren();
		for (int i = 0; i < children.size(); i++) {
			CWebElement child = children.elementAt(i);
			// A field counts as a leaf, so its children are not searched, while every other
			// element is descended into; this finds fields nested in divs.
			if ((child instanceof CWebInput || child instanceof CWebSelect) && child.getDOM() instanceof ButtonDOM) {
				String name = ((ButtonDOM) child.getDOM()).name;
				Object value = child.getContent(caller, "value");
				// Unnamed fields and fields whose value is null are skipped: inputs q="cat" and
				// page="2" in that order give "q=cat&page=2".
				if (name != null && value != null) {
					if (buf.length() > 0) {
						buf.append('&');
					}
					buf.append(name).append('=').append(value);
				}
			} else {
				appendFields(child, caller, buf);
			}
		}
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebFormTagHandler();
		}
		return tagHandler;
	}
}
