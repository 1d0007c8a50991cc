/*
 * Carries a request over the message bus either to synchronize one refreshable plugin or to cancel
 * a sync. The five-argument constructor sets every sync parameter and leaves cancelSync false,
 * while the boolean constructor sets only the cancel flag and nulls or zeroes the rest, so
 * receivers should test isCancelSync before reading other getters. All fields are final, so a
 * message cannot change after it is built.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.sync.SyncContext;
import com.gallavio.util.bus.BusMessage;

/**
 * Sync message.
 * If cancelSync is true, then the other parameters are ignored
 */
public class SyncMessage extends BusMessage {

    private static final String TAG_LOG = SyncMessage.class.getSimpleName();

    private final RefreshablePlugin refreshablePlugin;
    private final boolean           reset;
    private final int               resetDirection;
    private final boolean           cancelSync;
    private final SyncContext       syncContext;
    private final String            syncType;

    /**
     * Creates a new SyncMessage object
     * @param refreshablePlugin the refreshable plugin to be synchronized
     */
    public SyncMessage(String syncType, RefreshablePlugin refreshablePlugin, boolean reset,
            int resetDirection, SyncContext syncContext) {
        this.refreshablePlugin = refreshablePlugin;
        this.reset = reset;
        this.resetDirection = resetDirection;
        // A message built with sync parameters is never a cancel request.
        this.cancelSync = false;
        this.syncContext = syncContext;
        this.syncType = syncType;
    }

    /**
     * Creates a new SyncMessage object
     * @param cancelSync the cancel sync flag
     */
    public SyncMessage(boolean cancelSync) {
        this.cancelSync = cancelSync;
        this.refreshablePlugin = null;
        this.reset = false;
        // With reset false, this zero direction carries no meaning.
        this.resetDirection = 0;
        this.syncContext = null;
        this.syncType = null;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public boolean isCancelSync() {
        return cancelSync;
    }

    public boolean getReset() {
        return reset;
    }

    public int getResetDirection() {
        return resetDirection;
    }

    public SyncContext getSyncContext() {
        return syncContext;
    }

    public String getSyncType() {
        return syncType;
    }

    @Override
    public String toString() {
        // Only the flags and context are printed; the plugin and sync type are left out.
        return super.toString() + "(cancelSync:" + cancelSync +
                ", reset:" + reset +
                ", resetDirection:" + resetDirection +
                ", syncContext:" + syncContext +
                ")";
    }
}
