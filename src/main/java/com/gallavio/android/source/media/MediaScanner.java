/*
 * Runs a media source plugin's scan on one low-priority background thread. scan() starts a new
 * ScannerThread only when there is none or the previous one reports done; otherwise it refuses.
 * The thread first runs the requested metadata integrity checks. It then scans either the
 * filesystem or the media provider, optionally falling back to the filesystem when the provider
 * scan reports it was not performed. Each scan pass uses a LocalOperationsHandler whose
 * ScannerDigitalLifeConstraint, on the first scan, admits only a limited number of new items and
 * posts IMPORT_COMPLETED when that quota runs out. Start and completion are posted as ScanMessages
 * on the bus, and completion records in the plugin config that the first scan is done.
 */
package com.gallavio.android.source.media;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataIntegrityChecker;
import com.gallavio.client.source.scanner.MediaFileSystemScanner;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.io.File;

/**
 * Handles the scanning of a media source plugin.
 * The scan runs in a background thread, either on the media provider or
 * on the filesystem, depending on the chosen scan options.
 * It is also possible to scan over both the media provider and the filesystem
 * as a fall back.
 */
public class MediaScanner implements MediaSourcePluginScanner {

    private static final String TAG_LOG = MediaScanner.class.getSimpleName();

    /**
     * Read by the inner ScannerThread and ScannerDigitalLifeConstraint as well as by this class.
     */
    private final MediaSourcePlugin sourcePlugin;
    private final Controller controller;
    /**
     * The last thread started; it is kept after it finishes so isDone can decide whether a new
     * scan may start, and it is replaced rather than cleared.
     */
    private ScannerThread scannerThread;

    /**
     * Creates a new media scanner.
     * @param sourcePlugin the source plugin whose items must be scanned.
     */
    public MediaScanner(MediaSourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
    }

    /**
     * Scans the directories associated to this source.
     * @return true if the scan was started.
     */
    @Override
    public boolean scan(MediaScannerOptions options) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Starting scan for source: " + sourcePlugin.getTag() + " options: " + options);
        }

        // True only when a new thread was created by this call; a call made while the previous
        // thread is still running leaves that thread untouched and returns false.
        boolean started = false;
        if (scannerThread == null || scannerThread.isDone()) {
            scannerThread = new ScannerThread(options);
            scannerThread.start();
            started = true;
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Scan is already in progress for source: " + sourcePlugin.getLabel());
            }
        }

        return started;
    }

    /**
     * A fresh handler and constraint are built on every call, so when the provider scan falls back
     * to the filesystem, the second pass starts its first-scan quota again from
     * options.numberOfImportsOnFirstScan.
     */
    private LocalOperationsHandler createLocalOperationsHandler(MediaScannerOptions options) {
        return new LocalOperationsHandler(sourcePlugin.getMediaMetadata(), sourcePlugin,
                new ScannerDigitalLifeConstraint(options), new SourceExcludedItemsConstraint(sourcePlugin));
    }

    /**
     * Posted by the first-scan constraint as soon as its import quota reaches zero, which can be
     * well before SCAN_COMPLETED.
     */
    private void importCompleted() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "importCompleted");
        }

        ScanMessage msg = new ScanMessage(ScanMessage.IMPORT_COMPLETED, sourcePlugin);
        BusService.sendMessage(msg);
    }

    /**
     * Reads the config on every call, so once scanCompleted sets the flag, any later constraint or
     * check sees a non-first scan.
     */
    private boolean getIsFirstScan() {
        MediaSourcePluginConfig config = (MediaSourcePluginConfig) sourcePlugin.getConfig();
        return !config.isFirstScanDone();
    }

    /**
     * Committed so the flag persists and the next scan no longer applies the first-scan rules.
     */
    private void firstScanCompleted() {
        MediaSourcePluginConfig config = (MediaSourcePluginConfig) sourcePlugin.getConfig();
        config.setFirstScanDone(true);
        config.commit();
    }

    /**
     * One scan run. The done flag is guarded by lock because scan() reads it through isDone from
     * another thread.
     */
    private class ScannerThread extends Thread {

        private boolean done = false;
        private final Object lock = new Object();
        private final MediaScannerOptions options;

        public ScannerThread(MediaScannerOptions options) {
            this.options = options;
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {

            // scanCompleted sits in finally so done is set, the first-scan flag is stored and
            // SCAN_COMPLETED is posted even when a check or scan throws; without it isDone would
            // stay false and scan() would refuse every later start.
            try {
                scanStarted();

                // Perform all the checks on the items which are already part of the
                // digital life.
                checkItemsIntegrity();

                // Scan all the new items.
                scan();

            } finally {
                scanCompleted();
            }
        }

        /**
         * The checker is built only when at least one check is requested, and regular metadata is
         * checked before excluded metadata.
         */
        private void checkItemsIntegrity() {
            if (options.checkMetadataIntegrity|| options.checkExcludedMetadataIntegrity) {
                MediaMetadataIntegrityChecker integrityChecker =
                        new MediaMetadataIntegrityChecker(sourcePlugin.getMediaMetadata());

                if (options.checkMetadataIntegrity) {
                    integrityChecker.checkMetadataIntegrity();
                }

                if (options.checkExcludedMetadataIntegrity) {
                    integrityChecker.checkExcludedMetadataIntegrity();
                }
            }
        }

        /**
         * The filesystem option wins when both are set, and the fallback applies only in the
         * provider branch. With neither option set, no items are scanned, but the checks and
         * messages still happen.
         */
        private void scan() {
            if (options.scanFromFileSystem) {
                scanFromFileSystem();
            } else if (options.scanFromMediaProvider) {
                boolean scanPerformed = scanFromMediaProvider();

                // If the media provider scan was not performed,
                // fall back to the filesystem scan if required
                if (!scanPerformed && options.fallbackToFileSystem) {
                    scanFromFileSystem();
                }
            }
        }

        private boolean scanFromMediaProvider() {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "scanFromMediaProvider");
            }

            // The boolean returned by MediaProviderScanner.scan is what scan() uses to decide on
            // the filesystem fallback.
            return new MediaProviderScanner(sourcePlugin, createLocalOperationsHandler(options),
                    controller).scan();
        }

        private void scanFromFileSystem() {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "scanFromFileSystem");
            }

            // Walks the directories the plugin reports from getDirectoriesToScan.
            new MediaFileSystemScanner(sourcePlugin, sourcePlugin.getDirectoriesToScan(),
                    createLocalOperationsHandler(options), controller).scan();
        }

        /**
         * @return true if the scan was completed.
         */
        public boolean isDone() {
            synchronized(lock) {
                return done;
            }
        }

        private void scanStarted() {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "scanStarted");
            }

            synchronized(lock) {
                done = false;
            }

            // SCAN_STARTED is posted before any integrity check or scan work begins.
            ScanMessage msg = new ScanMessage(ScanMessage.SCAN_STARTED, sourcePlugin);
            BusService.sendMessage(msg);
        }

        private void scanCompleted() {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "scanCompleted");
            }

            // The flag is stored only after all scan work, so every constraint created during this
            // run still treats it as the first scan.
            if (getIsFirstScan()) {
                firstScanCompleted();
            }

            // done is set before SCAN_COMPLETED is posted, so a listener reacting to the message
            // can already start a new scan.
            synchronized(lock) {
                done = true;
            }
            ScanMessage msg = new ScanMessage(ScanMessage.SCAN_COMPLETED, sourcePlugin);
            BusService.sendMessage(msg);
        }
    }

    /**
     * Decides for each new item found by a scan whether it enters the digital life. It is an inner
     * class, so it uses the enclosing scanner's plugin, controller and first-scan flag.
     */
    private class ScannerDigitalLifeConstraint extends SourceDigitalLifeConstraint {

        private final boolean excludeAllNewItems;
        private int numberOfImportsOnFirstScan;

        public ScannerDigitalLifeConstraint(MediaScannerOptions options) {
            super(sourcePlugin, controller.getBandwidthSaverController());
            this.excludeAllNewItems = options.excludeAllNewItems;
            this.numberOfImportsOnFirstScan = options.numberOfImportsOnFirstScan;
            // On the first scan, items are judged without regard to the bandwidth saver and
            // ignored items raise no notifications; this is decided once, when the constraint is
            // built.
            if (getIsFirstScan()) {
                super.setIgnoreBandwidthSaverStatus(true);
                super.setGenerateItemIgnoredNotifications(false);
            }
        }

        @Override
        public boolean allowsItem(File file, boolean checkBandwidthSavings) {
            // Bandwidth-saving checks always go to the base rule, bypassing both
            // excludeAllNewItems and the first-scan quota.
            if (checkBandwidthSavings) {
                return super.allowsItem(file, checkBandwidthSavings);
            }

            // Otherwise excludeAllNewItems rejects everything, the first scan applies the quota,
            // and later scans use the base rule.
            return excludeAllNewItems ? false :
                getIsFirstScan() ? allowsItemOnFirstScan(file) : super.allowsItem(file, checkBandwidthSavings);
        }

        /**
         * The quota is consumed only by items the base rule accepts. Example with quota 2: A is
         * accepted (1 left), B is rejected by the base rule at no cost, C is accepted (0 left,
         * importCompleted fires), and D is rejected. A quota of 0 or less rejects every item and
         * never posts IMPORT_COMPLETED.
         */
        private boolean allowsItemOnFirstScan(File file) {
            boolean allowed = false;
            if (numberOfImportsOnFirstScan > 0) {
                if (super.allowsItem(file, false)) {
                    numberOfImportsOnFirstScan--;

                    if (numberOfImportsOnFirstScan == 0) {
                        importCompleted();
                    }

                    allowed = true;
                }
            }
            return allowed;
        }
    }
}
