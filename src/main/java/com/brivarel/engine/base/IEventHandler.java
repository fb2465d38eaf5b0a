/*
 * A single callback through which managers hand a task back to its owner, tagged by initiator and
 * operation.
 */
package com.brivarel.engine.base;

/**
 * Receiver of finished or progressing tasks. Initiators: 1 IO, 2 parser, 3 renderer, 4 page to
 * its owner.
 */
public interface IEventHandler {
    void handleTask(int initiator, Task task, int operation);
}
