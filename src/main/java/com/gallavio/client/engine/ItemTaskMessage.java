package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;

/**
 * Message of a task working on one item: it carries the item id, the source of the item and, on
 * completion, the error code of the task (-1 when no error).
 */
public class ItemTaskMessage extends RefreshChildTaskMessage {

    /**
     * Set only on the completed message. It stays ERROR_CODE_NONE (-1) on the scheduled, started
     * and restarted ones.
     */
    protected int errorCode = ItemTask.ERROR_CODE_NONE;
    private Long itemId;
    private SyncSource itemSource;

    public ItemTaskMessage(int code, RefreshChildTask task) {
        super(code, task);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public void setItemSource(SyncSource itemSource) {
        this.itemSource = itemSource;
    }

    /**
     * @return the source of the item, or the task's source when none was set
     */
    @Override
    public SyncSource getSyncSource() {
        // A source set with setItemSource wins. Until then the task's own source is reported.
        return itemSource != null ? itemSource : super.getSyncSource();
    }

    @Override
    public String toString() {
        return super.toString() + " item " + itemId + " error " + errorCode;
    }
}
