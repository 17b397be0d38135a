/*
 * Holds static final int constants. Callers inline such constants when compiled, so any code using
 * them must be rebuilt after a value changes.
 */
package com.welmelio.connection.manager;

/**
 * Sizes of ConnectionManager's thread pool. The pool grows past the minimum only when the queue
 * is full, and a request is rejected only when the queue is full at the maximum.
 */
public class Constants {

    public static final int MANAGER_MIN_POOL_SIZE = 2;
    public static final int MANAGER_MAX_POOL_SIZE = 5;
    public static final int MANAGER_QUEUE_TASK_SIZE = 50;
}
