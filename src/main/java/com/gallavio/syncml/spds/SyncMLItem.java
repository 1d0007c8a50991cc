package com.gallavio.syncml.spds;

import com.gallavio.sync.SyncItem;

/**
 * A SyncItem with its content, as SyncML carries it: a SyncML source returns these from
 * getItemContent and gets them in applyChanges (for a new item, addItem sets the local key).
 */
public class SyncMLItem extends SyncItem {

    private byte[] content;

    public SyncMLItem(String key, String type, char state, byte[] content) {
        // The content is held here, not passed to SyncItem.
        super(key, type, state, null);
        this.content = content;
    }

    public SyncMLItem(SyncItem item, byte[] content) {
        super(item);
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public long getObjectSize() {
        // No content counts as 0 bytes.
        return content == null ? 0 : content.length;
    }
}
