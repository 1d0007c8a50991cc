package com.gallavio.client.ui.view;

import com.gallavio.client.controller.SourceThumbnailsViewController;
import com.gallavio.client.ui.Widget;
import com.gallavio.storage.QueryResult;

/**
 * Widget that shows a source's thumbnails, fed with metadata through a QueryResult.
 */
public interface SourceThumbnailsView extends Widget {

    /**
     * Refresh metadata information on this view
     */
    void refreshMetadata();

    /**
     * Change the sync status
     * @param state is true when a sync is indeed in progress
     */
    void setSyncInProgress(boolean state);

    /**
     * Fills the view with the give metadata.
     * @param qr
     */
    void setMetadata(QueryResult qr);

    /**
     *
     * @return the controller used by this view
     */
    SourceThumbnailsViewController getController();
}
