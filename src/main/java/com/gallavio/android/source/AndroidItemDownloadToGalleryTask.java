package com.gallavio.android.source;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

/**
 * DownloadToGalleryTask implementation for Android.
 * 
 * After the download is completed, asks the media scanner
 * to index the new file.
 */
public class AndroidItemDownloadToGalleryTask extends ItemDownloadToGalleryTask {

    private static final String TAG_LOG = AndroidItemDownloadToGalleryTask.class.getSimpleName();
    
    protected Context appContext;
    
    public AndroidItemDownloadToGalleryTask(String url, String fileName, 
                                            Long id,
                                            String galleryDirectory,
                                            String tempDirectory,
                                            Table metadata,
                                            Localization localization,
                                            SourcePlugin sourcePlugin,
                                            RescheduleStrategyProvider rescheduleStrategyProvider,
                                            Context appContext) {
        super(url, fileName, id, galleryDirectory, tempDirectory, metadata,
              localization, sourcePlugin, rescheduleStrategyProvider,
              AppInitializer.i(appContext).getController());
        
        this.appContext = appContext;
    }

    @Override
    protected void downloadCompleted() {
        // The base class runs first so the file exists at fullName before the scanner is asked to
        // index it.
        super.downloadCompleted();
        
        // Instantiate a new MediaScannerConnection and connect to it. Then scan
        // the requested file
        MediaScannerConnection msc = null;
        
        try {
            msc = new MediaScannerConnection(appContext, null);
            msc.connect();
            
            // Give the mediascanner some time to connect
            try {
                // connect() returns before the service is bound; if it is still not bound after
                // this fixed wait, the not-connected branch hands the scan to a connection that
                // scans once it is bound.
                Thread.sleep(200);
            } catch (Exception e) {
            }
            
            if (msc.isConnected()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Requesting scan for file " + fullName);
                }
                msc.scanFile(fullName, null);
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Media scanner not connected yet, requesting a deferred scan for " + fullName);
                }
                MediaScannerConnection.scanFile(appContext, new String[] { fullName }, null, null);
            }

        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot scan file " + fullName, e);
        } finally {
            if (msc != null) {
                // Always disconnected, even after a failed scan request, so the service binding is
                // not leaked; scan failures are logged and never fail the download.
                msc.disconnect();
            }
        }
    }

    @Override
    protected DownloadTaskMessage getDownloadTaskMessage(int type) {
        // Wraps this task so listeners receive gallery-specific download messages.
        return new DownloadToGalleryTaskMessage(type, this);
    }
}
