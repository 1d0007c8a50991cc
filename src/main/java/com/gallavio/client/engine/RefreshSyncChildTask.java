package com.gallavio.client.engine;

/**
 * A refresh child task that synchronizes a source as part of a refresh: it always belongs to a
 * sync, and tells the type of sync ("manual", "push" or "scheduled") it runs.
 */
public abstract class RefreshSyncChildTask extends RefreshChildTask {

    public abstract String getSyncType();

    /**
     * Always true, so every message posted by these tasks reports belonging to a sync.
     */
    @Override
    public boolean getBelongToSync() {
        return true;
    }
}
