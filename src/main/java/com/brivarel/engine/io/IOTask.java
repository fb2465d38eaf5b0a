package com.brivarel.engine.io;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.io.core.IOProtocol;
import com.brivarel.engine.io.core.IOResponse;

import java.io.ByteArrayOutputStream;

/**
 * The Task that IO carries, made from the Task its caller adds (element, URL, method, parameter,
 * owner and priority), with the transfer state: retries, redirects, response, received bytes,
 * content length, encoding and compress type of the body, and the protocol running it. An
 * expensive task runs alone; a monitored task reports its progress (operation 999).
 */
public class IOTask extends Task {
    private IOProtocol mProtocol;
    private IOResponse mResponse;
    private int mRetry;
    private int mRedirect;
    /**
     * The bytes received so far and their count. reset drops both.
     */
    private ByteArrayOutputStream mBuffer;
    private int mCurDataSize;
    /**
     * -1 means the length is unknown, the same value HttpResponse uses before the headers are
     * read.
     */
    private int mContentLength = -1;
    private boolean mEncoded;
    private int mCompressType;
    private boolean mExpensive;
    private boolean mMonitored;
    private boolean mEmbedded;

    public IOTask(Task task) {
        // The owner passes through, so IO callbacks reach the source task's owner, not the source
        // task itself.
        super(task.getElement(), task.getData(), task.getType(), task.getParameter(), task.getOwner());
        setPriority(task.getPriority());
    }

    /**
     * Also drops the bytes received so far, so the body is fetched again from its start.
     */
    @Override
    public void reset() {
        super.reset();
        mCurDataSize = 0;
        // reset does not clear the retry and redirect counts, the response or the protocol.
        mBuffer = null;
    }

    public IOProtocol getProtocol() {
        return mProtocol;
    }

    public void setProtocol(IOProtocol protocol) {
        mProtocol = protocol;
    }

    public IOResponse getResponse() {
        return mResponse;
    }

    public void setResponse(IOResponse response) {
        mResponse = response;
    }

    public int getRetry() {
        return mRetry;
    }

    public void setRetry(int retry) {
        mRetry = retry;
    }

    public int getRedirect() {
        return mRedirect;
    }

    public void setRedirect(int redirect) {
        mRedirect = redirect;
    }

    public ByteArrayOutputStream getBuffer() {
        return mBuffer;
    }

    public void setBuffer(ByteArrayOutputStream buffer) {
        mBuffer = buffer;
    }

    public int getCurDataSize() {
        return mCurDataSize;
    }

    public void setCurDataSize(int size) {
        mCurDataSize = size;
    }

    public int getContentLength() {
        return mContentLength;
    }

    public void setContentLength(int length) {
        mContentLength = length;
    }

    public boolean isEncoded() {
        return mEncoded;
    }

    public void setEncoded(boolean encoded) {
        mEncoded = encoded;
    }

    public int getCompressType() {
        return mCompressType;
    }

    public void setCompressType(int type) {
        mCompressType = type;
    }

    public boolean isExpensive() {
        return mExpensive;
    }

    public void setExpensive(boolean expensive) {
        mExpensive = expensive;
    }

    public boolean isMonitored() {
        return mMonitored;
    }

    public void setMonitored(boolean monitored) {
        mMonitored = monitored;
    }

    /** True for an embed:// prefetch, stored in the cache as an embedded resource. */
    boolean isEmbedded() {
        return mEmbedded;
    }

    void setEmbedded(boolean embedded) {
        mEmbedded = embedded;
    }
}
