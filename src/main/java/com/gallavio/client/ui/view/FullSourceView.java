package com.gallavio.client.ui.view;

import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.ThumbnailsGridView;

import java.util.HashMap;

/**
 * Defines the source view interface used to represent the complete
 * user interface for the source browser.
 */
public interface FullSourceView extends ThumbnailsGridView, SourceView {

    /**
     * Update the metadata on this view
     * @param virtualPath specifies the metadata to set
     */
    void updateMetadata(Object virtualPath);

    /**
     * Update the folders for this view
     * @param virtualPath specifies the folders to set
     */
    void updateFolders(Object virtualPath);

    /**
     * Report that the current session is been monitored.
     */
    void reportSessionToMonitor();

    /**
     * Sets the enabled state of the Filter button
     * @param state the new button state
     */
    void setMetadataActive(boolean state);

    /**
     * Sets the enabled state of the Sort button
     * @param state the new button state
     */
    void setFoldersActive(boolean state);

    /**
     * Sends a named event to the monitor; the second form attaches key/value attributes to the
     * same event.
     */
    void reportToMonitor(String event);
    void reportToMonitor(String event, HashMap<String, String> attributes);

    /**
     * @return the controller for this screen.
     */
    public FullSourceViewController getController();
}
