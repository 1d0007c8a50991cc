package com.gallavio.sync;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Remembers how far a source got with the server, so the next sync only exchanges what changed
 * since. It is stored together with its SourceConfig.
 */
public abstract class SyncAnchor {

    /**
     * Forgets the last sync, so the next one starts from scratch.
     */
    public abstract void reset();

    /**
     * Writes into the stream shared with SourceConfig, so deserialize must read exactly the bytes
     * written here.
     */
    public abstract void serialize(DataOutputStream out) throws IOException;

    public abstract void deserialize(DataInputStream in) throws IOException;
}
