package com.gallavio.android.source.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Keeps the directories of a media source under watch: it asks the auto sync service to monitor
 * the plugin's directories, and asks again when one of the plugin's storages is mounted, since the
 * directories on a storage cannot be watched while it is away.
 */
public class MediaStorageHandler {

    private static final String TAG_LOG = MediaStorageHandler.class.getSimpleName();

    protected final Context context;
    protected final MediaSourcePlugin plugin;
    protected final AutoSyncServiceHandler autoSyncServiceHandler;

    private BroadcastReceiver mountReceiver = null;

    public MediaStorageHandler(Context context, MediaSourcePlugin plugin) {
        this.context = context;
        this.plugin = plugin;
        this.autoSyncServiceHandler = new AutoSyncServiceHandler(context);
    }

    /**
     * Sends the current list of directories to monitor to the service, which starts watching the
     * ones it does not watch yet for this source. Called again whenever the list grows.
     */
    public void startFileStorageMonitor() {
        Vector<String> directories = new Vector<String>();
        for (String directory : plugin.getDirectoriesToMonitor()) {
            // Null entries and duplicates are dropped, so the service gets each directory once.
            if (directory != null && !directories.contains(directory)) {
                directories.add(directory);
            }
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Monitoring " + directories.size() + " directories of " + plugin.getTag());
        }
        autoSyncServiceHandler.startMonitoringDirectories(
                directories.toArray(new String[directories.size()]), plugin.getId());
        // Repeated calls register nothing more because of the guard below.
        registerMountReceiver();
    }

    /**
     * Restarts the monitor when a storage of the plugin comes back.
     */
    private synchronized void registerMountReceiver() {
        // There is one receiver per handler. The receiver itself calls startFileStorageMonitor,
        // which comes back here.
        if (mountReceiver != null) {
            return;
        }
        mountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Uri data = intent.getData();
                String mounted = data != null ? data.getPath() : null;
                if (mounted != null && isStorageToMonitor(mounted)) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Storage mounted " + mounted + ", monitoring " + plugin.getTag() + " again");
                    }
                    startFileStorageMonitor();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // Mount broadcasts carry the mount point as a file: URI. A filter with no data scheme
        // would match only intents that have no data.
        filter.addDataScheme("file");
        context.registerReceiver(mountReceiver, filter);
    }

    private boolean isStorageToMonitor(String path) {
        for (String storage : plugin.getStoragesToMonitor()) {
            // This matches the mount point itself, anything under it, or anything above it. With
            // storage /storage/sdcard1, both /storage/sdcard1/x and /storage match.
            // /storage/sdcard10 does not, because of the added slash.
            if (storage != null && (path.equals(storage) || path.startsWith(storage + "/")
                    || storage.startsWith(path + "/"))) {
                return true;
            }
        }
        return false;
    }
}
