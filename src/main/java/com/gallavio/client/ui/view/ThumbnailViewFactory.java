package com.gallavio.client.ui.view;

/**
 * Builds thumbnail views.
 */
public interface ThumbnailViewFactory {

    /**
     * Each call returns a new view, which the caller fills afterwards.
     */
    ThumbnailView createThumbnailView();
}
