package com.gallavio.sync;

/**
 * A SyncListener that ignores every event; subclasses override what they need.
 */
public class BasicSyncListener implements SyncListener {

    /**
     * Does nothing, so a subclass overrides this only when it needs the final report.
     */
    public void endSession(SyncReport report) {
    }
}
