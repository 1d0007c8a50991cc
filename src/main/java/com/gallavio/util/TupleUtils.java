/*
 * Builds ordered lists of labelled metadata entries for a stored Tuple row and reads its status
 * flags. The three get...MetadataInfo methods reject a null tuple, then call add... helpers in a
 * fixed sequence, and that sequence becomes the display order of the returned list. Each add
 * helper looks up one named column, appends a MetadataInfo only when the value is present and
 * valid, and logs and swallows any exception, so a missing column or a failing lookup drops only
 * that entry. The isDeleted, isDirty and isDirtyContent checks return false when their column
 * cannot be found.
 */
package com.gallavio.util;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.ExportsInfoHandler;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory.MetadataInfo;
import com.gallavio.storage.Tuple;

import java.util.ArrayList;
import java.util.List;

public class TupleUtils {
    
    /**
     * Tag used for every error logged when a helper skips an entry.
     */
    private static final String TAG_LOG = TupleUtils.class.getSimpleName();
    
    /**
     * Returns properties information for the passed tuple. The set is the 
     * basic, ie. common among all the other sets.
     */
    public static List<MetadataItemInfoFactory.MetadataInfo> getBasicMetadataInfo(Tuple tuple, Localization localization) {
        
        // Only the public entry points check for null; the add helpers would throw on a null
        // tuple, catch it and log it, leaving the list without that entry.
        if (tuple == null) {
            throw new IllegalArgumentException("you passed a null parameter");
        }
        
        // Capacity only sizes the initial array; entries are added only when their value passes
        // each helper's checks, so the list can be shorter than five or even empty.
        List<MetadataInfo> infos = new ArrayList<MetadataInfo>(5);
        
        addFileNameInfo(tuple, infos, localization);
        addFileSizeInfo(tuple, infos, localization);
        addLastModifiedInfo(tuple, infos, localization);
        addPublishedToInfo(tuple, infos, localization);
        addCopyrightedInfo(tuple, infos, localization);
        
        // A new list is built on each call, so the caller may change it freely.
        return infos;
    }

    /**
     * Returns metadata infos for pictures. The position should be normalized 
     * at this time.
     * 
     * @param placeTaken the place where the picture was taken
     */
    public static List<MetadataItemInfoFactory.MetadataInfo> getPicturesMetadataInfo(Tuple tuple,
            Localization localization, String placeTaken) {
        
        if (tuple == null) {
            throw new IllegalArgumentException("you passed a null parameter");
        }
        
        // ArrayList grows past its initial capacity as needed, so the capacity does not limit how
        // many entries this method can return.
        List<MetadataInfo> infos = new ArrayList<MetadataInfo>(7);
                
        addFileNameInfo(tuple, infos, localization);
        addResolutionInfo(tuple, infos, localization);
        addFileSizeInfo(tuple, infos, localization);
        addDateTakenInfo(tuple, infos, localization);
        // The place is not read from the tuple; the caller's string is shown as given when
        // non-empty.
        addPlaceTakenInfo(tuple, infos, localization, placeTaken);
        addDeviceInfo(tuple, infos, localization);
        addPublishedToInfo(tuple, infos, localization);
        addCopyrightedInfo(tuple, infos, localization);
        
        return infos;
    }
    
    /**
     * Returns metadata infos for videos.
     */
    public static List<MetadataItemInfoFactory.MetadataInfo> getVideosMetadataInfo(Tuple tuple, Localization localization) {
        
        if (tuple == null) {
            throw new IllegalArgumentException("you passed a null parameter");
        }
        
        List<MetadataInfo> infos = new ArrayList<MetadataInfo>(6);
        
        // Videos show duration in place of resolution, and have no place or device entries.
        addFileNameInfo(tuple, infos, localization);
        addDurationInfo(tuple, infos, localization);
        addFileSizeInfo(tuple, infos, localization);
        addDateTakenInfo(tuple, infos, localization);
        addPublishedToInfo(tuple, infos, localization);
        addCopyrightedInfo(tuple, infos, localization);
                
        return infos;
    }
    
    /**
     * Add the name file field to the infos.
     *   
     * @param infos the reference info list
     */
    public static void addFileNameInfo(Tuple tuple, List<MetadataItemInfoFactory.MetadataInfo> infos, Localization localization) {
        try {
            // getColIndexOrThrow throws when the tuple has no "name" column; the catch below turns
            // that into a logged, skipped entry.
            String name = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("name"));
            if (name != null) {
                // The name entry is the only one created with a null label; every other helper
                // passes a localized label.
                infos.add(new MetadataInfo("name", null, name));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add filename info", ex);
        }
    }
    
    /**
     * Add the file size field to the info list.
     *
     * @param infos the reference info list
     */
    public static void addFileSizeInfo(Tuple tuple, List<MetadataItemInfoFactory.MetadataInfo> infos, Localization localization) {
        
        try {
            Long size = tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow("size"));            
            // Only strictly positive sizes are shown, so a size of 0 or a negative value adds
            // nothing.
            if (size != null && size.compareTo(0l) > 0) {
                infos.add(new MetadataInfo("size", localization.getLanguage("open_item_file_size"),
                        StringUtil.getFileSizeAsHuman(size, localization)));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add file size info", ex);
        }
    }
    
    /**
     * Add the publish to field to the info list.
     *
     * @param infos the reference info list
     */
    public static void addPublishedToInfo(Tuple tuple, List<MetadataItemInfoFactory.MetadataInfo> infos, Localization localization) {
        
        try {
            String fromTuple = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("exported"));  
            if (fromTuple != null) {
                // The stored export value is decoded into service names, which are joined with
                // commas for display.
                String[] services = ExportsInfoHandler.decodeServices(fromTuple);
                StringBuffer csvServices = new StringBuffer();
                for (String s : services) {
                    csvServices.append(s).append(",");
                }
                // Drops the trailing comma: services {"a","b"} build "a,b," and become "a,b". With
                // no services the buffer stays empty, the trim is skipped, and an entry with an
                // empty value is still added.
                if (csvServices.length() > 0) {
                    csvServices = new StringBuffer(csvServices.substring(0, csvServices.length() - 1));
                }
                // This entry is added whenever the column holds a non-null value, even when no
                // service name was decoded from it.
                infos.add(new MetadataInfo("exported", localization.getLanguage("open_item_shared"), csvServices.toString()));
            }        
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add exported info", ex);
        }        
    }
    
    /**
     * Add the copyrigthed field to the info list.
     *
     * @param infos the reference info list
     */
    private static void addCopyrightedInfo(Tuple tuple, List<MetadataItemInfoFactory.MetadataInfo> infos, Localization localization) {
        
        try {
            boolean copy = MediaMetadataUtils.isCopyrighted(tuple);
            if (copy) {
                String fieldValue = localization.getLanguage("open_item_copyrighted_value");
                infos.add(new MetadataInfo("upload_content_status", localization.getLanguage("open_item_copyrighted_label"),
                        fieldValue));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add copyrighted info", ex);
        }
    }
    
    /**
     * Add the device field to the info list.
     *
     * @param infos the reference info list
     */
    private static void addDeviceInfo(Tuple tuple, List<MetadataItemInfoFactory.MetadataInfo> infos, Localization localization) {
        
        try {
            String device = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("exif_device_model"));
            if (device != null) {
                infos.add(new MetadataInfo("exif_device_model", localization.getLanguage("open_picture_device"), device));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add device info", ex);
        }
    }
    
    /**
     * Add the date taken field to the info list.
     *
     * @param infos the reference info list
     */
    public static void addDateTakenInfo(Tuple tuple, List<MetadataItemInfoFactory.MetadataInfo> infos, Localization localization) {
        
        try {
            Long date = tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow("creation_date"));            
            if (date != null) {
                // The stored long is passed unchanged to the localization formatter; no unit
                // conversion happens here.
                String value = localization.getDateFormattedLikeOSSettings(date.longValue());
                infos.add(new MetadataInfo("creation_date", localization.getLanguage("open_picture_date_taken"), value));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add date taken info", ex);
        }        
    }
    
    /**
     * Add the resolution info to the info list.
     *
     * @param infos the reference info list
     */
    private static void addResolutionInfo(Tuple tuple, List<MetadataItemInfoFactory.MetadataInfo> infos, Localization localization) {
        
        try {
            Long width = tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow("exif_width")); 
            Long height = tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow("exif_height"));
            // Both dimensions must be present and positive; a zero or missing width or height
            // skips the entry.
            if (width != null && height != null && height > 0 && width > 0) {
                String resolutionValue = localization.getLanguage("open_picture_actual_size_value");
                
                // Replaces each ${W} placeholder in the localized template with the width digits,
                // e.g. 4000, and the next line does the same for ${H} with the height.
                resolutionValue = StringUtil.replaceAll(resolutionValue, "${W}", width.toString());
                resolutionValue = StringUtil.replaceAll(resolutionValue, "${H}", height.toString());
                
                // The entry is keyed "exif_width" although its value carries both width and
                // height.
                infos.add(new MetadataInfo("exif_width", localization.getLanguage("open_picture_actual_size"), resolutionValue));
            }            
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add resolution info", ex);
        }
    }
    
    /**
     * Add the date modified field to the info list.
     *
     * @param infos the reference info list
     */
    public static void addLastModifiedInfo(Tuple tuple, List<MetadataItemInfoFactory.MetadataInfo> infos, Localization localization) {
        
        try {
            Long date = tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow("modification_date"));            
            if (date != null) {
                // The label and the formatted date are both fetched from localization, so a
                // failure in either is caught and the entry skipped.
                infos.add(new MetadataInfo("modification_date", localization.getLanguage("open_item_date_modified"), 
                        localization.getDateFormattedLikeOSSettings(date.longValue())));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add last modified info", ex);
        }
    }
    
    /**
     * Add the duration info to the info list.
     *
     * @param infos the reference info list
     */
    public static void addDurationInfo(Tuple tuple, List<MetadataItemInfoFactory.MetadataInfo> infos, Localization localization) {
        
        try {
            Long duration = tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow("duration"));
            if (duration != null) {
                // The raw duration is handed to StringUtil for formatting without being changed
                // here.
                infos.add(new MetadataInfo("duration", localization.getLanguage("open_video_duration"), 
                        StringUtil.getStringDuration(duration.longValue())));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add duration info", ex);
        }
    }
    
    /**
     * Add the geo localization info to the info list.
     *
     * @param infos the reference info list
     * @param placeTaken the place where the item was taken
     */
    public static void addPlaceTakenInfo(Tuple tuple, List<MetadataItemInfoFactory.MetadataInfo> infos,
            Localization localization, String placeTaken) {
        
        try {
            // A null or empty place adds nothing; the tuple is never read by this helper.
            if (StringUtil.isNotNullNorEmpty(placeTaken)) {
                infos.add(new MetadataInfo("geolocalized", localization.getLanguage("open_picture_place_taken"), placeTaken));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add geolocation info", ex);
        }
    }
    
    /**
     * Tries the "id" column first and, if that lookup throws, falls back to "_id".
     */
    public static int findIDColumnIndex(Tuple t){
        int index=-1;
        try{
            index=t.getColIndexOrThrow("id");
        }catch (Exception e) {
            // This second lookup is outside any try, so if neither column exists its exception
            // reaches the caller.
            index=t.getColIndexOrThrow("_id");            
        }  
        return index;
    }

    public static boolean isDeleted(Tuple tuple) {
        
        boolean res = false;
        
        try {
            // Only IllegalStateException and IllegalArgumentException are caught below; other
            // exceptions from the tuple reach the caller.
            long deleted = tuple.getLongField(tuple.getColIndexOrThrow("deleted"));
            // Any non-zero value counts as deleted, e.g. 2 or -1, unlike the dirty checks, which
            // need exactly 1.
            if (deleted != 0l ) {
                res = true;
            }
        } catch (IllegalStateException e) {
            //ignore tuple does not contain deleted field
        } catch (IllegalArgumentException e) {
            //ignore
        }
        
        return res;
    }
    
    public static boolean isDirty(Tuple tuple) {
        
        boolean res = false;
        
        try {
            long dirty = tuple.getLongField(tuple.getColIndexOrThrow("dirty"));
            // Only the exact value 1 marks the row dirty; 0, 2 or -1 all return false.
            if (dirty == 1l) {
                res = true;
            }
        } catch (IllegalStateException e) {
            //ignore tuple does not contain dirty field
        } catch (IllegalArgumentException e) {
            //ignore
        }
        
        return res;
    }
    
    public static boolean isDirtyContent(Tuple tuple) {
        
        boolean res = false;
        
        try {
            long dirty = tuple.getLongField(tuple.getColIndexOrThrow("dirty_content"));
            // Same rule as isDirty, applied to the content flag: only exactly 1 returns true.
            if (dirty == 1l) {
                res = true;
            }
        } catch (IllegalStateException e) {
            //ignore tuple does not contain dirty content field
        } catch (IllegalArgumentException e) {
            //ignore
        }
        
        return res;
    }
    
}
