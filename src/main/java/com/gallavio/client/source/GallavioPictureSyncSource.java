/*
 * Extends the generic media sync source so that picture tuples also carry camera EXIF data and a
 * usable creation date. populateTupleWithMetadata lets the superclass fill the shared fields
 * first, then reads the server's media JSON. Maker and model are stored as strings, and image
 * width and height as longs. An EXIF original timestamp that parses replaces the creation date
 * sent in the JSON. Pictures always report thumbnail support.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.origin.OriginMetadataProvider;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class GallavioPictureSyncSource extends GallavioMediaSyncSource {
    
    private static final String TAG_LOG = GallavioPictureSyncSource.class.getSimpleName();
    
    /**
     * Any creation date below the limit is considered to be invalid.
     */
    private final int INVALID_CREATION_DATE_LIMIT = 5000;
    
    public GallavioPictureSyncSource(SourceConfig sourceConfig,
            ChangesTracker changesTracker, String privateDataDir,
            String thumbnailDataTempDir, String thumbnailDataDir,
            Vector monitoredDirectories,
            MediaMetadata metadata,
            Labels labels, LabelMembership labelMembership,
            Folders folders, OriginMetadataProvider originMetadataProvider, 
            Controller controller) {
        super(sourceConfig, changesTracker, privateDataDir, thumbnailDataTempDir, 
                thumbnailDataDir, monitoredDirectories, metadata, 
                labels, labelMembership, folders, originMetadataProvider, controller);
    }

    @Override
    public void populateTupleWithMetadata(Tuple item, MediaSyncItem mediaSyncItem, boolean hasPreviewURL) {
        super.populateTupleWithMetadata(item, mediaSyncItem, hasPreviewURL);
        
        MediaJSONObject mjo = mediaSyncItem.getMediaJSONObject();
        
        // Starts from the server's creation date; the EXIF timestamp below replaces it only when
        // it is present and parses.
        long creationDate = mjo.getCreationDate();
        
        // Get exif fields
        Hashtable exifs = mjo.getExifs();
        // Without an EXIF table, this method sets none of the exif_ columns.
        if (exifs != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Found exif in picture metadata, saving to db");
            }
            
            String model = (String)exifs.get("Model");
            String maker = (String)exifs.get("Make");
            String width = (String)exifs.get("Exif Image Width");
            String height = (String)exifs.get("Exif Image Length");
            String creation = (String)exifs.get("Date Time Original");
            
            // Parse the creation date if it is a valid exif format
            if (creation != null) {
                // Convert the exif date to the yyyyMMdd'T'HHmmss format: drop ":" and "'"
                // and replace the space with "T"
                creation =  StringUtil.replaceAll(creation, ":", "");
                // Together with the colon removal above, a value shaped 'YYYY:MM:DD hh:mm:ss'
                // becomes 'YYYYMMDDThhmmss' once quotes are dropped and the space turns into T.
                creation =  StringUtil.replaceAll(creation, "'", "");
                creation =  StringUtil.replaceAll(creation, " ", "T");
                try {
                    Calendar cal = DateUtil.parseDateTime(creation);
                    // Drop the milliseconds
                    cal.set(Calendar.MILLISECOND, 0);
                    // The stored value is whole seconds because milliseconds were zeroed. Any
                    // exception from parsing lands in the catch and leaves creationDate at the
                    // server value.
                    creationDate = cal.getTime().getTime();
                } catch (Exception ex) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Cannot parse EXIF creation date " + creation);
                    }
                }
            }
            // A missing maker or model is stored as an empty string, never null, and single quotes
            // are stripped from present values.
            if (maker == null) {
                maker = "";
            } else {
                maker = StringUtil.replaceAll(maker, "'", "");
            }
            if (model == null) {
                model = "";
            } else {
                model = StringUtil.replaceAll(model, "'", "");
            }
            
            item.setField(item.getColIndexOrThrow("exif_device_model"), model);
            item.setField(item.getColIndexOrThrow("exif_device_maker"), maker);
            // -1 marks an unknown dimension. It is stored when the tag is absent or is not a plain
            // integer; for example, a width of '1024.5' fails parseLong, is logged, and leaves -1.
            long w = -1;
            if (width != null) {
                try {
                    w = Long.parseLong(width);
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Received invalid exif width " + width);
                } 
            }
            item.setField(item.getColIndexOrThrow("exif_width"), w);
            long h = -1;
            if (height != null) {
                try {
                    h = Long.parseLong(height);
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Received invalid exif height " + height);
                } 
            }
            item.setField(item.getColIndexOrThrow("exif_height"), h);
        }
        
        
        // The threshold applies to the final value, whether it came from EXIF or from the server.
        // A value of 5000 or below, including 0 or negatives, leaves the creation_date column
        // unwritten by this method.
        if (creationDate > INVALID_CREATION_DATE_LIMIT) {
            item.setField(metadata.getColIndexOrThrow("creation_date"), creationDate);
        }
    }
    

    /**
     * Pictures always support thumbnail
     *
     * @param item the metadata tuple
     * @return true
     */
    @Override
    public boolean supportsThumbnails(Tuple item) {
        return true;
    }

}
