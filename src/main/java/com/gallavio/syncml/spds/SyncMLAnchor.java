package com.gallavio.syncml.spds;

import com.gallavio.sync.SyncAnchor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The SyncML anchor of a source: the Next anchor of the last sync that ended well, sent back as
 * Last at the next sync. 0 means the source never synced, and the server asks for a slow sync
 * whenever the Last it gets is not the one it keeps.
 */
public class SyncMLAnchor extends SyncAnchor {

    private long last;

    public long getLast() {
        return last;
    }

    public void setLast(long last) {
        this.last = last;
    }

    public void reset() {
        // Back to 0, so the next alert says the source never synced.
        last = 0;
    }

    public void serialize(DataOutputStream out) throws IOException {
        // Stored as a single 8-byte long; deserialize must read exactly that.
        out.writeLong(last);
    }

    public void deserialize(DataInputStream in) throws IOException {
        last = in.readLong();
    }
}
