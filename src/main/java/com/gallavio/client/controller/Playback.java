package com.gallavio.client.controller;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;

/**
 * Represents the current setup of a Player:
 *  - what is the list of item to be player, in which order
 *  - in which position we are (which item we are playing, and at which time within the item
 *  - if this playback implies that only local items will be played
 */
public abstract class Playback {
    private static final String TAG_LOG                       = Playback.class.getSimpleName();
    protected PlaybackModeChangeListener playbackChangeListener;

    private ItemLocation itemLocation;
    public final Position UNKNOWN_POSITION = new UnknownPosition();

    /** Possible Playback modes. They are used also to denote which mode is in used
     *  inside the player.
     */
    public static enum PlaybackMode {
        UNDEFINED,        // This playback mode is undefined. The playback is not in use or not started yet
        PENDING,          // The playback mode has not been set yet, it will be set according with current selection in controller
        LOCAL_ONLY,       // We are playing only data downloaded on disk
        LOCAL_AND_REMOTE, // We are playing local and remote data (streaming for the latters)
    }
    protected PlaybackMode playbackMode = PlaybackMode.UNDEFINED;

    protected Position position = new Position(null, null);

    protected Playback() {
    }

    public abstract ItemLocation[] getItemLocations();
    public abstract ItemLocation getItemAt(Position position);
    /**
     * Returns true if it was actually deleted from the playback,
     * meaning it was not the last one of the playback (or that
     * the playback was not aSinglePlayback)
     */
    public abstract boolean removeItem(Long id, RefreshablePlugin sourcePlugin);
    public abstract int size();

    /**
     * The cached location is rebuilt when missing or when the item at the position changed id or
     * plugin.
     */
    public ItemLocation getCurrentItemLocation() {
        if((itemLocation == null)
           || (itemLocation.getId() != getItemAt(position).getId())
           || (itemLocation.getPlugin() != getItemAt(position).getPlugin())) {
            // These early returns leave the cache as it is.
            if (position == UNKNOWN_POSITION) {
                return ItemLocation.NO_ITEM_LOCATION;
            }

            if (size() == 0) {
                return ItemLocation.NO_ITEM_LOCATION;
            }

            // If the position does not correspond to any available item we set the position to the start
            if (position.getTrack().intValue() >= size()) {
                position = new Position(0);
            }

            itemLocation = getItemAt(position);
        }
        return itemLocation;
    }
    
    public void release() {
    }

    public void setOnPlaybackModeChangeListener(PlaybackModeChangeListener listener) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setting playbackmodechangelistener to " + listener);
        }
        this.playbackChangeListener = listener;
    }

    public PlaybackMode getPlaybackMode() {
        return playbackMode;
    }
    
    public void setPlaybackMode(PlaybackMode mode) {
        playbackMode = mode;
        if(playbackChangeListener != null) {
            playbackChangeListener.onPlaybackModeChange(this);
        }
    }
    
    public Long getCurrentPositionWithinItem() {
        return position.getMilliseconds();
    }
    
    public Position getPosition() {
        return position;
    }
    
    public void moveTo(Position newPosition) {
        // Rejects tracks past the end; negative tracks are not checked.
        if (newPosition.getTrack().intValue() >= size()) {
            throw new IllegalArgumentException("Invalid position: " + newPosition + " script size is " + size());
        }
        position = newPosition;
    }
    
    public Position getPositionOfItem(Long itemId, RefreshablePlugin sourcePlugin) {
        ItemLocation[] items = getItemLocations();
        for (int i=0; i<size(); ++i) {
            ItemLocation item = items[i];
            if (itemId.equals(item.getId()) && sourcePlugin.equals(item.getPlugin())) {
                return new Position(i);
            }
        }
        // Both id and plugin must match; otherwise the shared unknown position is returned.
        return UNKNOWN_POSITION;
    }

    public Long getNextIdOfTheNextPosition(Long itemId, SourcePlugin sourcePlugin) {
        ItemLocation[] items = getItemLocations();
        for (int i=0; i<size(); ++i) {
            ItemLocation item = items[i];
            if (itemId.equals(item.getId()) && sourcePlugin.equals(item.getPlugin())) {
                // Move to the next element
                ++i;
                if(i < size()){
                    item = items[i];
                }
                // We reached the end of the playlist, move back to start from index 0
                else if (i == size()) {
                    item = items[0];
                }
                return item.getId();
            }
        }
        return -1L;
    }

    /**
     * A MetadataBusMessage are sent when an item's metadata are changed
     * and this implies that if one of the playbacks attached to the player
     * contains that item it must get it refreshed.
     * @param message
     */
    public void receiveMessage(BusMessage message) {
        if (message instanceof MetadataBusMessage) {
            MetadataBusMessage mbm = (MetadataBusMessage) message;
            // Get the item of the playback affected by this update
            int action = mbm.getAction();
            // Action 1 refreshes the matching item from the database, action 2 removes it; other
            // actions are ignored.
            if(action == MetadataBusMessage.ACTION_UPDATED){
                ItemLocation item = getItemAt(getPositionOfItem((Long) mbm.getKey(), mbm.getRefreshablePlugin()));
                if (item != ItemLocation.NO_ITEM_LOCATION) {
                    // The actual refresh happens in the item itself
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Refreshing from DB the position of item "+ item.getId());
                    }
                    item.refreshLocationsFromDB();
                }
            }else if(action == MetadataBusMessage.ACTION_DELETED){
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Removing the deleted item " + mbm.getKey());
                }
                removeItem((Long) mbm.getKey(), mbm.getRefreshablePlugin());
            }
        } else if (message instanceof MetadataMultipleOperationsBusMessage) {
            MetadataMultipleOperationsBusMessage messages = (MetadataMultipleOperationsBusMessage)message;
            // A batch message is unpacked and each message handled as if received alone.
            for (MetadataBusMessage aMsg : messages.getMetadataBusMessages()) {
                receiveMessage(aMsg);
            }
        }
    }
    
    public int countLocalItems() {
        int count = 0;
        ItemLocation[] itemLocations = getItemLocations();
        for (ItemLocation i : itemLocations) {
            if (i.getFullItem().isLocal()) {
                ++count;
            }
        }
        return count;
    }

    public boolean hasAtLeastOneRemoteOnlyItem() {
        ItemLocation[] itemLocations = getItemLocations();
        for (ItemLocation i : itemLocations) {
            if (i.getFullItem().isRemoteOnly()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAtLeastOneLocalItem() {
        ItemLocation[] itemLocations = getItemLocations();
        for (ItemLocation i : itemLocations) {
            if (i.getFullItem().isLocal()) {
                return true;
            }
        }
        return false;
    }

    public boolean equals(Object o) {
        if(super.equals(o)) {
            return true;
        }
        // Only ItemLocationArrayPlayback instances can compare equal; current item and position
        // use reference comparison.
        if (!(o instanceof ItemLocationArrayPlayback)) {
            return false;
        }
        boolean returnValue = true;
        ItemLocationArrayPlayback that = (ItemLocationArrayPlayback) o;
        if(this.size() != that.size()) {
            returnValue = false;
        } else if(this.getCurrentItemLocation() != that.getCurrentItemLocation()
               || this.getCurrentPositionWithinItem() != that.getCurrentPositionWithinItem()) {
            returnValue = false;
        } else {
            ItemLocation[] itemLocations = this.getItemLocations();
            for(ItemLocation i : itemLocations) {
                // Track Integers are compared by reference, so only small cached values compare
                // reliably.
                if(this.getPositionOfItem(i.getId(), i.getPlugin()).getTrack() !=
                   that.getPositionOfItem(i.getId(), i.getPlugin()).getTrack()) {
                    return false;
                }
            }
        }
        return returnValue;
    }

    public class Position {
        private Integer track;
        private Long milliseconds;

        public Position(Integer track, Long milliseconds) {
            this.track = track;
            this.milliseconds = milliseconds;
        }
        public Position(int track) {
            this.track = track;
            milliseconds = 0L; // Convenience, assumes ms if no specified by client
        }

        public Integer getTrack() { return track; }
        public Integer setTrack(int track) { this.track = track; return this.track; }
        public Long getMilliseconds() { return milliseconds; }
        public void resetMilliseconds() { milliseconds = 0L; }

        public boolean isUnknown() {
            // The unknown position has a null track, so this is true only for a null track.
            return getTrack() == UNKNOWN_POSITION.getTrack();
        }

        public String toString() {
            return "#"+track+" @ "+milliseconds+"ms";
        }

        public Position getNext() {
            // Next from the last track wraps to the first and previous from the first wraps to the
            // last; unknown stays unknown.
            return isUnknown() ? UNKNOWN_POSITION : isLast() ? new Position(0) : new Position(track + 1);
        }

        public Position getPrevious() {
            return isUnknown() ? UNKNOWN_POSITION : isFirst() ? new Position(size() - 1) : new Position(track - 1);
        }

        private boolean isFirst() { return track == 0; }
        private boolean isLast() { return track >= (size() - 1); }

        public boolean equals(Object obj) {
            if(!(obj instanceof Position)) {
                return false;
            }
            Position that = (Position) obj;
            boolean bothUnknowns = this.isUnknown() && that.isUnknown();
            if(bothUnknowns) {
                return true;
            }

            // Null track and null millis are equal only to null.
            boolean sameTrack = (that.getTrack() != null) ? that.getTrack().equals(this.getTrack()) :
                (this.getTrack() == null) ? true :
                false;
            boolean sameMillis = (that.getMilliseconds() != null) ? that.getMilliseconds().equals(this.getMilliseconds()) :
                (this.getMilliseconds() == null) ? true :
                false;
            
            return (sameTrack && sameMillis);
        }
    }

    protected class UnknownPosition extends Position {
        public UnknownPosition() {
            super(null, null);
        }
        /**
         * Setting the track is ignored so the unknown position always stays unknown.
         */
        public Integer setTrack(int track) { return null; }
    }
}
