package com.gallavio.client.controller;

/**
 * Told by a Playback when its playback mode changes (local only, local and remote...).
 */
public interface PlaybackModeChangeListener {

    /**
     * Called after the mode of the given playback was set.
     */
    void onPlaybackModeChange(Playback playback);
}
