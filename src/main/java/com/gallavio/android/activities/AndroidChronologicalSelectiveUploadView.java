/*
 * A selective-upload page for one chronological media source. The constructor binds the source and
 * subscribes to scan messages on the bus. onCreate starts a scan on a fresh creation and sets the
 * scanning flag, and the empty view shows progress until the completion message for this source
 * arrives. scanCompleted then clears the flag under the shared lock and, on the UI thread,
 * notifies the controller and rebuilds the empty view. onDestroy removes the subscription made in
 * the constructor.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.controller.AndroidChronologicalSelectiveUploadViewController;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.view.SelectiveUploadView;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

/**
 * The selective upload widget of a chronological media source (pictures, videos): on a fresh
 * start it scans the device for the items not in the digital life, keeping the new ones excluded,
 * and shows the excluded items month by month for the user to select.
 */
public abstract class AndroidChronologicalSelectiveUploadView extends AndroidChronologicalSourceView
        implements SelectiveUploadView, BusMessageHandler {

    private static final String TAG_LOG = AndroidChronologicalSelectiveUploadView.class.getSimpleName();

    /**
     * True from the scan's start until its completion message. It is written under lock and read
     * by inflateEmptyView to choose between progress and the placeholder.
     */
    private boolean scanning = false;

    /**
     * @param sourcePluginId the id of the source shown
     */
    protected AndroidChronologicalSelectiveUploadView(int sourcePluginId) {
        super();
        setHasOptionsMenu(true);
        setSourcePlugin(sourcePluginId);
        // Registered here and removed in onDestroy, so a scan message can arrive at any point in
        // between, even before onCreate.
        BusService.registerMessageHandler(ScanMessage.class, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If no plugin was bound for the given id, creation stops here instead of at the cast
        // below.
        if (sourcePlugin == null) {
            throw new IllegalStateException("refreshablePlugin is null");
        }

        // A scan starts only on a fresh creation, so a rotation does not rescan.
        if (savedInstanceState == null) {
            // The cast requires the source to be a MediaSourcePlugin.
            MediaSourcePluginScanner scanner = ((MediaSourcePlugin) sourcePlugin).getMediaScanner();
            // scanCompleted takes the same lock, so a completion handled on another thread cannot
            // run between the scan start and the flag being set.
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
        // Builds the controller that scanCompleted later notifies; getController casts back to
        // this type.
        return new AndroidChronologicalSelectiveUploadViewController(this, globalController);
    }

    @Override
    public AndroidChronologicalSelectiveUploadViewController getController() {
        return (AndroidChronologicalSelectiveUploadViewController) thumbnailsGridViewController;
    }

    @Override
    protected void inflateEmptyView(ViewGroup emptyViewContainer) {
        // While the scan runs, the empty area shows the progress layout, so an empty list is not
        // shown as if there were nothing to select.
        if (scanning) {
            View.inflate(getContainerActivity(), R.layout.vwprogress, emptyViewContainer);
        } else {
            super.inflateEmptyView(emptyViewContainer);

            // Each label is filled only if the inflated placeholder contains it; both texts name
            // the source by its tag.
            TextView tv = (TextView) emptyViewContainer.findViewById(R.id.sourceviewplaceholder_lblTitle);
            if (tv != null) {
                tv.setText(localization.getLanguageWithSource("source_placeholder_selective_upload_title", sourcePlugin.getTag()));
            }
            tv = (TextView) emptyViewContainer.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
            if (tv != null) {
                tv.setText(localization.getLanguageWithSource("source_placeholder_selective_upload_text", sourcePlugin.getTag()));
            }
        }
    }

    /**
     * Offers select all while some items are left to select, select none once all are.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_selectiveupload_source, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // This page is always in selection, so the entry that enters multi-select is removed.
        MenuItem enterMultiselectMenuItem = menu.findItem(R.id.menuid_enter_multiselect);
        if (enterMultiselectMenuItem != null) {
            menu.removeItem(enterMultiselectMenuItem.getItemId());
        }

        MenuItem selectAll = menu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem selectNone = menu.findItem(R.id.menuid_multiselect_selectnone);
        // Needs both menu items and a controller; otherwise the items keep the visibility they
        // were inflated with.
        if ((selectAll != null) && (selectNone != null) && (thumbnailsGridViewController != null)) {
            // Select all shows only when the controller has at least one item; select none starts
            // hidden.
            boolean ready = getController().getMetadataSize() > 0;
            selectAll.setVisible(ready);
            selectNone.setVisible(false);
        }
    }

    @Override
    public void setRefreshInProgress(boolean value) {
        // A selective upload view shows no refresh progress
    }

    public void receiveMessage(BusMessage message) {
        if (message instanceof ScanMessage) {
            ScanMessage sm = (ScanMessage) message;
            // 1: scan completed
            if (sm.getSourcePlugin() == sourcePlugin && sm.getCode() == ScanMessage.SCAN_COMPLETED) {
                scanCompleted();
            }
        }
    }

    public void scanCompleted() {
        Log.trace(TAG_LOG, "scanCompleted");
        synchronized (lock) {
            scanning = false;
            // With no container activity the flag is still cleared, but neither the controller nor
            // the empty view is told.
            Activity act = (Activity) getContainerUiScreen();
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        getController().notifyScanCompleted();
                        updateEmptyView(true);
                    }
                });
            }
        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    @Override
    public void reportSessionToMonitor() {
        // A selective upload view reports no session to the monitor
    }
}
