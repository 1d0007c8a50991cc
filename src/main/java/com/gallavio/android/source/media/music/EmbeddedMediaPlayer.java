package com.gallavio.android.source.media.music;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.gallavio.android.controller.AndroidItemPlayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * Plays one item at a time on a single native MediaPlayer. It resumes when the same item is
 * requested again and replaces the player when the item changes or the player is unusable.
 */
public class EmbeddedMediaPlayer extends AndroidItemPlayer 
                                 implements MediaPlayer.OnCompletionListener, 
                                            MediaPlayer.OnErrorListener,
                                            MediaPlayer.OnPreparedListener { 
 
    private static final String TAG_LOG = EmbeddedMediaPlayer.class.getSimpleName();

    /**
     * Disables the treatment of native errors as a normal track completion.
     */
    private static final boolean TREAT_NATIVE_ERRORS_AS_TRACK_COMPLETION = false;

    private MediaPlayer mPlayer;

    private PlayingItemInfo playingItemInfo;

    private MediaPlayer.OnCompletionListener onCompletionListener;

    /**
     * c'tor, player with 'this' as completion listener
     * @param controller
     * @param plugin
     */
    public EmbeddedMediaPlayer(Controller controller, 
                               RefreshablePlugin plugin) {
        super(controller, plugin, STATUS_IDLE);
        // onCompletionListener must be set before getNewPlayer, which registers it on the new
        // player.
        onCompletionListener = this;
        mPlayer = getNewPlayer();
    }

    /**
     * c'tor
     * @param controller
     * @param plugin
     * @param listener
     */
    public EmbeddedMediaPlayer(Controller controller, 
                               RefreshablePlugin plugin,
                               MediaPlayer.OnCompletionListener listener) {
        super(controller, plugin, STATUS_IDLE);
        onCompletionListener = listener;      
        mPlayer = getNewPlayer();
    }

    /**
     * Starts streaming of the given urlOrPath and continues from the previous 
     * position if the track to be played corresponds to the track currently playing.
     * @param urlOrPath
     * @param mimeType
     * @param context
     * @param actionToTakeIfUnableToPlay
     * @param isLocal
     * @param item
     * @return true if the file is playing, false otherwise
     */
    @Override
    protected boolean play(String urlOrPath, 
                           String mimeType,
                           Context context,
                           Runnable actionToTakeIfUnableToPlay,
                           boolean isLocal,
                           com.gallavio.storage.Tuple item) {

        // A null context or path returns false without changing the status or running
        // actionToTakeIfUnableToPlay.
        if (context == null || urlOrPath == null) {
            Log.error(TAG_LOG, "No context, or null urlOrPath, unable to play");
            return false;
        }

        // if this is the same track that we were playing, with the same size
        // and etag, resume the paused playback or return to play, otherwise
        // create a new player or reset the dirty player.
        if (playingItemInfo != null && playingItemInfo.isTheSameItem(item)) {
            Log.debug(TAG_LOG, "It's still the same track as before");

            try {
                // For the same item no data source is set again; the existing player is reused.
                if (mPlayer.isPlaying()) {
                    Log.debug(TAG_LOG, "The native player is playing, nothing to do");
                    setStatus(STATUS_PLAYING);

                }
                // in case there was a pause 
                else {
                    if(Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Resuming play from position " + mPlayer.getCurrentPosition());
                        Log.info(TAG_LOG, "Position requested: " + getPlayback().getPosition());
                    }

                    // When native and stored positions are equal, start is skipped only if both
                    // are 0 while the player is still preparing; otherwise play simply continues.
                    if(mPlayer.getCurrentPosition() == getPlayback().getPosition().getMilliseconds().longValue()) {
                        if(mPlayer.getCurrentPosition() == 0 && getStatus() == STATUS_PREPARING) {
                            // onPrepared starts the player.
                            Log.debug(TAG_LOG, "Not starting");
                        } else {
                            mPlayer.start();
                            setStatus(STATUS_PLAYING);
                        }
                    } else {
                        // The positions differ, so the stored playback position wins; a stored
                        // 42000 ms seeks to 42 s before starting.
                        mPlayer.seekTo(getPlayback().getPosition().getMilliseconds().intValue() );
                        mPlayer.start();
                        setStatus(STATUS_PLAYING);
                    }
                }
                return true; // actually player already playing
            } catch (IllegalStateException ise) {
                Log.error(TAG_LOG, "The native player was broken and it is not ready to play yet", ise);
                // we can cleanup the player or get a new one
                resetAndRelease(mPlayer);
                mPlayer = getNewPlayer();
            }
        // new track selected
        } else {
            // Only a previous item's player is discarded; on the first play the player built in
            // the constructor is used.
            if(playingItemInfo != null) {
                Log.debug(TAG_LOG, "Stopping play of the previous track");
                // we can cleanup the player or get a new one
                resetAndRelease(mPlayer);
                mPlayer = getNewPlayer();
            }
            // setting the new item info
            playingItemInfo = new PlayingItemInfo(item);
        }

        // If it is local, encode the file name part of the path
        Uri uri = preparePlay(
                isLocal ? (urlOrPath.substring(0,urlOrPath.lastIndexOf("/")+1)) + 
                        Uri.encode(urlOrPath.substring(urlOrPath.lastIndexOf("/")+1)) : urlOrPath,
                mimeType);
        // The uri above encodes only the part after the last '/' of a local path, so "/sdcard/My
        // Song.mp3" becomes "/sdcard/My%20Song.mp3". A local path without '/' is encoded whole.
        try {
            // the media player is here set to point at the local or remote file to be played
            Log.debug(TAG_LOG, "Picking the track");
            try {
                // If this throws IllegalStateException, it is retried once on a fresh player; a
                // second failure reaches the outer catch.
                mPlayer.setDataSource(context, uri);
            } catch (IllegalStateException ise) {
                Log.error(TAG_LOG, "Cannot set data source, trying to stop and recreate the media player", ise);
                // we can cleanup the player or get a new one
                resetAndRelease(mPlayer);
                mPlayer = getNewPlayer();
                mPlayer.setDataSource(context, uri);
            }

            // prepare the player for playback, asynchronously
            Log.debug(TAG_LOG, "Preparing the player");
            setStatus(STATUS_PREPARING);
            // True means preparation has started. Playback begins in onPrepared, and only if play
            // is still requested.
            mPlayer.prepareAsync();
            return true;
        } catch (IOException ioe) {
            if(Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "I/O error while playing file: " + ioe.getMessage()); 
            }
            // In case of an error we need to invalidate the item and the status
            playingItemInfo = null;
            setStatus(STATUS_BROKEN);

            // Only the I/O failure runs the caller's fallback; illegal state or argument failures
            // just return false.
            if (actionToTakeIfUnableToPlay != null) {
                // Let the caller handle the item that cannot be played
                actionToTakeIfUnableToPlay.run();
            }

            return false;
        } catch (IllegalStateException ise) {
            if(Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Illegal state exception from player " + ise.getMessage());
            }
            // In case of an error we need to invalidate the item and the status
            playingItemInfo = null;
            setStatus(STATUS_BROKEN);
            // Updates done, return.
            return false;
        } catch (IllegalArgumentException iae) {
            if(Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Illegal argument exception from player " + iae.toString());
            }
            // In case of an error we need to invalidate the item and the status
            playingItemInfo = null;
            setStatus(STATUS_BROKEN);
            // Updates done, return.
            return false;
        }
    }

    /**
     * Reset runs only while the player is looping or playing. Release is always attempted, and
     * listeners are cleared even if it throws. The player passed in is not usable afterwards, and
     * this method does not replace mPlayer.
     */
    private static void resetAndRelease(MediaPlayer player) {
        Log.trace(TAG_LOG, "resetAndRelease");

        try {
            Log.debug(TAG_LOG, "Resetting the native player");
            if (player.isLooping() || player.isPlaying()) {
                player.reset();
            }
        } catch (IllegalStateException e) {
            Log.error(TAG_LOG, "Unable to reset player", e);
        }
        try {
            Log.debug(TAG_LOG, "Releasing the native player");
            player.release();
        } catch (IllegalStateException e) {
            Log.error(TAG_LOG, "Unable to release player", e);                
        } finally {
            Log.debug(TAG_LOG, "Nullifying all listeners of the native player");
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnBufferingUpdateListener(null);            
            player.setOnVideoSizeChangedListener(null);            
        }
    }

    /**
     * The media player is paused, while stores the current position
     * on the playback.
     */
    public boolean pause() {
        // pause the MPlayer
        try {
            if (mPlayer.isPlaying()){
                Log.debug(TAG_LOG, "Pausing play");
                mPlayer.pause();
                // store the current position on the playback, in order to enable resume.
                Integer currentTrack = getPlayback().getPosition().getTrack();
                // With an empty playback no position is stored.
                if(getPlayback().size() > 0) {
                    try {
                        getPlayback().moveTo(getPlayback().new Position(currentTrack, (long)mPlayer.getCurrentPosition()));
                    } catch (IllegalArgumentException ex) {
                        Log.error(TAG_LOG, "Error while trying to pause the track", ex);
                    }
                }
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Playback position set to " + getPlayback().getPosition());
                }

                setFirst(true);
                return true;
            } else {
                Log.debug(TAG_LOG, "Native media player is already in pause");
                // pause without effect, go on
            }
        } catch (IllegalStateException ise) {
            Log.error(TAG_LOG, "Native media player in dirty status", ise);
            // mPlayer is dirty, reset
            // we can cleanup the player or get a new one
            resetAndRelease(mPlayer);
        } finally {
            // finally runs on every path, including after return true. A status of 0 is kept and
            // any other becomes -2.
            if(getStatus() == STATUS_BROKEN) {
                setStatus(STATUS_BROKEN);
            } else{
                setStatus(STATUS_IDLE);
            }
        }
        return false;
    }

    /**
     * The media player is released, its listeners are nullified. Should be called
     * only when its scope of use has ceased.
     */
    public boolean stopForGood() {
        Log.trace(TAG_LOG, "stopForGood");
        try {
            // getCurrentPosition in this log line can itself throw IllegalStateException, which
            // skips stop and release and returns false.
            Log.debug(TAG_LOG, "Stopping player " + mPlayer + " @ " + mPlayer.getCurrentPosition());

            mPlayer.stop();
            resetAndRelease(mPlayer);
            return true;
        } catch (IllegalStateException ise) {
            // dirty player
            return false;
        } finally {
            // forget the playingItemInfo so next time we play we will create
            // a completely new and clean player instead of using a dirty one
            playingItemInfo = null;
            setStatus(STATUS_IDLE);
        }
    }

    /**
     * Releases the native player when it completes its track
     */
    public void onCompletion(MediaPlayer mp) {
        // Completions from a replaced player are ignored. The current player is released but not
        // replaced here.
        if(mp == mPlayer){
            Log.debug(TAG_LOG, "Completion of track by native media player");
            resetAndRelease(mp);
        } else {
            // not the native media player in use
            Log.debug(TAG_LOG, "Completion of track by another instance of the native media player");
        }
    }

    /**
     * @return a new reference to a new instance of a player
     */
    private MediaPlayer getNewPlayer() {
        Log.debug(TAG_LOG, "Recreating player");
        MediaPlayer player = new MediaPlayer();

        Log.debug(TAG_LOG, "setting completion listener");
        // Prepared and error events are handled here; completion goes to the listener chosen at
        // construction.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(onCompletionListener);
        player.setOnErrorListener(this);

        return player;
    }

    /**
     * @param mp
     * @param what
     * @param extra
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.error(TAG_LOG, "Error " + what + ", " + extra + " in native media player, resetting it!");

        setStatus(STATUS_BROKEN);
        resetAndRelease(mp);
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener. mPlayer is not replaced here.
        return true;
    }

    /**
     * Called by the native media player when the file is prepared for playback.
     * 
     * @param mp
     */
    public void onPrepared(MediaPlayer mp) {
        Log.trace(TAG_LOG, "onPrepared");

        // If play was cancelled during preparation, the prepared player is left idle and not
        // started.
        if(!isPlayRequested()) {
            Log.info(TAG_LOG, "Playback was aborted during preparation");
            return; // do not set status, already modified
        }

        // Resume the play, if it is the current player
        if(mp == mPlayer){
            setStatus(STATUS_PREPARING);
            mPlayer.start();
            setStatus(STATUS_PLAYING);
        } else {
            // not the native media player in use
            Log.debug(TAG_LOG, "Native media player in use has changed");
        }
    }   

    public void replay() {
        if (mPlayer != null) {
            // Seeks to 0 without starting, so a paused player stays paused.
            mPlayer.seekTo(0);
        }
    }

    /**
     * Relases the resources used by playback
     */
    public void release() {
        // Only the playback is released; the native player is left as it is.
        if(playback != null) {
            playback.release();
        }
    }

    /**
     * Local class containing the information of the current playing item
     */
    private static class PlayingItemInfo { 

        public PlayingItemInfo(Tuple item) {
            this.item = item;
        }

        public Tuple item;

        /**
         * @param item
         * @return true if the given item has the same name, size and etag as this item
         */
        public boolean isTheSameItem(Tuple item) {
            // A null item on either side never matches, so a null item always gets a fresh player.
            if(this.item == null || item == null) {
                return false;
            }
            // All three fields must match, and a field missing on both sides counts as equal.
            return haveSameName(this.item, item) && haveSameSize(this.item, item) && haveSameEtag(this.item, item);
        }

        public boolean haveSameName(Tuple item1, Tuple item2) {
            String name1 = getItemName(item1);
            String name2 = getItemName(item2);
            if(name1 == null || name2 == null) {
                // Two missing names match; a single missing name does not.
                return name1 == null && name2 == null;
            }
            return name1.equals(name2);
        }

        public boolean haveSameEtag(Tuple item1, Tuple item2) {
            if(item1 == null || item2 == null) {
                return false;
            }
            String etag1 = getItemEtag(item1);
            String etag2 = getItemEtag(item2);
            if(etag1 == null || etag2 == null) {
                return etag1 == null && etag2 == null;
            }
            return etag1.equals(etag2);
        }

        public boolean haveSameSize(Tuple item1, Tuple item2) {
            if(item1 == null || item2 == null) {
                return false;
            }
            Long size1 = getItemSize(item1);
            Long size2 = getItemSize(item2);
            if(size1 == null || size2 == null) {
                return size1 == null && size2 == null;
            }
            return size1.equals(size2);
        }

        public String getItemName(Tuple tuple) {
            return tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("name"));
        }

        public Long getItemSize(Tuple tuple) {
            return tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow("size"));
        }

        public String getItemEtag(Tuple tuple) {
            return tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("item_etag"));
        }
    }
}
