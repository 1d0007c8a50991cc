package com.gallavio.sync;

/**
 * A source that can take up an interrupted sync where it stopped.
 */
public interface ResumableSource {

    boolean readyToResume();

    /**
     * Whether the item with the given local key still exists.
     */
    boolean exists(String luid);

    /**
     * Whether the item changed after the given anchor of the last sync.
     */
    boolean hasChangedSinceLastSync(String luid, long anchor);
}
