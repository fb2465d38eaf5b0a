/*
 * Root node of a page tree, reached by every element through getRoot for tasks, id registration
 * and style entries. fireTask forwards to the owner page, so nothing is sent until setOwner has
 * been called. The id table maps lower-case ids to every element carrying them, and the style
 * table holds named style entries looked up by class, case-insensitively.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebPageDisplay;

import java.util.Hashtable;
import java.util.Vector;

/**
 * &lt;mxml&gt;: the root of a page. Holds the page URL, the owner page that its elements' tasks
 * reach, the id table and the &lt;style&gt; entries.
 */
public class CWebDocument extends CWebElement {

	public static TagHandler tagHandler = null;

	private String mUrl;
	private IEventHandler mOwner;
	private Hashtable<String, Vector<CWebElement>> mIDs = new Hashtable<String, Vector<CWebElement>>();
	private Hashtable<String, Style> mStyles = new Hashtable<String, Style>();

	public CWebDocument(DOM dom) {
		setType(0);
		setDOM(dom);
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public IEventHandler getOwner() {
		return mOwner;
	}

	public void setOwner(IEventHandler owner) {
		mOwner = owner;
	}

	public Object createDisplay() {
		return new CWebPageDisplay();
	}

	/**
	 * The owner receives the task as a parser event (initiator 2); a task without an owner gets
	 * this one, so IO answers reach the page too.
	 */
	public void fireTask(Task task, int operation) {
		// The owner is read once into a local, so the null check and the call see the same page.
		IEventHandler owner = mOwner;
		if (owner != null) {
			if (task.getOwner() == null) {
				task.setOwner(owner);
			}
			owner.handleTask(2, task, operation);
		}
	}

	/**
	 * Ids may repeat, so each maps to a list; registering the same element twice keeps it once.
	 */
	synchronized void putID(String id, CWebElement element) {
		Vector<CWebElement> v = mIDs.get(id);
		if (v == null) {
			v = new Vector<CWebElement>();
			mIDs.put(id, v);
		}
		if (!v.contains(element)) {
			v.addElement(element);
		}
	}

	synchronized void removeID(String id, CWebElement element) {
		Vector<CWebElement> v = mIDs.get(id);
		if (v != null) {
			v.removeElement(element);
			// Empty lists are dropped, so getIDs gives null, not an empty vector, for an id that
			// no element carries.
			if (v.isEmpty()) {
				mIDs.remove(id);
			}
		}
	}

	synchronized Vector<CWebElement> getIDs(String id) {
		Vector<CWebElement> v = mIDs.get(id);
		// A copy is returned, so callers can iterate over it while elements register or unregister
		// under the lock.
		return v != null ? new Vector<CWebElement>(v) : null;
	}

	/**
	 * Entries are named by their id, in lower case.
	 */
	void addStyleEntry(Style style) {
		if (style.id != null) {
			mStyles.put(style.id.toLowerCase(), style);
		}
	}

	Style getStyleEntry(String name) {
		// Both sides are lower-cased, so class "Title" finds an entry whose id is "title".
		return mStyles.get(name.toLowerCase());
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebDocumentTagHandler();
		}
		return tagHandler;
	}
}
