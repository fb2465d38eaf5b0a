/*
 * Container that limits its child count by marking surplus children for deletion. addChild appends
 * a child and, past the threshold maxSize + lazyLoadingSize, marks the first unmarked child. If
 * marks are pending and the task did not fail, finishAjaxPage completes the task with EVENT_DELETE
 * and returns 9. Otherwise it clears the marks and parses normally. removeElement releases a given
 * element and takes the next marked child out of the child list. deleteLock guards the marked
 * list.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.dom.LazyLoadDOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebLazyLoadDisplay;
import com.brivarel.util.L;

import java.util.Vector;

/**
 * <lazyload>元素解析器
 */
public class CWebLazyLoad extends CWebElement {

	public static TagHandler tagHandler = null;
	
	public static final String EVENT_DELETE = "deleteElement";
	
	/**
	 * Children marked for removal, in marking order; markElement never adds one twice.
	 */
	private Vector<CWebElement> deleteElements = new Vector<CWebElement>();
	
	private Object deleteLock = new Object();
	
	private int maxSize;
	private int minSize;
	
	/**
	 * Number of elements marked with hasTagLazyload true; it raises the addChild threshold, is
	 * decremented in removeElement and is reset to 0 by rebuild.
	 */
	private int lazyLoadingSize;
	
	public CWebLazyLoad(LazyLoadDOM dom) {
		if (L.DEBUG) {
			L.d("CWebLazyLoad", "created");
		}
		setType(41);
		setDOM(dom);
		
		maxSize = dom.maxSize;
	}

	public Object createDisplay() {
		return new CWebLazyLoadDisplay();
	}
	
	/**
	 * With maxSize 10 and lazyLoadingSize 0, adding the 11th child marks one child. minSize is not
	 * assigned in this class and stays 0, so marking needs a positive maxSize. Always returns
	 * true.
	 */
	public boolean addChild(String id, CWebElement child) {
		add(child);
		
		if (mChildren.size() > maxSize + lazyLoadingSize) {
			if (maxSize > minSize) {
				markElement();
			}
		}
		
		return true;
	}
	
	public int finishAjaxPage(Task task) {
		int result;
		if (deleteElements.size() >= 1 && !task.isFailed()) {
			task.setElement(this);
			task.setData(EVENT_DELETE);
			task.setParameter(this);
			task.complete();
			result = 9;
		} else {
			synchronized(deleteLock) {
				Object object = task.getElement();
				CWebElement element = null;
				// Only an element that was actually marked survives the reset; every other mark is
				// dropped before normal parsing.
				if (object != null && deleteElements.indexOf(object) != -1) {
					element = (CWebElement)object;
				}
				
				deleteElements.removeAllElements();
				
				if (element != null) {
					deleteElements.add(element);
				}
			}
			
			result = super.parse(task);
		}
		
		return result;
	}
	
	/**
	 * Marks at most one child per call: the first one in child order that is not already marked.
	 * It passes false, so the threshold stays the same.
	 */
	public void markElement() {
		synchronized (deleteLock) {
			for (int i = 0; i < mChildren.size(); i++) {
				CWebElement element = mChildren.elementAt(i);
				if (deleteElements.indexOf(element) == -1) {
					markElement(element, false);
					break;
				}
			}
		}
	}
	/**
	 * 将一个元素标记为待删除
	 * @param element
	 * @param hasTagLazyload 为 true 时同时增加 lazyLoadingSize
	 */
	public void markElement(CWebElement element, boolean hasTagLazyload) {
		synchronized (deleteLock) {
			if (deleteElements.indexOf(element) == -1) {
				deleteElements.add(element);
				if (hasTagLazyload) {
					lazyLoadingSize++;
				}
			}
		}
	}
	
	/**
	 * A non-null argument is unmarked, loses its id and root, and is released. If marks remain,
	 * the first marked child is removed from the children and returned, but it stays marked until
	 * passed back in a later call. Returns null when no marks remain.
	 */
	public CWebElement removeElement(CWebElement element) {
		CWebElement deleteElement = null;
		if (element != null) {
			deleteElements.remove(element);
			element.removeID();
			element.setRoot(null);
			element.releaseAll();
		}
		
		if (deleteElements.size() >= 1) {
			synchronized (deleteLock) {
				deleteElement = deleteElements.isEmpty() ? null : deleteElements.firstElement();
			}

			if (deleteElement != null && lazyLoadingSize > 0) {
				lazyLoadingSize--;
			}
			mChildren.remove(deleteElement);
		}
		
		return deleteElement;
	}

	/**
	 * The count is reset before rebuilding; the element publishes both before and after
	 * super.rebuild.
	 */
	public void rebuild() {
		
		lazyLoadingSize = 0;
		
		publish();
		super.rebuild();
		publish();
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}
	
	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebLazyLoadTagHandler();
		}
		return tagHandler;
	}
}
