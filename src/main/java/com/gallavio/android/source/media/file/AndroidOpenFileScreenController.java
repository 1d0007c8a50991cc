package com.gallavio.android.source.media.file;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.client.controller.OpenFileScreenController;
import com.gallavio.client.ui.OpenItemScreen;

/**
 * Open item controller of the files source on Android: the file pages are shown by
 * AndroidOpenItemScreen, and the play control opens the file with an app of the device (the
 * source's AndroidItemPlayer), once it has been downloaded when it is only in the cloud.
 */
public class AndroidOpenFileScreenController extends OpenFileScreenController {

    @Override
    public Class<? extends OpenItemScreen> getOpenItemScreenClass() {
        return AndroidOpenItemScreen.class;
    }

    /**
     * Play is handled by doPlay alone; nothing else runs here before it.
     */
    @Override
    public void onPlay() {
        doPlay();
    }

    /**
     * A file page has nothing to look at behind the action bar, so the bar stays.
     */
    @Override
    public boolean isActionBarHidable() {
        return false;
    }
}
