/*
 * Sets up the generic media remote-items retriever for the family source. It passes the "family"
 * name in two argument positions, null in a third, and a fixed JSON array of fifteen metadata
 * field names, along with the caller's origin lists.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.source.GenericMediaRemoteItemsRetriever;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.sapisync.SapiSyncHandler;

import java.util.Vector;

public class FamilyRemoteItemsRetriever extends GenericMediaRemoteItemsRetriever {

    private static final String FAMILY_SOURCE = "family";
    /**
     * Shared by every instance. It is filled once in the static block below, so changes to it
     * would affect all retrievers.
     */
    private static final JSONArray FAMILY_METADATA_FIELDS;

    static {
        // The fields are added in a fixed order, and that order is the order of the array sent to
        // the superclass.
        FAMILY_METADATA_FIELDS = new JSONArray();
        FAMILY_METADATA_FIELDS.put("name");
        FAMILY_METADATA_FIELDS.put("url");
        FAMILY_METADATA_FIELDS.put("creationdate");
        FAMILY_METADATA_FIELDS.put("modificationdate");
        FAMILY_METADATA_FIELDS.put("postingdate");
        FAMILY_METADATA_FIELDS.put("size");
        FAMILY_METADATA_FIELDS.put("exif");
        FAMILY_METADATA_FIELDS.put("playbackurl");
        FAMILY_METADATA_FIELDS.put("etag");
        FAMILY_METADATA_FIELDS.put("thumbnails");
        FAMILY_METADATA_FIELDS.put("videometadata");
        FAMILY_METADATA_FIELDS.put("audiometadata");
        FAMILY_METADATA_FIELDS.put("origin");
        FAMILY_METADATA_FIELDS.put("labels");
        FAMILY_METADATA_FIELDS.put("geolocalized");
    }

    public FamilyRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler, Vector<String> origins, Vector<String> pendingOrigins) {
        super(sapiSyncHandler, FAMILY_SOURCE, null, FAMILY_SOURCE, FAMILY_METADATA_FIELDS, origins, pendingOrigins);
    }

}
