package com.gallavio.sync;

/**
 * Runs the synchronization of one source with the server.
 */
public interface SyncManagerI {

    /**
     * Synchronizes the source in the given mode (SyncML alert codes: 200 two-way, 201 slow,
     * 202 one-way from client, 203 refresh from client, 204 one-way from server, 205 refresh
     * from server).
     */
    void sync(SyncSource source, int syncMode, boolean askServerCaps, SyncContext context)
        throws SyncException;

    /**
     * Stops the running sync; it ends with a SyncException of code 5. May be called from
     * another thread.
     */
    void cancel();
}
