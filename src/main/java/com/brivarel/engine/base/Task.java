/*
 * Holds the fields passed between managers, plus status flags. complete and fail each clear the
 * other's flag, so a task is never both complete and failed. cancel sets a separate flag that
 * neither of them clears. reset clears all three and the message, so the same object can be queued
 * again, and callback delivers the task to its owner.
 */
package com.brivarel.engine.base;

/**
 * A unit of work handed between the IO manager, the parser and the renderer. The element is the
 * node the task belongs to (null for a page document), data its payload (a URL, a stream, a
 * document), type the method or content type, parameter an extra value and owner the handler that
 * receives callbacks.
 */
public class Task {
    public static final int DEFAULT_PRIORITY = 100;

    private Object mElement;
    private Object mData;
    private String mType;
    private Object mParameter;
    private IEventHandler mOwner;
    /**
     * Higher values are served first by TaskPriorityQueue, and every task starts at 100.
     */
    private int mPriority = DEFAULT_PRIORITY;
    /**
     * Volatile because worker threads set these flags while other threads, such as one canceling a
     * download, read them.
     */
    private volatile boolean mComplete;
    private volatile boolean mFailed;
    private volatile boolean mCanceled;
    private String mErrCodeMessage;

    public Task() {
    }

    /**
     * No type and no owner, so callback on such a task does nothing. Tasks like this are handed
     * straight to a handler's handleTask, as DownloadManager does.
     */
    public Task(Object element, Object data, Object parameter) {
        this(element, data, null, parameter, null);
    }

    public Task(Object element, Object data, String type, Object parameter) {
        this(element, data, type, parameter, null);
    }

    public Task(Object element, Object data, String type, Object parameter, IEventHandler owner) {
        mElement = element;
        mData = data;
        mType = type;
        mParameter = parameter;
        mOwner = owner;
    }

    public Object getElement() {
        return mElement;
    }

    public void setElement(Object element) {
        mElement = element;
    }

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        mData = data;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public Object getParameter() {
        return mParameter;
    }

    public void setParameter(Object parameter) {
        mParameter = parameter;
    }

    public IEventHandler getOwner() {
        return mOwner;
    }

    public void setOwner(IEventHandler owner) {
        mOwner = owner;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public boolean isComplete() {
        return mComplete;
    }

    public void complete() {
        mComplete = true;
        mFailed = false;
    }

    public boolean isFailed() {
        return mFailed;
    }

    /**
     * Mark the task failed with the error text that the page shows.
     */
    public void fail(String errCodeMessage) {
        mFailed = true;
        mComplete = false;
        mErrCodeMessage = errCodeMessage;
    }

    public String getErrCodeMessage() {
        return mErrCodeMessage;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public void cancel() {
        // Only sets a flag. The work stops where code checks isCanceled, for example IOManager
        // before it reports.
        mCanceled = true;
    }

    /**
     * Clear the finished and failed marks so the task can be handed on again.
     */
    public void reset() {
        mComplete = false;
        mFailed = false;
        mCanceled = false;
        mErrCodeMessage = null;
    }

    /**
     * Report this task to its owner.
     */
    public void callback(int initiator, int operation) {
        // The owner is read once into a local, so a concurrent setOwner(null) between the check
        // and the call cannot cause a null call.
        IEventHandler owner = mOwner;
        if (owner != null) {
            owner.handleTask(initiator, this, operation);
        }
    }
}
