/*
 * Base of every page node. Tag handlers create an element and call initStyle; publish later
 * resolves the style again and asks for its images. Downloads leave as tasks through the document
 * to the page and come back to parse on the parser thread, which answers 9 or 16. Images land in
 * Style slots, and ajax fragments become new children. Ids are indexed in the document so actions
 * can find elements; release drops displays only, while releaseAll also detaches and unregisters
 * children.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.base.IllegalFormatException;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.io.HttpProtocol;
import com.brivarel.engine.parser.action.ActionParser;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.MParser;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.parser.iconcache.IconCache;
import com.brivarel.engine.parser.iconcache.IconCacheObject;
import com.brivarel.util.CryptUtil;
import com.brivarel.util.L;
import com.brivarel.util.StringUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * A node of a parsed page: its place in the tree, its attributes (DOM), its resolved Style, its
 * display, and the downloads (images, ajax fragments) it asks the page for.
 */
public class CWebElement {
	/** IO task parameter of an ajax fragment load */
	public static final String AJAX = "ajax";
	/** image slots; an image download carries {slot, url} as its parameter */
	public static final String SRC = "src";
	public static final String BACKGROUND_IMAGE = "background-image";
	public static final String ACTIVE_BACKGROUND_IMAGE = "active-background-image";
	public static final String DEFAULT_IMAGE = "default-image";

	/**
	 * Children in document order; rebuild and parseFragment pass elements through addChild, so
	 * subclasses decide which ones stay.
	 */
	protected Vector<CWebElement> mChildren = new Vector<CWebElement>();
	protected DOM mDom;

	private CWebElement mParent;
	/**
	 * Owning document; while it is null no id is registered and no task or image request is sent.
	 */
	private CWebDocument mRoot;
	private String mTagName;
	private int mType;
	/** the style of the element's own attributes, unset values left at 99999 */
	private Style mOwnStyle;
	/** own style with its style entry and the parent's merged in */
	private Style mStyle;
	/**
	 * Set from outside through setDisplay; release and releaseAll clear it so a new display can be
	 * made.
	 */
	private Object mDisplay;
	/** image slots waiting for their download */
	private Vector<String> mPending = new Vector<String>();

	public void setType(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public void setDOM(DOM dom) {
		mDom = dom;
	}

	public DOM getDOM() {
		return mDom;
	}

	public String getID() {
		return mDom != null ? mDom.id : null;
	}

	public void setTagName(String tagName) {
		mTagName = tagName;
	}

	public String getTagName() {
		return mTagName;
	}

	public CWebElement getParent() {
		return mParent;
	}

	public void setParent(CWebElement parent) {
		mParent = parent;
	}

	public Vector<CWebElement> getChildren() {
		return mChildren;
	}

	public void setRoot(CWebDocument root) {
		mRoot = root;
	}

	public CWebDocument getRoot() {
		return mRoot;
	}

	public Style getStyle() {
		return mStyle;
	}

	public Object getDisplay() {
		return mDisplay;
	}

	public void setDisplay(Object display) {
		mDisplay = display;
	}

	/**
	 * Null for elements that are not drawn.
	 */
	public Object createDisplay() {
		return null;
	}

	public TagHandler getTagHandler() {
		return null;
	}

	/**
	 * Reads the element's own style from its start tag and resolves it against parent.
	 */
	public void initStyle(KXmlParser parser, CWebElement parent) {
		mOwnStyle = new Style();
		mOwnStyle.parse(parser);
		// The parent is set before resolving because resolveStyle reads the parent's style and,
		// when no root is set yet, the parent's root.
		mParent = parent;
		resolveStyle();
	}

	/**
	 * The own style over its &lt;style&gt; entry (DOM class) over the parent's style. The Style
	 * object stays the same, so displays keep seeing it.
	 */
	private void resolveStyle() {
		// Before setRoot or adopt, the root is borrowed from the parent, so an element just
		// created by a tag handler can still find its class entry.
		CWebDocument root = mRoot != null ? mRoot : (mParent != null ? mParent.getRoot() : null);
		Style entry = null;
		if (root != null && mDom != null && mDom.styleClass != null) {
			entry = root.getStyleEntry(mDom.styleClass);
		}
		Style parentStyle = mParent != null ? mParent.getStyle() : null;
		// Created once; later resolves merge into the same object.
		if (mStyle == null) {
			mStyle = new Style();
		}
		// Two merges are made only when a class entry exists; without one, the own style merges
		// straight over the parent's.
		if (entry != null) {
			mStyle.merge(entry, parentStyle);
			mStyle.merge(mOwnStyle);
		} else {
			mStyle.merge(mOwnStyle, parentStyle);
		}
	}

	/**
	 * Only the parent link is set; the root stays as it was, which is why parseFragment calls
	 * adopt before adding.
	 */
	public void add(CWebElement child) {
		mChildren.addElement(child);
		child.setParent(this);
	}

	/**
	 * Takes the child; subclasses may refuse it by not adding it.
	 */
	public boolean addChild(String id, CWebElement child) {
		add(child);
		return true;
	}

	/**
	 * Ids are kept in lower case in the document's table, as ActionParser looks them up.
	 */
	public void registerID() {
		String id = getID();
		// Without a root nothing is registered; ids are lower-cased, so "Menu" and "menu" share
		// one entry.
		if (id != null && mRoot != null) {
			mRoot.putID(id.toLowerCase(), this);
		}
	}

	public void removeID() {
		String id = getID();
		if (id != null && mRoot != null) {
			mRoot.removeID(id.toLowerCase(), this);
		}
	}

	/**
	 * All elements of the document with this id, or null.
	 */
	public Vector<CWebElement> findElement(String id) {
		// Uses the same lower-casing as registerID, so findElement("MENU") finds an element with
		// id "menu".
		return (mRoot != null && id != null) ? mRoot.getIDs(id.toLowerCase()) : null;
	}

	public CWebElement findFirstElement(String id) {
		Vector<CWebElement> v = findElement(id);
		// When several elements share the id, the earliest registered one that is still in the
		// table wins.
		return (v != null && v.size() > 0) ? v.firstElement() : null;
	}

	/**
	 * The element that "{!selected.x}" reads: the nearest enclosing element that has one.
	 */
	public CWebElement getSelectedElement() {
		// Walks up the parents until a subclass such as CWebDisplace or CWebCoverFlow answers;
		// past the top it gives null.
		return mParent != null ? mParent.getSelectedElement() : null;
	}

	/**
	 * Resolves the style again and asks for the style images not loaded yet.
	 */
	public void publish() {
		// Resolving again picks up style entries and parent styles that changed since initStyle.
		resolveStyle();
		// Each slot is asked for separately, and request skips slots that are already loaded or
		// pending.
		request(BACKGROUND_IMAGE, mStyle.background_image, mStyle.background_image_object, mStyle.priority);
		request(ACTIVE_BACKGROUND_IMAGE, mStyle.active_background_image,
				mStyle.active_background_image_object, mStyle.priority);
		request(DEFAULT_IMAGE, mStyle.default_image, mStyle.default_image_object, mStyle.priority);
	}

	/**
	 * Publishes this element, then gives each child again to addChild and rebuilds it.
	 */
	public void rebuild() {
		publish();
		// The old vector is swapped out before re-adding, so addChild appends to an empty list and
		// can leave out the children it refuses.
		Vector<CWebElement> children = mChildren;
		mChildren = new Vector<CWebElement>();
		for (int i = 0; i < children.size(); i++) {
			CWebElement child = children.elementAt(i);
			addChild(child.getID(), child);
			// Each child is rebuilt after this element has published, so it resolves against this
			// element's fresh style.
			child.rebuild();
		}
	}

	/**
	 * An image of the slot: taken from the icon cache when there, else downloaded by the page (op
	 * 3). A cached image still reaches the display through the parser (op 2, then 9). Nothing is
	 * asked before the document has its page; the render pass asks then.
	 */
	protected void request(String slot, String url, IconCacheObject current, int priority) {
		// Skips a slot with no URL, with an image already set or with a download in flight, and
		// waits while the document has no owner page, since fireTask would then drop the task.
		if (url == null || current != null || mPending.contains(slot)
				|| mRoot == null || mRoot.getOwner() == null) {
			return;
		}
		// Relative URLs are made absolute against the page URL; paths starting with the RES prefix
		// are left unchanged.
		if (!url.startsWith(IconCache.RES) && mRoot != null && mRoot.getUrl() != null) {
			url = StringUtil.handleRelURL(mRoot.getUrl(), url);
		}
		// The {slot, url} parameter later lets loadImage find the slot and the cache key.
		Task task = new Task(this, url, "GET", new String[]{slot, url});
		task.setPriority(priority);
		IconCacheObject obj = IconCache.getInstance().load(task);
		// A cache hit is set at once and still sent with operation 2 so the parser answers it; a
		// miss is marked pending first, so a second publish does not ask twice.
		if (obj != null) {
			setImage(slot, obj);
			task.setData(obj);
			fireTask(task, 2);
		} else {
			mPending.addElement(slot);
			fireTask(task, 3);
		}
	}

	/**
	 * Keeps a loaded image in the slot it was asked for.
	 */
	protected void setImage(String slot, IconCacheObject image) {
		if (BACKGROUND_IMAGE.equals(slot)) {
			mStyle.background_image_object = image;
		} else if (ACTIVE_BACKGROUND_IMAGE.equals(slot)) {
			mStyle.active_background_image_object = image;
		} else if (DEFAULT_IMAGE.equals(slot)) {
			mStyle.default_image_object = image;
		}
	}

	/**
	 * Handles a finished download of this element on the parser thread and returns the page
	 * operation to answer with: 9 refreshes the display, 16 reports a failure.
	 */
	public int parse(Task task) {
		// Ajax tasks carry the AJAX string, image tasks carry the {slot, url} array, and any other
		// parameter is answered with 16.
		Object param = task.getParameter();
		if (AJAX.equals(param)) {
			return parseAjax(task);
		}
		if (param instanceof String[]) {
			return loadImage(task, (String[]) param);
		}
		return 16;
	}

	/**
	 * The image goes into the icon cache and its slot; a failed download completes with null data
	 * so the display can show the failure.
	 */
	private int loadImage(Task task, String[] param) {
		String slot = param[0];
		Object data = task.getData();
		IconCacheObject obj = null;
		// The data is either an image from the cache-hit path of request or a raw stream from a
		// finished download; anything else leaves obj null.
		if (data instanceof IconCacheObject) {
			obj = (IconCacheObject) data;
		} else if (task.isComplete() && data instanceof InputStream) {
			obj = IconCache.getInstance().add(param[1], (InputStream) data);
		}
		// The pending mark is cleared even on failure, so a later publish can ask again.
		mPending.removeElement(slot);
		if (obj != null) {
			setImage(slot, obj);
		}
		// The task becomes the display's answer: this element as both element and parameter, and
		// the image, possibly null, as data.
		task.setElement(this);
		task.setData(obj);
		task.setParameter(this);
		task.complete();
		return 9;
	}

	/**
	 * Appends the fragment's elements as children; the renderer gets them as the task data.
	 */
	private int parseAjax(Task task) {
		Object data = task.getData();
		// An incomplete task, or one without a stream, fails with 16 and adds nothing.
		if (!task.isComplete() || !(data instanceof InputStream)) {
			return 16;
		}
		// When the fragment yields nothing, an empty vector still reaches the renderer.
		Vector<CWebElement> added = parseFragment((InputStream) data);
		task.setElement(this);
		task.setData(added);
		task.setParameter(this);
		task.complete();
		return 9;
	}

	/**
	 * Parses markup into this element's document and adds its elements as children: the children
	 * of an mxml or body wrapper, else the outermost element. Returns those taken.
	 */
	protected Vector<CWebElement> parseFragment(InputStream in) {
		Vector<CWebElement> added = new Vector<CWebElement>();
		MParser parser = new MParser();
		parser.setCaller(this);
		try {
			parser.parseDocument(new InputStreamReader(in, "UTF-8"), mRoot);
		} catch (Exception e) {
			// A parse error is only logged; whatever tree was built before it is still used below.
			if (L.ERROR) {
				L.e("CWebElement", "fragment", e);
			}
		}
		CWebElement top = (CWebElement) parser.getDocument();
		// With no top element there is nothing to add.
		if (top == null) {
			return added;
		}
		Vector<CWebElement> list = new Vector<CWebElement>();
		// Wrappers are unpacked one level: an mxml tag holding a body with a div and a p, followed
		// by a span, contributes div, p and span, while a lone div contributes itself.
		if (top instanceof CWebDocument || top instanceof CWebBody) {
			for (int i = 0; i < top.mChildren.size(); i++) {
				CWebElement e = top.mChildren.elementAt(i);
				if (e instanceof CWebBody) {
					list.addAll(e.mChildren);
				} else {
					list.addElement(e);
				}
			}
		} else {
			list.addElement(top);
		}
		for (int i = 0; i < list.size(); i++) {
			CWebElement e = list.elementAt(i);
			// Adopting first moves each element's ids into this document, whether or not addChild
			// keeps it.
			e.adopt(mRoot);
			addChild(e.getID(), e);
			// Only elements that addChild actually placed under this element are rebuilt and
			// reported; refused ones are skipped.
			if (e.mParent == this && mChildren.contains(e)) {
				e.rebuild();
				added.addElement(e);
			}
		}
		return added;
	}

	/**
	 * Moves this subtree into the document root, ids included.
	 */
	private void adopt(CWebDocument root) {
		// Ids move only when the root changes, so adopting twice into the same root leaves the
		// table alone; children are still walked because their roots may differ.
		if (mRoot != root) {
			removeID();
			mRoot = root;
			registerID();
		}
		for (int i = 0; i < mChildren.size(); i++) {
			mChildren.elementAt(i).adopt(root);
		}
	}

	/**
	 * Sends the task to the page as a parser event, through the document's owner.
	 */
	public void fireTask(Task task, int operation) {
		if (mRoot != null) {
			mRoot.fireTask(task, operation);
		}
	}

	public Object getContent(Object caller, Object param) throws IllegalFormatException {
		return getValue(caller, param);
	}

	/**
	 * "id" gives the id; other params give nothing unless a subclass holds a value.
	 */
	protected Object getValue(Object caller, Object param) throws IllegalFormatException {
		return "id".equals(param) ? getID() : null;
	}

	protected void setValue(Object value, Object caller, Object param) {
	}

	/**
	 * A value sent encrypted, with the protocol's key.
	 */
	protected String encrypt(String value) {
		// The key is read from HttpProtocol at each call.
		return CryptUtil.encryptString(value, HttpProtocol.getKey());
	}

	/**
	 * Focusable when a click or hold action is set.
	 */
	public boolean isFocusable() {
		return mDom != null && (mDom.onClick != null || mDom.onHold != null);
	}

	public boolean onClick() {
		return handleAction(mDom != null ? mDom.onClick : null);
	}

	public boolean onHold() {
		return handleAction(mDom != null ? mDom.onHold : null);
	}

	public boolean onFocus() {
		return handleAction(mDom != null ? mDom.onFocus : null);
	}

	public boolean onShow() {
		return handleAction(mDom != null ? mDom.onShow : null);
	}

	private boolean handleAction(String actionID) {
		if (L.DEBUG)
			L.d("CWebElement", "action (" + actionID + ") called from " + this);
		// A missing action returns false without reaching ActionParser; otherwise ActionParser's
		// answer is returned.
		return actionID != null && ActionParser.getInstance().handle(this, actionID);
	}

	/**
	 * Lets go of the display side of this subtree; the elements stay, so the page can be drawn
	 * again.
	 */
	public void release() {
		// Ids stay registered here, unlike in releaseAll.
		mDisplay = null;
		for (int i = 0; i < mChildren.size(); i++) {
			mChildren.elementAt(i).release();
		}
	}

	/**
	 * Lets go of the whole subtree.
	 */
	public void releaseAll() {
		mDisplay = null;
		for (int i = 0; i < mChildren.size(); i++) {
			CWebElement child = mChildren.elementAt(i);
			// Each child's id is removed before its subtree is released, and the list is emptied
			// only after the loop, so indices stay valid while it runs.
			child.removeID();
			child.releaseAll();
		}
		mChildren.removeAllElements();
	}
}
