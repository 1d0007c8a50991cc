package com.gallavio.sapisync;

import com.gallavio.sync.SyncAnchor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Anchor of a source synced over the server API: the server time of the last download of
 * changes and of the last upload. 0 means never synced.
 */
public class SapiSyncAnchor extends SyncAnchor {

    private long downloadAnchor = 0;
    private long uploadAnchor = 0;

    public SapiSyncAnchor() {
    }

    public long getDownloadAnchor() {
        return downloadAnchor;
    }

    public void setDownloadAnchor(long downloadAnchor) {
        this.downloadAnchor = downloadAnchor;
    }

    public long getUploadAnchor() {
        return uploadAnchor;
    }

    public void setUploadAnchor(long uploadAnchor) {
        this.uploadAnchor = uploadAnchor;
    }

    /**
     * With the download anchor back at 0, the next download lists everything instead of asking for
     * changes.
     */
    public void reset() {
        downloadAnchor = 0;
        uploadAnchor = 0;
    }

    /**
     * Two longs, download then upload (16 bytes); deserialize must read them in this order.
     */
    public void serialize(DataOutputStream out) throws IOException {
        out.writeLong(downloadAnchor);
        out.writeLong(uploadAnchor);
    }

    public void deserialize(DataInputStream in) throws IOException {
        downloadAnchor = in.readLong();
        uploadAnchor = in.readLong();
    }

    public String toString() {
        return "SapiSyncAnchor[" + downloadAnchor + "," + uploadAnchor + "]";
    }
}
