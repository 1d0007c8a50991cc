/*
 * Fetches remote media changes through the generic retriever, set up with the "media" source and a
 * fixed list of metadata fields, and keeps locally stored external services in step with the
 * server. After the parent returns a change set, each external service type it reports is fetched
 * again from the remote side. That service is saved through ExternalServices and reported to the
 * ServicesImportMonitor along with this retriever's get-changes type. The change set itself is
 * returned unchanged to the caller.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.ServicesImportMonitor;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.util.Log;

import java.util.Vector;

public class MediaRemoteItemsRetriever extends GenericMediaRemoteItemsRetriever {

    private static final String MEDIA_SOURCE = "media";
    private static final String TAG_LOG = MediaRemoteItemsRetriever.class.getSimpleName();

    /**
     * Shared by every instance and filled once by the static block before any constructor runs;
     * this same array is handed to the parent constructor.
     */
    private static JSONArray MEDIA_METADATA_FIELDS = new JSONArray();

    // these fields are always added to the list of metadata we want from the
    // server
    static {
        MEDIA_METADATA_FIELDS.put("name");
        MEDIA_METADATA_FIELDS.put("url");
        MEDIA_METADATA_FIELDS.put("creationdate");
        MEDIA_METADATA_FIELDS.put("modificationdate");
        MEDIA_METADATA_FIELDS.put("size");
        MEDIA_METADATA_FIELDS.put("labels");
        MEDIA_METADATA_FIELDS.put("geolocalized");
        MEDIA_METADATA_FIELDS.put("exif");
        MEDIA_METADATA_FIELDS.put("playbackurl");
        MEDIA_METADATA_FIELDS.put("etag");
        MEDIA_METADATA_FIELDS.put("thumbnails");
        MEDIA_METADATA_FIELDS.put("folderid");
        MEDIA_METADATA_FIELDS.put("videometadata");
        MEDIA_METADATA_FIELDS.put("audiometadata");
        MEDIA_METADATA_FIELDS.put("shared");
        MEDIA_METADATA_FIELDS.put("exported");
        MEDIA_METADATA_FIELDS.put("origin");
    }

    private final ExternalServices externalServices;
    private final ServicesImportMonitor servicesImportMonitor;

    public MediaRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler,
                                     String timelineType,
                                     String getChangesType,
                                     Vector<String> origins,
                                     Vector<String> pendingOrigins,
                                     ExternalServices externalServices,
                                     ServicesImportMonitor servicesImportMonitor) {
        // The parent always receives the same media source and field list; only the timeline type,
        // get-changes type and origin vectors vary per instance.
        super(sapiSyncHandler, MEDIA_SOURCE, timelineType, getChangesType,
                MEDIA_METADATA_FIELDS, origins, pendingOrigins);
        this.externalServices = externalServices;
        this.servicesImportMonitor = servicesImportMonitor;
        // Setting to true will send request including external service changes
        setIncludeExternalServiceChanges(true);
    }

    public SapiRemoteItemsRetriever.RemoteChangesInfo getRemoteChanges(long startTime) {
        // The parent result may be null or have no change set; in either case it is returned as it
        // is, without touching any service.
        SapiRemoteItemsRetriever.RemoteChangesInfo changesInfo = super.getRemoteChanges(startTime);
        if (changesInfo != null && changesInfo.changesSet != null) {
            JSONArray changedExternalServices = changesInfo.changesSet.externalServices;
            if (changedExternalServices != null) {
                try {
                    for (int i = 0; i < changedExternalServices.length(); i++) {
                        String serviceType = changedExternalServices.getString(i);
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Service " + serviceType + " has changed");
                        }
                        // A null from getRemoteService skips that entry, so that service is
                        // neither saved nor reported.
                        Service updatedService = externalServices.getRemoteService(serviceType);
                        if (updatedService != null) {
                            if (Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Saving service: " + updatedService.getDisplayName());
                            }
                            externalServices.saveService(updatedService);
                            servicesImportMonitor.remoteServiceStatusChanged(updatedService, getGetChangesType());
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException while reading an entry ends the loop, so later services in
                    // the array are not processed, but the change set is still returned.
                    Log.error(TAG_LOG, "Failed to check updated services", e);
                }
            }
        }
        return changesInfo;
    }
}
