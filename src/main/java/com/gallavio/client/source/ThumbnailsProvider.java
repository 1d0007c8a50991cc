package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.ThumbnailsUtil;

import java.io.IOException;
import java.io.OutputStream;

public class ThumbnailsProvider {

    /**
     * Result of getLocalThumbnail: localPath is set when a usable thumbnail exists; otherwise
     * remoteThumbnailAvailable tells the caller whether getRemoteThumbnail is worth calling.
     */
    public static class ThumbnailInfo {
        public String localPath;
        public boolean remoteThumbnailAvailable;

        public ThumbnailInfo(String localPath, boolean remoteThumbnailAvailable) {
            this.localPath = localPath;
            this.remoteThumbnailAvailable = remoteThumbnailAvailable;
        }
    }

    private static final String TAG_LOG = ThumbnailsProvider.class.getSimpleName();

    private final SapiSyncSource sapiSyncSource;
    private final Configuration configuration;
    private final NetworkStatus networkStatus;
    private final Dimension preferredThumbnailsDimension;
    private final Dimension preferredPreviewDimension;

    public ThumbnailsProvider(SapiSyncSource sapiSyncSource, Controller controller) {
        this(sapiSyncSource,
                PlatformFactory.createNetworkStatus(),
                controller);
    }

    public ThumbnailsProvider(SapiSyncSource sapiSyncSource,
                              NetworkStatus networkStatus, Controller controller)
    {
        this.sapiSyncSource = sapiSyncSource;
        this.configuration = controller.getConfiguration();
        this.networkStatus = networkStatus;
        // The preferred dimensions are read once here and reused for every URL refresh.
        this.preferredThumbnailsDimension = controller.getMediaUtils().getPreferredThumbnailDimension();
        this.preferredPreviewDimension = controller.getMediaUtils().getPreferredPreviewDimension();
    }

    public ThumbnailInfo getLocalThumbnail(Tuple tuple) {
        ThumbnailInfo info;
        // A null tuple, or a source without thumbnail support, gives no path and no remote hint.
        if(tuple == null || !sapiSyncSource.supportsThumbnails(tuple)) {
            info = new ThumbnailInfo(null, false);
        } else {
            try {
                String localPath = MediaMetadataUtils.getItemThumbnailPath(tuple);
                if(StringUtil.isNotNullNorEmpty(localPath)) {
                    if (localPath.startsWith("provider://")) {
                        info = new ThumbnailInfo(localPath, false);
                    } else {
                        FileAdapter fa = new FileAdapter(localPath);
                        if(fa.exists()) {
                            info = new ThumbnailInfo(localPath, false);
                        } else {
                            // A recorded path whose file is gone is treated like an empty path:
                            // the caller is told a remote download can restore it.
                            info = new ThumbnailInfo(null, true);
                        }
                    }

                } else {
                    info = new ThumbnailInfo(null, true);
                }
            } catch(Exception ex) {
                Log.error(TAG_LOG, "Failed to retrieve local thumbnail", ex);
                // Any failure, including a missing column, yields no path and no remote hint.
                info = new ThumbnailInfo(null, false);
            }
        }
        return info;
    }

    public String getRemoteThumbnail(Tuple tuple, Table metadata) {
        String thumbnailPath = null;
        // Returns null without any network or file I/O when the source lacks thumbnail support or
        // the device is offline.
        if (sapiSyncSource.supportsThumbnails(tuple) && networkStatus.isConnected()) {
            String remoteUrl = getThumbnailRemoteUrl(tuple);
            if (StringUtil.isNullOrEmpty(remoteUrl)) {
                remoteUrl = refreshThumbnailRemoteUrl(tuple);
            }
            if (StringUtil.isNotNullNorEmpty(remoteUrl)) {
                // The download target comes from the sync source, not from the thumbnail_path
                // stored in the tuple.
                thumbnailPath = sapiSyncSource.getThumbnailPathForItem(tuple);
                try {
                    downloadTo(remoteUrl, thumbnailPath);
                    updateThumbnailPath(tuple, thumbnailPath, metadata);
                    return thumbnailPath;
                } catch (DownloadException dex) {
                    // On 403 or 404 the stored URL is not reused; a fresh one is fetched by guid
                    // and tried once. Other download errors, and IOExceptions, retry once with the
                    // same URL. A second failure falls through to the final null.
                    if (dex.getCode() == HttpConnectionAdapter.HTTP_FORBIDDEN || dex.getCode() == HttpConnectionAdapter.HTTP_NOT_FOUND) {
                        remoteUrl = refreshThumbnailRemoteUrl(tuple);
                        if (remoteUrl != null && performSingleDownloadRetry(remoteUrl, thumbnailPath)) {
                            updateThumbnailPath(tuple, thumbnailPath, metadata);
                            return thumbnailPath;
                        }
                    } else {
                        if (performSingleDownloadRetry(remoteUrl, thumbnailPath)) {
                            updateThumbnailPath(tuple, thumbnailPath, metadata);
                            return thumbnailPath;
                        }
                    }
                } catch (IOException ex) {
                    if (performSingleDownloadRetry(remoteUrl, thumbnailPath)) {
                        updateThumbnailPath(tuple, thumbnailPath, metadata);
                        return thumbnailPath;
                    }
                }
            }
        }
        return null;
    }

    private boolean performSingleDownloadRetry(String remoteUrl, String thumbnailPath) {
        boolean success;
        try {
            downloadTo(remoteUrl, thumbnailPath);
            success =  true;
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Thumbnail download failed", ex);
            success = false;
        }
        return success;
    }

    private String getThumbnailRemoteUrl(Tuple tuple) {
        // getColIndexOrThrow throws when the tuple lacks this column, and getRemoteThumbnail does
        // not catch that.
        return tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("thumbnail_remote_url"));
    }

    /**
     * Asks the server for the item by guid, requesting only the thumbnails field, and takes the
     * first extracted URL. Returns null when the guid is undefined, the item is not found, or any
     * step throws.
     */
    private String refreshThumbnailRemoteUrl(Tuple tuple) {
        String remoteUrl = null;
        try {
             if(!tuple.isUndefined(tuple.getColIndexOrThrow("guid"))) {
                 JSONArray parameters = new JSONArray();
                 parameters.put("thumbnails");

                 SapiRemoteItemsRetriever retriever = createSapiRemoteItemsRetriever();
                 SapiRemoteItemsRetriever.RemoteItemInfo itemInfo = retriever.getItem(tuple.getStringField(tuple.getColIndexOrThrow("guid")), parameters);
                 if(itemInfo != null && itemInfo.singleItem != null) {
                     MediaJSONObject mediaJSONObject = new MediaJSONObject(itemInfo.singleItem.item, itemInfo.singleItem.serverUrl);
                     String thumbnails[] = ThumbnailsUtil.extractThumbnailsUrls(mediaJSONObject, preferredThumbnailsDimension, preferredPreviewDimension);
                     remoteUrl = thumbnails[0];
                 }
             }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to retrieve remote url", ex);
        }
        return remoteUrl;
    }

    /**
     * Returns normally without writing anything when either argument is null or empty, which
     * callers count as success. The stream is closed in finally whether or not the download
     * throws.
     */
    private void downloadTo(String source, String target) throws IOException, DownloadException  {
        if (!StringUtil.isNullOrEmpty(source) && !StringUtil.isNullOrEmpty(target)) {
            FileAdapter fa = new FileAdapter(target);
            OutputStream os = fa.openOutputStream();
            try {
                HttpDownloader downloader = createHttpDownloader();
                downloader.download(source, os);
            } finally {
                os.close();
            }
        }
    }

    /**
     * Overridable factory hooks, so the downloader and the server lookup can be replaced in a
     * subclass.
     */
    protected HttpDownloader createHttpDownloader() {
        return new HttpDownloader();
    }

    protected SapiRemoteItemsRetriever createSapiRemoteItemsRetriever() {
        return sapiSyncSource.createSapiRemoteItemsRetriever(new SapiSyncHandler(configuration));
    }

    /**
     * Builds a new row with the tuple's key that carries only thumbnail_path, using the column
     * index from the passed tuple, so the tuple and table must share a layout. Failures are only
     * logged, so getRemoteThumbnail still returns the path even when this update did not persist.
     */
    private void updateThumbnailPath(Tuple tuple, String thumbnailPath, Table metadata) {
        try {
            // Update the local path
            Tuple item = metadata.createNewRow(tuple.getKey());
            item.setField(tuple.getColIndexOrThrow("thumbnail_path"), "file://" + thumbnailPath);
            try {
                metadata.open();
                metadata.update(item, false);
            } finally {
                metadata.close();
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update thumbnail local path", ex);
        }
    }

}
