package com.gallavio.client.engine;

import com.gallavio.storage.Table;
import com.gallavio.sync.SyncSource;

/**
 * This is a base class for tasks operating on an item like uploading an item,
 * downloading it, applying modifications, etc.
 *
 */
public abstract class ItemTask extends RefreshChildTask
implements ProgressNotifier {

    // These are localization-free errors meant as internal error codes
    public static final int ERROR_CODE_NONE             = -1;
    /**
     * Real codes start at 1000, away from ERROR_CODE_NONE (-1).
     */
    public static final int ERROR_CODE_GENERIC          = 1000;
    public static final int ERROR_CODE_NETWORK          = 1001;
    public static final int ERROR_CODE_SERVER_FULL      = 1002;
    public static final int ERROR_CODE_PAYMENT_REQUIRED = 1003;
    public static final int ERROR_CODE_CANCELLED        = 1004;
    public static final int ERROR_CODE_INVALID_ID       = 1005;
    public static final int ERROR_CODE_NOT_FOUND        = 1006;
    public static final int ERROR_CODE_EXPIRED          = 1007;
    public static final int ERROR_CODE_DEVICE_FULL      = 1008;
    public static final int ERROR_CODE_DEVICE_STORAGE_ERROR = 1009;

    // The sync source this item belongs to
    protected SyncSource syncSource;
    // If this task has been scheduled for sync
    protected boolean belongToSync = false;
    // This is the item id in the item table
    protected Long id;
    // We need that to access the item metadata
    protected Table metadata;
    // This is the progress informer
    protected ProgressListener progressListener;
    // If the cancel was issued, this is set to true
    protected volatile boolean cancelled = false;
    // A lock object available to subclasses
    protected final Object lock = new Object();
    // The amount of work completed, in percentage
    protected int lastPercentageCompleted = -1;
    // The total amount of work in bytes, it can be the size of an item or an item field
    protected long targetSize = -1;

    public ItemTask(Long id, Table metadata) {
        this.id = id;
        this.metadata = metadata;
    }

    public Table getMetadataTable() {
        return metadata;
    }

    public void setSyncSource(SyncSource source) {
        this.syncSource = source;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    public void setBelongToSync() {
        this.belongToSync = true;
    }

    public boolean getBelongToSync() {
        return belongToSync;
    }

    /**
     * Retrieves the item ID in the metadata storage
     */
    public Long getItemId() {
        return id;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        if (this.progressListener != null) {
            // Notify the initial point
            long lastPartial = lastPercentageCompleted * targetSize / 100;
            Progress initProgress = new Progress(lastPartial, targetSize);
            this.progressListener.notifyProgress(initProgress);
        }
    }
}
