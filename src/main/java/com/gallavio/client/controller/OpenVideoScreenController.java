/*
 * Controls a video screen on top of the remote-version flow. Because onPlay and playRemotely are
 * emptied, play starts neither from the toggle nor by streaming.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.storage.Tuple;

public abstract class OpenVideoScreenController extends OpenItemWithRemoteVersionScreenController {
    private static final String TAG_LOG = OpenVideoScreenController.class.getSimpleName();

    protected void setDetails(Tuple currentItemTuple) {
    }

    protected void pasteItemOnto(Playback.Position position) {
        // Nothing to do
    }

    public void onPlay() {
        return ;
    }

    protected void playRemotely() {
        return ;
    }

    /**
     * Shows the PLAY control only once the screen exists; before that the call does nothing.
     */
    protected void showPlayControl(int itemMediaType) {
        if(screen != null) {
            screen.showPlayControl(this, OpenItemScreen.PLAY);
        }
    }

    protected void hidePlayControl() {
        hidePlayControlWithMessage();
    }

    protected boolean isPreviewImageZoomable() {
        return false;
    }

    public boolean isActionBarHidable() {
        return true;
    }
}
