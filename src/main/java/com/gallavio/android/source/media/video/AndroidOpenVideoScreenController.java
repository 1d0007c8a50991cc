package com.gallavio.android.source.media.video;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.client.controller.OpenVideoScreenController;
import com.gallavio.client.ui.OpenItemScreen;

/**
 * Open item controller of the videos source on Android: the video pages are shown by
 * AndroidOpenItemScreen, and the play control plays the video with a player app of the device
 * (the source's AndroidItemPlayer), once it has been downloaded when it is only in the cloud.
 */
public class AndroidOpenVideoScreenController extends OpenVideoScreenController {

    @Override
    public Class<? extends OpenItemScreen> getOpenItemScreenClass() {
        return AndroidOpenItemScreen.class;
    }

    @Override
    public void onPlay() {
        // Play is handled by doPlay alone; no video-specific step runs here.
        doPlay();
    }
}
