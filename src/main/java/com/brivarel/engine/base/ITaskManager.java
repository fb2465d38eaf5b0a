/*
 * Common interface for the task queues such as IOManager: callers add tasks, clear the queue, or
 * abort running work for an owner.
 */
package com.brivarel.engine.base;

/**
 * A manager that runs tasks on its own worker threads.
 */
public interface ITaskManager {
    void addTask(Task task);

    void removeAllTasks();

    /**
     * Cancel the task being worked on for the given owner.
     */
    void cancelCurrentTask(Object owner);
}
