/*
 * A checked exception that carries only a message. Its serialVersionUID is fixed so serialized
 * instances stay compatible.
 */
package com.brivarel.engine.base;

/**
 * Thrown when a value does not have the format its rule asks for.
 */
public class IllegalFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public IllegalFormatException(String message) {
        super(message);
    }
}
