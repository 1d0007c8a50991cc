package com.gallavio.android.source.media;

import android.content.Context;
import android.os.Environment;

import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.io.File;

/**
 * Storage handler of the camera sources (pictures, videos). Besides the plugin's directories it
 * has the service watch the sub-folders of the DCIM folder of every storage card, so that the
 * camera buckets created later (a new camera app, a new card) are monitored as well.
 */
public class CameraMediaStorageHandler extends MediaStorageHandler {

    private static final String TAG_LOG = CameraMediaStorageHandler.class.getSimpleName();

    private final MediaUtils mediaUtils;

    public CameraMediaStorageHandler(Context context, MediaSourcePlugin plugin, MediaUtils mediaUtils) {
        super(context, plugin);
        this.mediaUtils = mediaUtils;
    }

    @Override
    public void startFileStorageMonitor() {
        // The plugin's own directories go first. The super call also registers the mount receiver,
        // which calls this override again, so a remounted card gets its DCIM sub-folders watched
        // too.
        super.startFileStorageMonitor();
        for (String storage : mediaUtils.getAllStorageCardsAvailable()) {
            File dcim = new File(storage, Environment.DIRECTORY_DCIM);
            // Cards without a DCIM folder are skipped. One created later is picked up only on the
            // next call.
            if (dcim.isDirectory()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Monitoring camera folders in " + dcim.getPath());
                }
                autoSyncServiceHandler.startMonitoringSubfolders(dcim.getPath(), plugin.getId());
            }
        }
    }
}
