/*
 * Keeps music playing from a service that is both started and bound. A client first hands over the
 * controller, plugin and playback through setUp or prepareToPlayMusic, then drives playback with
 * playMusic, pauseMusic and seekMusic. The native player's completion and the audio focus changes
 * call back into those same methods. The state they share is the single EmbeddedMediaPlayer and
 * the two focus flags. playMusic is the only path that asks the question, takes the focus and
 * shows the notification, so resuming after a seek, a focus gain, a completion or an answered
 * question always passes through it.
 */
package com.gallavio.android.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.digicel.space.R;
import com.gallavio.android.source.media.music.EmbeddedMediaPlayer;
import com.gallavio.client.controller.BackgroundMusicPlayerServiceController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.PlaybackModeChangeListener;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.util.MusicTrackUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

/**
 * Plays the music playback in the background, so that it goes on when the open track screen is
 * left. The screen's player (LinkToBackgroundMediaPlayer) starts and binds this service and
 * drives it; the tracks are played by an EmbeddedMediaPlayer on the native MediaPlayer, whose
 * status changes reach the screen through the Bus. While playing, the service is in the
 * foreground with a notification naming the track, and holds the audio focus. At the end of a
 * track it moves on to the next playable one, and stops after the last one of the playlist.
 * When playing would stream over mobile data and the bandwidth saver wants the user to choose,
 * the track playback question (screen 24) is shown first and playing goes on once the user has
 * set the playback mode.
 */
public class BackgroundMusicPlayerService extends Service
        implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener,
                   PlaybackModeChangeListener {

    private static final String TAG_LOG = BackgroundMusicPlayerService.class.getSimpleName();

    /**
     * One id is used both for startForeground and for cancel, so showing and hiding always act on
     * the same notification.
     */
    private static final int NOTIFICATION_ID = 512;
    /**
     * On Android 8 and later the channel is created each time the notification is shown; creating
     * a channel with an existing id does not add a second one.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "music";

    /**
     * A single binder serves every client, and it returns this instance, so all bound callers
     * share the service state directly.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Set only by setUp. playMusic reads it for the display manager, and showNotification reads it
     * for localized strings, so it must be set before either runs.
     */
    private Controller controller;

    /**
     * Created by the first setUp and kept afterwards; later calls only replace its playback. It is
     * null before that, which getStatus, pauseMusic, replay and onPlaybackModeChange check.
     */
    private EmbeddedMediaPlayer embeddedPlayer;

    /**
     * True from a granted request until abandonAudioFocus. requestAudioFocus asks the system only
     * while it is false.
     */
    private boolean hasAudioFocus = false;

    /** Set when a transient loss of the audio focus paused the music, to resume on gain. */
    private boolean pausedByFocusLoss = false;

    /**
     * Gives the bound clients (in this process) the service itself.
     */
    public class LocalBinder extends Binder {
        public BackgroundMusicPlayerService getBackgroundMusicPlayerService() {
            return BackgroundMusicPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept alive by the start until it is stopped; not restarted by the system, since the
        // playback lives in memory only.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.trace(TAG_LOG, "onDestroy");
        // Stops the player, gives back the focus and removes the notification, the same teardown
        // onCompletion does at the end of the playlist.
        if (embeddedPlayer != null) {
            embeddedPlayer.stopForGood();
        }
        unregisterAudioFocusChangeListener();
        hideNotification();
        super.onDestroy();
    }

    /**
     * @return the status of the player (see ItemPlayer), idle when nothing was set up
     */
    public int getStatus() {
        return embeddedPlayer != null ? embeddedPlayer.getStatus() : ItemPlayer.STATUS_IDLE;
    }

    public EmbeddedMediaPlayer getEmbeddedPlayer() {
        return embeddedPlayer;
    }

    /**
     * Creates the player the first time and gives it the playback.
     */
    public void setUp(Controller controller, RefreshablePlugin plugin, Playback playback) {
        Log.trace(TAG_LOG, "setUp");
        this.controller = controller;
        // Later calls keep the existing player, so the plugin given on the first call stays the
        // one it was built with; only the controller and the playback are replaced.
        if (embeddedPlayer == null) {
            // The service handles the end of the tracks itself
            embeddedPlayer = new EmbeddedMediaPlayer(controller, plugin, this);
        }
        setPlayback(playback);
    }

    /**
     * Fails with a NullPointerException when the service was not set up.
     */
    public void setPlayback(Playback playback) {
        embeddedPlayer.setPlayback(playback);
    }

    /**
     * Plays the current track of the playback.
     *
     * @return true if the track is playing or being prepared
     */
    public boolean playMusic() {
        Log.trace(TAG_LOG, "playMusic");
        // Returning false here tells the caller nothing was started and that no question screen
        // was shown.
        if (embeddedPlayer == null || embeddedPlayer.getPlayback() == null) {
            Log.error(TAG_LOG, "Background player not set up, cannot play");
            return false;
        }
        Playback playback = embeddedPlayer.getPlayback();
        if (BackgroundMusicPlayerServiceController.isTrackPlaybackQuestionNeeded(playback,
                embeddedPlayer.getCurrentItem())) {
            Log.info(TAG_LOG, "Asking the user how to play the tracks not on the device");
            // Playing goes on in onPlaybackModeChange, once the question is answered
            playback.setOnPlaybackModeChangeListener(this);
            controller.getDisplayManager().showScreen(Controller.TRACK_PLAYBACK_QUESTION_SCREEN_ID);
            // False here does not mean playback is abandoned: it may still start from
            // onPlaybackModeChange once the user answers.
            return false;
        }
        // The focus is taken before anything plays; a refused request leaves the player untouched.
        if (!requestAudioFocus()) {
            Log.info(TAG_LOG, "Audio focus not granted, not playing");
            return false;
        }
        // A fresh play clears any pending resume from a transient loss, so a later focus gain
        // cannot start the music a second time.
        pausedByFocusLoss = false;
        // Starting to play marks the start of the playlist round (see onCompletion)
        embeddedPlayer.isEndOfPlaylist(playback.getPosition().getTrack());
        // The Runnable shows the localized cannot-play message through the controller; the player
        // decides when to run it.
        boolean played = embeddedPlayer.play(this, new Runnable() {
            public void run() {
                controller.getDisplayManager().showMessage(null,
                        controller.getLocalization().getLanguage("open_item_music_cannot_play"));
            }
        });
        // Only a started play moves the service to the foreground. On each new track,
        // startForeground with the same id replaces the notification, updating the track name.
        if (played) {
            showNotification();
        }
        return played;
    }

    /**
     * Pauses the music, keeping the position within the track.
     *
     * @return true if the music was playing and is now paused
     */
    public boolean pauseMusic() {
        Log.trace(TAG_LOG, "pauseMusic");
        if (embeddedPlayer == null) {
            return false;
        }
        boolean paused = embeddedPlayer.pause();
        // The notification stays, but the service may now be stopped by the system
        stopForeground(false);
        return paused;
    }

    /**
     * Moves to the given position; the music goes on there if it was playing.
     */
    public void seekMusic(Playback.Position position) {
        // Read before seeking, so the state before the move decides whether to resume.
        boolean wasPlaying = embeddedPlayer.isPlayRequested();
        embeddedPlayer.seek(position, 0);
        if (wasPlaying) {
            // Resuming goes through playMusic, so the question and the focus are checked again at
            // the new position.
            playMusic();
        }
    }

    /**
     * Sets up the player if needed and marks it as preparing, while the location of a remote
     * track is being fetched.
     */
    public void prepareToPlayMusic(Controller controller, RefreshablePlugin plugin, Playback playback) {
        // When the player already exists, the controller and plugin passed in are not used; only
        // the playback is replaced.
        if (embeddedPlayer == null) {
            setUp(controller, plugin, playback);
        } else {
            setPlayback(playback);
        }
        embeddedPlayer.prepareToPlay();
    }

    /**
     * Goes back to the start of the current track.
     */
    public void replay() {
        if (embeddedPlayer != null) {
            embeddedPlayer.replay();
        }
    }

    /**
     * At the end of a track the next playable one is played, unless the playlist is over.
     */
    public void onCompletion(MediaPlayer mp) {
        Log.debug(TAG_LOG, "Track completed");
        // next moves the position first, so the end check below looks at the track after the one
        // that just finished.
        embeddedPlayer.next();
        if (embeddedPlayer.isEndOfPlaylist(embeddedPlayer.getPlayback().getPosition().getTrack())) {
            Log.debug(TAG_LOG, "End of the playlist");
            // Unlike onDestroy, the service itself is not stopped here; only the player, the focus
            // and the notification are released.
            embeddedPlayer.stopForGood();
            unregisterAudioFocusChangeListener();
            hideNotification();
        } else {
            // Each following track goes through playMusic, so the question and the focus are
            // checked for every track.
            playMusic();
        }
    }

    /**
     * Called once the user answered the track playback question.
     */
    public void onPlaybackModeChange(Playback playback) {
        Playback.PlaybackMode mode = playback.getPlaybackMode();
        // For any other mode the listener stays set and nothing plays, so a later change to one of
        // these two modes can still resume.
        if (mode != Playback.PlaybackMode.LOCAL_ONLY && mode != Playback.PlaybackMode.LOCAL_AND_REMOTE) {
            return;
        }
        // Cleared before playing, so playMusic can set it again if the question is still needed
        // for the current track.
        playback.setOnPlaybackModeChangeListener(null);
        // The answer is applied only if it concerns the playback the player currently holds; an
        // answer about an earlier playback is dropped.
        if (embeddedPlayer == null || embeddedPlayer.getPlayback() != playback) {
            return;
        }
        // For example, with LOCAL_ONLY and a current track that is only remote, the position moves
        // to the next track. If every track would be skipped, the position stays and playMusic is
        // called on it unchanged.
        if (mode == Playback.PlaybackMode.LOCAL_ONLY
                && embeddedPlayer.isToBeSkipped(embeddedPlayer.getCurrentItem())
                && !embeddedPlayer.isAllToBeSkipped()) {
            // The current track is not on the device: start from the next one that is
            embeddedPlayer.next();
        }
        playMusic();
    }

    private boolean requestAudioFocus() {
        // Requested once; repeat calls while the focus is held return true without asking the
        // system again.
        if (!hasAudioFocus) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Only AUDIOFOCUS_REQUEST_GRANTED counts. A refusal leaves the flag false, so the next
            // playMusic asks again.
            hasAudioFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return hasAudioFocus;
    }

    /**
     * Gives the audio focus back, so that losing or regaining it no longer pauses or resumes the
     * music.
     */
    public void unregisterAudioFocusChangeListener() {
        // Abandons the focus only if it was gained. The pending resume is cleared either way, so a
        // later focus gain does nothing.
        if (hasAudioFocus) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(this);
            hasAudioFocus = false;
        }
        pausedByFocusLoss = false;
    }

    public void onAudioFocusChange(int focusChange) {
        // After a permanent loss the flag cleared by unregisterAudioFocusChangeListener means no
        // later gain resumes the music; the user has to play again.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Another app plays for good: pause and give up the focus
            pauseMusic();
            unregisterAudioFocusChangeListener();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Only music that was requested to play is paused and marked, so a focus gain never
            // starts music the user paused.
            if (embeddedPlayer != null && embeddedPlayer.isPlayRequested()) {
                pauseMusic();
                pausedByFocusLoss = true;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && pausedByFocusLoss) {
            // On a transient loss the focus stays recorded as held, so playMusic does not request
            // it again; it also clears the mark.
            playMusic();
        }
    }

    /**
     * Puts the service in the foreground with a notification naming the current track.
     */
    private void showNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String appName = controller.getLocalization().getLanguage("app_name");
        Notification.Builder builder;
        // Notification channels exist from Android 8 (O); older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so the notification appears without sound.
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, appName,
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // getCurrentItem must not be null here. When the item has no tuple, the app name is used
        // as the title.
        Tuple track = embeddedPlayer.getCurrentItem().getTuple();
        builder.setSmallIcon(R.drawable.common_imgmusic_thumb_notext)
               .setContentTitle(track != null ? MusicTrackUtils.getTrackName(track) : appName)
               .setContentText(appName)
               .setOngoing(true);
        // Running in the foreground keeps the service from being stopped by the system while the
        // app is in the background; pauseMusic leaves this state but keeps the notification.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Removes the notification and leaves the foreground.
     */
    public void hideNotification() {
        // true removes the notification tied to the foreground state; cancel also clears it when
        // pauseMusic's stopForeground(false) had left it showing.
        stopForeground(true);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }
}
