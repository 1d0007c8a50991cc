package com.gallavio.client.source.util;

import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

/**
 * Helpers that read display values from music track tuples.
 */
public class MusicTrackUtils {

    /**
     * Returns the name of track. If track title property is empty, it returns the filename
     * without extensions.
     * @return String
     */
    public static String getTrackName(Tuple musicTrackTuple) {
        // Both "trackTitle" and "name" columns must exist in the tuple schema, since
        // getColIndexOrThrow fails on a missing column.
        String trackName = musicTrackTuple.getStringFieldOrNullIfUndefined(musicTrackTuple.getColIndexOrThrow("trackTitle"));
        if (StringUtil.isNullOrEmpty(trackName)) {
            String fileName =
                    musicTrackTuple.getStringFieldOrNullIfUndefined(musicTrackTuple.getColIndexOrThrow("name"));
            if (StringUtil.isNotNullNorEmpty(fileName)) {
                // Used only when the title is null or empty and the file name has text; otherwise
                // trackName stays null until the fallback below.
                trackName = StringUtil.removeExtensionFromFilename(fileName);
            }
        }

        //prevents NullPointers in methods that will use the title to build other Strings
        if (trackName == null) {
            // The result is never null, so callers may concatenate it directly; it is empty when
            // neither title nor file name is set.
            trackName = "";
        }

        return trackName;
    }

}
