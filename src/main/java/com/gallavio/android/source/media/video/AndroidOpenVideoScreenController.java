package com.gallavio.android.source.media.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.OpenVideoScreenController;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.Log;

import java.io.File;

/**
 * Open item controller of the videos source on Android: the video pages are shown by
 * AndroidOpenItemScreen, and the play control plays the video with a player app of the device, once it
 * has been downloaded when it is only in the cloud.
 */
public class AndroidOpenVideoScreenController extends OpenVideoScreenController {

    private static final String TAG_LOG = AndroidOpenVideoScreenController.class.getSimpleName();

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
}
