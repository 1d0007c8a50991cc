/*
 * Forwards playback of one plugin's items to a bound background music service, falling back to the
 * inherited player while no service is connected. attach() or a play() without a service starts
 * and binds the service. When the connection arrives, a service that is already playing is adopted
 * as it is. Otherwise the service is set up with the controller, plugin and playback, and started
 * if a play was requested before binding. trackBackgroundPlayerStatus() subscribes to bus status
 * and playback messages, mirrors the service status and sets silenced; while silenced, the
 * inherited status messages and preparation give way to the service.
 * untrackBackgroundPlayerStatus() reverses all of this.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterableItemPlayer;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

public class LinkToBackgroundMediaPlayer extends FilterableItemPlayer implements BusMessageHandler {

    private static final String TAG_LOG = LinkToBackgroundMediaPlayer.class.getSimpleName();

    private Controller controller;

    /**
     * Null until onServiceConnected assigns it, and most forwarding methods fall back to the
     * superclass while it is null; volatile because it is written in the connection callback and
     * read from other threads.
     */
    private volatile BackgroundMusicPlayerService backgroundPlayer;

    /**
     * True only between trackBackgroundPlayerStatus and untrackBackgroundPlayerStatus. While true,
     * sendMessage drops this player's status messages, prepareToPlay goes to the service and
     * receiveMessage acts on bus messages.
     */
    private boolean silenced = false;

    /**
     * Set by play() when no service is connected yet. It is consumed in the setup branch of
     * onServiceConnected, and cleared only after playMusic has been called there.
     */
    private boolean playOnConnect = false;

    /**
     * Holds the result of the last bindService call, so unbind only calls unbindService after a
     * successful bind request.
     */
    private boolean bound = false;

    /**
     * Captured in attach and used later as the Context for unbinding, both in quit and after a
     * failed setup.
     */
    private Activity activity;

    /**
     * Callbacks arrive asynchronously after bind(), so backgroundPlayer stays null until
     * onServiceConnected runs.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.error(TAG_LOG, "Unexpected disconnection");
            // Managing unexpected disconnections of the service
            untrackBackgroundPlayerStatus();
            // Set after untracking, which may copy the service's last status, so the local status
            // always ends as idle.
            setStatus(STATUS_IDLE);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.debug(TAG_LOG, "Background service connected");
            // The cast works only with the local binder the service returns to clients in the same
            // process.
            BackgroundMusicPlayerService.LocalBinder binder = (BackgroundMusicPlayerService.LocalBinder) service;
            BackgroundMusicPlayerService connected = binder.getBackgroundMusicPlayerService();
            // A service that is already playing keeps its current setup, so it is not set up again
            // here, but its status is tracked from this connection.
            if (connected.getStatus() == STATUS_PLAYING) {
                backgroundPlayer = connected;
                trackBackgroundPlayerStatus();
                Log.debug(TAG_LOG, "Just connected to the background service and it is playing");
            } else {
                Log.debug(TAG_LOG, "The background service is not playing and needs to be set up");
                try {
                    // Set up before play(), which the remote play thread calls, can reach it: else
                    // that thread sets it up at once too, and the second setup releases the
                    // playback the first one gave it. Tracking reads the service status right away.
                    connected.setUp(controller, refreshablePlugin, playback);
                    // Assigned only after setUp returns, so a setUp that throws leaves the field
                    // unassigned by this call.
                    backgroundPlayer = connected;
                    trackBackgroundPlayerStatus();
                    if (playOnConnect) {
                        backgroundPlayer.playMusic();
                        playOnConnect = false;
                    }
                } catch (NullPointerException npe) {
                    // A failed setup drops the binding, unregisters the bus handlers and clears
                    // silenced, so the inherited player takes over again.
                    Log.error(TAG_LOG, "Background player not properly initialized");
                    unbind(activity);
                    untrackBackgroundPlayerStatus();
                }
            }
        }
    };

    public LinkToBackgroundMediaPlayer(Controller theController, RefreshablePlugin rPlugin) {
        // The player starts idle and takes its configuration from the controller.
        super(rPlugin, STATUS_IDLE, theController.getConfiguration());
        this.controller = theController;
        Log.trace(TAG_LOG, "Created LinkToBackgroundMediaPlayer");
    }

    /**
     * Connects to the background media player service and binds to it.
     */
    private boolean bind(Context context) {
        Log.trace(TAG_LOG, "Binding to background player with playOnConnect=" + playOnConnect);
        // Starting the service as well as binding it lets it keep running when this player
        // unbinds, as Android does for started services.
        context.startService(new
                Intent(context, BackgroundMusicPlayerService.class));
        // bindService only reports whether the request was accepted; the service itself arrives
        // later in onServiceConnected.
        bound = context.bindService(
                new Intent(context, BackgroundMusicPlayerService.class),
                connection,
                Context.BIND_IMPORTANT
        );
        return bound;
    }

    /**
     * Unbinds from the background player service.
     */
    private void unbind(Context context) {
        try {
            Log.trace(TAG_LOG, "Unbinding from background player");
            if (bound) {
                context.unbindService(connection);
                bound = false;
            }
        } catch (IllegalArgumentException iae) {
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered; in that case the music is at least paused.
            Log.error(TAG_LOG, "Error while unbinding, " +
                    "stopping the music at least", iae);
            if (backgroundPlayer != null) {
                backgroundPlayer.pauseMusic();
            }
        }
    }

    @Override
    public boolean attach(Screen screen) {
        Log.trace(TAG_LOG, "attach");
        // Assumes the screen's UI object is an Activity; any other type fails the cast.
        activity = (Activity) screen.getUiScreen();
        // The result tells whether binding was requested successfully, not whether the service is
        // connected yet.
        return bind(activity);
    }

    @Override
    public void quit(OpenItemScreen theScreen) {
        Log.trace(TAG_LOG, "quit");
        // With a null screen, nothing is released and the binding stays in place.
        if (theScreen == null) {
            Log.info(TAG_LOG, "No screen specified at quitting");
        } else {
            // The binding is released even before the service connected. Only a connected
            // service is untracked.
            unbind(activity);
            if(backgroundPlayer != null) {
                untrackBackgroundPlayerStatus();
            }
        }
    }

    @Override
    protected boolean playbackNeededInBackground() {
        return true;
    }

    @Override
    public boolean play(Screen theScreen) {
        Log.trace(TAG_LOG, "play");
        boolean started = false;
        if (theScreen == null) {
            // No need starting the playback if the activity has been closed
            Log.info(TAG_LOG, "Screen has been closed, cancelling start of playback");
            started = false;
        } else {
            if (backgroundPlayer == null) {
                Log.debug(TAG_LOG, "No background player bound, must bind to it");
                // Playback cannot start yet; it begins in onServiceConnected once the service is
                // set up.
                playOnConnect = true;
                // Each call made while no service is connected issues a new bind request, and the
                // returned value is the bind result.
                started = attach(theScreen);
            } else {
                Log.debug(TAG_LOG, "Launching playback on bound background player");
                try {
                    // A NullPointerException here means the service has not been set up, so it is
                    // set up with the current playback and playMusic is still attempted.
                    backgroundPlayer.setPlayback(playback);
                } catch (NullPointerException npe) {
                    Log.error(TAG_LOG, "Background player not properly initialized, setting it " +
                            "up and trying again");
                    backgroundPlayer.setUp(controller, refreshablePlugin, playback);
                }
                // The return value is whatever the service reports for starting playback.
                started = backgroundPlayer.playMusic();
            }
        }
        return started;
    }

    @Override
    public boolean pause() {
        Log.trace(TAG_LOG, "pause");
        boolean ret = false;
        if (backgroundPlayer != null) {
            // The audio focus listener is removed before pausing. Without a service, pause does
            // nothing and returns false.
            backgroundPlayer.unregisterAudioFocusChangeListener();
            ret = backgroundPlayer.pauseMusic();
        }
        return ret;
    }

    @Override
    public int getStatus() {
        int status;
        if (backgroundPlayer == null) {
            Log.debug(TAG_LOG, "No background player bound, using fallback status");
            // While tracked, the inherited status mirrors the service, because tracking and
            // receiveMessage both copy its status through setStatus.
            status = super.getStatus();
        } else {
            status = backgroundPlayer.getStatus();
        }
        return status;
    }

    @Override
    public void seek(Playback.Position position, int offset) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "seek " + position);
        }
        // Seeks go to the service only when it has an embedded player; otherwise the inherited
        // seek handles them.
        if (backgroundPlayer != null && backgroundPlayer.getEmbeddedPlayer() != null) {
            backgroundPlayer.seekMusic(position);
        } else {
            super.seek(position, offset);
        }
    }

    @Override
    public void prepareToPlay() {
        // silenced is set only after backgroundPlayer has been assigned, so the service is
        // non-null in this branch.
        if (silenced) {
            backgroundPlayer.prepareToPlayMusic(controller, refreshablePlugin, playback);
        } else {
            super.prepareToPlay();
        }
    }

    public void trackBackgroundPlayerStatus() {
        // Precondition: backgroundPlayer is non-null. Its current status is copied before any bus
        // message arrives.
        setStatus(backgroundPlayer.getStatus());

        // Silence the superclass as soon as this listens to background messages
        silenced = true;

        Bus.getInstance().registerMessageHandler(
                ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
        Bus.getInstance().registerMessageHandler(
                ItemPlayer.ItemPlayerPlaybackChanged.class, this);
    }

    public void untrackBackgroundPlayerStatus() {
        Bus.getInstance().unregisterMessageHandler(
                ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(
                ItemPlayer.ItemPlayerPlaybackChanged.class, this);
        // After unregistering, the service's last status is kept locally so getStatus stays
        // consistent once the fallback path is used.
        if (backgroundPlayer != null) {
            setStatus(backgroundPlayer.getStatus());
        }

        // Unsilence the superclass again
        silenced = false;
    }

    @Override
    protected void sendMessage(ItemPlayer.ItemPlayerStatusChangeMessage theStatus) {
        // While silenced, status changes reach this player only as bus messages, handled in
        // receiveMessage.
        if (silenced) {
            Log.debug(TAG_LOG, "Silenced message " + theStatus);
        } else {
            super.sendMessage(theStatus);
        }
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // Messages are ignored when not silenced, which means when no service is tracked.
        if (silenced) {
            if (message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {
                ItemPlayer.ItemPlayerStatusChangeMessage ipscm =
                        (ItemPlayer.ItemPlayerStatusChangeMessage)message;
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Received ItemPlayerStatusChangeMessage, status: "
                            + ipscm.getStatus());
                }
                // Only status messages for this player's own plugin change its status;
                // playback-change messages below are forwarded to the service whatever their
                // plugin.
                if (refreshablePlugin.equals(ipscm.getRefreshablePlugin())) {
                    setStatus(ipscm.getStatus());
                    // remove notification if playback is completed
                    if (ipscm.getStatus() == STATUS_BROKEN) {
                        backgroundPlayer.hideNotification();
                    }
                }
            } else if (message instanceof ItemPlayer.ItemPlayerPlaybackChanged) {
                ItemPlayer.ItemPlayerPlaybackChanged ippc =
                        (ItemPlayer.ItemPlayerPlaybackChanged)message;
                backgroundPlayer.setPlayback(ippc.getCurrentPlayback());
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        // false: calls on this player are not moved to a separate thread.
        return false;
    }

    @Override
    public void next() {
        Log.trace(TAG_LOG, "next");
        // next and previous do nothing when a linked service has a playback and every other track
        // is to be skipped.
        if (!isPlaybackLocked()) {
            super.next();
        }
    }

    @Override
    public void previous() {
        Log.trace(TAG_LOG, "previous");
        if (!isPlaybackLocked()) {
            super.previous();
        }
    }

    private boolean isPlaybackLocked() {
        boolean playbackLocked = false;
        // Without a service, embedded player or playback, the player is not locked, so the
        // inherited next or previous still runs.
        if (backgroundPlayer == null
                || backgroundPlayer.getEmbeddedPlayer() == null
                || backgroundPlayer.getEmbeddedPlayer().getPlayback() == null) {
            Log.info(TAG_LOG, "Next/previous called, but no background player linked. " +
                    "Carrying on anyway");
        } else if (isAllToBeSkipped()) {
            Log.info(TAG_LOG, "Next/previous called, but no other tracks can be played. " +
                    "Doing nothing");
            playbackLocked = true;
        }
        return playbackLocked;
    }

    @Override
    protected Playback.PlaybackMode getPlaybackMode() {
        // UNDEFINED is returned when no service, embedded player or playback exists.
        return backgroundPlayer != null && backgroundPlayer.getEmbeddedPlayer() != null
                && backgroundPlayer.getEmbeddedPlayer().getPlayback() != null ?
                backgroundPlayer.getEmbeddedPlayer().getPlayback().getPlaybackMode() :
                Playback.PlaybackMode.UNDEFINED;
    }

    /**
     * Without a service, replay does nothing.
     */
    @Override
    public void replay() {
        if (backgroundPlayer != null) {
            backgroundPlayer.replay();
        }
    }

}
