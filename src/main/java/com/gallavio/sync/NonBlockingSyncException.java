package com.gallavio.sync;

/**
 * Error on a single item: the sync goes on with the other items unless the caller decides
 * otherwise (code 419, an item still waiting, stops the batch).
 */
public class NonBlockingSyncException extends SyncException {

    /**
     * Any handler for SyncException also catches this one, so catch it first to go on with the
     * other items.
     */
    public NonBlockingSyncException(int code, String msg) {
        super(code, msg);
    }
}
