/*
 * Ring animation node. The tag handler sets mFailed before any display exists, and createDisplay
 * passes its negation to CWebRingAnimDisplay. The display therefore gets true for the normal ring
 * and false for the failure notice; getTagHandler returns null until initTagHandler has run once.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebRingAnimDisplay;

/**
 * &lt;ringanim&gt;: a turning "loading" ring, or with type="failed" the load failure notice.
 */
public class CWebRingAnim extends CWebElement {

	public static TagHandler tagHandler = null;

	private boolean mFailed;

	public CWebRingAnim(DOM dom) {
		setDOM(dom);
		setType(21);
	}

	public void setFailed(boolean failed) {
		mFailed = failed;
	}

	public Object createDisplay() {
		return new CWebRingAnimDisplay(!mFailed);
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebRingAnimTagHandler();
		}
		return tagHandler;
	}
}
