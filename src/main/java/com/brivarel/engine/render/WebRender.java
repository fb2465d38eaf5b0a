/*
 * Singleton that posts every task to a Handler on the main looper. execute is the entry point.
 * render chooses between a confirm dialog, a first build of a document, and a refresh of an
 * existing display. build and buildChildren recurse through the element tree. The instance is
 * created lazily under the class lock; exit drops it together with its pending runnables, so a
 * later getInstance makes a fresh one.
 */
package com.brivarel.engine.render;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.control.CWebDivDisplay;
import com.brivarel.engine.render.control.CWebPageDisplay;
import com.brivarel.engine.render.control.CWebTextDisplay;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.ScreenManager;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the page's UI tasks on the main looper. The render pass of a document (op 0 on a document
 * without a display) builds the display of every element of the tree, makes the page display the
 * screen's root and answers the page with op 20. A task for an element that has a display
 * refreshes it with the task's data and parameter; an ajax fragment (a Vector of new elements)
 * gets its displays built first. A confirm task ({prompt, url} with parameter 1) asks before
 * loading its url.
 */
public class WebRender {

	private static WebRender mInstance;

	/**
	 * Bound to the main looper, so every render runs on the UI thread whichever thread calls
	 * execute.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private WebRender() {
	}

	public static synchronized void init() {
		if (mInstance == null) {
			mInstance = new WebRender();
		}
	}

	public static synchronized WebRender getInstance() {
		if (mInstance == null) {
			init();
		}
		return mInstance;
	}

	/**
	 * Drops the tasks not run yet.
	 */
	public static synchronized void exit() {
		if (mInstance != null) {
			mInstance.mHandler.removeCallbacksAndMessages(null);
			mInstance = null;
		}
	}

	/**
	 * A render pass asked from another thread (the parser's) waits until it is drawn, at most a
	 * second, so the page hears op 20 before the parser's next op.
	 */
	public void execute(final Task task) {
		// The latch is counted down in finally, so a render that throws still releases a waiting
		// thread.
		final CountDownLatch done = new CountDownLatch(1);
		mHandler.post(new Runnable() {
			public void run() {
				try {
					render(task);
				} finally {
					done.countDown();
				}
			}
		});
		Object element = task.getElement();
		// Only a document's first pass asked from another thread waits. Waiting on the main thread
		// would block the looper that has to run the posted render until the timeout ran out.
		if (Looper.myLooper() != Looper.getMainLooper() && element instanceof CWebDocument
				&& ((CWebDocument) element).getDisplay() == null) {
			try {
				done.await(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// The interrupt flag is set again so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	private void render(Task task) {
		// A canceled task, or a target that is not an element, is dropped without any callback.
		if (task.isCanceled() || !(task.getElement() instanceof CWebElement)) {
			return;
		}
		CWebElement element = (CWebElement) task.getElement();
		Object data = task.getData();
		Object param = task.getParameter();
		// A confirm task is recognised by String[] data with parameter 1. It is handled before the
		// display lookup, so it works even for an element that has not been drawn yet.
		if (data instanceof String[] && param instanceof Integer && ((Integer) param).intValue() == 1) {
			confirm(element, (String[]) data);
			return;
		}
		Component display = (Component) element.getDisplay();
		if (display == null) {
			// Only a document is drawn from nothing; other elements wait for their page's pass.
			if (element instanceof CWebDocument) {
				display = build(element, null);
				if (display != null) {
					display.refresh(data, param);
					// The callback is sent only when the document's display was built and
					// initialised; if init failed, it is never sent.
					task.callback(3, 20);
				}
			}
			return;
		}
		if (data instanceof Vector) {
			// An ajax fragment replaced a div's children, or was appended to a lazyload.
			if (display instanceof CWebDivDisplay) {
				((CWebDivDisplay) display).releaseChildren();
			}
			// buildChildren skips children that already have displays, so for a lazyload only the
			// appended elements get new ones. For a div, the old child displays are released
			// first.
			buildChildren(element, display);
		}
		if (display instanceof CWebPageDisplay) {
			// Refreshing a page display would make it the root again.
			display.invalidate();
			display.repaint();
		} else {
			display.refresh(data, param);
		}
	}

	/**
	 * Creates, binds, adds and initialises the display of element, then builds its children into
	 * it. An element without a display passes its children on to parent; a text takes none.
	 */
	private Component build(CWebElement element, Component parent) {
		// A result that is not a Component, such as null from an image inside a coverflow,
		// flattens the tree: the element's children join parent directly.
		Object created = element.createDisplay();
		if (!(created instanceof Component)) {
			buildChildren(element, parent);
			return null;
		}
		Component display = (Component) created;
		display.setDocument(element);
		element.setDisplay(display);
		if (parent != null) {
			// The display is added before init. When init returns false, both the add and the
			// element's binding are undone, and its children are not built.
			parent.add(display);
		}
		if (!display.init()) {
			if (parent != null) {
				parent.remove(display);
			}
			element.setDisplay(null);
			return null;
		}
		if (!(display instanceof CWebTextDisplay)) {
			buildChildren(element, display);
		}
		return display;
	}

	/**
	 * Builds the children that have no display yet, in order.
	 */
	private void buildChildren(CWebElement element, Component display) {
		// A null display, from a parent whose display failed or was never made, means the children
		// are skipped and stay without displays.
		if (display == null) {
			return;
		}
		Vector<CWebElement> children = element.getChildren();
		// Children are visited by index so their displays are added in document order.
		for (int i = 0; i < children.size(); i++) {
			CWebElement child = children.elementAt(i);
			if (child.getDisplay() == null) {
				build(child, display);
			}
		}
	}

	/**
	 * OK loads the url through the page (op 4).
	 */
	private void confirm(final CWebElement element, final String[] data) {
		new AlertDialog.Builder(ScreenManager.getMainApp()).setTitle("提示：").setMessage(data[0])
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With a null url, the positive button only closes the dialog.
						if (data[1] != null) {
							element.fireTask(new Task(element, data[1], "get", null), 4);
						}
					}
				}).setNegativeButton("取消", null).show();
	}
}
