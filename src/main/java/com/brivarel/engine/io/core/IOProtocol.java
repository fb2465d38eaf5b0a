/*
 * Keeps a protocol's type number and its optional encoder, and leaves every step of a request to
 * subclasses. handleRequest turns a task into an IOResponse, and handleResponse reduces that
 * response to an int.
 */
package com.brivarel.engine.io.core;

import com.brivarel.engine.io.IOTask;

/**
 * A transfer protocol run by the IOManager: the steps of one request, and an optional encoder
 * decoding what it receives.
 */
public abstract class IOProtocol {
    private int mType;
    private IOEncoder mEncoder;
    private boolean mEncoderEnabled;

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public IOEncoder getEncoder() {
        return mEncoder;
    }

    public void setEncoder(IOEncoder encoder) {
        mEncoder = encoder;
    }

    public void enableEncoder() {
        mEncoderEnabled = true;
    }

    /**
     * True only when enableEncoder was called and an encoder is set. Enabling before setEncoder is
     * therefore allowed, and a null encoder keeps encoding off.
     */
    public boolean isEncoderEnabled() {
        return mEncoderEnabled && mEncoder != null;
    }

    public abstract boolean init();

    public abstract boolean exit();

    public abstract boolean validateRequest(IOTask task);

    public abstract IOResponse handleRequest(IOTask task);

    public abstract int handleResponse(IOResponse response);

    public abstract void finishRequest(IOTask task);

    public abstract boolean retryRequest(IOTask task);

    public abstract void cancelRequest(IOTask task);
}
