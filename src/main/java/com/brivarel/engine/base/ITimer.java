/*
 * Callback that Timer invokes on the main looper each time its period elapses.
 */
package com.brivarel.engine.base;

/**
 * Listener of a Timer.
 */
public interface ITimer {
    void doTimeout(Timer t);
}
