package com.gallavio.client.ui.view;

import com.gallavio.storage.Tuple;

/**
 * Defines the interface responsible of binding items to a ThumbnailView.
 * Implementor of this interface are responsible to:
 * <ul>
 *  <li> Bind metadata to the view</li>
 *  <li> Bind or retrieve the thumbnail (this might use sbstance specific utility
 *  methods, eg getVideoFrame) </li>
 * </ul>
 * Client of the ThumbnailsGridView must provide the needed implementation of the binder
 * based on the types of items they will be able to display in the view, as implementation
 * details like downloading and formatting thumnbails are very specific of the underlying
 * platform.
 */
public interface ThumbnailViewBinder {
    /**
     * Binds a tuple to a thumbnail view: this method is responsible to bind metadata from the
     * tuple to the thumbnail view and return true, if possible, a local URI for the thumbnail.
     *
     * @param view the ThumbnailView to which this method binds the tuple
     * @param item  the Tuple whose metadata have to be bound to the thumbail view
     * @param bindToken a BindToken object that gurantee operation atomicity over thumbnails
     *
     * @return true if the thumbnail could be immediately obtained and set for the given
     * tuple; if false, the caller is supposed to eventually set a default icon for this
     * tuple/thumbnail view and a call to  bindRemoteThumbnail might have been initiated to
     * retrieve a thumbnail at a later stage.
     */
    public boolean bindMetadataAndLocalThumbnail(ThumbnailView view, Tuple item, ThumbnailView.BindToken bindToken);
    /**
     * Asynchronously retrieve a remote thumbnail for the given item on the given thumbnail
     * view
     *
     * @param view the ThumbnailView to which this method binds the tuple
     * @param thumbItem  the Tuple whose metadata have to be bound to the thumbnail view
     * @param token a BindToken object that gurantee operation atomicity over thumbnails
     */
    public void bindRemoteThumbnail(ThumbnailView view, Tuple thumbItem, ThumbnailView.BindToken token);



}
