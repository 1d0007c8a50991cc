/*
 * Fetches a media item's URL, plus its MIME type for videos, from the server by the item's guid,
 * and writes the non-empty values back into the local metadata table. getRemoteLinkInfo checks
 * connectivity, refreshRemoteItemInfo asks a SapiRemoteItemsRetriever for the field this plugin
 * needs, and updateRemoteItemInfo stores the result. Only the videos and music plugin ids are
 * handled. Retrieval failures are logged and yield null; update failures are logged while the
 * fetched values are still returned.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

public class RemoteItemInfoProvider {

    private final static String TAG_LOG = RemoteItemInfoProvider.class.getSimpleName();
    private final SapiSyncSource sapiSyncSource;
    private final Configuration configuration;
    private final NetworkStatus networkStatus;
    private final SourcePlugin sourcePlugin;

    public RemoteItemInfoProvider(SapiSyncSource sapiSyncSource, Controller controller, SourcePlugin sourcePlugin) {
        // Uses the platform's NetworkStatus; the other constructor accepts one directly.
        this(sapiSyncSource, PlatformFactory.createNetworkStatus(), controller, sourcePlugin);
    }

    public RemoteItemInfoProvider(
            SapiSyncSource sapiSyncSource,
            NetworkStatus networkStatus,
            Controller controller, SourcePlugin sourcePlugin) {
        this.sapiSyncSource = sapiSyncSource;
        // The Configuration is read once here and reused for every retriever created later.
        this.configuration = controller.getConfiguration();
        this.networkStatus = networkStatus;
        this.sourcePlugin = sourcePlugin;
    }
    
    /**
     * Returns null when offline, when retrieval fails or for unsupported plugins; otherwise it
     * returns the array written to metadata, such as [url] for music or [playbackUrl, mimeType]
     * for videos.
     */
    public String[] getRemoteLinkInfo(Tuple item, Table metadata) {
        String[] info = null;
        if (networkStatus.isConnected()) {
            info = refreshRemoteItemInfo(item);
            if (info != null) {
                updateRemoteItemInfo(item, info, metadata);
            }
        }
        return info;
    }

    
    private  String[] refreshRemoteItemInfo(Tuple item) {
        String[] ss = null;
        try {            
            // Items without a guid are skipped and yield null, since the server lookup is keyed by
            // the guid.
            if (!item.isUndefined(item.getColIndexOrThrow("guid"))) {
                JSONArray fields = new JSONArray();
                // Requests only the field this plugin needs, for example playbackurl for videos.
                String [] field = getURLField();
                for(String f : field){
                    fields.put(f);
                }
                SapiRemoteItemsRetriever.RemoteItemInfo itemInfo = 
                        createSapiRemoteItemsRetriever().getItem(item.getStringField(item.getColIndexOrThrow("guid")), fields);
                // A missing item info or single item leaves the result null.
                if (itemInfo != null && itemInfo.singleItem != null) {
                    MediaJSONObject mediaJSONObject = new MediaJSONObject(itemInfo.singleItem.item,itemInfo.singleItem.serverUrl);
                    ss = getValuesFromJSONItem(mediaJSONObject);
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to retrieve remote url",ex);
        }
        return ss;
    }

    protected SapiRemoteItemsRetriever createSapiRemoteItemsRetriever() {
        // Builds a new SapiSyncHandler on each call; subclasses can override this to supply a
        // different retriever.
        return sapiSyncSource.createSapiRemoteItemsRetriever(new SapiSyncHandler(configuration));
    }
    
    private void updateRemoteItemInfo(Tuple item, String[] info, Table metadata) {
        try {
            String link = info[0];
            String contentType = null;
            // Music results hold one element, so contentType stays null and the mime column is
            // left untouched.
            if (info.length > 1) {
                contentType = info[1];
            }
            
            boolean willItemBeUpdated = false;
            // A fresh row with the item's key carries only the fields set below into the update;
            // the column indexes are looked up on item.
            Tuple updated = metadata.createNewRow(item.getKey());
            if (StringUtil.isNotNullNorEmpty(link)) {
                updated.setField(item.getColIndexOrThrow("item_remote_url"),link);
                willItemBeUpdated = true;
            }
            if (StringUtil.isNotNullNorEmpty(contentType)) {
                updated.setField(item.getColIndexOrThrow("mime"),contentType);
                willItemBeUpdated = true;
            }
            
            // The table is opened only when there is something to write, and the finally block
            // closes it even if update throws.
            if(willItemBeUpdated){
                try {
                    metadata.open();                    
                    metadata.update(updated, false);
                } finally {
                    metadata.close();
                }  
            }
        } catch (Exception ex) {
            // Errors are only logged; getRemoteLinkInfo still returns the fetched values.
            Log.error(TAG_LOG, "Failed to update remote path",ex);
        }
    }      
    
    private String[] getURLField() {
        String[] ss = null;

          
        // Plugin ids other than videos and music get null.
        switch(sourcePlugin.getId()){
            case SourcePluginManager.VIDEOS_ID:
                ss = new String[]{"playbackurl"};
                   
               break;
            case SourcePluginManager.MUSIC_ID:
                ss = new String[]{"url"};
               break;
            default:
                break;
       }
        return ss;
    }
    
    private String[] getValuesFromJSONItem(MediaJSONObject mediaJSONObject) {
        String[] ss = null;
        // Element order matters: updateRemoteItemInfo reads index 0 as the link and index 1 as the
        // MIME type.
        switch(sourcePlugin.getId()){
            case SourcePluginManager.VIDEOS_ID:
                ss = new String[] {mediaJSONObject.getPlaybackUrl(), mediaJSONObject.getPlaybackMimeType()};
               break;
            case SourcePluginManager.MUSIC_ID:
                ss = new String[] {mediaJSONObject.getUrl()};
               break;
            default:
                break;
       }
       return ss;
    } 
}
