/*
 * Keeps an ordered list of item locations and maps a position's track onto it, wrapping past
 * either end. Each instance registers itself on the shared Bus for both metadata message types
 * when constructed and unregisters in release(), so every instance needs release() to leave the
 * Bus. Removal finds the item's track through getPositionOfItem and drops that entry.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Simple list playback.
 *
 *
 */
public class ItemLocationArrayPlayback extends Playback implements BusMessageHandler {

    private static final String TAG_LOG = Playback.class.getSimpleName();

    private List<ItemLocation> script = new ArrayList<ItemLocation>();

    /**
     * Once registered, the Bus refers to this instance until release() unregisters it.
     */
    public ItemLocationArrayPlayback() {
        Bus.getInstance().registerMessageHandler(MetadataBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(MetadataMultipleOperationsBusMessage.class, this);
    }

    /**
     * Items are appended in argument order, after the no-argument constructor has registered the
     * handlers.
     */
    public ItemLocationArrayPlayback(ItemLocation ... items) {
        this();
        for (ItemLocation i:items) {
            script.add(i);
        }
    }

    public void add(ItemLocation... items) {
        for (ItemLocation i:items) {
            script.add(i);
        }
    }

    public void add(Collection<ItemLocation> itemLocations) {
        script.addAll(itemLocations);
    }

    @Override
    public ItemLocation getItemAt(Position p) {
        ItemLocation ret = null;
        // An unknown position or an empty list yields NO_ITEM_LOCATION rather than null, and this
        // check also avoids a modulo by zero below.
        if (p.isUnknown() || size()==0) {
            ret = ItemLocation.NO_ITEM_LOCATION;
        } else {
            // wrap the track around the list size
            int track = p.getTrack() % size();
            if (track<0) {
                track = track + size();
            }
            ret = script.get(track);
        }
        return ret;
    }

    @Override
    public int size() {
        return script.size();
    }

    @Override
    public boolean removeItem(Long itemId, RefreshablePlugin refreshablePlugin) {
        boolean result = false;
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG,"removeItem "+itemId+" in "+refreshablePlugin.getTag());
        }
        // retrieve position of item
        Position itemPosition = getPositionOfItem(itemId, refreshablePlugin);
        // The track may be null even when the position is known, so it stays boxed and is checked
        // before use.
        Integer t =itemPosition.getTrack();
        if(Log.isLoggable(Log.DEBUG)) {
            if(t == null) {
                Log.debug(TAG_LOG, "Item not found in this playback object");
            } else {
                Log.debug(TAG_LOG, "It's track #"+t);
            }
        }
        if (!itemPosition.isUnknown()) {
            if (t==null) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Item cannot be removed form the list of item location");
                }
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Removing item "+itemId);
                }

                // The int cast selects remove(int index); remove(Object) would look for an Integer
                // element and leave the list unchanged.
                if (script.remove((int)t) != null) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public void release() {
        super.release();
        Bus.getInstance().unregisterMessageHandler(MetadataBusMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, this);
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    @Override
    public ItemLocation[] getItemLocations() {
        // Returns a new array, so changing it does not change the list.
        return script.toArray(new ItemLocation[script.size()]);
    }
}
