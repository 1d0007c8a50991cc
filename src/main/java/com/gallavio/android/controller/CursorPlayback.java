package com.gallavio.android.controller;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

/**
 * An implementation for the Playback interface built over a Cursor. Android cursor can be navigated
 * by moving the focus position and moveToNext moveToPrevious methods can be used to move the focus
 * to the next/previous element. This class takes great advantage of this in order to navigate the
 * underlying cursor in order to trigger the requested behavior. 
 */
public class CursorPlayback extends Playback {

    private static final String TAG_LOG = CursorPlayback.class.getSimpleName();

    private final Cursor playbackCursor;
    private final SourcePlugin[] supportedSourcePlugins;
    private String idColumnName;
    /** The family hub's items, whose rows a cursor with a media_type column holds; else null. */
    private final Table familyItems;

    public CursorPlayback(Cursor c, SourcePlugin... sourcePlugins) {
        // Cursors that have an "id" column use it as the item id; all others fall back to _id.
        if (c.getColumnIndex("id") != -1) {
            this.idColumnName = "id";
        } else {
            this.idColumnName = BaseColumns._ID;
        }
        
        this.playbackCursor = c;
        this.familyItems = c.getColumnIndex("media_type") != -1 ? new FamilyItemsMetadata().getMetadataTable() : null;
        this.supportedSourcePlugins = sourcePlugins;
        // A cursor that is before the first row or after the last is moved to the first row, so
        // getPosition below gives a usable index. On an empty cursor it stays at -1.
        if(playbackCursor.isBeforeFirst() || playbackCursor.isAfterLast()) {
            playbackCursor.moveToFirst(); // An error is generated when position < 0 or past the end. This avoids the first error.
            this.position = new Position(0, 0L);
        }
        // When overriding a position a mapping between the cursor item and its internal represenataion should be had.
        // However this class bounds position and items 1-1, therefore it is not necessary
        this.position = new Position(c.getPosition(), 0L);
        Log.debug(TAG_LOG, "created cursorplayback object with cursor at position " + playbackCursor.getPosition() + "/" + playbackCursor.getCount() + ", playback has now position " + position);
    }

    @Override
    public synchronized ItemLocation getItemAt(Position itemPosition) {
        // This moves the shared cursor as a side effect; callers must not rely on the row it was
        // on before. The viewer's pages and its play thread read the cursor at once, so its uses
        // here take turns.
        boolean moved = playbackCursor.moveToPosition(itemPosition.getTrack());
        ItemLocation itemLocation;
        if(!moved) {
            itemLocation = ItemLocation.NO_ITEM_LOCATION;
        } else {
            SourcePlugin plugin = getSourcePlugin(playbackCursor);
            itemLocation = new ItemLocation(playbackCursor.getLong(playbackCursor.getColumnIndexOrThrow(idColumnName)), plugin, familyItems);
        }
        return itemLocation;
    }

    /**
     * Retrieve an appropriate source plugin for the item mapped by the provided cursor row.
     * The source plugin is necessary to obtain the item resources.
     * 
     * When no source plugin could be detected the first plugin of the array is used.
     * 
     * @param c The cursor to detect the source plugin from
     * @return The source plugin with no constraints.
     */
    private SourcePlugin getSourcePlugin(Cursor c) {
        if (c.getColumnIndex("media_type") != -1) {
            String sapiType = c.getString(c.getColumnIndex("media_type"));
            for (SourcePlugin plugin: supportedSourcePlugins) {
                if(plugin.getSapiDataType().equalsIgnoreCase(sapiType)) {
                    return plugin;
                }
            }
        }
        // Unable to find the correct source plugin for the item
        return supportedSourcePlugins[0];
    }

    @Override
    public synchronized ItemLocation[] getItemLocations() {
        int count = size();
        // The current row is saved and restored so that scanning every item leaves the playback
        // focus where it was.
        int previousPosition = playbackCursor.getPosition();
        int idColumnIndex = playbackCursor.getColumnIndexOrThrow(idColumnName);
        ItemLocation[] locations = new ItemLocation[count];
        boolean moved = playbackCursor.moveToFirst();
        int index = 0;
        if(moved) {
            do {
                SourcePlugin plugin = getSourcePlugin(playbackCursor);
                locations[index++] = new ItemLocation(playbackCursor.getLong(idColumnIndex), plugin, familyItems);
            } while(playbackCursor.moveToNext() && (index < count));
        }
        playbackCursor.moveToPosition(previousPosition);
        return locations;
    }

    @Override
    public boolean removeItem(Long itemId, RefreshablePlugin refreshablePlugin) {
        // Removing items is not supported on a cursor-backed playback; this always reports
        // failure.
        return false;
    }

    @Override
    public synchronized int size() {
        return playbackCursor.getCount();
    }

    @Override
    public synchronized void release() {
        // Closes the cursor, after which no other method of this object can be used.
        playbackCursor.close();
        Log.debug(TAG_LOG, "Cursor released");
    }

}
