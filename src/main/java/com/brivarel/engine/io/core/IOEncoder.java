/*
 * Both methods work on the task in place and report success as a boolean.
 */
package com.brivarel.engine.io.core;

import com.brivarel.engine.io.IOTask;

/**
 * Codec a protocol applies to a task's data: encode before sending, decode after receiving.
 */
public interface IOEncoder {
    boolean encode(IOTask task);

    boolean decode(IOTask task);
}
