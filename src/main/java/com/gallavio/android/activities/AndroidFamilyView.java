/*
 * Builds the family tab as a vertical stack: a pending-invitation banner, a button to the members
 * screen, and a grid of the family's shared items with a placeholder over it when the grid is
 * empty. The grid's cursor comes from the family plugin's ordered view, filtered by the
 * controller's search. AndroidFamilyViewController routes every update and reload to loadItems,
 * which swaps the cursor on the UI thread. Each item's thumbnail view comes from the source plugin
 * of its item type, while binding always goes through the one controller. The controller is
 * created in onCreate, so it exists before onCreateView calls initView and the first load.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.digicel.space.R;
import com.gallavio.android.activities.adapter.FamilyAdapter;
import com.gallavio.android.controller.AndroidFamilyJoinerController;
import com.gallavio.android.controller.FamilyQueryResultProvider;
import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyViewController;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.family.FamilyView;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewBinderProvider;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The family hub tab of the home screen (widget id 1024): the banner of a pending family
 * invitation (AndroidFamilyJoinerController), the way to the family members (screen 34) and the
 * grid of the items shared in the family, each shown with the thumbnail view of the source of
 * its media type.
 */
public class AndroidFamilyView extends Fragment implements FamilyView, ThumbnailsGridView {

    /**
     * Both final fields are resolved in the constructor, so the fragment can only be built once
     * the Controller singleton and its plugin manager are available.
     */
    private final Controller globalController;
    private final FamilyPlugin familyPlugin;
    private AndroidFamilyViewController familyViewController;

    private GridView gridView;
    private FamilyAdapter adapter;
    private View emptyView;
    private AndroidFamilyJoinerController familyJoinerController;

    public AndroidFamilyView() {
        globalController = Controller.getInstance();
        familyPlugin = globalController.getSourcePluginManager().getFamilyPlugin();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so it survives a recreation of the
        // fragment's view. Its constructor registers the bus listener that onDestroy unregisters.
        familyViewController = new AndroidFamilyViewController(this, globalController);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // The banner layout is inflated first, so it sits at the top;
        // AndroidFamilyJoinerController.from later finds its views under root.
        root.addView(inflater.inflate(R.layout.vwfamilyjoinerwidget, root, false));
        Button members = new Button(activity);
        members.setId(R.id.family_view_members);
        members.setText(globalController.getLocalization().getLanguage("family_members_show"));
        members.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The hosting activity must implement Screen, as the cast assumes here and in the
                // other casts of this method.
                globalController.getDisplayManager().showScreenFromParent(
                        Controller.SHOW_FAMILY_MEMBERS_SCREEN_ID, (Screen) activity);
            }
        });
        root.addView(members);
        ViewGroup grid = new android.widget.FrameLayout(activity);
        // A height of 0 with weight 1 lets the grid frame take all the height left under the
        // banner and the button.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        gridView = new GridView(activity);
        gridView.setNumColumns(GridView.AUTO_FIT);
        // With AUTO_FIT and a fixed column width, the number of columns follows the grid width.
        // For example, a 1080-pixel-wide grid with 300-pixel columns gets 3 columns.
        gridView.setColumnWidth(activity.getResources().getDimensionPixelSize(R.dimen.common_thumbnail_max_width));
        grid.addView(gridView);
        // The placeholder shares the frame with the grid and starts hidden; updateEmptyView shows
        // or hides it.
        emptyView = inflater.inflate(R.layout.vwsourceviewplaceholder, grid, false);
        emptyView.setVisibility(View.GONE);
        grid.addView(emptyView);
        familyJoinerController = AndroidFamilyJoinerController.from(root, (Screen) activity);

        ThumbnailViewFactoryProvider factoryProvider = new ThumbnailViewFactoryProvider() {
            public ThumbnailViewFactory getThumbnailViewFactoryForType(String itemType) {
                // The source plugin is looked up once per requested type, and each created view
                // then uses that plugin's detailed thumbnail factory.
                final SourcePlugin source = globalController.getSourcePluginManager().getSource(itemType);
                return new ThumbnailViewFactory() {
                    public ThumbnailView createThumbnailView() {
                        return source.getThumbnailViewFactory().createDetailedThumbnailView((Screen) activity);
                    }
                };
            }
        };
        ThumbnailViewBinderProvider binderProvider = new ThumbnailViewBinderProvider() {
            public ThumbnailViewBinder getThumbnailViewBinderForType(String itemType) {
                // Every item type is bound by the same controller, so only view creation differs
                // by type.
                return familyViewController;
            }
        };
        adapter = new FamilyAdapter(activity.getApplicationContext(), factoryProvider, binderProvider, null, true);
        gridView.setAdapter(adapter);
        familyViewController.initView();
        // The first load runs here, after the adapter is attached, because loadItems does nothing
        // to the grid while adapter is null.
        familyViewController.reloadDataSetAndUpdateView();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        resume();
    }

    @Override
    public void onPause() {
        pause();
        super.onPause();
    }

    /**
     * Shows the family items matching the current search.
     */
    private void loadItems() {
        // Only the _id and media_type columns are requested. The query runs on the calling thread,
        // and only the cursor swap is posted to the UI thread.
        QueryResult qr = familyPlugin.createFamilyOrderedView().getItems(
                new String[] { "_id", "media_type" }, familyViewController.getSearchFilter());
        // A result that is not a CursorQueryResult gives a null cursor. That empties the grid, and
        // updateEmptyView then shows the placeholder.
        final Cursor cursor = qr instanceof CursorQueryResult ? ((CursorQueryResult) qr).getCursor() : null;
        runOnUIThread(new Runnable() {
            public void run() {
                if (adapter != null) {
                    adapter.changeCursor(cursor);
                    // Called after the swap, so the placeholder decision counts the rows of the
                    // new cursor.
                    updateEmptyView(true);
                }
            }
        });
    }

    @Override
    public void reportSessionToMonitor() {
        Bundle extras = new Bundle();
        extras.putString(MonitorReporter.Extra.ITEM.toString(), familyPlugin.getTag());
        MonitorReporter.reportActivityResume(getActivity(),
                MonitorReporter.ActivityOverride.SourceScreen.toString(), extras);
    }

    @Override
    public FamilyPlugin getFamilyPlugin() {
        return familyPlugin;
    }

    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return familyPlugin;
    }

    @Override
    public void setRefreshInProgress(boolean state) {
        // The sync indicator of the main screen shows refreshes
    }

    @Override
    public Object getContainerUiScreen() {
        return getActivity();
    }

    @Override
    public void destroy() {
        if (familyViewController != null) {
            // The controller is torn down first; its onDestroy also unregisters its bus listener,
            // so no further reload arrives.
            familyViewController.onDestroy();
        }
        if (adapter != null) {
            // Setting a null cursor detaches the last query result from the grid.
            adapter.changeCursor(null);
        }
    }

    @Override
    public void pause() {
        if (familyViewController != null) {
            familyViewController.onPause();
        }
    }

    @Override
    public void resume() {
        // Both calls are guarded: the controller exists only after onCreate, and the joiner
        // controller only after onCreateView.
        if (familyViewController != null) {
            familyViewController.onResume(this);
        }
        if (familyJoinerController != null) {
            // A family invitation the app was opened with is offered here
            familyJoinerController.handleInvite(FamilyHelper.getInstance().getPendingFamilyInviteToken());
        }
    }

    @Override
    public boolean isSearchExpanded() {
        return false;
    }

    @Override
    public void updateEmptyView(final boolean visible) {
        runOnUIThread(new Runnable() {
            public void run() {
                if (emptyView != null) {
                    // With no adapter yet, the grid counts as empty. The placeholder appears only
                    // when the caller asks for it and there is nothing to show.
                    boolean empty = adapter == null || adapter.getCount() == 0;
                    emptyView.setVisibility(visible && empty ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        return familyViewController.backPressed();
    }

    @Override
    public void hideGridToStartSearch(boolean animated) {
        // The family tab has no search view of its own; starting a search only hides the grid, and
        // loadGridOrSearchView shows it again.
        gridView.setVisibility(View.GONE);
    }

    @Override
    public void loadGridOrSearchView(boolean animate) {
        gridView.setVisibility(View.VISIBLE);
    }

    @Override
    public ThumbnailsGridViewController getController() {
        return familyViewController;
    }

    @Override
    public boolean searchPressed() {
        return familyViewController.onSearchPressed();
    }

    @Override
    public void setSearchBarActive(boolean active) {
    }

    @Override
    public String getSearchFromFilter() {
        return null;
    }

    @Override
    public void runOnUIThread(Runnable runnable) {
        // getActivity returns null while the fragment is detached. The runnable is then dropped,
        // so a load that finishes after detachment changes nothing.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public void setShowFilterUI(boolean updatedShowFilterUI) {
    }

    /**
     * The family controller on Android: items are opened through a FamilyQueryResultProvider
     * and every data change reloads the grid.
     */
    private class AndroidFamilyViewController extends FamilyViewController {

        /**
         * registerBusListenerIfNeeded here pairs with unregisterBusListener in onDestroy below,
         * tying the listener to the controller's lifetime.
         */
        AndroidFamilyViewController(AndroidFamilyView view, Controller controller) {
            super(view, controller);
            registerBusListenerIfNeeded();
        }

        @Override
        protected QueryResultProvider getQueryResultProvider() {
            // A new provider is returned on each call, so nothing about opened items is shared
            // between calls.
            return new FamilyQueryResultProvider();
        }

        @Override
        protected void updateView() {
            // Both updateView and reloadDataSetAndUpdateView rerun the full query through
            // loadItems; there is no incremental update.
            loadItems();
        }

        @Override
        public void reloadDataSetAndUpdateView() {
            loadItems();
        }

        @Override
        public void updateActionBarTitle() {
        }

        @Override
        protected boolean updateActionBarActions() {
            return false;
        }

        @Override
        public List<String> filtersAvailable(Service service) {
            // Empty filter lists and a null service filter give the family tab no service filter
            // choices.
            return new ArrayList<String>();
        }

        @Override
        public List<String> getLocalizedFilters(Service service) {
            return new ArrayList<String>();
        }

        @Override
        public Service getServiceFilter() {
            return null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            unregisterBusListener();
        }
    }
}
