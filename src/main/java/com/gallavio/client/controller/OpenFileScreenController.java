package com.gallavio.client.controller;

import com.gallavio.storage.Tuple;

/**
 * The controller for a screen showing files.
 *
 * Operations that do not apply to files do nothing here.
 */
public abstract class OpenFileScreenController extends OpenItemWithRemoteVersionScreenController {

    /**
     * Declared here although nothing in this class logs.
     */
    private static final String TAG_LOG = OpenFileScreenController.class.getSimpleName();

    @Override
    protected boolean isPreviewImageZoomable() {
        // File previews cannot be zoomed.
        return false;
    }

    @Override
    protected void setDetails(Tuple item) {
        // Not applicable to files
    }

    @Override
    protected void playRemotely() {
        // Not applicable to files
    }

    @Override
    protected void pasteItemOnto(Playback.Position pos) {
        // Not applicable to files
    }

    @Override
    public void onPlay() {
        // Not applicable to files
    }

}
