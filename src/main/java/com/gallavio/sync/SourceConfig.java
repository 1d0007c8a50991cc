/*
 * Holds the settings of one sync source and turns them into a versioned byte record and back.
 * serialize writes a version number, then the name, type, remote URI and encoding as UTF strings,
 * then the sync mode, a flag and the anchor's bytes. deserialize reads the same fields in the same
 * order, so the two methods must change together.
 */
package com.gallavio.sync;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Settings of one sync source: its name, mime type, remote URI (e.g. "picture"), encoding,
 * sync mode and anchor. It is stored as bytes in the configuration with serialize and read back
 * with deserialize; the anchor set beforehand reads its own part.
 */
public class SourceConfig {

    /**
     * Written first in every record; deserialize rejects any other number, so a change of layout
     * needs a new value here.
     */
    private static final int FORMAT_VERSION = 1;

    private String name;
    private String type;
    private String remoteUri;
    private String encoding = "none";
    /**
     * 200 is the two-way sync code listed in SyncManagerI.
     */
    private int syncMode = 200;
    private SyncAnchor syncAnchor;

    public SourceConfig(String name, String type, String remoteUri) {
        this.name = name;
        this.type = type;
        this.remoteUri = remoteUri;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    public SyncAnchor getSyncAnchor() {
        return syncAnchor;
    }

    public void setSyncAnchor(SyncAnchor syncAnchor) {
        this.syncAnchor = syncAnchor;
    }

    public void serialize(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        // Null fields are written as empty strings, so after a round trip they come back as empty
        // strings rather than null.
        out.writeUTF(name != null ? name : "");
        out.writeUTF(type != null ? type : "");
        out.writeUTF(remoteUri != null ? remoteUri : "");
        out.writeUTF(encoding != null ? encoding : "");
        out.writeInt(syncMode);
        out.writeBoolean(syncAnchor != null);
        if (syncAnchor != null) {
            syncAnchor.serialize(out);
        }
    }

    public void deserialize(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FORMAT_VERSION) {
            throw new IOException("Unknown source config version " + version);
        }
        name = in.readUTF();
        type = in.readUTF();
        remoteUri = in.readUTF();
        encoding = in.readUTF();
        syncMode = in.readInt();
        // The flag tells whether anchor bytes follow the sync mode.
        boolean hasAnchor = in.readBoolean();
        if (hasAnchor && syncAnchor != null) {
            syncAnchor.deserialize(in);
        }
    }
}
