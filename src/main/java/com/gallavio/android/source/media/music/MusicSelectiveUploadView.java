/*
 * Shows the music list for selective upload. On a fresh creation it starts a media scan and shows
 * a progress view while the scan runs. When a SCAN_COMPLETED bus message for its own plugin
 * arrives, it tells the controller and redraws the empty view with selective-upload wording. The
 * scanning flag is written under lock in both onCreate and scanCompleted. The bus handler
 * registered in the constructor is removed in onDestroy.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.view.SelectiveUploadView;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

public class MusicSelectiveUploadView extends MusicFullView implements SelectiveUploadView, BusMessageHandler {
    private static final String TAG_LOG = MusicSelectiveUploadView.class.getSimpleName();

    /**
     * Set to true when onCreate starts the scan and back to false in scanCompleted.
     * inflateEmptyView reads it to choose between the progress layout and the placeholder.
     */
    private boolean scanning = false;

    public MusicSelectiveUploadView() {
        super();
        setHasOptionsMenu(true);

        setSourcePlugin(SourcePluginManager.MUSIC_ID);
        // Registered in the constructor, before onCreate, so scan messages are caught from the
        // start. It is unregistered in onDestroy.
        BusService.registerMessageHandler(ScanMessage.class, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (sourcePlugin == null) {
            throw new IllegalStateException("refreshablePlugin is null");
        }

        // A null saved state means a fresh creation. A recreated fragment does not scan again, and
        // scanning keeps its default of false.
        boolean firstRun = (savedInstanceState == null);

        if (firstRun) {
            // The cast requires the music plugin to be a MediaSourcePlugin.
            MediaSourcePluginScanner scanner = ((MediaSourcePlugin)sourcePlugin).getMediaScanner();

            // If the completion message is delivered on another thread, scanCompleted waits for
            // this lock until scanning has been set, so it cannot clear the flag before it is
            // raised.
            synchronized (lock) {
                MediaScannerOptions options = new MediaScannerOptions();
                options.scanFromMediaProvider = true;
                options.fallbackToFileSystem = true;
                options.excludeAllNewItems = true;
                options.checkExcludedMetadataIntegrity = true;

                scanner.scan(options);
                scanning = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        BusService.unregisterMessageHandler(ScanMessage.class, this);
        super.onDestroy();
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidMusicSelectiveUploadViewController(this, globalController);
    }

    @Override
    public AndroidMusicSelectiveUploadViewController getController() {
        // The cast holds because createController returns this controller type.
        return (AndroidMusicSelectiveUploadViewController)thumbnailsGridViewController;
    }

    @Override
    protected void inflateEmptyView(ViewGroup emptyViewContainer) {
        // While a scan runs, the empty area shows a progress layout instead of the placeholder
        // text.
        if (scanning) {
            View.inflate(getContainerActivity(), R.layout.vwprogress, emptyViewContainer);
        } else {
            super.inflateEmptyView(emptyViewContainer);

            TextView tv = (TextView)emptyViewContainer.findViewById(R.id.sourceviewplaceholder_lblTitle);
            if (tv != null) {
                // Each text is replaced only if the inflated placeholder has that view, and both
                // strings are formatted with the plugin tag.
                tv.setText(localization.getLanguageWithSource("source_placeholder_selective_upload_title", sourcePlugin.getTag()));
            }
            tv = (TextView)emptyViewContainer.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
            if (tv != null) {
                tv.setText(localization.getLanguageWithSource("source_placeholder_selective_upload_text", sourcePlugin.getTag()));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Load selective upload menu from XML
        inflater.inflate(R.menu.menu_selectiveupload_source, menu);

        // Now load other menu items
        super.onCreateOptionsMenu(menu, inflater);

        // Remove the enter multiselect menu item
        MenuItem enterMultiselectMenuItem = menu.findItem(R.id.menuid_enter_multiselect);
        if (enterMultiselectMenuItem != null) {
            menu.removeItem(enterMultiselectMenuItem.getItemId());
        }

        MenuItem selectAll = menu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem selectNone = menu.findItem(R.id.menuid_multiselect_selectnone);

        if ((selectAll != null) && (selectNone != null)) {
            if (thumbnailsGridViewController != null) {
                // For select all/none tiles, set to not visible if there are no
                // items to select
                boolean ready = (getController().getMetadataSize() > 0);
                if (ready) {
                    selectAll.setVisible(true);
                    selectNone.setVisible(false);
                } else {
                    selectAll.setVisible(false);
                    selectNone.setVisible(false);
                }
            }
        }
    }

    @Override
    public void setRefreshInProgress(boolean value) {
        // do nothing
    }

    // ---------------------------------------- Generic scanner handling
    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof ScanMessage) {
            ScanMessage sm = (ScanMessage)message;
            // The plugin is compared by reference, so scans for other plugins, and codes other
            // than SCAN_COMPLETED, are ignored.
            if (sm.getSourcePlugin() == sourcePlugin) {
                switch (sm.getCode()) {
                    // Scan completed
                    case ScanMessage.SCAN_COMPLETED:
                        scanCompleted();
                        break;
                }
            }
        }
    }

    public void scanCompleted() {
        Log.trace(TAG_LOG, "scanCompleted");

        synchronized(lock) {
            scanning = false;
            // With no container screen, the flag is still cleared but the controller and empty
            // view are not refreshed.
            Activity act = (Activity)getContainerUiScreen();
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        ((SelectiveUploadViewController)thumbnailsGridViewController).notifyScanCompleted();
                        // This redraws the empty view now that scanning is false, which swaps the
                        // progress layout for the placeholder.
                        updateEmptyView(true);
                    }
                });
            }
        }
    }

    /**
     * No need to run on separate thread
     */
    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    @Override
    public void reportSessionToMonitor() {
        // Selective view should not report this information to the monitor
    }
}
