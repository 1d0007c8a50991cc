package com.gallavio.client.engine;

/**
 * Message of an item upload: code 0 the upload is scheduled, 1 started, 2 restarted, 3 ended. On
 * the end message the upload status holds the item's upload content status
 * (MediaMetadata.ITEM_* values, -1 when not known).
 */
public class UploadTaskMessage extends ItemTaskMessage {

    /**
     * Stays -1, meaning unknown, until setUploadStatus is called. Messages other than the end one
     * keep it.
     */
    private long uploadStatus = -1;

    public UploadTaskMessage(int code, RefreshChildTask task) {
        super(code, task);
    }

    public long getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(long uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    @Override
    public String toString() {
        return super.toString() + " uploadStatus " + uploadStatus;
    }
}
