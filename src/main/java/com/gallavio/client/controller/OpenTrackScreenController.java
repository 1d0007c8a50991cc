/*
 * Controls the screen for a music track. Opening it starts playback at once, or as soon as the
 * screen is ready. The details panel is filled with labelled values built from the item's Tuple.
 * Play, pause and remote streaming come from OpenItemWithRemoteVersionScreenController. Here the
 * title follows the playback position, pasting paints a size-based colour, the action bar stays
 * visible, and deletion is refused while the track plays or is being prepared.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.util.MusicTrackUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class OpenTrackScreenController extends OpenItemWithRemoteVersionScreenController implements BusMessageHandler {
    private static final String TAG_LOG = OpenTrackScreenController.class.getSimpleName();
    
    /**
     * Maps a Tuple column to a localization key; LinkedHashMap keeps insertion order, which is the
     * display order of artist then album.
     */
    private final static Map<String, String> DETAILS_TO_DISPLAY_BEFORE_DURATION = new LinkedHashMap<String, String>();
    static {
        DETAILS_TO_DISPLAY_BEFORE_DURATION.put("trackArtist", "open_track_artist");
        DETAILS_TO_DISPLAY_BEFORE_DURATION.put("trackAlbum", "open_track_album");
    }

    /**
     * Same mapping for the details shown after the duration, in genre, number, file name order.
     */
    private final static Map<String, String> DETAILS_TO_DISPLAY_AFTER_DURATION = new LinkedHashMap<String, String>();
    static {
        DETAILS_TO_DISPLAY_AFTER_DURATION.put("trackGenre",  "open_track_genre");
        DETAILS_TO_DISPLAY_AFTER_DURATION.put("trackNumber", "open_track_number");
        DETAILS_TO_DISPLAY_AFTER_DURATION.put("name",        "open_track_file_name");
    }

    @Override
    protected void updateCounters() {
        super.updateCounters();
        // The title comes from the current track index and the playback's item count, so it
        // changes with each move.
        setTitle(createScreenTitle(player.getPlayback().getPosition().getTrack(),
                                   player.getPlayback().size()));
    }

    @Override
    public void open() {
        super.open();

        // With no screen yet, play is deferred to a callback so that doPlay has a screen to hand
        // to the player.
        if (screen == null) {
            postponeUntilScreenReady(new Runnable(){
                public void run() {
                    Log.trace(TAG_LOG, "running postponed play");
                    doPlay();
                }});
        } else {
            doPlay();
        }
    }

    /**
     * Adds one label and value pair. getColIndexOrThrow turns a missing column into an exception,
     * while a present but undefined value just skips the pair, so labels and values stay the same
     * length.
     */
    private void addDetail(Vector labels, Vector values, Tuple currentItemTuple, Map.Entry<String,String> entry) {
        String columnName = entry.getKey();
        String labelKey = entry.getValue();
        int col = currentItemTuple.getColIndexOrThrow(columnName);
        if(!currentItemTuple.isUndefined(col)) {
            labels.add(localization.getLanguage(labelKey));
            values.add(currentItemTuple.getStringField(col));
        }
    }

    protected void setDetails(Tuple currentItemTuple) {
        Vector labels = new Vector();
        Vector values = new Vector();

        // The order in which details are shown is determined by the order
        // in which they are added to the tables.

        // Add artist, album
        for(Map.Entry<String,String> entry : DETAILS_TO_DISPLAY_BEFORE_DURATION.entrySet()) {
            addDetail(labels,values,currentItemTuple, entry);
        }
        // Add duration
        addDuration(labels, values, currentItemTuple);
        // Add Genre, Number, File Name
        for(Map.Entry<String,String> entry : DETAILS_TO_DISPLAY_AFTER_DURATION.entrySet()) {
            addDetail(labels,values,currentItemTuple, entry);
        }

        addSize(labels, values, currentItemTuple);

        String trackName = MusicTrackUtils.getTrackName(currentItemTuple);

        String sharedLabel = null;
        String[] socialAccounts = getExportsInfoForDetails(currentItemTuple);

        // The shared label is set only when export info exists; a null array leaves both null.
        if (socialAccounts != null) {
            sharedLabel = localization.getLanguage("open_item_shared");
        }

        // If anything in this block throws, the exception is ignored and whatever lists are
        // current at that moment go to the screen.
        try {
            String type = currentItemTuple.getStringFieldOrNullIfUndefined(currentItemTuple.getColIndexOrThrow("origin"));

            // Items whose origin is "omh" keep the list built above. For any other origin the
            // plugin's metadata replaces it entirely, including duration and size.
            if(!"omh".equals(type)) {

                List<MetadataItemInfoFactory.MetadataInfo> metadataInfo = sourcePlugin.getMetadataInfo(currentItemTuple, localization);                
                labels = new Vector();
                values = new Vector();
                for (MetadataItemInfoFactory.MetadataInfo mi : metadataInfo) {
                    // Filter out the name
                    if (!"name".equals(mi.column)) {
                        labels.add(mi.key);
                        values.add(mi.value);
                    }
                }
            }
        } catch (Exception e) {
        }


        // Without a screen the computed details are dropped.
        if(screen != null) {
            screen.setDetails(trackName, getSize(currentItemTuple), labels, values, sharedLabel, socialAccounts, MediaMetadataUtils.isCopyrighted(currentItemTuple));
        }
    }

    private void addSize(Vector labels, Vector values, Tuple currentItemTuple) {
        Long size = getSize(currentItemTuple);
        // Size is in bytes and is shown in megabytes with two decimals. For example, 5242880
        // becomes 5.00, written in the default locale's format. Zero or negative sizes add
        // nothing.
        if(size > 0) {
            String sTmp = localization.getLanguage("open_track_size_value");
            float sizeInMB = size/1024f/1024f;
            String sizeInMBString = String.format("%1.2f", sizeInMB);
            sTmp = StringUtil.replaceAll(sTmp, "${M}", sizeInMBString);
            values.add(sTmp);
            labels.add(localization.getLanguage("open_track_size"));
        }
    }

    private void addDuration(Vector labels, Vector values, Tuple currentItemTuple) {
        int col;
        // Duration is read in milliseconds and split into whole minutes and two-digit seconds. For
        // example, 125000 gives minutes 2 and seconds 05; minutes are not wrapped into hours.
        if(!currentItemTuple.isUndefined(col = currentItemTuple.getColIndexOrThrow("trackDuration"))) {
            Long durationLong = currentItemTuple.getLongField(currentItemTuple.getColIndexOrThrow("trackDuration"));
            if(durationLong > 0) {
                String sTmp = localization.getLanguage("open_track_duration_value");
                long secondsWithinMinute = (durationLong / 1000) % 60;
                String sSeconds = ((secondsWithinMinute < 10) ? "0" : "")+secondsWithinMinute;
                String sMinutes = String.valueOf(((durationLong / 1000) / 60));
                sTmp = StringUtil.replaceAll(sTmp, "${S}", sSeconds);
                sTmp = StringUtil.replaceAll(sTmp, "${M}", sMinutes);
                values.add(sTmp);
                labels.add(localization.getLanguage("open_track_duration"));
            }
        }
    }

    protected void pasteItemOnto(final Playback.Position position)
    {
        // Only the track at the current position is painted, with a colour chosen from the item
        // size.
        if (position.getTrack().equals(getCurrentPosition().getTrack())) {
            int color = customization.pickColorForTrackIcon(getSize(currentItemTuple));
            screen.setColorAsImage(color);
        } else {
            Log.error(TAG_LOG, "Can paste item only on current position");
            return;
        }
    }

    public boolean isActionBarHidable() {
        return false;
    }

    protected boolean isPreviewImageZoomable() {
        return false;
    }

    @Override
    protected boolean deleteCurrentItem() {
        // Deleting a track that is playing or preparing is refused with a message and returns
        // false.
        if ( isPlaying() || isPreparing()) {
            controller.getDisplayManager()
                      .showMessage(screen, controller.getLocalization().getLanguage("open_item_cannot_delete_track_being_played"));
            return false;
        }
        return super.deleteCurrentItem();
    }


    public void restartHideActionBarCountdown() {}
}
