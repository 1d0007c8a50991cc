package com.gallavio.android.source.media.file;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.OpenFileScreenController;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.Log;

import java.io.File;

/**
 * Open item controller of the files source on Android: the file pages are shown by
 * AndroidOpenItemScreen, and the play control opens the file with an app of the device, once it
 * has been downloaded when it is only in the cloud.
 */
public class AndroidOpenFileScreenController extends OpenFileScreenController {

    private static final String TAG_LOG = AndroidOpenFileScreenController.class.getSimpleName();

    @Override
    public Class<? extends OpenItemScreen> getOpenItemScreenClass() {
        return AndroidOpenItemScreen.class;
    }

    @Override
    public void onPlay() {
        FileLocation file = getCurrentItemLocation().getFullItem();
        if (file.isLocal()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(file.getPlayablePath())), file.getOrInferMimeType());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                ((Context) screen.getUiScreen()).startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.error(TAG_LOG, "No app to open " + file.getPlayablePath(), e);
                displayManager.showMessage(screen, localization.getLanguageWithNumber(
                        "open_item_no_player_local", sourcePlugin.getTag(), 1));
            }
        } else if (isConnectionAvailableOrDisplayMessage()) {
            // Opened once saved on the device
            downloadAndOpen();
        }
    }

    /**
     * A file page has nothing to look at behind the action bar, so the bar stays.
     */
    @Override
    public boolean isActionBarHidable() {
        return false;
    }
}
