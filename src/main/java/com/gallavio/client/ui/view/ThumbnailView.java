package com.gallavio.client.ui.view;

import com.gallavio.storage.Tuple;

/**
 * Represents a single item in the ThumbnailsGridView
 */
public interface ThumbnailView {

    /**
     * Returns the underlying view used to hold this object in a scrollable
     * container (ie an AbsoluteLayout on ME and Android). Used as a cookie
     */
    Object getThumbnailView();
    
    /**
     * Returns the current item stored in this thumbnail view
     *
     * @return the item currently stored in this thumbnail view
     */
    Tuple getItem();
    
    /**
     * Returns the current item localid
     *
     * @return the id of the item currently stored in this thumbnail view
     */
    Long getItemId();
    
    /**
     * Returns the Source id for the item bound tyo this view.
     *
     * @return the Source id for the item bound to this view.
     */
    int getSourceId();

    /**
     * Returns the a binding token to check if the binding to an item is still
     * valid or somehow deferred operation is safe to execute.
     * This method can be used by concrete ThumbnailViewBinder implementation
     * to get and use a BindToken associated to this thumbnail.
     * It can also be used by other class that need to handle asynchronously
     * thumbnail operations.
     *
     * @return the reference of a boolean value indicating if the thumbnail
     * still unbound of not.
     */
    BindToken getBindToken(Long itemId);
    
    /**
     * Sets the thumbnail for this item. If the item parameter is a valid
     * Tuple, the ThumbnailViewBinder used for this type of resource will be
     * invoked to set the thumbnail event.
     * If the Item is null, each element in the detail view will be set to an
     * empty string.
     *
     * @param thumbnailPath Path to the thumbnail image
     * @param bindToken token to be invalidated when the object is reset
     */
    void setThumbnailPath(String thumbnailPath, BindToken bindToken);

    /**
     * Sets the item currently stored into this thumbnail.</br>
     * Note that this actually set the metadata and let the thumbnail set to
     * null.
     * @see setThumbnailPath
     *
     * @param item the item being stored in this thumbnail
     */
    void setItemMetadata(Tuple item);

    /**
     * Sets the thumbnail as downloading
     */
    void setItemDownloading();

    /**
     * Resets this object to its initial state. This should reset all
     * state of the might contain stored in this object to avoid unneeded
     * memory synchronization when this thumbnail will rebound to a new item.
     */
    void reset();

    /**
     * Sets the listener for the click event for this ThumbnailView
     *
     * @param listener the click listener
     */
    void setOnClickListener(OnClickListener listener);

    /**
     * Sets the listener for the long click event for this ThumbnailView
     *
     * @param listener the click listener
     */
    void setOnLongClickListener(OnLongClickListener listener);

    /**
     * Sets the padding for the thumbnail
     *
     * @param left the left padding (in pixels)
     * @param top the top padding (in pixels)
     * @param right the right padding (in pixels)
     * @param bottom the bottom padding (in pixels)
     */
    void setPadding(int left, int top, int right, int bottom);

    /**
     * Set the handler that will take care of missing thumbnails.
     */
    void setMissingThumbnailHandler(MissingThumbnailHandler handler);

    /**
     * Enable/disable the ability of this view to display marks
     * @param value
     */
    void setMarksEnabled(boolean value);

    /**
     * set the view as selected
     */
    void setItemSelected(boolean selected);

    /**
     * Reports the state last set through setItemSelected.
     */
    boolean isItemSelected();

    /**
     * set this item as highlighted
     * @param highlight
     */
    void setHighlighted(boolean highlight);

    /**
     * <p>This token is used to verify if a binding on a
     * ThumbnailView is still valid.</p>
     * It is typically used to determine if a deferred operation
     * on a ThumbnailView is still safe to execute.
     * This token class follows a <i>one way</i> state machine that can
     * <ul>
     * <li>be valid, when a new binding is created onto it</li>
     * <li>be invalidated when the binding is removed, possibly due to a
     * binding to a different item, or when the thumbnail is reset.</li>
     * </ul>
     */
    static class BindToken {
        /**
         * Set once in the constructor and never changed, so a token always refers to a single
         * item.
         */
        private Long itemId;
        /**
         * Volatile because invalidate may run on the UI thread while a background thumbnail load
         * polls isValid; without it the loader could keep seeing a stale true.
         */
        private volatile boolean valid;

        /**
         * A new token always starts valid.
         */
        public BindToken(Long itemId) {
            this.itemId = itemId;
            this.valid = true;
        }

        /**
         * One way: nothing turns a token valid again, so a fresh binding needs a new token.
         */
        public void invalidate() {
            valid = false;
        }

        /**
         * Deferred work should check this right before touching the view, since the view may have
         * been rebound or reset meanwhile.
         */
        public boolean isValid() {
            return valid;
        }

        public Long getItemId() {
            return itemId;
        }
    }

    /**
     * Callback used when an item has no thumbnail available.
     */
    public static interface MissingThumbnailHandler {
        /**
         * Notify implementors that a thumbnail associated missing.
         */
        void handleMissingThumbnailForItem(Tuple item);
    }

}
