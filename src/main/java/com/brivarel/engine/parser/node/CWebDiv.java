/*
 * Box node that also receives ajax fragments. handleAction asks the page to download a URL with
 * the AJAX parameter, and parse handles the answer on the parser thread before the base class
 * appends the parsed elements. handleShowing runs the show action once per display lifetime,
 * because release clears the flag again.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebDivDisplay;

import java.io.InputStream;
import java.util.Vector;

/**
 * &lt;div&gt;: a box of elements laid out by its style. An ajax action loads a fragment into it:
 * the fragment replaces its children, or, inside a lazyload, is appended to the lazyload in place
 * of this div.
 */
public class CWebDiv extends CWebElement {

	public static TagHandler tagHandler = null;

	private boolean mShown;

	public CWebDiv(DOM dom) {
		setType(3);
		setDOM(dom);
	}

	public Object createDisplay() {
		return new CWebDivDisplay();
	}

	public boolean isLabel() {
		return mDom != null && mDom.label;
	}

	public boolean isSelected() {
		return mDom != null && mDom.focus;
	}

	/**
	 * The display became visible: the show action runs the first time only.
	 */
	public void handleShowing() {
		if (!mShown) {
			mShown = true;
			onShow();
		}
	}

	/**
	 * Asks the page to download url for this div (taskType 3).
	 */
	public void handleAction(String url, String type, int taskType) {
		fireTask(new Task(this, url, type, AJAX), taskType);
	}

	public int parse(Task task) {
		// Only ajax answers get this handling; image downloads go straight to the base class.
		if (AJAX.equals(task.getParameter())) {
			if (getParent() instanceof CWebLazyLoad) {
				CWebLazyLoad lazy = (CWebLazyLoad) getParent();
				// Inside a lazyload, the lazyload takes the fragment and its result is returned as
				// is, without clearing this div's children or calling the base parse.
				int result = lazy.finishAjaxPage(task);
				// The fragment went into the lazyload; this div goes, in a delete event sent
				// after the fragment's refresh.
				if (result == 9 && task.getData() instanceof Vector) {
					lazy.markElement(this, true);
					fireTask(new Task(lazy, null, null, null), 2);
				}
				return result;
			}
			// A complete stream replaces the old content: each child first loses its id and its
			// subtree, so id lookups stop finding them, and then super.parse appends the new
			// fragment.
			if (task.isComplete() && task.getData() instanceof InputStream) {
				for (int i = 0; i < mChildren.size(); i++) {
					CWebElement child = mChildren.elementAt(i);
					child.removeID();
					child.releaseAll();
				}
				mChildren.removeAllElements();
			}
		}
		return super.parse(task);
	}

	public void release() {
		// Clearing the flag lets the show action run again when the page is drawn anew.
		mShown = false;
		super.release();
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebDivTagHandler();
		}
		return tagHandler;
	}
}
