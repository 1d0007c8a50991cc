package com.gallavio.sync;

/**
 * Told by the sync manager about the sessions of the source it listens to.
 */
public interface SyncListener {

    /**
     * A sync session of the source has ended, successfully or not.
     */
    void endSession(SyncReport report);
}
