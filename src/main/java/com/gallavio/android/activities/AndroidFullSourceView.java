/*
 * Lays out one source tab in code as a frame holding four layers. The bottom layer is a vertical
 * pair of grids, sub-folders above items; over it sit a placeholder for an empty source, a
 * floating section label and an opaque overlay that hosts the labels or source selection child
 * fragment. Subclasses choose the plugin with setSourcePlugin and supply the controller through
 * createController. The controller then pushes data through updateMetadata and updateFolders,
 * which read its current cursors and swap them into the adapters on the UI thread. Back presses
 * unwind the overlay fragments first, then the controller, then the label or device filter.
 * Multi-select runs as an AppCompat action mode that is kept in step with the controller's
 * multi-select flag.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.FoldersAdapter;
import com.gallavio.android.activities.adapter.MetadataAdapter;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.Label;
import com.gallavio.android.controller.BusNotifiedActionModeCallback;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.view.FullSourceView;

import java.util.HashMap;

/**
 * The tab of one media source on the home screen: a grid of the source's items (and, when a
 * folder filter is on, a grid of its sub-folders above it), driven by a FullSourceViewController
 * that subclasses create. Shows a placeholder when the source has no item.
 */
public abstract class AndroidFullSourceView extends Fragment implements FullSourceView {

    protected Controller globalController;
    protected Localization localization;
    protected SourcePlugin sourcePlugin;
    protected Monitor monitor;
    protected FullSourceViewController thumbnailsGridViewController;
    /** Guards state shared with background threads (scans, bus messages). */
    protected final Object lock = new Object();

    protected GridView gridView;
    protected GridView foldersGridView;
    protected FrameLayout emptyViewContainer;
    /** Holds the labels and source selection fragments, over the grids. */
    protected FrameLayout overlayContainer;
    /** The month (or other section) of the first item shown, while the grid scrolls. */
    protected TextView sectionView;
    protected MetadataAdapter metadataAdapter;
    protected FoldersAdapter foldersAdapter;

    private ActionMode actionMode;
    /**
     * Until the controller changes them, updateMetadata shows items, while updateFolders hands the
     * folders adapter a null cursor and hides the folders grid.
     */
    private boolean metadataActive = true;
    private boolean foldersActive = false;
    private boolean searchBarActive = false;
    /**
     * labelsFragment is non-null only while it is attached. sourceSelectionFragment may stay
     * attached but hidden, so that back from a device can show it again.
     */
    private Fragment labelsFragment;
    private Fragment sourceSelectionFragment;

    public AndroidFullSourceView() {
        globalController = Controller.getInstance();
        localization = globalController.getLocalization();
    }

    /**
     * Binds the view to the source plugin with the given id.
     */
    protected void setSourcePlugin(int sourcePluginId) {
        // Must be called before onCreateView, which checks the plugin's type to decide whether the
        // grids get adapters at all.
        sourcePlugin = globalController.getSourcePluginManager().getSourcePlugin(sourcePluginId);
    }

    /**
     * Creates the controller of this view.
     */
    protected abstract FullSourceViewController createController();

    /**
     * The section factory of the metadata grid; null for a grid without sections.
     */
    protected MetadataAdapter.MetadataSectionFactory createMetadataSectionFactory() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created only when missing, so a controller a subclass has already set is kept.
        if (thumbnailsGridViewController == null) {
            thumbnailsGridViewController = createController();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getContainerActivity();
        FrameLayout root = new FrameLayout(activity);

        LinearLayout grids = new LinearLayout(activity);
        grids.setOrientation(LinearLayout.VERTICAL);
        foldersGridView = new GridView(activity);
        foldersGridView.setNumColumns(GridView.AUTO_FIT);
        // Folder columns are 120 density-independent pixels wide, converted by the display
        // density; at density 3.0 that gives 360 pixels.
        foldersGridView.setColumnWidth((int) (120 * activity.getResources().getDisplayMetrics().density));
        foldersGridView.setVisibility(View.GONE);
        // The folders grid wraps its content above; the items grid takes the remaining height
        // through weight 1.
        grids.addView(foldersGridView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gridView = new GridView(activity);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth(activity.getResources().getDimensionPixelSize(R.dimen.common_thumbnail_max_width));
        grids.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(grids);

        // Added after the grids, so the placeholder draws over them when visible.
        emptyViewContainer = new FrameLayout(activity);
        emptyViewContainer.setVisibility(View.GONE);
        root.addView(emptyViewContainer);

        sectionView = new TextView(activity);
        sectionView.setId(R.id.fullsourceview_lblsection);
        sectionView.setBackgroundResource(R.color.info_bar_background);
        // The padding is 8 density-independent pixels on each side, which is 24 pixels at density
        // 3.0.
        int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        sectionView.setPadding(padding, padding, padding, padding);
        sectionView.setVisibility(View.GONE);
        root.addView(sectionView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        overlayContainer = new FrameLayout(activity);
        overlayContainer.setId(R.id.fullsourceview_overlay);
        // The overlay is opaque white and clickable, so it hides the grids below and keeps taps
        // from reaching them.
        overlayContainer.setBackgroundColor(0xffffffff);
        overlayContainer.setClickable(true);
        overlayContainer.setVisibility(View.GONE);
        root.addView(overlayContainer);

        if (sourcePlugin instanceof MediaSourcePlugin) {
            MediaSourcePlugin mediaSourcePlugin = (MediaSourcePlugin) sourcePlugin;
            MetadataAdapter.MetadataSectionFactory sectionFactory = createMetadataSectionFactory();
            // Only a MediaSourcePlugin gets adapters. For any other plugin both grids stay without
            // adapters, and the cursor swaps below have nothing to update.
            metadataAdapter = mediaSourcePlugin.createMetadataAdapter(activity,
                    thumbnailsGridViewController.createThumbnailViewFactory(),
                    thumbnailsGridViewController, thumbnailsGridViewController.getDataTable(),
                    sectionFactory);
            gridView.setAdapter(metadataAdapter);
            if (sectionFactory != null) {
                // SectionViewUpdater follows the grid's fast scroller, which exists only when enabled
                gridView.setFastScrollEnabled(true);
                SectionViewUpdater sectionViewUpdater = new SectionViewUpdater(sectionView, metadataAdapter);
                gridView.setOnScrollListener(sectionViewUpdater);
                gridView.setOnTouchListener(sectionViewUpdater);
            }
            FoldersPlugin foldersPlugin = globalController.getSourcePluginManager().getFoldersSource();
            // The folders grid gets an adapter only when a folders source exists; otherwise
            // updateFolders only changes the grid's visibility.
            if (foldersPlugin != null) {
                foldersAdapter = mediaSourcePlugin.createFoldersAdapter(activity,
                        thumbnailsGridViewController, thumbnailsGridViewController,
                        foldersPlugin.getFolders().getTable());
                foldersGridView.setAdapter(foldersAdapter);
            }
        }
        // Runs last, once the adapters are attached to the grids.
        thumbnailsGridViewController.initView();
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, android.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item id ties this entry to the check in onOptionsItemSelected.
        menu.add(Menu.NONE, R.id.menuid_enter_multiselect, Menu.NONE, localization.getLanguage("menu_enter_multiselect"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuid_enter_multiselect) {
            // Ending the action mode, through onDestroyActionMode below, switches multi-select off
            // again.
            thumbnailsGridViewController.setMultiSelectEnabled(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the placeholder shown when the source has no item.
     */
    protected void inflateEmptyView(ViewGroup emptyViewContainer) {
        // The placeholder's title and text are looked up with the source's tag, so each source
        // gets its own wording.
        View.inflate(getContainerActivity(), R.layout.vwsourceviewplaceholder, emptyViewContainer);
        String tag = sourcePlugin.getTag();
        ((TextView) emptyViewContainer.findViewById(R.id.sourceviewplaceholder_lblTitle))
                .setText(localization.getLanguageWithSource("placeholder_empty_view", tag));
        ((TextView) emptyViewContainer.findViewById(R.id.sourceviewplaceholder_lblPlaceholder))
                .setText(localization.getLanguageWithSource("source_placeholder_text", tag));
    }

    @Override
    public void updateEmptyView(final boolean visible) {
        runOnUIThread(new Runnable() {
            public void run() {
                if (emptyViewContainer == null) {
                    return;
                }
                boolean empty = metadataAdapter == null || metadataAdapter.getCount() == 0;
                // The placeholder appears only when nothing is filtered, so a filter without
                // matches leaves an empty grid instead of the empty-source text. The container is
                // cleared before each inflation, so repeated calls do not stack placeholders.
                if (visible && empty && !thumbnailsGridViewController.isFiltered()) {
                    emptyViewContainer.removeAllViews();
                    inflateEmptyView(emptyViewContainer);
                    emptyViewContainer.setVisibility(View.VISIBLE);
                } else {
                    emptyViewContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void updateMetadata(Object metadata) {
        runOnUIThread(new Runnable() {
            public void run() {
                if (metadataAdapter != null) {
                    // The controller's current cursor, not the one passed: a later one may have
                    // been shown already, and showing this one would close it under the controller
                    metadataAdapter.changeCursor(metadataActive
                            ? (Cursor) thumbnailsGridViewController.getMetadata() : null);
                }
                // Runs even without an adapter; a missing adapter counts as empty.
                updateEmptyView(true);
            }
        });
    }

    @Override
    public void updateFolders(Object foldersData) {
        runOnUIThread(new Runnable() {
            public void run() {
                // The controller's current cursor, as for the metadata
                Object current = thumbnailsGridViewController.getFoldersData();
                if (foldersAdapter != null) {
                    // While folders are inactive, the adapter gets a null cursor.
                    foldersAdapter.changeCursor(foldersActive ? (Cursor) current : null);
                }
                if (foldersGridView != null) {
                    // The folders grid shows only when folders are active and the controller has
                    // folder data; active with null data keeps it hidden.
                    foldersGridView.setVisibility(foldersActive && current != null ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    public void setMetadataActive(boolean state) {
        metadataActive = state;
    }

    @Override
    public void setFoldersActive(boolean state) {
        foldersActive = state;
    }

    /**
     * Starts (or ends) the action mode that goes with the multi-selection of items.
     */
    public void setActionModeStarted(boolean started) {
        Activity activity = getContainerActivity();
        // A mode is started only once, and only when the host is an AppCompatActivity; under any
        // other host, multi-select runs without an action mode.
        if (started && actionMode == null && activity instanceof AppCompatActivity) {
            actionMode = ((AppCompatActivity) activity).startSupportActionMode(new BusNotifiedActionModeCallback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    super.onCreateActionMode(mode, menu);
                    mode.getMenuInflater().inflate(R.menu.menu_fullsourceview_actionmode, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    ((AndroidChronologicalFullViewController) thumbnailsGridViewController).prepareActionMenu(menu);
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return ((AndroidChronologicalFullViewController) thumbnailsGridViewController)
                            .actionItemClicked(item.getItemId());
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    super.onDestroyActionMode(mode);
                    // Also runs when the user closes the mode. Clearing the field and switching
                    // multi-select off keeps the controller and the mode in step.
                    actionMode = null;
                    thumbnailsGridViewController.setMultiSelectEnabled(false);
                }
            });
        } else if (!started && actionMode != null) {
            // The field is cleared before finish, so a call back into this method while
            // onDestroyActionMode runs finds no mode and does nothing.
            ActionMode mode = actionMode;
            actionMode = null;
            mode.finish();
        }
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    @Override
    public FullSourceViewController getController() {
        return thumbnailsGridViewController;
    }

    @Override
    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return sourcePlugin;
    }

    @Override
    public void setRefreshInProgress(boolean state) {
        // The sync indicator of the main screen shows refreshes
    }

    public Activity getContainerActivity() {
        return getActivity();
    }

    @Override
    public Object getContainerUiScreen() {
        return getActivity();
    }

    @Override
    public void runOnUIThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public void destroy() {
        // Any action mode ends first, then the controller is torn down, and finally both adapters
        // release their cursors.
        setActionModeStarted(false);
        if (thumbnailsGridViewController != null) {
            thumbnailsGridViewController.onDestroy();
        }
        if (metadataAdapter != null) {
            metadataAdapter.changeCursor(null);
        }
        if (foldersAdapter != null) {
            foldersAdapter.changeCursor(null);
        }
    }

    @Override
    public void pause() {
        if (thumbnailsGridViewController != null) {
            thumbnailsGridViewController.onPause();
        }
    }

    @Override
    public void resume() {
        if (thumbnailsGridViewController != null) {
            thumbnailsGridViewController.onResume(this);
        }
    }

    // ----------------------------------------------------------- search

    @Override
    public boolean isSearchExpanded() {
        return searchBarActive;
    }

    /**
     * Back closes the labels or source selection list first; back from the items of a label
     * brings the labels back, and back from the root of a device the source selection.
     */
    @Override
    public boolean onBackPressed() {
        if (labelsFragment != null) {
            removeLabelsFragment();
            return true;
        }
        // Only a visible source selection is closed here; a hidden one is kept for the device case
        // at the end.
        if (sourceSelectionFragment != null && !sourceSelectionFragment.isHidden()) {
            removeSourceSelectionFragment();
            return true;
        }
        // The controller handles back before any filter is cancelled, for example to leave a
        // sub-folder.
        if (thumbnailsGridViewController != null && thumbnailsGridViewController.backPressed()) {
            return true;
        }
        // Back from a label's items cancels the label filter and reopens the labels list.
        if (thumbnailsGridViewController.isFilteredByLabel()) {
            thumbnailsGridViewController.cancelFilterByLabel();
            showLabelsFragment();
            return true;
        }
        // Back from a device returns to the source selection only when one is kept, meaning the
        // device was picked from it.
        if (sourceSelectionFragment != null && thumbnailsGridViewController.isFilteredByDevice()) {
            thumbnailsGridViewController.cancelFilter();
            showSourceSelectionFragment();
            return true;
        }
        return false;
    }

    @Override
    public void hideGridToStartSearch(boolean animated) {
        gridView.setVisibility(View.GONE);
    }

    @Override
    public void loadGridOrSearchView(boolean animate) {
        gridView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean searchPressed() {
        return thumbnailsGridViewController.onSearchPressed();
    }

    @Override
    public void setSearchBarActive(boolean active) {
        searchBarActive = active;
    }

    @Override
    public String getSearchFromFilter() {
        return null;
    }

    @Override
    public void setShowFilterUI(boolean updatedShowFilterUI) {
        // This view has no filter bar
    }

    // ----------------------------------------------------------- monitor

    @Override
    public void reportToMonitor(String event) {
        reportToMonitor(event, null);
    }

    @Override
    public void reportToMonitor(String event, HashMap<String, String> attributes) {
        // Nothing is sent unless the monitor framework is enabled and the user allows it. The
        // monitor is created on the first allowed event and reused afterwards.
        if (!globalController.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            return;
        }
        if (monitor == null) {
            monitor = new MonitorHelper(AppInitializer.i(getContainerActivity()).getCustomization()).getMonitor();
        }
        Bundle extras = null;
        // Each attribute becomes a string extra of the same key; null attributes send the event
        // without extras.
        if (attributes != null) {
            extras = new Bundle();
            for (String key : attributes.keySet()) {
                extras.putString(key, attributes.get(key));
            }
        }
        monitor.sendEvent(getContainerActivity(), event, extras);
    }

    // ----------------------------------------------------------- labels, source selection

    /**
     * Shows the list of the source's labels (sets, albums, playlists) over the grid; picking one
     * filters the grid by it.
     */
    public void showLabelsFragment() {
        // The two overlays never show together: showing one removes the other first.
        removeSourceSelectionFragment();
        if (labelsFragment == null) {
            labelsFragment = LabelsFragment.newInstance(sourcePlugin.getId());
            // commitNowAllowingStateLoss attaches the fragment synchronously, so it is in place
            // when the overlay becomes visible, and it runs even after the activity's state has
            // been saved.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fullsourceview_overlay, labelsFragment).commitNowAllowingStateLoss();
        }
        overlayContainer.setVisibility(View.VISIBLE);
    }

    public void removeLabelsFragment() {
        if (labelsFragment != null) {
            getChildFragmentManager().beginTransaction().remove(labelsFragment).commitNowAllowingStateLoss();
            labelsFragment = null;
        }
        updateOverlayVisibility();
    }

    /**
     * Shows the list of the devices the user's items came from over the grid; picking one shows
     * the folders of that device.
     */
    public void showSourceSelectionFragment() {
        removeLabelsFragment();
        if (sourceSelectionFragment == null) {
            sourceSelectionFragment = SourceSelectionFragment.newInstance(sourcePlugin.getId());
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fullsourceview_overlay, sourceSelectionFragment).commitNowAllowingStateLoss();
        } else {
            // A kept but hidden selection is shown again rather than rebuilt, so its state
            // survives.
            getChildFragmentManager().beginTransaction().show(sourceSelectionFragment).commitNowAllowingStateLoss();
        }
        overlayContainer.setVisibility(View.VISIBLE);
    }

    public void removeSourceSelectionFragment() {
        if (sourceSelectionFragment != null) {
            getChildFragmentManager().beginTransaction().remove(sourceSelectionFragment)
                    .commitNowAllowingStateLoss();
            sourceSelectionFragment = null;
        }
        updateOverlayVisibility();
    }

    /**
     * Hides the source selection but keeps it, so that back from the chosen device shows it again.
     */
    public void hideSourceSelectionFragment() {
        if (sourceSelectionFragment != null) {
            getChildFragmentManager().beginTransaction().hide(sourceSelectionFragment).commitNowAllowingStateLoss();
        }
        updateOverlayVisibility();
    }

    private void updateOverlayVisibility() {
        if (overlayContainer != null) {
            // The overlay stays visible while the labels list is attached, or while the source
            // selection is attached and not hidden.
            boolean shown = labelsFragment != null
                    || (sourceSelectionFragment != null && !sourceSelectionFragment.isHidden());
            overlayContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    public Fragment getLabelsFragment() {
        return labelsFragment;
    }

    public Fragment getSourceSelectionFragment() {
        return sourceSelectionFragment;
    }

    /**
     * Called by the labels list: the grid now shows the items of the label.
     */
    void labelSelected(Label label) {
        // The labels list is removed rather than hidden, because back from the label's items
        // builds it again through showLabelsFragment.
        removeLabelsFragment();
        thumbnailsGridViewController.filter(label);
    }

    /**
     * Called by the source selection: the grid now shows the folders of the device.
     */
    void deviceSelected(Device device) {
        // The selection is only hidden, so onBackPressed can show it again after cancelling the
        // device filter.
        hideSourceSelectionFragment();
        thumbnailsGridViewController.filter(device);
    }

    /**
     * Called by the source selection: the grid now shows the items imported from the service.
     */
    void serviceSelected(Service service) {
        hideSourceSelectionFragment();
        // As with a device, the selection is kept hidden behind the service's items.
        thumbnailsGridViewController.filter(service);
    }

    /**
     * The service the view is filtered by, or null.
     */
    public Service getService() {
        // Returns null before a controller exists.
        return thumbnailsGridViewController != null ? thumbnailsGridViewController.getServiceFilter() : null;
    }
}
