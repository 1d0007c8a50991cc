/*
 * Runs the home screen activity: it builds the drawer, creates the AndroidMainScreenController,
 * registers it with the app controller and passes every lifecycle event on to it. The controller
 * calls back through the MainScreen methods. Those that change views post the change with
 * runOnUiThread, so they may be called from any thread. The action bar menu is rebuilt on each
 * invalidation from the pendingError flag, the sources that offer selective upload and the tab
 * shown. Menu and drawer taps both reach onOptionsItemSelected, which matches the id against fixed
 * ids first and then against source plugin ids.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ExpandableMenuAdapter;
import com.gallavio.android.activities.view.MenuAccountView;
import com.gallavio.android.activities.view.NavigationList;
import com.gallavio.android.activities.view.OperationView;
import com.gallavio.android.controller.AndroidMainScreenController;
import com.gallavio.android.controller.UnsupportedClientActionDialogController;
import com.gallavio.android.source.pim.PimView;
import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.controller.AccountSettingsStorageController;
import com.gallavio.client.controller.AccountStorageController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.engine.ClientActionFactory;
import com.gallavio.client.engine.ClientActionHandlerFactory;
import com.gallavio.client.engine.ClientActionUrlManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.MainScreen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.RefreshablePluginView;
import com.gallavio.util.Log;

import java.net.URI;
import java.util.Vector;

/**
 * The home screen (screen id 4): a drawer with the account, the sources and the other links,
 * and the tab of the chosen source (all sources, one source, family) in the middle. The tabs
 * and all decisions are in the AndroidMainScreenController; this activity shows them.
 */
public class AndroidMainScreen extends BasicActivity implements MainScreen {

    private static final String TAG_LOG = AndroidMainScreen.class.getSimpleName();

    /**
     * Ids of the two action bar items added in code; the pending error id is also how a tap on the
     * warning icon is recognized.
     */
    private static final int MENU_PENDING_ERROR_ID = R.id.menuid_mainscreen_pending_error;
    private static final int MENU_REFRESH_ID = R.id.menuid_mainscreen_refresh;

    /**
     * The app-wide controller from AppInitializer; the drawer helper and the screen controller
     * built in onCreate use it too.
     */
    private Controller controller;
    /**
     * Set in onCreate and registered with the app controller; nearly every method below uses it
     * without a null check, so they run only after onCreate.
     */
    private AndroidMainScreenController mainScreenController;

    private DrawerLayout drawerLayout;
    private NavigationList navigationList;
    private ExpandableMenuAdapter menuAdapter;
    private SlidingMenuHelper slidingMenuHelper;
    private ProgressBar syncProgress;
    private TextView balloonHelp;

    /**
     * Whether the action bar carries the warning item; only setPendingError changes it, and the
     * menu is rebuilt only when the value flips.
     */
    private boolean pendingError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = AppInitializer.i(this).getController();

        setContentView(R.layout.act_main_screen);
        drawerLayout = (DrawerLayout) findViewById(R.id.mainscreen_drawer_layout);
        navigationList = (NavigationList) findViewById(R.id.mainscreen_navigation_list);
        syncProgress = (ProgressBar) findViewById(R.id.mainscreen_sync_progress);
        balloonHelp = (TextView) findViewById(R.id.mainscreen_balloon_help);
        // A tap hides the balloon at once, then reports the dismissal to the screen controller.
        balloonHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideBalloonHelp(true);
                mainScreenController.balloonHelpDismissed();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The screen controller gets this activity both as the screen and as the context. It is
        // built before the drawer wiring because the account view below is handed it here.
        mainScreenController = new AndroidMainScreenController(this, controller, this);
        controller.setMainScreenController(mainScreenController);

        // The drawer menu
        ExpandableListView listView = navigationList.getListView();
        // SlidingMenuHelper builds the drawer entries from the source plugins and takes the group
        // clicks, child clicks and group expansions; the adapter only draws its menu.
        slidingMenuHelper = new SlidingMenuHelper(this, listView, controller.getSourcePluginManager());
        menuAdapter = new ExpandableMenuAdapter(this, slidingMenuHelper.getMenu());
        listView.setAdapter(menuAdapter);
        listView.setOnGroupClickListener(slidingMenuHelper);
        listView.setOnChildClickListener(slidingMenuHelper);
        listView.setOnGroupExpandListener(slidingMenuHelper);

        MenuAccountView accountView = navigationList.getAccountView();
        accountView.setMainScreenCtrl(mainScreenController);
        // The operation row stays hidden until updateOperations gets a text to show.
        navigationList.getOperationView().setVisibility(View.GONE);

        // Each time the drawer opens, the account header is redrawn, a fresh quota is fetched in
        // the background and the operation state is updated. The drawer's contents are therefore
        // current whenever it becomes visible.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                updateAccountView();
                loadQuota();
                mainScreenController.updateOperationsState(true);
            }
        });

        // Tab state is restored before initScreen, which is told whether this is a first start (no
        // saved bundle) or a re-creation.
        mainScreenController.restoreTabsState(savedInstanceState);
        mainScreenController.initScreen(savedInstanceState == null);
        // The connectivity and cast bars start listening and show the current state
        mainScreenController.getNotificationBarController();

        // A link the activity was started with is handled here; links sent to the existing
        // activity come through onNewIntent.
        handleClientAction(getIntent().getData());
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        handleClientAction(intent.getData());
    }

    /**
     * Runs the command of a client-action link (e.g. a family invitation) the app was opened
     * with, and tells the user when the command is not supported.
     */
    private void handleClientAction(Uri data) {
        // With no data the action part is skipped, but the unsupported-action check below still
        // runs on every call, including plain launches.
        if (data != null) {
            try {
                // Any failure, including a malformed URI, is logged and swallowed so the screen
                // still opens.
                new ClientActionUrlManager(new ClientActionFactory(), new ClientActionHandlerFactory())
                        .handleNewUri(new URI(data.toString()));
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot handle client action " + data, e);
            }
        }
        new UnsupportedClientActionDialogController(this, this).checkAndShowUnsupportedMessage();
    }

    /**
     * Fills the drawer header from the profile, then sets the storage bar from the quota figures.
     * The bar is set only when storage figures exist and the quota is limited, so an unlimited
     * plan leaves it as it was. Runs on resume, on every drawer open and after loadQuota saves a
     * new quota.
     */
    private void updateAccountView() {
        MenuAccountView accountView = navigationList.getAccountView();
        mainScreenController.updateAccountView(accountView,
                new ProfileHelper(controller, controller.getConfiguration()));
        AccountStorageController storage = new AccountStorageController(null, controller.getConfiguration(),
                controller.getLocalization());
        if (storage.isStorageAvailable() && !storage.isQuotaUnlimited()) {
            accountView.setStorageProgress(storage.getUsedValue(), storage.getFreeQuota());
        }
    }

    /**
     * Reads the quota from the server on a background thread, stores it and shows it in the
     * drawer; when that fails the drawer keeps the last stored quota.
     */
    private void loadQuota() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    AccountQuotaHandler handler = new AccountQuotaHandler(controller.getConfiguration());
                    // A null quota leaves both the stored quota and the drawer untouched.
                    AccountQuota quota = handler.getAccountQuota();
                    if (quota != null) {
                        // The save comes before the redraw because updateAccountView takes its
                        // figures from a storage controller built on the same configuration. The
                        // redraw is posted because this code runs on the DrawerQuota thread.
                        handler.saveAccountQuota(quota, controller.getConfiguration());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                updateAccountView();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot read the quota, showing the stored one", e);
                }
            }
        }, "DrawerQuota").start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller resumes first; then the header and the sync spinner are redrawn, since
        // either may have changed while the screen was away.
        mainScreenController.onResume(this);
        updateAccountView();
        updateSyncInProgressIndicator();
    }

    @Override
    protected void onPause() {
        // The controller pauses before the framework call, the reverse of the order in onResume.
        mainScreenController.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both helpers are shut down before the activity itself; the bus test expects the drawer
        // menu and the notification bars to be off the bus after this.
        slidingMenuHelper.onDestroy();
        mainScreenController.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tab state goes into the same bundle that onCreate later passes to restoreTabsState.
        mainScreenController.saveTabsState(outState);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press and closes; otherwise the screen controller decides
        // what back does.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            hideDrawer();
        } else {
            mainScreenController.backPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built from scratch on each invalidation, so the warning item shows only
        // while pendingError is set when the rebuild runs.
        if (pendingError) {
            MenuItem item = menu.add(Menu.NONE, MENU_PENDING_ERROR_ID, Menu.NONE, "");
            item.setIcon(R.drawable.common_imgwarning);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        MenuItem refresh = menu.add(Menu.NONE, MENU_REFRESH_ID, Menu.NONE,
                controller.getLocalization().getLanguage("notification_action_refresh"));
        refresh.setIcon(android.R.drawable.ic_popup_sync);
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The upload entry offers the sources that support selective upload, one item each
        Vector<Integer> uploadOptions = mainScreenController.getSelectiveUploadDropdownOptions();
        if (!uploadOptions.isEmpty()) {
            SubMenu upload = menu.addSubMenu(Menu.NONE, R.id.menuid_mainscreen_upload, Menu.NONE,
                    controller.getLocalization().getLanguage("notification_action_upload"));
            upload.getItem().setIcon(android.R.drawable.ic_menu_upload);
            upload.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            // Each source gets the item id from getSelectiveUploadMenuItemId.
            // onOptionsItemSelected later uses that id to tell an upload pick from other source
            // items.
            for (int sourceId : uploadOptions) {
                upload.add(Menu.NONE, getSelectiveUploadMenuItemId(sourceId), Menu.NONE,
                        controller.getSourcePluginManager().getSourcePlugin(sourceId).getLabel());
            }
        }
        SourcePlugin shownSource = getCurrentSourcePlugin();
        // Reset is offered only while a source tab (full source view or PIM view) is shown and the
        // customization enables it; its title names that source by tag.
        if (shownSource != null && controller.getCustomization().enableResetCommand()) {
            menu.add(Menu.NONE, R.id.menuid_mainscreen_reset, Menu.NONE, controller.getLocalization()
                    .getLanguageWithSource("reset_screen_title", shownSource.getTag()));
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the action bar items and the drawer items (SlidingMenuHelper passes these here).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button toggles the drawer.
        if (id == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                hideDrawer();
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        if (id == MENU_PENDING_ERROR_ID) {
            mainScreenController.showNotificationScreen();
            return true;
        }
        if (id == MENU_REFRESH_ID) {
            // Refreshes the sources of the tab shown: all of them on the all-sources tab
            mainScreenController.startRefresh();
            return true;
        }
        if (id == R.id.menuid_mainscreen_reset) {
            // The source is read again at tap time; notifyWidgetDisplayed rebuilds the menu on
            // every tab change, so the item belongs to the tab now shown.
            startActivity(new Intent(this, ResetActivity.class)
                    .putExtra(ResetActivity.SOURCE_EXTRA, getCurrentSourcePlugin().getId()));
            return true;
        }
        // The all-sources summary and the family have fixed ids of their own and open their tabs
        // without the enabled check applied to plugins below.
        if (id == MainScreenController.BUTTONID_ALLSOURCESSUMMARY || id == SourcePluginManager.FAMILY_ID) {
            mainScreenController.showDetailedSourceScreen(id);
            return true;
        }
        if (id == R.id.menuid_mainscreen_my_connections) {
            // Each drawer link closes the drawer before its screen is opened.
            hideDrawer();
            mainScreenController.showMyConnectionsScreen();
            return true;
        }
        if (id == R.id.menuid_mainscreen_settings) {
            hideDrawer();
            mainScreenController.showSettingsScreen();
            return true;
        }
        if (id == R.id.menuid_mainscreen_about) {
            hideDrawer();
            mainScreenController.showAboutScreen();
            return true;
        }
        if (id == R.id.menuid_mainscreen_this_device) {
            hideDrawer();
            mainScreenController.showThisDeviceScreen();
            return true;
        }
        if (id == R.id.menuid_mainscreen_help) {
            hideDrawer();
            mainScreenController.showHelpScreen();
            return true;
        }
        if (id == R.id.menuid_mainscreen_upgradeLink) {
            hideDrawer();
            // The upgrade page opens with the user's single sign-on id
            new AccountSettingsStorageController(controller, this).getUpgradeLink();
            return true;
        }

        // Ids of source sub-entries carry their source id, and a nonzero result means the tap was
        // on one of them. The source's tab is shown first, then the part the entry stands for:
        // source selection, selective upload, or labels when neither matches.
        int setsSourceId = SlidingMenuHelper.getSourcePluginIdFromMenuItemId(id);
        if (setsSourceId != 0) {
            mainScreenController.showDetailedSourceScreen(setsSourceId);
            if (SlidingMenuHelper.isSourceSelectionMenuItemId(id)) {
                mainScreenController.showSourceSelectionFragment();
            } else if (isSelectiveUploadMenuItemId(id)) {
                mainScreenController.showSelectiveUpload(setsSourceId);
            } else {
                mainScreenController.showLabelsFragment();
            }
            return true;
        }

        // The remaining ids are tried as plugin ids, for the source groups themselves. A disabled
        // source still consumes the tap but shows nothing; any other id goes to the framework.
        SourcePlugin sourcePlugin = controller.getSourcePluginManager().getSourcePlugin(id);
        if (sourcePlugin != null) {
            if (sourcePlugin.getConfig().getEnabled()) {
                mainScreenController.showDetailedSourceScreen(id);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True exactly for the four ids that getSelectiveUploadMenuItemId can return.
     */
    private static boolean isSelectiveUploadMenuItemId(int id) {
        return id == R.id.menuid_selective_upload_pictures || id == R.id.menuid_selective_upload_videos
                || id == R.id.menuid_selective_upload_music || id == R.id.menuid_selective_upload_files;
    }

    /**
     * Pictures, videos and music have items of their own; any other source id falls to the files
     * item.
     */
    private static int getSelectiveUploadMenuItemId(int sourceId) {
        switch (sourceId) {
            case SourcePluginManager.PICTURES_ID:
                return R.id.menuid_selective_upload_pictures;
            case SourcePluginManager.VIDEOS_ID:
                return R.id.menuid_selective_upload_videos;
            case SourcePluginManager.MUSIC_ID:
                return R.id.menuid_selective_upload_music;
            default:
                return R.id.menuid_selective_upload_files;
        }
    }

    /** The source of the tab shown (a source's tab or its PIM view), or null. */
    private SourcePlugin getCurrentSourcePlugin() {
        // FullSourceView is checked first; a tab that is neither that nor a PimView gives null,
        // which keeps the reset item off the menu.
        Widget tab = mainScreenController.getCurrentTab();
        if (tab instanceof FullSourceView) {
            return ((FullSourceView) tab).getSourcePlugin();
        }
        return tab instanceof PimView ? ((PimView) tab).getSourcePlugin() : null;
    }

    /**
     * Called by the controller when the user moved to another tab: marks its drawer item and
     * closes the drawer.
     */
    public void notifyWidgetDisplayed(int widgetId) {
        // The menu is invalidated because the reset item depends on the tab now shown.
        menuAdapter.setCheckedMenuId(widgetId);
        hideDrawer();
        supportInvalidateOptionsMenu();
    }

    public AndroidMainScreenController getMainScreenController() {
        return mainScreenController;
    }

    // ------------------------------------------------------------- MainScreen

    @Override
    public Object getUiScreen() {
        // The activity itself is the UI object handed to the client layer.
        return this;
    }

    @Override
    public int getScreenId() {
        return Controller.HOME_SCREEN_ID;
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void setTitle(final String title) {
        // Posted so the controller may call it from any thread. Without an action bar the activity
        // title is set; AndroidMainScreen.super reaches the inherited setTitle instead of looping
        // back into this override.
        runOnUiThread(new Runnable() {
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                } else {
                    AndroidMainScreen.super.setTitle(title);
                }
            }
        });
    }

    @Override
    public void hideDrawer() {
        // Posted like the other view changes, so any thread may call it; onBackPressed and the
        // drawer links also close the drawer through here.
        runOnUiThread(new Runnable() {
            public void run() {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });
    }

    /**
     * Shows the running operation in the drawer; a null text hides it. The flag tells that the
     * operation is held back (e.g. waiting for Wi-Fi) and marks it with the warning icon.
     */
    @Override
    public void updateOperations(final String text, final String progressText, final boolean stopped) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The row is hidden only when both texts are null. A stopped operation gets the
                // info bar color, and 0 clears any earlier background.
                if (text == null && progressText == null) {
                    navigationList.getOperationView().setVisibility(View.GONE);
                } else {
                    OperationView operationView = navigationList.setOperationView(text, progressText);
                    operationView.setBackgroundResource(stopped ? R.color.info_bar_background : 0);
                    operationView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean isOperationViewVisible() {
        // Reports whether the drawer is open, since the operation row can be seen only inside the
        // open drawer.
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    @Override
    public void reportSessionToMonitor() {
        mainScreenController.reportSessionToMonitor(this, mainScreenController.getCurrentTab());
    }

    /**
     * Asked when a rating notification arrives. The app has no rating prompt (no texts or store
     * link for it exist), so nothing is shown.
     */
    @Override
    public void showInvitationToRate() {
    }

    @Override
    public void showBalloonHelp(Widget anchor, String text) {
        // The anchor is dropped because the balloon has one fixed place; icon resource 0 shows it
        // without an icon.
        showBalloonHelp(0, text);
    }

    @Override
    public void showBalloonHelp(final int iconResId, final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                balloonHelp.setText(text);
                // Passing 0 for the icon also removes an icon left from an earlier balloon.
                balloonHelp.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
                balloonHelp.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideBalloonHelp(boolean animate) {
        runOnUiThread(new Runnable() {
            public void run() {
                balloonHelp.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean isBalloonHelpVisible() {
        // The null check lets this be asked before onCreate has found the view.
        return balloonHelp != null && balloonHelp.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setPendingError(boolean pending) {
        // The flag is written on the caller's thread, and only a real change posts the menu
        // rebuild to the UI thread.
        if (pendingError != pending) {
            pendingError = pending;
            runOnUiThread(new Runnable() {
                public void run() {
                    supportInvalidateOptionsMenu();
                }
            });
        }
    }

    @Override
    public void updateSyncInProgressIndicator() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Read on the UI thread; a controller not yet created counts as not syncing.
                boolean syncing = mainScreenController != null && mainScreenController.isSynchronizing();
                syncProgress.setVisibility(syncing ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public FullSourceView getCurrentFullSourceView() {
        Widget tab = mainScreenController.getCurrentTab();
        return tab instanceof FullSourceView ? (FullSourceView) tab : null;
    }

    @Override
    public RefreshablePluginView getCurrentRefreshableView() {
        Widget tab = mainScreenController.getCurrentTab();
        return tab instanceof RefreshablePluginView ? (RefreshablePluginView) tab : null;
    }
}
