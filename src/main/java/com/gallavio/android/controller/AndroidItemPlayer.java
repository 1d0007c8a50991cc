package com.gallavio.android.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterableItemPlayer;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;

/**
 * Maintains the information about an item under playback and also implements
 * playback related logic. The MediaPlayer is actually lead to the specific
 * application via an intent. It is in charge of checking if an item is to be
 * skipped due to the current configuration.
 */
public class AndroidItemPlayer extends FilterableItemPlayer {
    private static final String TAG_LOG = AndroidItemPlayer.class.getSimpleName();

    protected Customization customization;
    protected Localization localization;
    protected DisplayManager displayManager;

    public AndroidItemPlayer(Controller controller, RefreshablePlugin sourcePlugin, int status) {
        super(sourcePlugin, status, controller.getConfiguration());
        this.customization = controller.getCustomization();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
    }

    protected static Uri preparePlay(String item, String type) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Playing " + type + " at " + item);
        }

        // The URL point to a remote resource, we need to parse it
        if (item.matches("[a-z]+:.*")) {
            return Uri.parse(item);
        }

        // If not a url it is a local file
        return Uri.fromFile(new File(item));
    }

    @Override
    public void replay() {}

    @Override
    public boolean pause() {
        // Only the status changes
        setStatus(STATUS_IDLE);
        return false;
    }

    /**
     * Plays the current selected item without any playlist.
     * @param screen the screen from which the play is called
     */
    public boolean play(Screen screen) {
        if (screen == null) {
            Log.error(TAG_LOG, "No screen, no play");
            return false;
        }

        Context context = (Context) screen.getUiScreen();

        Runnable actionToTakeIfUnableToPlay = new Runnable() {
            public void run() {
                String message;
                // A path starting with "http" selects the remote message; every other path gets
                // the local one.
                if (playback.getCurrentItemLocation().getFullItem().getPlayablePath().startsWith("http")) {
                    message = localization.getLanguageWithNumber("open_item_no_player_remote", refreshablePlugin.getTag(), 1);
                } else {
                    message = localization.getLanguageWithNumber("open_item_no_player_local", refreshablePlugin.getTag(), 1);
                }

                displayManager.showOkDialog(screen, message, localization.getLanguage("dialog_ok"));
            }
        };

        return play(context, actionToTakeIfUnableToPlay);
    }

    /**
     *
     * @param context the context used to launch the player
     * @param actionToTakeIfUnableToPlay executed only if unable to play
     * @return true if player is correctly launched, false otherwise
     */
    public boolean play(Context context, Runnable actionToTakeIfUnableToPlay) {

        boolean played = false;
        // Play the currently selected (if any), else, start from the first item
        if (playback.getPosition().isUnknown()) {
            // An unknown position falls back to the first item of the playback.
            playback.moveTo(playback.new Position(0));
        }

        if (isToBeSkipped(getCurrentItem())) {
            Log.error(TAG_LOG, "This item cannot be played according to the current configuration");
            if (actionToTakeIfUnableToPlay != null) {
                actionToTakeIfUnableToPlay.run();
            }
            // A skipped item ends by pausing and then forcing status 0, after the caller's
            // fallback has run.
            pause();
            setStatus(STATUS_BROKEN);
            return played;
        }

        ItemLocation currentItemLocation = playback.getCurrentItemLocation();
        // Get the full item from the current location
        String item = currentItemLocation.getFullItem().getPlayablePath();
        String type = currentItemLocation.getFullItem().getOrInferMimeType();
        boolean isLocal = currentItemLocation.getFullItem().isLocal();

        played = play(item, type, context, actionToTakeIfUnableToPlay, isLocal, currentItemLocation.getTuple());

        return played;
    }

    protected boolean play(String item, String type,
            Context context, Runnable actionToTakeIfUnableToPlay, boolean isLocal, Tuple tuple) {
        boolean played = true;
        Uri uri = preparePlay(item, type);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // We check for mime type for enabling the correct player;
        // when it is not set the system picks the most appropriate
        // player (if any present)
        if (StringUtil.isNotNullNorEmpty(type)) {
            // Without a MIME type the system picks a player from the Uri alone.
            intent.setDataAndType(uri, type);
        } else {
            intent.setData(uri);
        }

        // Grant the receiving application read permission on the data Uri
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (Throwable t) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Not able to play item", t);
            }

            if (actionToTakeIfUnableToPlay != null) {
                actionToTakeIfUnableToPlay.run();
            }
            played = false;
        }
        return played;
    }

    public DisplayManager getDisplayManager() {
        return displayManager;
    }
}
