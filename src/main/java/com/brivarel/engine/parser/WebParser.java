/*
 * Runs parse work off the caller's thread. addTask queues a task and wakes the single daemon
 * worker that init starts; the worker takes the head of the queue, skips cancelled tasks and
 * dispatches each one by its element, data and parameter. The queue object is the lock and
 * wait/notify monitor for all shared state (the running and paused flags, the current task and its
 * parser), so cancelCurrentTask and exit can reach a parse in progress. exit clears the singleton,
 * so the next getInstance starts a new worker.
 */
package com.brivarel.engine.parser;

import com.brivarel.application.page.Page;
import com.brivarel.application.page.PageManager;
import com.brivarel.engine.base.ITaskManager;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.base.TaskPriorityQueue;
import com.brivarel.engine.parser.core.M2Parser;
import com.brivarel.engine.parser.core.MParser;
import com.brivarel.engine.parser.core.Tag2Handler;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebLazyLoad;
import com.brivarel.util.L;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The parser's task manager. One worker thread takes the tasks in priority order and answers each
 * task's owner as initiator 2: a page document (data the XML stream, type its content type,
 * parameter {url, method}) becomes a CWebDocument (op 7, or 16 on failure); a feed whose parameter
 * is a Tag2Handler table goes through M2Parser; the render pass of a shown document publishes its
 * elements (op 0 to draw it, then op 8 to release its downloads); any other element task goes to
 * the element's parse, answered with the op it returns.
 */
public class WebParser implements ITaskManager, Runnable {
	private static final String TAG = "WebParser";

	/**
	 * Set by init and cleared by exit, both under the class lock; init starts a worker only while
	 * this is null.
	 */
	private static WebParser mSingleton = null;

	private final TaskPriorityQueue mQueue = new TaskPriorityQueue();
	private Thread mThread;
	/**
	 * Cleared only by exit. The worker checks it after each wait, so a cleared flag ends the loop
	 * even when tasks are left.
	 */
	private boolean mRunning;
	private boolean mPaused;
	/**
	 * The task the worker is handling, null between tasks; cancelCurrentTask matches its owner by
	 * identity.
	 */
	private Task mCurrent;
	/**
	 * The MParser or M2Parser of the running parse, set just before parsing so cancelParser can
	 * stop it.
	 */
	private Object mCurParser;

	private WebParser() {
	}

	public static synchronized void init() {
		if (mSingleton == null) {
			mSingleton = new WebParser();
			mSingleton.mRunning = true;
			mSingleton.mThread = new Thread(mSingleton, TAG);
			mSingleton.mThread.setDaemon(true);
			mSingleton.mThread.start();
		}
	}

	public static synchronized WebParser getInstance() {
		if (mSingleton == null) {
			init();
		}
		return mSingleton;
	}

	/**
	 * Tasks wait in the queue until onResume.
	 */
	public static synchronized void onPause() {
		if (mSingleton != null) {
			// Written under the queue lock because the worker reads it there. No notify is needed:
			// a task already taken keeps running, and the worker only waits at its next check.
			synchronized (mSingleton.mQueue) {
				mSingleton.mPaused = true;
			}
		}
	}

	/**
	 * Work goes on with the queued tasks of the page shown again, in queue order. A page whose
	 * load the pause stopped gives way to the page before it, as a cancelled load dialog does.
	 */
	public static synchronized void onResume(Page page) {
		if (page != null && !page.inNormalState()) {
			PageManager.getInstance().checkPageState();
		}
		if (mSingleton != null) {
			synchronized (mSingleton.mQueue) {
				// notifyAll is needed because a paused worker with a non-empty queue would
				// otherwise sleep until the next addTask.
				mSingleton.mPaused = false;
				mSingleton.mQueue.notifyAll();
			}
		}
	}

	/**
	 * Stops the worker; queued tasks are dropped and the running parse is cancelled.
	 */
	public static synchronized void exit() {
		if (mSingleton != null) {
			WebParser p = mSingleton;
			// Done under the queue lock so the worker sees mRunning false as soon as it wakes.
			// Only the parser is cancelled, not the current task itself.
			synchronized (p.mQueue) {
				p.mRunning = false;
				p.mQueue.removeAllElements();
				p.cancelParser();
				p.mQueue.notifyAll();
			}
			// The old thread ends on its own after its current task, so getInstance after exit
			// starts a fresh worker.
			mSingleton = null;
		}
	}

	public void addTask(Task task) {
		synchronized (mQueue) {
			mQueue.addElement(task);
			// Wakes a waiting worker; while paused, the worker goes straight back to waiting.
			mQueue.notifyAll();
		}
	}

	public void removeAllTasks() {
		synchronized (mQueue) {
			mQueue.removeAllElements();
		}
	}

	public void cancelCurrentTask(Object owner) {
		synchronized (mQueue) {
			// Only the running task of that owner is affected, and the owner's queued tasks stay
			// queued. After cancel, the isCanceled checks in parsePage and parseFeed end the task
			// without a callback.
			if (mCurrent != null && mCurrent.getOwner() == owner) {
				mCurrent.cancel();
				cancelParser();
			}
		}
	}

	private void cancelParser() {
		// Called under the queue lock. A null mCurParser (a render or element task, or a parse not
		// yet started) matches neither type and does nothing.
		if (mCurParser instanceof MParser) {
			((MParser) mCurParser).cancel();
		} else if (mCurParser instanceof M2Parser) {
			((M2Parser) mCurParser).cancel();
		}
	}

	public void run() {
		while (true) {
			Task task;
			synchronized (mQueue) {
				// This is a loop rather than an if because notifyAll also wakes the worker for
				// exit and pause changes. An interrupt is swallowed and the wait retried.
				while (mRunning && (mPaused || mQueue.isEmpty())) {
					try {
						mQueue.wait();
					} catch (InterruptedException e) {
					}
				}
				// Checked after the wait so exit wins over any queued tasks.
				if (!mRunning) {
					break;
				}
				// Taken and marked current under one lock, so cancelCurrentTask never misses a
				// task that has left the queue.
				task = mQueue.remove(0);
				mCurrent = task;
			}
			// Handled outside the lock so addTask and cancellation are not blocked during a long
			// parse. Any Throwable is only logged, so one bad task cannot end the worker.
			try {
				if (!task.isCanceled()) {
					handle(task);
				}
			} catch (Throwable t) {
				if (L.ERROR) {
					L.e(TAG, "task failed", t);
				}
			}
			synchronized (mQueue) {
				// Cleared under the lock so a late cancelCurrentTask cannot cancel a finished task
				// or its parser.
				mCurrent = null;
				mCurParser = null;
			}
		}
	}

	private void handle(Task task) throws Exception {
		Object element = task.getElement();
		// With no element the data is a stream: a Hashtable parameter selects M2Parser, and
		// anything else selects MParser.
		if (element == null) {
			if (task.getParameter() instanceof Hashtable) {
				parseFeed(task);
			} else {
				parsePage(task);
			}
		} else if (element instanceof CWebDocument && task.getData() == null
				&& task.getParameter() == element) {
			// rebuild runs before op 0 so the owner draws the rebuilt elements. Op 8 is sent on a
			// new completed Task carrying the document, not on the incoming one.
			CWebDocument doc = (CWebDocument) element;
			doc.rebuild();
			task.callback(2, 0);
			Task done = new Task(doc, null, null, doc, task.getOwner());
			done.complete();
			done.callback(2, 8);
		} else if (element instanceof CWebLazyLoad) {
			// Tested before the plain element branch, so a lazy load's task ends in finishAjaxPage
			// rather than parse.
			task.callback(2, ((CWebLazyLoad) element).finishAjaxPage(task));
		} else {
			// Any other element is cast to CWebElement; a non-element throws ClassCastException,
			// which run only logs.
			task.callback(2, ((CWebElement) element).parse(task));
		}
	}

	/**
	 * A document cut short by an XML error keeps the elements read so far.
	 */
	private void parsePage(Task task) throws Exception {
		MParser parser = new MParser();
		int ret = -1;
		Object data = task.getData();
		if (data instanceof InputStream) {
			// Registered before parseDocument so a cancel during the parse reaches this parser.
			setParser(parser);
			ret = parser.parseDocument(reader((InputStream) data, task.getType()), null);
		}
		// A return of -2 or a cancelled task ends here with no callback at all, so the owner hears
		// nothing.
		if (ret == -2 || task.isCanceled()) {
			return;
		}
		// Success is judged by whether a CWebDocument was built, not by ret, which is why a
		// document cut short can still complete.
		Object doc = parser.getDocument();
		if (doc instanceof CWebDocument) {
			CWebDocument document = (CWebDocument) doc;
			Object param = task.getParameter();
			if (param instanceof String[]) {
				// Only the first entry of the parameter, the url, is kept on the document.
				document.setUrl(((String[]) param)[0]);
			}
			document.setOwner(task.getOwner());
			// The document replaces the stream as the task's data, so the owner finds the result
			// where the input was.
			task.setData(document);
			task.complete();
			task.callback(2, 7);
		} else {
			task.fail("页面解析失败");
			task.callback(2, 16);
		}
	}

	@SuppressWarnings("unchecked")
	private void parseFeed(Task task) throws Exception {
		M2Parser parser = new M2Parser();
		// Unchecked cast: handle routes here only tasks whose parameter is a Hashtable.
		parser.setTags((Hashtable<String, Tag2Handler>) task.getParameter());
		int ret = -1;
		Object data = task.getData();
		if (data instanceof InputStream) {
			setParser(parser);
			ret = parser.parseDocument(reader((InputStream) data, task.getType()), null);
		}
		if (ret == -2 || task.isCanceled()) {
			return;
		}
		// Unlike parsePage, only a return of 0 counts as success. Without a stream, ret stays -1
		// and the task fails with op 16.
		if (ret == 0) {
			task.setData(parser.getDocument());
			task.complete();
			task.callback(2, 7);
		} else {
			task.fail("解析失败");
			task.callback(2, 16);
		}
	}

	private void setParser(Object parser) {
		synchronized (mQueue) {
			mCurParser = parser;
		}
	}

	/**
	 * The charset of the content type when it names one, else UTF-8.
	 */
	private static InputStreamReader reader(InputStream in, String type) throws Exception {
		String charset = "UTF-8";
		if (type != null) {
			// For example, "text/xml; charset=GBK; x=y" gives the text after "charset=", "GBK;
			// x=y", which is cut at ';' to "GBK".
			int i = type.toLowerCase().indexOf("charset=");
			if (i != -1) {
				charset = type.substring(i + 8).trim();
				int end = charset.indexOf(';');
				if (end != -1) {
					charset = charset.substring(0, end).trim();
				}
			}
		}
		// An unknown charset name makes this constructor throw UnsupportedEncodingException; run
		// logs it and no callback is sent.
		return new InputStreamReader(in, charset);
	}
}
