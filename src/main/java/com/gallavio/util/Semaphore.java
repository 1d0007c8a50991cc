package com.gallavio.util;

/**
 * A binary semaphore: one holder at a time, others wait in acquire() until
 * it is released.
 */
public class Semaphore {

    /**
     * One permit, fair: waiting threads get it in the order they asked.
     */
    private final java.util.concurrent.Semaphore semaphore = new java.util.concurrent.Semaphore(1, true);

    public Semaphore() {
    }

    /**
     * Waits until the semaphore is free and takes it.
     */
    public void acquire() {
        // Interrupts don't end the wait; the interrupt flag is set on return.
        semaphore.acquireUninterruptibly();
    }

    /**
     * Frees the semaphore taken with acquire().
     */
    public void release() {
        // Call only after acquire(); an extra release lets two holders in.
        semaphore.release();
    }
}
