package com.gallavio.client.ui.view;

/**
 * Implementing classes provide a binder for the type of item
 * being displayed.
 */
public interface ThumbnailViewBinderProvider {
    /**
     * Picks the binder that knows how to fill a thumbnail for items of the given type.
     */
    public ThumbnailViewBinder getThumbnailViewBinderForType(String itemType);
}
