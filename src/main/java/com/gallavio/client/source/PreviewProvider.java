/*
 * Looks up the remote preview URL of a media item on the server and stores it in the item's
 * metadata row. getRemotePreviewUrl asks the server only when the sync source says the item
 * supports thumbnails and the network is connected. refreshPreviewRemoteUrl then requests the
 * item's thumbnails field by guid, using a retriever from createSapiRemoteItemsRetriever, and
 * takes the preview entry from the extracted URLs. updatePreviewRemoteURL writes that URL back to
 * the row. Preferred thumbnail and preview sizes are read once from the controller at
 * construction. Failures are logged and turn into a null result or a skipped update.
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
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.ThumbnailsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class retrieves from the server the remote url of an item's preview.
 */
public class PreviewProvider {

    private static final String TAG_LOG = PreviewProvider.class.getSimpleName();
    
    private final SapiSyncSource sapiSyncSource;

    private final Configuration configuration;

    private final NetworkStatus networkStatus;

    private final Dimension preferredThumbnailsDimension;

    private final Dimension preferredPreviewDimension;

    public PreviewProvider(SapiSyncSource sapiSyncSource, Controller controller) {
        // Uses the platform's network status; the other constructor lets a caller supply its own.
        this(sapiSyncSource, PlatformFactory.createNetworkStatus(), controller);
    }

    public PreviewProvider(SapiSyncSource sapiSyncSource, NetworkStatus networkStatus, Controller controller) {
        this.sapiSyncSource = sapiSyncSource;
        this.configuration = controller.getConfiguration();
        this.networkStatus = networkStatus;
        this.preferredThumbnailsDimension = controller.getMediaUtils().getPreferredThumbnailDimension();
        // Both sizes are read once here and passed to every thumbnail URL extraction.
        this.preferredPreviewDimension = controller.getMediaUtils().getPreferredPreviewDimension();
    }
    

   
    /**
     * Retrieve the remote url of the preview for the item passed in input
     * @param item the item
     * @param metadata the metadata table where the url is saved
     * @return the url, or null if not available
     */
    public String getRemotePreviewUrl(Tuple item, Table metadata) {
        String url = null;
        // The && order means an item without thumbnail support never triggers a network check or a
        // request. The result is null when the item is unsupported, when offline, or when the
        // server gave no URL.
        if (sapiSyncSource.supportsThumbnails(item) && networkStatus.isConnected()) {
            // Retrieve the url from the server
            url = refreshPreviewRemoteUrl(item);
            // A null URL leaves the stored row untouched, so a failed lookup never erases an
            // earlier value.
            if (url != null) {
                // The url should be saved
                updatePreviewRemoteURL(item, url, metadata);
            }
        }
        return url;
    }
    
    /**
     * This method validate the url, it open a connection
     * @param urlPath the url of the thumbnail
     * @throws IOException
     * @throws DownloadException
     */
    private void validaURLTo(String urlPath) throws IOException, DownloadException {
        BufferedReader in = null;
        try {
            URL url = new URL(urlPath);
            URLConnection connection = url.openConnection();
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

        } finally {
            if (in != null) {
                in.close();
            }

        }
    }
    
    private String getPreviewRemoteUrl(Tuple item) {
        final int idx = item.getColIndexOrThrow("preview_remote_url");
        return item.getStringFieldOrNullIfUndefined(idx);
    }

    /**
     * Returns null without contacting the server when the guid column is undefined. Any exception,
     * such as a missing column or a failed request, is logged and also yields null.
     */
    private String refreshPreviewRemoteUrl(Tuple item) {
        String s = null;
        try {
            int idx = item.getColIndexOrThrow("guid");
            if (!item.isUndefined(idx)) {
                JSONArray fields = new JSONArray();
                // Limits the server request to the thumbnails field.
                fields.put("thumbnails");            
                SapiRemoteItemsRetriever.RemoteItemInfo itemInfo = createSapiRemoteItemsRetriever().getItem(item.getStringField(idx), fields);
                // When the retriever gives no info or no single item for this guid, s stays null.
                if(itemInfo != null && itemInfo.singleItem != null)
                {
                    MediaJSONObject mediaJSONObject = new MediaJSONObject(itemInfo.singleItem.item, itemInfo.singleItem.serverUrl);
                    String[] urls = ThumbnailsUtil.extractThumbnailsUrls(mediaJSONObject, preferredThumbnailsDimension, preferredPreviewDimension);
                    // Get the preview URL
                    s = urls[1];        
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to retrieve remote url", ex);
        }
        return s;
    }

    /**
     * Sub-classes of this class can override this method to provide a different retriever.
     */
    protected SapiRemoteItemsRetriever createSapiRemoteItemsRetriever() {
        // Builds a new SapiSyncHandler from the configuration on each call, so each refresh gets
        // its own retriever.
        return sapiSyncSource.createSapiRemoteItemsRetriever(new SapiSyncHandler(configuration));
    }

    private void updatePreviewPath(Tuple item, String name, Table metadata) {        
        try {
            Object key = item.getKey();
            String newValue = "file://" + name;

            Tuple updated = metadata.createNewRow(key);
            updated.setField(item.getColIndexOrThrow("preview_path"), newValue);

            try {
                metadata.open();
                metadata.update(updated, false);
            } finally {
                metadata.close();
            }
            
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update preview local path", ex);
        }
    }
    
    /**
     * Passes update a new row that holds only the key and preview_remote_url, so that is the only
     * column given a value. The table is opened just for this write and closed in finally even if
     * update throws. Errors are logged, not thrown, so getRemotePreviewUrl still returns the URL.
     */
    private void updatePreviewRemoteURL(Tuple item, String url, Table metadata) {        
        try {
            Object key = item.getKey();
            String newValue = url;
 
            Tuple updated = metadata.createNewRow(key);
            // The column index is taken from the item tuple and applied to the new metadata row,
            // which relies on both sharing the metadata table's column layout.
            updated.setField(item.getColIndexOrThrow("preview_remote_url"), newValue);

            try {
                metadata.open();
                metadata.update(updated, false);
            } finally {
                metadata.close();
            }
            
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update preview local path", ex);
        }
    
    }
}
