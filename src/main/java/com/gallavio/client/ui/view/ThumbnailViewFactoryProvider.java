package com.gallavio.client.ui.view;

/**
 * Implementing classes provide a factory to generate a ThumbnailView
 * based on the type of item to be displayed on the view
 */
public interface ThumbnailViewFactoryProvider {

    /**
     * Picks the thumbnail factory that matches the given item type.
     */
    public ThumbnailViewFactory getThumbnailViewFactoryForType(String type);
}
