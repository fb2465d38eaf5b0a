/*
 * Holds the task, result code and message of one request, and leaves to subclasses what close
 * frees. setCode(int) keeps any earlier message, while setCode(int, String) replaces both.
 */
package com.brivarel.engine.io.core;

import com.brivarel.engine.io.IOTask;

/**
 * The answer to one IO request: its task, a result code (a protocol status or an internal error
 * code) and a message.
 */
public abstract class IOResponse {
    private IOTask mTask;
    private int mCode;
    private String mMessage;

    public IOTask getTask() {
        return mTask;
    }

    public void setTask(IOTask task) {
        mTask = task;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public void setCode(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public abstract void close();
}
