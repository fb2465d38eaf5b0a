package com.brivarel.application.page;

import com.brivarel.application.download.DownloadManager;
import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.ITaskManager;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.base.TaskPriorityQueue;
import com.brivarel.engine.io.IOManager;
import com.brivarel.engine.parser.WebParser;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.WebRender;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.platform.Settings;
import com.brivarel.util.L;
import com.brivarel.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/*******************************************************************************
description：Page类
********************************************************************************
*/
public class Page implements IEventHandler {
    // Page state def
    public static final int STATE_ZOMBIE = 0;
    public static final int STATE_START = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_PARSING = 3;
    public static final int STATE_RENDERING = 4;
    public static final int STATE_DISPLAY = 5;
    public static final int STATE_HIDE = 6;
    /**
     * CANCELED and EXCEPTION are the two states inNormalState rejects. No task is queued while the
     * page is in either of them.
     */
    public static final int STATE_CANCELED = 7;
    public static final int STATE_EXCEPTION = 8;

    // Page ID
    private int mID;

    // Page accepter
    private IEventHandler mOwner;

    // Page content
    private String mURL;

    private String mRequestMethod;

    private CWebDocument mDocument;

    private InputStream mXML;

    // Page State
    private int mState;

    private final Object mStateLock = new Object();

    /**
     * 999 means no pending operation. Load, reload and back navigation set 4, 5 and 6. reset keeps
     * isShown only while this is 5.
     */
    private int mCurOperation = 999;

    private final Object mOperationLock = new Object();

    // Proxy task managers
    private ITaskManager mWebParser;

    private ITaskManager mIOManager;

    private WebRender mWebRender;

    private TaskPriorityQueue mIOQueue;

    private PageManager manager;

    // IO Elements params
    private boolean hasProgressBar;

    private int m_TotalDownloads;

    private int m_Downloaded;

    // this flag indicate that if all of the IO elements collected till the last page creating
    private boolean mAllIOElementsCollected;

    // indicate whether the page has been show before
    private boolean isShown;

    private final Object mTaskLock = new Object();

    /**
     * Initial a Page
     */
    public Page() {
        mState = STATE_ZOMBIE;
        isShown = false;
        // reset also fetches the manager singletons. init refuses to run while manager is null, so
        // it must follow construction.
        reset(true);
    }

    /**
     * Set ID of this page
     */
    public void setID(int id) {
        mID = id;
    }

    /**
     * Get ID of this page
     * 
     * @return page ID
     */
    public int getID() {
        return mID;
    }

    /**
     * Reset page
     */
    public void reset(boolean releaseDocument) {
        mState = STATE_ZOMBIE;
        // The singletons are fetched again on every reset, so the page always uses the current
        // instances.
        manager = PageManager.getInstance();
        mWebParser = WebParser.getInstance();
        mIOManager = IOManager.getInstance();
        mWebRender = WebRender.getInstance();
        // With releaseDocument false (as on reload) the parsed document is kept. The XML stream,
        // counters and progress flag are always cleared.
        if (mDocument != null && releaseDocument) {
            mDocument.release();
            mDocument = null;
        }
        mXML = null;

        m_TotalDownloads = 0;
        m_Downloaded = 0;
        hasProgressBar = true;
        mAllIOElementsCollected = false;

        if (getCurOperation() != 5) {
            isShown = false;
        }
        System.gc();
    }

    /**
     * Initial page by source data
     * 
     * @param src could be page URL or CWebDocument, owner is Page's operator
     * @return true if success otherwise false
     */
    public boolean init(Object src, IEventHandler owner) {
        boolean ok = false;
        // A null src, or one that is neither a URL string nor a document, fails and leaves every
        // field as it was, including a null mIOQueue.
        if (manager != null && src != null) {
            if (src instanceof String) {
                mURL = (String) src;
            } else if (src instanceof CWebDocument) {
                mDocument = (CWebDocument) src;
                mDocument.setOwner(this);
            } else {
                return ok;
            }
            System.gc();
            mOwner = owner;
            // A fresh buffer is made per init. Buffered addIOTask relies on it being non-null.
            mIOQueue = new TaskPriorityQueue();
            ok = true;
        }
        return ok;
    }

    /**
     * Get page URL
     * 
     * @return page URL otherwise null
     */
    public String getUrl() {
        return mURL;
    }

    /**
     * Get the XML file of the page
     * 
     * @return the XML file stream
     */
    public InputStream getXml() {
        return mXML;
    }

    /**
     * Set XML stream of the page
     * 
     * @param xml XML source data
     */
    public void setXml(Object xml) {
        // Null or non-stream input is ignored and the previous stream is kept.
        if (xml != null && xml instanceof InputStream) {
            mXML = (InputStream) xml;
        }
    }

    /**
     * Set if has Progress Bar in load page
     */
    public void setProgressBar(boolean hasProgressBar) {
        this.hasProgressBar = hasProgressBar;
    }

    /**
     * Get page Operator
     * 
     * @return Operator
     */
    public IEventHandler getOwner() {
        return mOwner;
    }

    /**
     * Cancel all tasks not finished
     */
    public void cancelAllTasks() {
        synchronized (mTaskLock) {
            if (mIOQueue != null) {
                mIOQueue.removeAllElements();
            }
        }
    }

    /**
     * Cancel the working task of a manager specified by its operator
     * 
     * @param owner operator or owner of manager task
     */
    public void cancelCurrentParserTask(Object owner) {
        mWebParser.removeAllTasks();
        mWebParser.cancelCurrentTask(owner);
    }

    /**
     * Cancel the working task of a manager specified by its operator
     * 
     * @param owner operator or owner of manager task
     */
    public void cancelCurrentIOTask(Object owner) {
        mIOManager.removeAllTasks();
        mIOManager.cancelCurrentTask(owner);
    }

    /**
     * Flush IO task on buffer
     */
    private void flushIOTaskBuffer() {
        if (inNormalState()) {

            while (true) {

                Task t;
                synchronized (mTaskLock) {
                    if (mIOQueue == null) {
                        break;
                    }

                    if (mIOQueue.size() == 0) {
                        break;
                    }

                    t = mIOQueue.remove(0);
                    if (t == null) {
                        continue;
                    }
                }

                // The task is taken under mTaskLock but dispatched after releasing it, so IO and
                // parser calls never run while the lock is held.
                if (t.isComplete()) { // the task has completed before
                    // A task that finished while it sat in the buffer is replayed as an IO
                    // completion with operation 22.
                    handleTaskFromIO(1, t, 22);
                } else {
                    mIOManager.addTask(t);
                }
            }
        }
    }

    /**
     * Adding an IO task to task manager
     * 
     * @param task specify a downloading task
     */
    private void addIOTask(Task task) {
        if (L.DEBUG) {
            L.d("Page", "add new IO task: url = " + task.getData() + ", method = "
                    + task.getType());
        }
        addIOTask(task, false);
    }

    /**
     * Adding an IO task to task manager A flag indicating whether adding the new task to the
     * buffer.<br>
     * A mechanism is applied that only after the HTML document is totally parsed, can start
     * downloading all the objects contains inside.<br>
     * 
     * @param addToBuffer on buffer mapping
     */
    private void addIOTask(Task task, boolean addToBuffer) {
        if (task != null && inNormalState()) {
            // Buffered tasks wait in mIOQueue until parser operation 7 or 8 flushes them.
            if (addToBuffer) {
                synchronized (mTaskLock) {
                    mIOQueue.addElement(task);
                }
            } else {
                mIOManager.addTask(task);
            }
        }
    }

    /**
     * Adding an parser task to task manager
     * 
     * @param task specify a parser task
     */
    public void addParserTask(Task task) {
        if (task != null && inNormalState()) {
            mWebParser.addTask(task);
        }
    }

    /**
     * Adding an user interface task to task manager
     * 
     * @param task specify a ui task
     */
    private void addUITask(Task task) {
        if (task != null && inNormalState()) {
            mWebRender.execute(task);
        }
    }

    /**
     * Check a state
     * 
     * @param targetState specify a target state
     * @return true if is the state otherwise false
     */
    private boolean checkState(int targetState) {
        synchronized (mStateLock) {
            return mState == targetState;
        }
    }

    public void setCurOperation(int operation) {
        synchronized (mOperationLock) {
            mCurOperation = operation;
        }
    }

    public int getCurOperation() {
        synchronized (mOperationLock) {
            return mCurOperation;
        }
    }

    public boolean isShow() {
        return isShown;
    }

    /**
     * Check if state is normal or not
     * 
     * @return true or false
     */
    public boolean inNormalState() {
        synchronized (mStateLock) {
            return mState != STATE_CANCELED && mState != STATE_EXCEPTION;
        }
    }

    /**
     * Change the state of this page
     * 
     * @param newState new stage to set
     * @return old stage
     */
    private int changeStateTo(int newState, Object param) {
        
        // The whole transition, including calls into PageManager and showErrorPage, runs under
        // mStateLock. The lock is re-entrant, so showErrorPage can change state again on the same
        // thread.
        synchronized (mStateLock) {
            int entryState = mState;
            // Asking for the current state does nothing and notifies no one. For example, pop on a
            // displayed page is a no-op. RENDERING is checked again for completion.
            if (mState == newState && newState != STATE_RENDERING) {
                return mState;
            }
            
            int oldState = mState;
            mState = newState;
            switch (mState) {
            case STATE_START:

                if (hasProgressBar) {
                    manager.showPageLoadDialog(true);
                }

                // START is transient. It opens the dialog, becomes DOWNLOADING and falls through,
                // reporting START as the old state.
                mState = STATE_DOWNLOADING;
                oldState = STATE_START;

            case STATE_DOWNLOADING:
                // add page total elements
                addTotalElements();

                // The main document counts as one download and is queued straight to IO, never
                // buffered.
                addIOTask(new Task(null, mURL, getReqMethod(), manager, this));
                break;

            case STATE_PARSING:
                // Param is the content type. Without it no parser task is queued and the page
                // stays in PARSING.
                if (param != null && param instanceof String) {
                    String[] urlAndMethod = new String[2];
                    urlAndMethod[0] = mURL;
                    urlAndMethod[1] = mRequestMethod;
                    addParserTask(new Task(null, getXml(), (String) param, urlAndMethod, this));

                }
                break;

            case STATE_RENDERING:
                // RENDERING becomes DISPLAY only once every counted element is downloaded.
                // Otherwise it stays RENDERING until the next render operation 20.
                if (isPageLoadComplete()) {
                    mState = STATE_DISPLAY;
                    oldState = STATE_RENDERING;
                } else {
                    break;
                }

            case STATE_DISPLAY:
                setCurOperation(999);

                // Release call waiting window
                if (hasProgressBar) {
                    manager.showPageLoadDialog(false);
                }

                if (mDocument != null) {
                    if (mDocument.getDisplay() == null) { // HTML rendering
                        // A document without a display still needs HTML rendering. Clearing the
                        // flag makes element downloads found in that pass wait in the buffer.
                        mAllIOElementsCollected = false;
                        addParserTask(new Task(mDocument, null, null, mDocument, this));
                    }
                }
                break;

            case STATE_HIDE:
                break;

            case STATE_CANCELED:
                // From a loading state the page stays CANCELED with all work cancelled. A
                // displayed page cancels its work but keeps DISPLAY. Any other state is simply
                // restored.
                if (oldState == STATE_DOWNLOADING || oldState == STATE_PARSING
                        || oldState == STATE_RENDERING) {
                    cancelAllTasks();
                    cancelCurrentIOTask(this);
                    cancelCurrentParserTask(this);
                } else if (oldState == STATE_DISPLAY) {
                    cancelAllTasks();
                    cancelCurrentIOTask(this);
                    cancelCurrentParserTask(this);
                    mState = oldState;
                } else {
                    mState = oldState;
                }

                // The DISPLAY branch already closed the dialog when the page was shown.
                if (hasProgressBar && oldState != STATE_DISPLAY) {
                    // Close call waiting window
                    manager.showPageLoadDialog(false);
                }
                break;

            case STATE_EXCEPTION:
                cancelAllTasks();
                cancelCurrentIOTask(this);
                cancelCurrentParserTask(this);

                String error = null;
                if (param instanceof String) {
                    error = (String) param;
                }
                // showErrorPage resets the page and re-enters PARSING with the error page. If the
                // error page cannot be encoded, the page is left in ZOMBIE after message 9 is
                // posted.
                showErrorPage(error);
                break;

            default:
                // ZOMBIE and unknown states are rejected. The old state is restored and nobody is
                // notified.
                mState = oldState;
                return mState;
            }
            // This compares with the entry state, so a transition that ends where it began, such
            // as a cancel on a displayed page, sends no notification.
            if (entryState != mState) {
                manager.stateChanged(this, mState, null);
            }
            return oldState;
        }
    }

    private void showErrorPage(String errMsg) {
        reset(true);
        // After reset both counters are 0. These calls make them 1 and 1, so the error page alone
        // counts as fully downloaded.
        addTotalElements();
        addDownloadedElements();
        try {
            String errPageContent = Settings.getErrorPage();
            setXml(new ByteArrayInputStream(errPageContent.getBytes("UTF-8")));
        } catch (Exception e) {
            ScreenManager.postMessage(9);
            return;
        }
        changeStateTo(STATE_PARSING, "application/xml");
    }

    /**
     * Get document of the page
     * 
     * @return the CWebDocument of the page
     */
    public Object getDocument() {
        return mDocument;
    }

    /**
     * Set document of the page
     * 
     * @param doc a CWebDocument
     */
    public void setDocument(Object doc) {
        // Null and non-document values are ignored. The previous document is released before it is
        // replaced.
        if (doc != null && doc instanceof CWebDocument) {
            if (mDocument != null) {
                mDocument.release();
                mDocument = null;
            }
            mDocument = (CWebDocument) doc;
        }
    }

    /**
     * Start the page from initial state to downloading state for page or from html seg to show the
     * document
     */
    public void start() {
        // Without a URL the page was built from a document and goes straight to DISPLAY. Neither
        // branch reads the param.
        changeStateTo(mURL == null ? STATE_DISPLAY : STATE_START, mDocument);
    }

    /**
     * Stop the page loading except error stage
     */
    public void stop() {
        // A displayed page keeps DISPLAY. From ZOMBIE, HIDE or EXCEPTION the state is restored
        // unchanged.
        changeStateTo(STATE_CANCELED, null);
    }

    /**
     * Pop-up state: revert to normal status.
     */
    public void pop() {
        changeStateTo(STATE_DISPLAY, null);
    }

    /**
     * Process the task downloaded from IO
     * 
     * @param initiator identify a task comes from
     * @param task a downloaded task
     * @param operation apply on object of the task
     */
    private void handleTaskFromIO(int initiator, Task task, int operation) {
        // Hidden pages drop IO results, including the main document.
        if (mState == STATE_HIDE) {
            return;
        }

        Object src = task.getElement();
        // No element means this is the main document download. It is only acted on while
        // DOWNLOADING.
        if (src == null) {
            // XML initialization
            if (checkState(STATE_DOWNLOADING)) {
                if (task.isComplete()) {
                    if (L.DEBUG) {
                        L.d("Page", "XML content loaded");
                    }
                    addDownloadedElements();
                    manager.elementDownloaded(this, "网页已下载");
                    setXml(task.getData());
                    // The task type carries the content type that selects the parser.
                    changeStateTo(STATE_PARSING, task.getType());
                } else if (task.isFailed()) {
                    changeStateTo(STATE_EXCEPTION, task.getErrCodeMessage());
                } else if (task.getParameter() != null
                        && task.getParameter() instanceof Integer) {
                    Integer ioOperation = (Integer) task.getParameter();
                    switch (ioOperation.intValue()) {
                    // Operation 27 reports a changed URL and method. Later relative links resolve
                    // against the new URL.
                    case 27:
                        String newUrl = (String) task.getData();
                        String newMethod = task.getType();
                        if (!mURL.equals(newUrl)) {
                            mURL = newUrl;
                        }
                        if (!getReqMethod().equals(newMethod)) {
                            setReqMethod(newMethod);
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        } else {
            if (operation == 999
                    || !inNormalState()
                    || task.isCanceled()) {
                return;
            }

            // page element loaded
            addDownloadedElements();
            manager.elementDownloaded(this, "图片已下载");
            if (!task.isComplete() || task.getData() == null) {
                if (L.DEBUG) {
                    L.d("Page", "Failed to download an element");
                }
            }
            addParserTask(task);
        }
    }

    /**
     * Process the task parsered completely
     * 
     * @param initiator identify a task comes from
     * @param task a downloaded task response currently
     * @param operation specified instructions on object of the task
     */
    private void handleTaskFromParser(int initiator, Task task, int operation) {
        // a hidden page only handles the page-level operations
        if (mState == STATE_HIDE && operation != 4
                && operation != 6
                && operation != 5
                && operation != 10) {
            return;
        }

        // A reset page ignores all late parser results.
        if (mState == STATE_ZOMBIE) {
            return;
        }

        Object src = task.getElement();
        Object tparam = task.getParameter();
        Object data = task.getData();
        switch (operation) {

        case 999:
            if (src instanceof CWebElement && tparam != null
                    && tparam instanceof String) {
                task.reset();
                addUITask(task);
            }
            break;

        case 0:
            task.reset();
            addUITask(task);
            break;

        case 1:
            task.reset();
            if (data instanceof String) {
                String tmpurl = (String) data;
                tmpurl = parseURL(tmpurl);
                task.setData(tmpurl);
            }
            addUITask(task);
            break;

        case 2:
            addParserTask(task);
            break;

        case 3:
            if (data instanceof String) {
                String tmpurl = (String) data;
                tmpurl = parseURL(tmpurl);
                task.setData(tmpurl);
            }
            // Each element found while parsing adds one to the total. It is buffered until parsing
            // ends, unless a document exists and collection has finished.
            addTotalElements();
            boolean addToBuffer = true;
            if (mDocument != null && mAllIOElementsCollected)
                addToBuffer = false;
            addIOTask(task, addToBuffer);
            break;

        case 4:
            String type = task.getType();
            // Types other than get and post are fetched as IO tasks. Get and post navigate to a
            // new page.
            if (type != null && !"get".equals(type.toLowerCase())
                    && !"post".equals(type.toLowerCase())) {
                addIOTask(task);
            } else {
                if (manager != null) {
                    // An open load dialog means a load is already under way, so this request is
                    // dropped.
                    if (!manager.isShowPageLoadDlg()) {
                        manager.showPageLoadDialog(true);
                    } else {
                        return;
                    }
                }
                synchronized (Page.this) {
                    if (data != null && data instanceof String) {
                        manager.stopLoading();
                        manager.load(parseURL((String) data), task.getType(),
                                null, true, true);
                    }
                }
            }
            break;

        case 5:
            if (getUrl() != null) {
                manager.stopLoading();
                // This is set before reload so that reset keeps isShown.
                setCurOperation(5);
                manager.reload(this);
            }
            break;

        case 6:
            manager.goBack();
            break;

        case 7:
            if (task.isComplete()) {
                // The flag is set and the document stored before flushing, so elements found later
                // go straight to IO. A null document ends in EXCEPTION.
                mAllIOElementsCollected = true;
                setDocument(data);
                flushIOTaskBuffer();
                if (data != null) {
                    changeStateTo(STATE_DISPLAY, null);
                } else {
                    changeStateTo(STATE_EXCEPTION, null);
                }
            }
            break;

        case 8:
            if (task.isComplete()) {
                mAllIOElementsCollected = true;
                flushIOTaskBuffer();
                changeStateTo(STATE_DISPLAY, null);
            }

            break;

        case 9:
            if (task.isComplete()) {
                task.reset();
                addUITask(task);
            }
            break;

        case 11:
            if (data instanceof String) {
                String tmpurl = (String) data;
                tmpurl = parseURL(tmpurl);
                task.setData(tmpurl);
            }
            DownloadManager.getInstance().addTask(task);
            break;

        case 16:
            if (checkState(STATE_PARSING)) {
                changeStateTo(STATE_EXCEPTION, task.getErrCodeMessage());
            }
            break;

        case 10:
            if (manager != null) {
                // The state is read before stopLoading, which changes it.
                int oldState = mState;
                manager.stopLoading();
                // Pages already in PARSING, RENDERING or DISPLAY are only stopped. Earlier states
                // let checkPageState fall back to another page.
                if (oldState >= STATE_PARSING && oldState <= STATE_DISPLAY) {
                    return;
                }

                manager.checkPageState();
            }
            break;

        case 20:
            // goBack acts only once a page has been marked shown here.
            isShown = true;
            break;

        case 27:
            // sync the page url to the document
            if (src != null && src instanceof CWebDocument) {
                ((CWebDocument) src).setUrl(mURL);
            }

            break;

        default:
            break;
        }

    }

    /**
     * Process the task rendered completely
     * 
     * @param initiator identify a task comes from
     * @param task a downloaded task
     * @param operation specified instructions on object of the task
     */
    private void handleTaskFromRender(int initiator, Task task, int operation) {
        Object data = task.getData();
        switch (operation) {
        case 18:
            manager.setPageLoadDlg(data);
            break;

        case 20:
            // This completes to DISPLAY once all element downloads are in.
            changeStateTo(STATE_RENDERING, null);
            break;

        case 25:
            if (data != null && data instanceof String) {
                String tmpurl = (String) data;
                tmpurl = parseURL(tmpurl);
                task.setData(tmpurl);
            }
            // This bypasses the buffer even while parsing is still running.
            addIOTask(task, false);
            break;

        case 11:
            if (data != null && data instanceof String) {
                String tmpurl = (String) data;
                tmpurl = parseURL(tmpurl);
                task.setData(tmpurl);
            }
            addIOTask(task);
            break;

        case 4:
            if (manager != null) {
                if (!manager.isShowPageLoadDlg()) {
                    manager.showPageLoadDialog(true);
                } else {
                    return;
                }

                if (data != null && data instanceof String) {
                    manager.stopLoading();
                    manager.load(parseURL((String) data), task.getType(), null, true,
                            true);
                }
            }
            break;

        case 16:
            if (checkState(STATE_PARSING)) {
                CWebElement src = (CWebElement) task.getElement();
                if (src != null) {
                    // Only element types 0 and 14 turn a parse error into the error page.
                    switch (src.getType()) {
                    case 0:
                        changeStateTo(STATE_EXCEPTION, task.getErrCodeMessage());
                        break;
                    case 14:
                        changeStateTo(STATE_EXCEPTION, task.getErrCodeMessage());
                        break;
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    /** IEventHandler interface */
    /**
     * Process a task come from a initiator which indicated by EventHandler
     * 
     * @param initiator identify a task comes from
     * @param task a downloaded task
     * @param operation specified instructions on object of the task
     */
    @Override
    public void handleTask(int initiator, Task task, int operation) {

        // Canceled tasks are dropped. Initiator 1 is IO, 2 is the parser and 3 is the renderer.
        if (task != null && manager != null && !task.isCanceled()) {
            switch (initiator) {
            case 1:
                handleTaskFromIO(initiator, task, operation);
                break;
            case 2:
                handleTaskFromParser(initiator, task, operation);
                break;
            case 3:
                handleTaskFromRender(initiator, task, operation);
                break;
            default:
                break;
            }
        }
    }

    /**
     * translate relative link to absolute link
     * 
     * @param url a relative URL
     * @return string of absolute URL
     */
    public String parseURL(String url) {
        // Links are resolved against the current URL, which IO operation 27 can change.
        return StringUtil.handleRelURL(mURL, url);
    }

    /**
     * Hook called when the page is displayed; nothing to do.
     */
    public void show() {
    }

    /**
     * Hide the page when the system go to background
     */
    public void hide() {
        // HIDE stops IO handling and limits parser handling to operations 4, 5, 6 and 10.
        changeStateTo(STATE_HIDE, null);
        hideNotify();
    }

    /**
     * Notify if status of page is hide
     */
    public void hideNotify() {
        fireTask(new Task(), 13);
    }

    public String getReqMethod() {
        // The default is GET. setReqMethod always stores upper case.
        return mRequestMethod == null ? "GET" : mRequestMethod;
    }

    public void setReqMethod(String reqMethod) {
        if (reqMethod != null) {
            mRequestMethod = reqMethod.toUpperCase();
        } else {
            mRequestMethod = "GET";
        }
    }

    public void fireTask(Task task, int operation) {
        if (mOwner != null) {
            // The owner receives page events as initiator 4.
            mOwner.handleTask(4, task, operation);
        }
    }

    /** private methods **/
    private void updatePageLoadDialog() {
        if (hasProgressBar) {
            int percent;
            if (getDocument() == null) {
                if (m_Downloaded != 0) {
                    percent = 30;
                } else {
                    percent = 15;
                }
            } else if (m_Downloaded >= m_TotalDownloads) {
                percent = 100;
            } else {
                percent = 30;
                percent += m_Downloaded * 70 / m_TotalDownloads;
            }

            manager.updatePageLoadDialog(percent);
        }
    }

    private boolean isPageLoadComplete() {
        boolean complete = false;
        if (getDocument() != null && mAllIOElementsCollected) {
            // All must be true: a document exists, collection has finished, at least one download
            // arrived, and the total is reached. For example, the main document plus 3 images
            // gives 4 of 4. The counters are cleared on success, so a second call returns false.
            if (m_Downloaded > 0 && m_Downloaded >= m_TotalDownloads) {
                m_Downloaded = 0;
                m_TotalDownloads = 0;
                complete = true;
            }
        }
        return complete;
    }

    private void addTotalElements() {
        m_TotalDownloads++;
    }

    private void addDownloadedElements() {
        m_Downloaded++;
    }
}
