/*
 * Starts the media scanners of several source plugins and calls one callback once every scan that
 * actually started has reported completion. A static listener both tracks the pending plugins and
 * marks a scan as running. While it exists, any further scan() call on any instance returns at
 * once without calling its callback. Completion is driven by ScanMessage events from the bus, and
 * the listener clears itself when done.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.ArrayList;
import java.util.List;

/**
 * Scan simultaneously multiple sources
 */
public class MultipleSourcesMediaScanner {

    private static final String TAG_LOG = MultipleSourcesMediaScanner.class.getSimpleName();

    private final List<SourcePlugin> sourcePlugins;
    private static ScannerListener scannerListener;

    public MultipleSourcesMediaScanner(final List<SourcePlugin> sourcePlugins) {
        this.sourcePlugins = sourcePlugins;
    }

    public void scan(MediaScannerOptions options, ScanCompletedCallback callback) {
        if (scannerListener != null) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "A scan is already in progress, giving up");
            }
            return;
        }

        scannerListener = new ScannerListener(callback);
        for (SourcePlugin sourcePlugin : sourcePlugins) {
            if (sourcePlugin.getMediaScanner() != null) {
                // register a SourcePlugin as pending scan process so we can track it when is done
                scannerListener.addPendingSource(sourcePlugin);
                boolean started = sourcePlugin.getMediaScanner().scan(options);
                // A plugin whose scanner does not start is removed again, so it never holds up
                // completion.
                if (!started) {
                    scannerListener.removePendingSource(sourcePlugin);
                }
            }
        }
        // Completion is checked only after every plugin has been tried, so an early completion
        // message cannot finish the whole scan while later plugins are still starting. If no
        // scanner started, the callback fires right here. Example: if A returns false and B
        // starts, pending holds only B, and B's SCAN_COMPLETED message empties the list and fires
        // the callback.
        scannerListener.setupCompleted();
    }

    private static class ScannerListener implements BusMessageHandler {

        private final java.util.List<SourcePlugin> pendingSources;
        private final ScanCompletedCallback callback;
        private boolean setupDone;

        public ScannerListener(ScanCompletedCallback callback) {
            pendingSources = new ArrayList<SourcePlugin>();
            this.callback = callback;
            BusService.registerMessageHandler(ScanMessage.class, this);
        }

        public void addPendingSource(SourcePlugin sourcePlugin) {
            synchronized (pendingSources) {
                pendingSources.add(sourcePlugin);
            }
        }

        private void removePendingSource(SourcePlugin sourcePlugin) {
            synchronized (pendingSources) {
                pendingSources.remove(sourcePlugin);
            }
        }

        public void setupCompleted() {
            synchronized (pendingSources) {
                setupDone = true;
            }
            checkScanCompleted();
        }

        @Override
        public void receiveMessage(BusMessage message) {
            // The unchecked cast relies on this handler being registered only for ScanMessage in
            // its constructor.
            ScanMessage scanMessage = (ScanMessage) message;
            // code 1: the scan of a source is completed
            if (scanMessage.getCode() == ScanMessage.SCAN_COMPLETED) {
                synchronized (pendingSources) {
                    pendingSources.remove(scanMessage.getSourcePlugin());
                }

                checkScanCompleted();
            }
        }

        private void checkScanCompleted() {
            boolean scanCompleted;
            synchronized (pendingSources) {
                // Both conditions are read under the same lock used by add, remove and
                // setupCompleted, so the emptiness check sees a consistent list.
                scanCompleted = setupDone && pendingSources.isEmpty();
            }

            if (scanCompleted) {
                scanCompleted();
            }
        }

        public void scanCompleted() {
            // The callback runs on a new thread, so it may still be running after the handler has
            // been unregistered and the static field cleared, which lets a new scan() begin.
            Thread scannerCompletedThread = new Thread(new Runnable() {
                public void run() {
                    if (callback != null) {
                        callback.onScanCompleted();
                    }
                }
            });
            scannerCompletedThread.start();
            BusService.unregisterMessageHandler(ScanMessage.class, this);
            scannerListener = null;
        }

        @Override
        public boolean runOnSeparateThread() {
            return false;
        }
    }

    public interface ScanCompletedCallback {

        void onScanCompleted();
    }
}
