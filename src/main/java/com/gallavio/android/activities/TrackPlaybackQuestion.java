package com.gallavio.android.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

/**
 * The track playback question (screen 24): asked by the background music player before it
 * streams tracks over mobile data with the bandwidth saver on. The user chooses to stream the
 * tracks that are not on the device, or to play only the tracks on the device; the answer is set
 * as the mode of the playback of the background player, which then starts playing. Leaving the
 * question without an answer pauses the music.
 */
public class TrackPlaybackQuestion extends BasicActivity implements Screen {

    private static final String TAG_LOG = TrackPlaybackQuestion.class.getSimpleName();

    private BackgroundMusicPlayerService backgroundPlayer;
    /**
     * Tells whether unbindService is owed; unbinding a connection that was never bound throws
     * IllegalArgumentException.
     */
    private boolean bound = false;
    private AlertDialog dialog;

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            backgroundPlayer = ((BackgroundMusicPlayerService.LocalBinder) service)
                    .getBackgroundMusicPlayerService();
            // With no playback there is no mode to set, so the screen closes without asking.
            if (backgroundPlayer.getEmbeddedPlayer() == null
                    || backgroundPlayer.getEmbeddedPlayer().getPlayback() == null) {
                Log.error(TAG_LOG, "No playback to ask about");
                finish();
            } else {
                // The question waits for the connection because every answer needs the player.
                showQuestion();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            backgroundPlayer = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bound = bindService(new Intent(this, BackgroundMusicPlayerService.class), connection,
                Context.BIND_AUTO_CREATE);
        if (!bound) {
            Log.error(TAG_LOG, "Cannot bind to the background music player");
            finish();
        }
    }

    private void showQuestion() {
        Localization localization = AppInitializer.i(this).getLocalization();
        dialog = new AlertDialog.Builder(this)
                .setMessage(localization.getLanguage("track_playback_question_message"))
                .setPositiveButton(localization.getLanguage("track_playback_question_stream"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                answer(Playback.PlaybackMode.LOCAL_AND_REMOTE);
                            }
                        })
                .setNegativeButton(localization.getLanguage("track_playback_question_local_only"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                answer(Playback.PlaybackMode.LOCAL_ONLY);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        // Cancelling (back key or touching outside) counts as no answer: the music
                        // is paused.
                        backgroundPlayer.pauseMusic();
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Sets the mode chosen by the user; the background player plays on from there.
     */
    private void answer(Playback.PlaybackMode mode) {
        // Only reached from the dialog, which is shown after the connection found a playback.
        backgroundPlayer.getEmbeddedPlayer().getPlayback().setPlaybackMode(mode);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            // A dialog still showing when the activity is destroyed would leak its window.
            dialog.dismiss();
        }
        if (bound) {
            // Unbound only once; bound is reset afterwards.
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.TRACK_PLAYBACK_QUESTION_SCREEN_ID;
    }
}
