/*
 * A Vector kept sorted on insert, so workers can always take the task at index 0.
 */
package com.brivarel.engine.base;

import java.util.Vector;

/**
 * Tasks kept in order of priority, highest first; equal priorities keep their arrival order.
 */
public class TaskPriorityQueue extends Vector<Task> {
    private static final long serialVersionUID = 1L;

    @Override
    public synchronized void addElement(Task task) {
        int i = size();
        // Scans back only past lower priorities, so an equal one stops the scan. With 100,100,50,
        // a new 100 goes in at index 2, after the older 100s.
        while (i > 0 && get(i - 1).getPriority() < task.getPriority()) {
            i--;
        }
        insertElementAt(task, i);
    }
}
