package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

/**
 * Class that implements the behaviour of a player that is used to show
 * items of a playback.
 *
 */
public abstract class ItemPlayer {

    private static final String TAG_LOG = ItemPlayer.class.getSimpleName();

    /**
     * Current status is STATUS_MOVING
     */
    public static final int STATUS_MOVING = -1;

    /**
     * Current status is STATUS_IDLE
     */
    public static final int STATUS_IDLE = -2;

    /**
     * Current status is STATUS_BROKEN: a recoverable error occurred
     */
    public static final int STATUS_BROKEN = 0;

    /**
     * Current status is STATUS_PREPARING
     */
    public static final int STATUS_PREPARING = 1;

    /**
     * Current status is STATUS_PLAYING
     */
    public static final int STATUS_PLAYING = 2;

    // True until the first item of a newly initialized playback has been reached
    private boolean isFirst = true;

    protected Playback playback;

    protected RefreshablePlugin refreshablePlugin;

    /**
     * Access to the client configuration
     */
    private Configuration configuration;

    private int status;


    /**
     * @param refreshablePlugin the plugin the played items belong to
     * @param status the initial status of the player
     * @param configuration the client configuration
     */
    public ItemPlayer(RefreshablePlugin refreshablePlugin, int status, Configuration configuration) {
        this.refreshablePlugin = refreshablePlugin;

        this.configuration = configuration;

        this.status = status;
        this.isFirst = true;
    }

    public Playback getPlayback() {
        return playback;
    }

    public void setFirst (boolean isFirst) {
        this.isFirst = isFirst;
    }

    /* @param playback the playback to set
    */
    public void setPlayback (Playback playback) {
        // A playback equal to the current one is ignored, so reselecting it never resets the
        // player or its first-item flag.
        final Playback oldPlayback = getPlayback();

        // Null or already set, nothing to do.
        if (playback == null || playback.equals(oldPlayback)) {
            return;
        }
        ItemLocation itemLocation = playback.getCurrentItemLocation();
        ItemLocation oldItemLocation = null;

        if(oldPlayback != null){
            oldItemLocation = oldPlayback.getCurrentItemLocation();
        }
        // Replacing one playback that has a current item with another keeps isFirst false, so
        // position 0 is at once seen as end of playlist. Only the very first playback goes through
        // initPlayback, which pauses. A new playback with no current item is never stored.
        if ((itemLocation!=null) && (oldItemLocation!=null)) {
            resetPlayback(playback);
        } else if(itemLocation!=null){
            initPlayback(playback);
        }
    }


    /**
     * Moves the playback to the given position and updates the player status
     * accordingly.
     * @param position The position to load
     * @param direction The player direction
     */
    public void seek (Playback.Position position, int direction) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "seek to "+position);
        }
        // The playback is moved before the status changes, so status messages carry the id of the
        // new current item.
        playback.moveTo(position);

        // Any state becomes either IDLE or PREPARING. IDLE and MOVING pass through MOVING and then
        // back to IDLE, sending two messages so listeners see the move. PREPARING falls through:
        // first to IDLE, then back to PREPARING, so the new item is prepared again.
        switch (getStatus()) {
            case STATUS_IDLE:
                //the player was stopped
            case STATUS_MOVING:
                //the player was moving
                setStatus(STATUS_MOVING, direction);
                setStatus(STATUS_IDLE, direction);
                break;

            case STATUS_PREPARING:
                //the player was preparing
                setStatus(STATUS_IDLE, direction);

            case STATUS_BROKEN:
                //the player was broken (A recoverable error occurred)
            case STATUS_PLAYING:
                //the player was in playing
                setStatus(STATUS_PREPARING, direction);
                break;
        }
    }

    /**
     * @return true if a play was last requested, that is the player is in
     * PREPARING or PLAYING state.
     */
    public boolean isPlayRequested() {
        return getStatus() == STATUS_PLAYING || getStatus() == STATUS_PREPARING;
    }

    /*
     * Move the playback to the previous item, wrapping around in a circular manner.
     */
    public void previous() {
        move(-1);
    }

    /*
     * Move the playback to the next item, wrapping around in a circular manner.
     */
    public void next() {
        move(1);
    }

    /*
     * Move the playback by the given number of items, wrapping around in a circular manner.
     */
    public void jump(int destination){
        move(destination);
    }

    /**
     * Moves this ItemPlayer instance to the index specified
     *
     * @param index an integer specifying the position to move to
     */
    public void moveTo(int index){
        // The index is also passed as the direction, so listeners get the target index rather than
        // -1 or +1.
        seek(playback.new Position(index), index);
    }

    public void reload(Playback.Position position) {
        // A track beyond the end, for example after items were removed, restarts from track 0
        // rather than failing.
        if (position.getTrack().intValue() >= playback.size()){
            position = playback.new Position(0);
        }
        Log.debug(TAG_LOG, "reload to position: " + position.toString());
        seek(position, position.getTrack());
    }

    public boolean isEndOfPlaylist(Integer position) {
        boolean out = false;
        // Returns true when position 0 is reached again after the first call. The first call only
        // clears isFirst, so a fresh playback starting at 0 is not taken as finished.
        if ((!isFirst) && (position == 0)) {
            out = true;
        } else {
            isFirst = false;
        }
        return out;
    }

    /*
     * Moves the playback with the value specified by input.
     */
    protected void move(int value){
        if (playback != null) {
            Playback.Position position = playback.getPosition();
            // In case we never started our playback from the begining
            if (position.isUnknown()) {
                position = playback.new Position(0);
            }
            position = computePosition(position, value);
            seek(position, value);
        }
    }

    /*
     * Computes the position of the playback based on its current position
     * and the value specified by input.
     */
    protected Playback.Position computePosition(Playback.Position position, int value) {

        // With an unknown position or an empty playback, the position is returned as is.
        if(!position.isUnknown()) {
            if (playback.size() != 0) {
                int currentPosition = position.getTrack().intValue();
                int newPosition = currentPosition + value;
                // Java's % keeps the sign of the dividend. With size 5, previous() from track 0
                // gives -1 % 5 = -1, and adding 5 gives 4, the last track.
                int fix = newPosition % playback.size();

                //verify positive result
                if (fix < 0) {
                      fix += playback.size();
                }
                position = playback.new Position(fix);
            }
        }

        return position;
    }

    /*
     * Prepare the player to be ready to start the playback.
     * Set the status to Preparing.
     */
    public void prepareToPlay() {
        setStatus(STATUS_PREPARING);
    }

    /*
     * Start the playback.
     *
     * @param fromScreen the screen we start from (used for navigation)
     * @return true if the playback has been started, false otherwise
     */
    public abstract boolean play(Screen fromScreen);

    /*
     * Pause the playback if it is playing
     * @return true if the playback has been paused, false otherwise
     */
    public abstract boolean pause();

    /*
     * Play again the playback.
     */
    public abstract void replay();

    /**
     * Get the player status
     */
    public int getStatus() {
        return status;
    }

    public ItemLocation getCurrentItem() {
        return getPlayback() == null ? ItemLocation.NO_ITEM_LOCATION : getPlayback().getCurrentItemLocation();
    }

    /**
     * Set the player status
     */
    protected void setStatus(int status, int direction) {
        String tagForLog = getClass().getSimpleName();
        // This is the status before the change. It is compared with the new one below, so a
        // message is sent only on a real transition.
        int tmpStatus = getStatus();

        if (status == STATUS_BROKEN) {
            //enter into broken status
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(tagForLog, "setStatus "+status +" (entering BROKEN status)");
            }
        } else if (tmpStatus == STATUS_BROKEN) {
            //leaving from broken status
            if (Log.isLoggable(Log.INFO)) {
                Log.info(tagForLog, "setStatus "+status +" (recovering from BROKEN status)");
            }
        } else if (Log.isLoggable(Log.TRACE)) {
            Log.trace(tagForLog, "setStatus "+status);
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(tagForLog, "Status: internal="+this.status+", tracked="+tmpStatus+", new="+status);
        }

        this.status = status;

        if (tmpStatus != status) {
            //Calls the status changed only if the status is different
            ItemPlayerStatusChangeMessage um = new ItemPlayerStatusChangeMessage(refreshablePlugin, tmpStatus, status, direction, getCurrentItem().getId());
            sendMessage(um);
        }
    }

    protected void setStatus(int status) {
        // Direction 0 means the change did not come from next() or previous().
        this.setStatus(status, 0);
    }
    protected void sendMessage(ItemPlayerStatusChangeMessage um) {
        Bus.getInstance().sendMessage(um);
    }

    /**
     * Quits the player: pauses it if a play was requested and drops the
     * playback unless it is needed in background.
     */
    public void quit(OpenItemScreen screen) {
        // pause() runs before the playback is dropped, so subclasses can still reach it while
        // pausing.
        if (isPlayRequested()) {
            pause();
        }
        if (!playbackNeededInBackground()) {
            playback = null;
        }
    }

    /**
     * Tells whether the playback must be kept when the player quits.
     *
     * Default behaviour is that the playback should be deleted in order to save resources
     *
     * @return true if the playback must be kept
     */
    protected boolean playbackNeededInBackground() {
        return false;
    }

    /**
     * Method to re-attach to the player (e.g. after a resume has been issued
     * and the player has already been created)
     *
     * @param screen the screen to attach to
     * @return true if the player has been attached
     */
    public boolean attach(Screen screen) {
        return false;
    }


     /**
     * Checks whether all the items of the playback should be seen as unplayable
     * and skipped.
     *
     * @return true if no item is playable
     */
    public boolean isAllToBeSkipped() {
        // This throws if no playback is set.
        return isToBeSkipped(getPlayback().getItemLocations());
    }

    /**
     * Checks whether the given items should be seen as unplayable and skipped.
     *
     * Local items are always playable. Remote only items are rejected
     * in case the player currently:
     * - is in LOCAL only mode or
     * - is in "play" action and the network either
     * a) is NOT connected or
     * b) is connected but data connection is on roaming and the "roaming saver" option is on
     *
     * @param itemsLocations are the switchable items
     * @return true if no item is playable
     */
    public boolean isToBeSkipped (ItemLocation ... itemsLocations) {

        // An empty list returns true: with no items, all are to be skipped.
        boolean skip = true;

        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();

        for (ItemLocation itemLocation : itemsLocations) {

            // The first local or playable remote item ends the scan. One playable item is enough
            // to return false.
            if(itemLocation.getFullItem().isRemoteOnly()){
                boolean isPlayableItem = false;

                if (getPlaybackMode() != Playback.PlaybackMode.LOCAL_ONLY) {
                    // When no play is requested, remote items count as playable whatever the
                    // network state, so browsing is not blocked offline.
                    if (!isPlayRequested()) {
                        isPlayableItem = true;
                    } else if (networkStatus.isConnected()
                            && (2 != configuration.getRoamingSaverStatus()
                            || !networkStatus.isDataConnectionOverNetworkRoaming())) {
                        // In this way we avoid data charges
                        isPlayableItem = true;
                    }
                }

                if (isPlayableItem) {
                    skip = false;
                    break;
                }

            } else {
                // Local item can be played
                skip = false;
                break;
            }
        }

        return skip;
    }

    protected Playback.PlaybackMode getPlaybackMode() {
        return getPlayback().getPlaybackMode();
    }

    private void initPlayback(Playback playback) {
        // release() runs before the new playback is stored, so subclasses free what belongs to the
        // old one.
        release();
        this.isFirst = true;
        pause();
        this.playback = playback;
    }

    private void resetPlayback(Playback playback) {
        release();
        this.isFirst = false;
        this.playback = playback;
    }

    /**
     * Implement this method to be sure to release all the object owned by the ItemPlayer
     */
    public void release() {
        // No default action
    }

    public interface StatusChangeListener {
        public void onStatusChange(int status);
    }

    public static class ItemPlayerStatusChangeMessage extends BusMessage {

        private int status = 0;
        private int previousStatus = 0;
        private RefreshablePlugin refreshablePlugin;

        // Whether this status change is due to next or previous button click
        private int direction;

        // ID of the item for which this message is sent
        private long itemId;

        public ItemPlayerStatusChangeMessage(RefreshablePlugin refreshablePlugin, int pStatus, int pNewStatus, int direction, long itemId) {
            this.setPreviousStatus(pStatus);
            this.setStatus(pNewStatus);
            this.setDirection(direction);
            this.setItemId(itemId);

            // A null plugin is logged and left null. toString() and listeners must handle a
            // message with no plugin.
            if (refreshablePlugin == null) {
                 Log.error(TAG_LOG, "Creating generic ItemPlayerStatusChangeMessage without a reference to any refreshablePlugin");
            } else {
                this.setRefreshablePlugin(refreshablePlugin);
            }
        }

        @SuppressWarnings("hiding")
        private void setItemId(long itemId) {
            this.itemId = itemId;
        }

        public long getItemId() {
            return this.itemId;
        }

        @SuppressWarnings("hiding")
        private void setPreviousStatus(int previousStatus) {
            this.previousStatus = previousStatus;
        }

        public int getPreviousStatus() {
            return this.previousStatus;
        }

        @SuppressWarnings("hiding")
        private void setStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return this.status;
        }


        @SuppressWarnings("hiding")
        public void setRefreshablePlugin(RefreshablePlugin refreshablePlugin) {
            this.refreshablePlugin = refreshablePlugin;
        }

        public RefreshablePlugin getRefreshablePlugin() {
            return this.refreshablePlugin;
        }

        public int getDirection() {
            return direction;
        }

        public void setDirection(int direction) {
            this.direction = direction;
        }

        @Override
        public String toString() {
            return getPreviousStatus() + " --> " + getStatus() + " for "
                    + (refreshablePlugin != null ? refreshablePlugin.getTag() : null)
                    + " & direction: " + direction;
        }
    }

    public class ItemPlayerPlaybackChanged extends BusMessage {
        private Playback mPlayback;

        public ItemPlayerPlaybackChanged(Playback playback) {
            mPlayback = playback;
        }

        public Playback getCurrentPlayback() {
            return mPlayback;
        }
    }
}
