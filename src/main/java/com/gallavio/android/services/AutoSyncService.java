/*
 * Dispatches each start intent's OPERATION extra to a refresh or to starting and stopping watches,
 * and keeps one FileObserver per watched directory or parent folder and one ContentObserver per
 * URI. File events arrive on the observers' own thread and are posted, one task per source, to the
 * worker thread. There handleFileEvent feeds them to a LocalOperationsHandler and, for items taken
 * in, calls triggerC2SPush, which hands the sources to the controller's RefreshTrigger. URI
 * changes reach triggerC2SPush directly on the same worker thread. The directory and subfolder
 * maps share the directoryObservers lock because observer callbacks change them off the main
 * thread; the URI map is touched only from lifecycle callbacks.
 */
package com.gallavio.android.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NativeNotificationHandler;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.SyncTask;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The long lived background service of the app. It runs the refreshes asked through
 * AutoSyncServiceHandler (the "OPERATION" extra of each start) with the client's RefreshTrigger,
 * watches the content provider URIs and the media directories of the sources to push the items
 * added or changed on the device, runs a scheduled refresh every auto sync period while the sync
 * mode is automatic, and keeps the alarm that restarts it (AutoSyncAlarmReceiver) if it dies.
 */
public class AutoSyncService extends Service {

    private static final String TAG_LOG = AutoSyncService.class.getSimpleName();

    /**
     * Matched against the OPERATION extra in onStartCommand; package-private, so other classes of
     * this package can build start intents with them.
     */
    static final String OP_START_SYNC = "com.gallavio.android.START_SYNC";
    static final String OP_START_MONITORING_URI = "com.gallavio.android.START_MONITORING_URI";
    static final String OP_START_MONITORING_DIRECTORIES = "com.gallavio.android.START_MONITORING_DIRECTORIES";
    static final String OP_STOP_MONITORING_DIRECTORIES = "com.gallavio.android.STOP_MONITORING_DIRECTORIES";
    static final String OP_START_MONITORING_SUBFOLDERS = "com.gallavio.android.START_MONITORING_SUBFOLDERS";
    static final String OP_STOP_MONITORING_SUBFOLDERS = "com.gallavio.android.STOP_MONITORING_SUBFOLDERS";
    static final String OP_LOG_MONITORED_DIRECTORIES = "com.gallavio.android.LOG_MONITORED_DIRECTORIES";
    static final String OP_LOG_MONITORED_URIS = "com.gallavio.android.LOG_MONITORED_URIS";

    /** Sync mode of the configuration that pushes local changes at once. */
    private static final int SYNC_MODE_AUTOMATIC = 0;

    /**
     * CLOSE_WRITE reports a file once the writer closes it, not at each write; DELETE and
     * MOVED_FROM become removals in DirectoryObserver.onEvent, and the other two become changes.
     */
    private static final int DIRECTORY_EVENTS = FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO
            | FileObserver.DELETE | FileObserver.MOVED_FROM;
    /**
     * A new directory never gets a close-write, so sub-folder watching listens for CREATE as well
     * as moves.
     */
    private static final int SUBFOLDER_EVENTS = FileObserver.CREATE | FileObserver.MOVED_TO
            | FileObserver.DELETE | FileObserver.MOVED_FROM;
    /** Set in the event of a FileObserver when the subject is a directory. */
    private static final int IS_DIRECTORY = 0x40000000;

    /**
     * Set in onCreate; every refresh, push and file event reads the configuration, the source
     * plugins and the refresh trigger through it.
     */
    private Controller controller;

    /** Runs the file and content events, off the main thread and off the observers' thread. */
    private HandlerThread workerThread;
    /**
     * Runs on workerThread: DirectoryObserver posts its per-source tasks here, and
     * SourceContentObserver is built on it, so file handling and push decisions run one at a time.
     */
    private Handler worker;
    /**
     * Drives the scheduledSync loop, which therefore runs on the main thread.
     */
    private Handler mainHandler;

    /**
     * Keyed by directory path, with one observer per directory shared by every source that watches
     * it; its monitor also guards subfoldersObservers, since SubfoldersObserver callbacks edit
     * both maps from the observer thread.
     */
    private final Map<String, DirectoryObserver> directoryObservers = new HashMap<String, DirectoryObserver>();
    private final Map<String, SubfoldersObserver> subfoldersObservers = new HashMap<String, SubfoldersObserver>();
    /**
     * Keyed by the URI string; the first source to register a URI owns it, and later starts for
     * the same URI with any source id are ignored.
     */
    private final Map<String, SourceContentObserver> uriObservers = new HashMap<String, SourceContentObserver>();

    /**
     * Reposts itself after each run, so it repeats once per period from onCreate until onDestroy
     * removes it. The period is read again at each post, so a customization change takes effect
     * from the next interval. With a period of 3600000 ms, the first run comes an hour after
     * onCreate.
     */
    private final Runnable scheduledSync = new Runnable() {
        public void run() {
            startScheduledSync();
            mainHandler.postDelayed(this, getCustomization().getAutoSyncPeriod());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "onCreate");
        }
        // Builds the app if this process has not done it yet: the sources then ask again for the
        // monitoring of their directories and URIs.
        controller = AppInitializer.i(this).getController();

        workerThread = new HandlerThread(TAG_LOG);
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        mainHandler = new Handler(getMainLooper());

        // The PendingIntent has the same request code 0 and the same intent every time, so an
        // onCreate after a restart replaces the earlier alarm rather than adding a second one.
        scheduleRestartAlarm();
        mainHandler.postDelayed(scheduledSync, getCustomization().getAutoSyncPeriod());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service recreated by the system gets a null intent; the operation is then null
        // and no branch below matches.
        String operation = intent != null ? intent.getStringExtra("OPERATION") : null;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "onStartCommand " + operation);
        }
        if (OP_START_SYNC.equals(operation)) {
            startSync(intent.getIntArrayExtra("REFRESHABLE_PLUGINS_ID"),
                    intent.getStringExtra("SYNC_MODE"), intent.getIntExtra("DELAY", 0));
        } else if (OP_START_MONITORING_URI.equals(operation)) {
            startMonitoringUri(intent.getStringExtra("URI"), intent.getIntExtra("SOURCE_ID", -1));
        } else if (OP_START_MONITORING_DIRECTORIES.equals(operation)) {
            startMonitoringDirectories(intent.getStringArrayExtra("DIRECTORIES"), intent.getIntExtra("SOURCE_ID", -1));
        } else if (OP_STOP_MONITORING_DIRECTORIES.equals(operation)) {
            stopMonitoringDirectories(intent.getStringArrayExtra("DIRECTORIES"));
        } else if (OP_START_MONITORING_SUBFOLDERS.equals(operation)) {
            startMonitoringSubfolders(intent.getStringExtra("DIRECTORY"), intent.getIntExtra("SOURCE_ID", -1));
        } else if (OP_STOP_MONITORING_SUBFOLDERS.equals(operation)) {
            stopMonitoringSubfolders(intent.getStringExtra("DIRECTORY"));
        } else if (OP_LOG_MONITORED_DIRECTORIES.equals(operation)) {
            logMonitoredDirectories();
        } else if (OP_LOG_MONITORED_URIS.equals(operation)) {
            logMonitoredUris();
        }
        // After a kill the system recreates the service, and onCreate restarts the alarm and the
        // scheduled loop; the watches come back only when callers send their start operations
        // again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "onDestroy");
        }
        // Stops the periodic loop before its resources go away.
        mainHandler.removeCallbacks(scheduledSync);
        // Taken because observer threads may still be adding or removing sub-folder watches while
        // they are torn down.
        synchronized (directoryObservers) {
            for (DirectoryObserver observer : directoryObservers.values()) {
                observer.stopWatching();
            }
            directoryObservers.clear();
            for (SubfoldersObserver observer : subfoldersObservers.values()) {
                observer.stopWatching();
            }
            subfoldersObservers.clear();
        }
        for (SourceContentObserver observer : uriObservers.values()) {
            getContentResolver().unregisterContentObserver(observer);
        }
        uriObservers.clear();
        // Quitting the looper discards file and content tasks that were posted but have not run.
        workerThread.quit();
        super.onDestroy();
    }

    //------------------------------------------------------------------ refreshes

    /**
     * Starts the refresh of the given sources after the delay (milliseconds).
     */
    private void startSync(int[] pluginIds, String syncMode, int delay) {
        // Ids that no longer resolve to a refreshable plugin are dropped; for ids {3, 99} with 99
        // unknown, only source 3 is refreshed.
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        if (pluginIds != null) {
            for (int id : pluginIds) {
                RefreshablePlugin plugin = controller.getSourcePluginManager().getRefreshablePlugin(id);
                if (plugin != null) {
                    plugins.add(plugin);
                }
            }
        }
        // A null array, or one whose ids all fail to resolve, starts no refresh.
        if (plugins.isEmpty()) {
            return;
        }
        // DELAY defaults to 0 when the intent lacks it, so the refresh starts at once.
        controller.getRefreshTrigger().start(syncMode, plugins, delay);
    }

    /**
     * The periodic refresh of all the working sources, and the check of the weekly reminders,
     * while logged in with automatic sync.
     */
    private void startScheduledSync() {
        Configuration configuration = controller.getConfiguration();
        // This return also skips the reminders below; scheduledSync keeps reposting, so both are
        // checked again next period.
        if (configuration.getCredentialsCheckPending() || configuration.getSyncMode() != SYNC_MODE_AUTOMATIC) {
            return;
        }
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        for (Enumeration<SourcePlugin> e = controller.getSourcePluginManager().getEnabledAndWorkingSources();
             e.hasMoreElements(); ) {
            plugins.add(e.nextElement());
        }
        if (!plugins.isEmpty()) {
            controller.getRefreshTrigger().start(SyncTask.SCHEDULED, plugins);
        }
        // The weekly reminders (this device, my connections, family) take their turn here
        new NativeNotificationHandler(controller).checkAndNotifyIfNeeded();
    }

    /**
     * Pushes the local changes of a source (or of all of them, as the customization says) after
     * the push delay, when the user is logged in, the source enabled and the sync automatic.
     */
    private void triggerC2SPush(SourcePlugin plugin) {
        Configuration configuration = controller.getConfiguration();
        // A push needs the login done, this source enabled and automatic sync; any one failing
        // drops the change with no later retry.
        if (configuration.getCredentialsCheckPending() || !plugin.getConfig().getEnabled()
                || configuration.getSyncMode() != SYNC_MODE_AUTOMATIC) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Not pushing changes of " + plugin.getTag());
            }
            return;
        }
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        if (getCustomization().getTriggerC2SPushForAllSources()) {
            for (Enumeration<SourcePlugin> e = controller.getSourcePluginManager().getEnabledAndWorkingSources();
                 e.hasMoreElements(); ) {
                plugins.add(e.nextElement());
            }
        } else {
            plugins.add(plugin);
        }
        // Each push waits the customization's push delay before the refresh trigger starts it.
        controller.getRefreshTrigger().start(SyncTask.PUSH, plugins, getCustomization().getC2SPushDelay());
    }

    private Customization getCustomization() {
        return controller.getCustomization();
    }

    /**
     * The alarm that restarts this service through AutoSyncAlarmReceiver if the system stops it.
     */
    private void scheduleRestartAlarm() {
        // The period is both the first delay and the repeat interval; ELAPSED_REALTIME_WAKEUP
        // counts time asleep and wakes the device, and the inexact repeat lets the system shift
        // the firing.
        long period = getCustomization().getAutoServiceAlarmPeriod();
        Intent intent = new Intent(this, AutoSyncAlarmReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + period, period, pending);
    }

    //------------------------------------------------------------------ local changes

    /**
     * Applies a file event of a monitored directory to a source: a written or moved in file is
     * added or updated, a deleted or moved out file removed. Files the source does not take are
     * refused by its constraints.
     */
    private void handleFileEvent(int sourceId, File file, boolean removed) {
        // Events that arrive before the credentials check ends are dropped, not queued.
        if (controller.getConfiguration().getCredentialsCheckPending()) {
            return;
        }
        SourcePlugin source = controller.getSourcePluginManager().getSourcePlugin(sourceId);
        // Only media sources take file events; an unknown id gives null, which also fails
        // instanceof.
        if (!(source instanceof MediaSourcePlugin)) {
            return;
        }
        MediaSourcePlugin plugin = (MediaSourcePlugin) source;
        // A new handler is built for each event, with the source's constraints deciding whether
        // the file belongs to it.
        LocalOperationsHandler handler = new LocalOperationsHandler(plugin.getMediaMetadata(), plugin,
                new SourceDigitalLifeConstraint(plugin, controller.getBandwidthSaverController(), false),
                new SourceExcludedItemsConstraint(plugin));
        int result = removed ? handler.handleDeleteOperation(file) : handler.handleAddOrUpdateOperation(file);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "File " + file.getPath() + (removed ? " removed" : " changed")
                    + " for " + plugin.getTag() + ", result " + result);
        }
        // Only results that put the item into the digital life push; any other result pushes
        // nothing.
        if (result == LocalOperationsHandler.OPERATION_RESULT_ADDED_TO_DIGITAL_LIFE
                || result == LocalOperationsHandler.OPERATION_RESULT_UPDATED_TO_DIGITAL_LIFE) {
            triggerC2SPush(plugin);
        }
    }

    private void startMonitoringUri(String uri, int sourceId) {
        if (uri == null || uriObservers.containsKey(uri)) {
            return;
        }
        SourceContentObserver observer = new SourceContentObserver(sourceId);
        // Passing true also reports changes to URIs under this one.
        getContentResolver().registerContentObserver(Uri.parse(uri), true, observer);
        uriObservers.put(uri, observer);
    }

    private void startMonitoringDirectories(String[] directories, int sourceId) {
        if (directories == null) {
            return;
        }
        for (String directory : directories) {
            watchDirectory(directory, sourceId);
        }
    }

    /**
     * Later sources for a path that is already watched are only added to its source set. Stopping
     * a path removes the observer for all of them at once.
     */
    private void watchDirectory(String directory, int sourceId) {
        if (directory == null) {
            return;
        }
        synchronized (directoryObservers) {
            DirectoryObserver observer = directoryObservers.get(directory);
            if (observer == null) {
                observer = new DirectoryObserver(directory);
                directoryObservers.put(directory, observer);
                // Started only after it is in the map, under the lock, so a concurrent stop of the
                // same path finds it.
                observer.startWatching();
            }
            observer.addSource(sourceId);
        }
    }

    private void stopMonitoringDirectories(String[] directories) {
        if (directories == null) {
            return;
        }
        synchronized (directoryObservers) {
            for (String directory : directories) {
                // Removes the watch for every source sharing the directory, not just for the
                // caller.
                DirectoryObserver observer = directoryObservers.remove(directory);
                if (observer != null) {
                    observer.stopWatching();
                }
            }
        }
    }

    private void startMonitoringSubfolders(String directory, int sourceId) {
        if (directory == null) {
            return;
        }
        // watchDirectory takes this same lock again; Java monitors are reentrant, so the nested
        // call does not block.
        synchronized (directoryObservers) {
            if (subfoldersObservers.containsKey(directory)) {
                return;
            }
            SubfoldersObserver observer = new SubfoldersObserver(directory, sourceId);
            subfoldersObservers.put(directory, observer);
            observer.startWatching();
            // The observer reports only sub-folders created or moved in from now on, so those
            // already present are watched here; listFiles returns null if the path is not a
            // readable directory.
            File[] children = new File(directory).listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        watchDirectory(child.getPath(), sourceId);
                    }
                }
            }
        }
    }

    /**
     * Stops the watch of the folder and of the sub-folders under it.
     */
    private void stopMonitoringSubfolders(String directory) {
        if (directory == null) {
            return;
        }
        synchronized (directoryObservers) {
            SubfoldersObserver observer = subfoldersObservers.remove(directory);
            if (observer != null) {
                observer.stopWatching();
            }
            // The trailing slash keeps "/sdcard/DCIMX" from matching "/sdcard/DCIM". The indexOf
            // check keeps only direct children: for "/sdcard/DCIM", "/sdcard/DCIM/Camera" is
            // removed and "/sdcard/DCIM/Camera/x" is kept.
            String prefix = directory.endsWith("/") ? directory : directory + "/";
            // Iterates a copy of the keys, since removing from the map while iterating its key set
            // would throw ConcurrentModificationException.
            for (String path : new Vector<String>(directoryObservers.keySet())) {
                if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                    directoryObservers.remove(path).stopWatching();
                }
            }
        }
    }

    private void logMonitoredDirectories() {
        synchronized (directoryObservers) {
            for (DirectoryObserver observer : directoryObservers.values()) {
                Log.info(TAG_LOG, "Monitored directory " + observer.path + " for sources " + observer.getSources());
            }
            for (SubfoldersObserver observer : subfoldersObservers.values()) {
                Log.info(TAG_LOG, "Monitored sub-folders of " + observer.path + " for source " + observer.sourceId);
            }
        }
    }

    private void logMonitoredUris() {
        for (Map.Entry<String, SourceContentObserver> entry : uriObservers.entrySet()) {
            Log.info(TAG_LOG, "Monitored uri " + entry.getKey() + " for source " + entry.getValue().sourceId);
        }
    }

    /**
     * Watches the files of one directory for the sources that monitor it.
     */
    private class DirectoryObserver extends FileObserver {

        private final String path;
        private final Set<Integer> sources = new HashSet<Integer>();

        DirectoryObserver(String path) {
            super(path, DIRECTORY_EVENTS);
            this.path = path;
        }

        /**
         * Synchronized on the observer because addSource runs under the service's calls while
         * getSources runs on the FileObserver thread.
         */
        synchronized void addSource(int sourceId) {
            sources.add(sourceId);
        }

        /**
         * Returns a copy so onEvent can loop and post without holding the observer's lock.
         */
        synchronized Set<Integer> getSources() {
            return new HashSet<Integer>(sources);
        }

        @Override
        public void onEvent(int event, String name) {
            // Events about sub-directories are left to SubfoldersObserver; this one handles files
            // only.
            if (name == null || (event & IS_DIRECTORY) != 0) {
                return;
            }
            final File file = new File(path, name);
            // MOVED_FROM or DELETE gives removed true; CLOSE_WRITE or MOVED_TO gives false.
            final boolean removed = (event & (FileObserver.DELETE | FileObserver.MOVED_FROM)) != 0;
            for (final Integer sourceId : getSources()) {
                // One task per source watching this directory. The catch keeps a failing file from
                // throwing out of the worker's looper and ending the thread.
                worker.post(new Runnable() {
                    public void run() {
                        try {
                            handleFileEvent(sourceId, file, removed);
                        } catch (Exception e) {
                            Log.error(TAG_LOG, "Cannot handle the change of " + file.getPath(), e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Watches a folder for its sub-folders: each one created or moved in is monitored for the
     * source, each one removed is no longer.
     */
    private class SubfoldersObserver extends FileObserver {

        private final String path;
        private final int sourceId;

        SubfoldersObserver(String path, int sourceId) {
            super(path, SUBFOLDER_EVENTS);
            this.path = path;
            this.sourceId = sourceId;
        }

        @Override
        public void onEvent(int event, String name) {
            // Only directory events count here; plain files in the parent folder are ignored.
            if (name == null || (event & IS_DIRECTORY) == 0) {
                return;
            }
            String subfolder = new File(path, name).getPath();
            if ((event & (FileObserver.CREATE | FileObserver.MOVED_TO)) != 0) {
                watchDirectory(subfolder, sourceId);
            } else {
                // Goes through the locked stop path because this runs on the observer thread; the
                // sub-folder's watch is removed for all sources sharing it.
                stopMonitoringDirectories(new String[] {subfolder});
            }
        }
    }

    /**
     * Pushes the changes of a source whose items live in a content provider (calendar).
     */
    private class SourceContentObserver extends ContentObserver {

        private final int sourceId;

        SourceContentObserver(int sourceId) {
            // Built on the worker handler, so onChange runs on the worker thread.
            super(worker);
            this.sourceId = sourceId;
        }

        @Override
        public void onChange(boolean selfChange) {
            // The source is looked up at each change; an id that no longer resolves is ignored.
            SourcePlugin plugin = controller.getSourcePluginManager().getSourcePlugin(sourceId);
            if (plugin != null) {
                triggerC2SPush(plugin);
            }
        }
    }
}
