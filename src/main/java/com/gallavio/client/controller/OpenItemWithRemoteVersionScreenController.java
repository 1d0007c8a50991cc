package com.gallavio.client.controller;

import com.gallavio.util.Log;

/**
 * Provide support for any Controller for screens which display items of type where a Remote version can be downloaded and then opened
 * 
 */
public abstract class OpenItemWithRemoteVersionScreenController extends OpenItemScreenController {
    private static final String TAG_LOG       = OpenItemWithRemoteVersionScreenController.class.getSimpleName();

    /**
     * Set by playRemotely and cleared by a pause or by the worker thread; it tells the worker
     * whether playback is still wanted once the remote locations arrive.
     */
    protected Boolean   playAfterPrepare = false;

    private final Object playAfterPrepareLock = new Object();

    /**
     * Stream from the server the item currently being played in Playback mode
     */
    protected void playRemotely() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Starting remote play");
        }

        // The flag is raised together with prepareToPlay under the lock, so a pause that takes the
        // same lock either lands before this block or clears the flag afterwards.
        synchronized (playAfterPrepareLock) {
            player.prepareToPlay();
            playAfterPrepare = true;
        }

        // Location refresh runs off the UI thread; play starts only if no pause cleared the flag
        // meanwhile, and the flag is reset either way so one request plays at most once.
        Thread t = new Thread() {
            public void run() {
                // Be sure not to hit the remote server in the UI thread since this could stall the application
                // in case of slow connection or unresponsive server.
                getCurrentItemLocation().refreshLocationsFromServer();
                // The Player needs to load the real URL in order to be able to stream it remotely
                synchronized (playAfterPrepareLock) {
                    if (playAfterPrepare) {
                        player.play(screen);
                    } else {
                        Log.info(TAG_LOG, "Playback was interrupted before starting");
                    }
                    playAfterPrepare = false;
                }
            }
        };
        t.start();
    }

    protected void downloadAndOpen() {
        hidePlayControl();
        saveCurrentItem(true, true);
    }

    public boolean doPlay() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Playing " + getCurrentItemLocation().getFullItem().toString());
        }
        boolean success = false;
        // Local items play directly; remote ones need a connection, audio streams while other
        // types are downloaded first and then opened.
        if (getCurrentItemLocation().getFullItem().isLocal()) {
            success = player.play(screen);
        } else if (getCurrentItemLocation().getFullItem().isRemote()) {
            if (displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
                if (isAudio()) {
                    playRemotely();
                    success = true;
                } else {
                    downloadAndOpen();
                    success = true;
                }
            } else {
                // Without a connection nothing is played and false is returned, after the message
                // shown by the display manager.
                attach();
                success = false;
            }
        } else {
            // An item that is neither local nor remote cannot be opened, so false is returned.
            Log.error(TAG_LOG, "Cannot open file " + getCurrentItemLocation().getFullItem().getPlayablePath());
        }
        return success;
    }
    

    public void onPlay() {
        boolean success = togglePlayOrPause();
        if (!success) {
            Log.error(TAG_LOG, "This item cannot be played");
        }
    }

    /**
     * A pending play request means the user pressed pause, so a remote start still waiting on the
     * server is cancelled under the same lock.
     */
    private boolean togglePlayOrPause() {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "PLAY or PAUSE");
        }
        boolean success;
        if(player.isPlayRequested()) {
            synchronized(playAfterPrepareLock) {
                playAfterPrepare = false;
                player.pause();
                success = true;
            }
            
        } else {
            success = doPlay();
        }
        return success;
    }    
    
}
