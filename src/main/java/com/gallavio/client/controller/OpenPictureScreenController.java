/*
 * Controls a still-picture screen: play is refused with a logged error, the play control never
 * appears, the preview is zoomable and the action bar can be hidden.
 */
package com.gallavio.client.controller;

import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

public abstract class OpenPictureScreenController extends OpenItemScreenController {
    private static final String TAG_LOG = OpenPictureScreenController.class.getSimpleName();

    protected void setDetails(Tuple currentItemTuple) {
    }

    /**
     * Pastes with screenExists set to true, but the private overload has an empty body, so nothing
     * is drawn.
     */
    protected void pasteItemOnto(Playback.Position position) {
        pasteItemOnto(position, true);
    }

    private void pasteItemOnto(final Playback.Position currentPosition, final boolean screenExists) {
    }

    @Override
    public void onPlay() {
        Log.error(TAG_LOG, "PLAY should not be available for this controller");
        return ;
    }

    @Override
    protected boolean isPreviewImageZoomable() {
        return true;
    }

    @Override
    protected void showPlayControl(int itemMediaType) {
        return;
    }

    @Override
    public boolean isActionBarHidable() {
        return true;
    }
}
