/*
 * Adapts a SourceThumbnailViewFactory to the no-argument ThumbnailViewFactory interface by fixing
 * the screen at construction, so each createThumbnailView call returns a summary thumbnail view.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.ui.Screen;

/**
 * The simplest implementation of a ThumbnailViewFactory.
 */
public class SourceSummaryThumbnailViewFactory implements ThumbnailViewFactory {

    private final Screen screen;
    private final SourceThumbnailViewFactory factory;

    public SourceSummaryThumbnailViewFactory(SourceThumbnailViewFactory factory, Screen screen) {
        this.factory = factory;
        this.screen = screen;
    }

    @Override
    public ThumbnailView createThumbnailView() {
        return factory.createSummaryThumbnailView(screen);
    }
}
