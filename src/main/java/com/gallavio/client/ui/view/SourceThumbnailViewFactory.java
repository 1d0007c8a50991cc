package com.gallavio.client.ui.view;

import com.gallavio.client.ui.Screen;

/**
 * Defines the interface for the factory of ThumbnailViews associate to a given source,
 * eg ThumbnailViewFactoryForVideo
 */
public interface SourceThumbnailViewFactory {

    /**
     * Each source supplies two layouts of the same item: a detailed one and a summary one.
     */
    public ThumbnailView createDetailedThumbnailView(Screen screen);
    public ThumbnailView createSummaryThumbnailView(Screen screen);

}
