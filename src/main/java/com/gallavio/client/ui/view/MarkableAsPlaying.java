package com.gallavio.client.ui.view;

/**
 * A view that shows whether its item is being prepared for playing, playing, or not playing.
 */
public interface MarkableAsPlaying {

    /**
     * Each call replaces the mark set by the previous one.
     */
    void markAsPreparing();

    void markAsPlaying();

    void markAsNonPlaying();
}
