/*
 * Connects the shared main screen controller to Android support-library fragments. Each widget id
 * is mapped to a fragment that is created, switched in or removed in the hosting activity, and
 * each new fragment is passed to newWidgetCreated so the inherited tab list stays in step.
 * Refreshes go to the auto sync service, and a Wi-Fi lock is held from the refresh start hook to
 * the refresh end hook. Tab state goes into a Bundle as fragment class names and is restored by
 * looking fragments up under those names. Back presses, action bar updates, account menu contents
 * and monitor reports depend on the type of the current tab, and mainScreen is cast to both
 * FragmentActivity and AndroidMainScreen.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AllSourcesSummaryFragment;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.FragmentGenerator;
import com.gallavio.android.activities.FragmentHelper;
import com.gallavio.android.activities.view.MenuAccountView;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.pim.PimView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AccountStorageController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.GracePeriodHandler;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.family.FamilyView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

public class AndroidMainScreenController extends MainScreenController implements FragmentGenerator {

    private static final String TAG_LOG = AndroidMainScreenController.class.getSimpleName();

    /**
     * Holds the application context, not the one passed to the constructor, so the controller
     * keeps no reference to a short-lived Activity context.
     */
    protected final Context context;
    protected final AutoSyncServiceHandler autoSyncServiceHandler;
    protected final GracePeriodHandler gracePeriodHandler;
    private NotificationBarController notificationBarController;

    private static final String CURRENT_TAB_TAG = "CURRENT_TAB_TAG";
    /**
     * Bundle keys shared by saveTabsState and restoreTabsState: one holds the current tab's
     * fragment id, the other the array of every tab's fragment id.
     */
    private static final String CURRENT_TABS_TAG = "CURRENT_TABS_TAG";

    public AndroidMainScreenController(Context context, Controller controller, AndroidMainScreen screen) {

        super(controller, screen, PlatformFactory.createNetworkStatus());

        this.context = context.getApplicationContext();
        // The sync handler receives the context exactly as passed in, not the application context
        // stored above.
        this.autoSyncServiceHandler = new AutoSyncServiceHandler(context);
        this.gracePeriodHandler = new GracePeriodHandler(controller);
    }

    @Override
    protected void fireRefresh(String requestSource,
                               Vector<RefreshablePlugin> plugins,
                               boolean showLogin,
                               int requestedDirection) {
        // Only the request source and the plugin list are forwarded to the auto sync service,
        // which performs the refresh outside this controller.
        autoSyncServiceHandler.startSync(requestSource, plugins);
    }

    /**
     * Acquires the Wi-Fi lock during synchronization.
     */
    @Override
    protected void executeRefreshStartTasks() {
        super.executeRefreshStartTasks();
        // Runs after the inherited start tasks; the lock taken here is released in
        // executeRefreshEndTasks or releaseWifi.
        AppInitializer.i(context).acquireWiFiLock(context);
    }

    /**
     * Releases the Wi-Fi lock.
     */
    @Override
    protected void executeRefreshEndTasks() {
        super.executeRefreshEndTasks();
        // Pairs with the acquire in executeRefreshStartTasks, so the lock covers the whole
        // refresh.
        AppInitializer.i(context).releaseWiFiLock();
    }

    @Override
    public void backPressed() {
        // Gives the source view the chance to consume the back move
        if (currentTab != null && currentTab instanceof PimView) {
            PimView pv = (PimView)currentTab;

            // A PimView returns true when it handles the back press itself; otherwise the user is
            // taken to the all-sources summary rather than getting the inherited back behaviour.
            if(!pv.backPressed()) {
                // If the source view decides to not consume the back move
                // we show the "all sources" screen
                showDetailedSourceScreen(MainScreenController.BUTTONID_ALLSOURCESSUMMARY);
            }
        } else {
            super.backPressed();
        }
    }

    /**
     * Every tab must be a Fragment because of the casts below. Ids are class canonical names, so
     * an id names a fragment class, not a particular instance.
     */
    public void saveTabsState(Bundle savedInstanceState) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveTabsState");
        }

        // With no Bundle there is nowhere to write, so nothing is saved.
        if (savedInstanceState == null) {
            return;
        }

        Vector<Widget> currentTabs = getTabs();

        if (currentTabs != null) {

            String[] tabsTag = new String[currentTabs.size()];
            for (int i = 0; i < currentTabs.size(); i++) {
                Widget tab = currentTabs.get(i);
                tabsTag[i] = getFragmentUniqueId((Fragment) tab);
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Saving tab tag: " + tabsTag[i]);
                }
            }
            savedInstanceState.putStringArray(CURRENT_TABS_TAG, tabsTag);
        }

        // With no current tab, getFragmentUniqueId(null) returns null and a null string is stored,
        // which restoreTabsState then skips.
        String currentTabTag = getFragmentUniqueId((Fragment) getCurrentTab());
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Saving current tab tag: " + currentTabTag);
        }
        savedInstanceState.putString(CURRENT_TAB_TAG, currentTabTag);
    }

    /**
     * Must be called with a Bundle written by saveTabsState. Each saved tab is looked up in the
     * activity's fragments and re-registered, then the current tab is set, and finally every other
     * tab is hidden.
     */
    public void restoreTabsState(Bundle savedInstanceState) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "restoreTabsState");
        }

        if (savedInstanceState == null) {
            return;
        }

        String[] currentTabsTag = savedInstanceState.getStringArray(CURRENT_TABS_TAG);
        if (currentTabsTag != null) {
            for (String tabTag : currentTabsTag) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Restoring tab: " + tabTag);
                }
                Fragment fragment
                        = FragmentHelper.findFragment((FragmentActivity) mainScreen, tabTag);
                // instanceof is false for null, so a tag whose fragment no longer exists is
                // skipped silently.
                if (fragment instanceof Widget) {
                    newWidgetCreated((Widget) fragment);
                }
            }
        }

        String currentTabTag = savedInstanceState.getString(CURRENT_TAB_TAG);

        if (currentTabTag != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Restoring current tab: " + currentTabTag);
            }
            Fragment fragment
                    = FragmentHelper.findFragment((FragmentActivity) mainScreen, currentTabTag);
            if (fragment instanceof Widget) {
                // currentTab has to be set before the hiding loop below, or the current tab would
                // be hidden as well.
                currentTab = (Widget) fragment;
                newWidgetCreated(currentTab);
            }
        }

        // After recreation every restored fragment may be visible, so all tabs except the current
        // one are hidden.
        for(Widget tab : getTabs()) {
            if(tab != getCurrentTab()) {
                FragmentHelper.hideFragment((FragmentActivity) mainScreen, (Fragment)tab);
            }
        }
    }

    /**
     * The summary id gets an AllSourcesSummaryFragment, the family id gets the family plugin's
     * detailed widget, and any other id gets the detailed widget of the matching source plugin.
     * The result is null when no plugin matches, and plugin widgets are assumed to be Fragments.
     */
    @Override
    public Fragment createFragment(int widgetId) {

        Fragment newFragment = null;

        switch(widgetId) {

            case MainScreenController.BUTTONID_ALLSOURCESSUMMARY: {

                newFragment = new AllSourcesSummaryFragment();
                break;
            }

            case SourcePluginManager.FAMILY_ID: {
                FamilyPlugin familyPlugin = sourcePluginManager.getFamilyPlugin();
                if(familyPlugin != null) {
                    newFragment = (Fragment) familyPlugin.createSourceDetailedWidget();
                }
                break;
            }

            default:
                SourcePlugin sourcePlugin = sourcePluginManager.getSourcePlugin(widgetId);
                if(sourcePlugin != null) {
                    Widget syncSourceWidget = sourcePlugin.createSourceDetailedWidget();
                    newFragment = (Fragment) syncSourceWidget;
                }
                break;
        }

        if (newFragment != null) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Created fragment for widget id " + widgetId);
            }
            // Registers the new fragment as a tab; nothing is registered when no fragment could be
            // built.
            newWidgetCreated((Widget) newFragment);
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find an appropriate fragment for widget id " + widgetId);
            }
        }

        return newFragment;
    }

    /**
     * Produces the tag used to find a widget's fragment. It matches getFragmentUniqueId(Fragment)
     * only when the created fragment's class is exactly the class named here:
     * AllSourcesSummaryFragment for the summary id, AndroidFamilyView for the family id, or the
     * plugin's detailed widget class.
     */
    @Override
    public String getFragmentUniqueId(int widgetId) {

        String id;

        if (MainScreenController.BUTTONID_ALLSOURCESSUMMARY == widgetId) {
            id = AllSourcesSummaryFragment.class.getCanonicalName();
        } else if(SourcePluginManager.FAMILY_ID == widgetId) {
            id = AndroidFamilyView.class.getCanonicalName();
        }else{
            SourcePlugin sourcePlugin = sourcePluginManager.getSourcePlugin(widgetId);
            if (sourcePlugin != null && sourcePlugin.getSourceDetailedWidgetClass() != null) {
                id = sourcePlugin.getSourceDetailedWidgetClass().getCanonicalName();
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Cannot find a fragment id from widget id " + widgetId);
                }
                // Unknown ids, or plugins with no detailed widget class, give null.
                id = null;
            }
        }

        return id;
    }

    @Override
    public String getFragmentUniqueId(Fragment fragment) {

        // The tag is the fragment's class canonical name; a null fragment gives null.
        return fragment != null ? fragment.getClass().getCanonicalName() : null;
    }

    /**
     * Created on first use. onDestroy clears it, so a call after destruction builds a new one.
     */
    public NotificationBarController getNotificationBarController() {
        if (null == notificationBarController) {
            notificationBarController = NotificationBarControllerFactory.getNotificationBarController(this);
        }
        return notificationBarController;
    }

    @Override
    protected Widget showWidgetPlatform(int widgetId) {
        Fragment currentFragment = (Fragment) currentTab;
        FragmentActivity container = (FragmentActivity) mainScreen;
        // Switches the activity from the current tab's fragment to the fragment for widgetId; the
        // widget that comes back is then registered as a tab.
        Widget widget = (Widget)FragmentHelper.switchFragment(this, container, currentFragment, widgetId, false);
        newWidgetCreated(widget);
        return widget;
    }

    /**
     * Like the four methods below, it forwards to the current tab only when that tab is an
     * AndroidFullSourceView and does nothing otherwise.
     */
    public void showLabelsFragment() {
        if (currentTab instanceof AndroidFullSourceView) {
            ((AndroidFullSourceView)currentTab).showLabelsFragment();
        }
    }

    public void removeLabelsFragment() {
        if (currentTab instanceof AndroidFullSourceView) {
            ((AndroidFullSourceView)currentTab).removeLabelsFragment();
        }
    }

    public void showSourceSelectionFragment() {
        if (currentTab instanceof AndroidFullSourceView) {
            ((AndroidFullSourceView)currentTab).showSourceSelectionFragment();
        }
    }

    public void removeSourceSelectionFragment() {
        if (currentTab instanceof AndroidFullSourceView) {
            ((AndroidFullSourceView)currentTab).removeSourceSelectionFragment();
        }
    }

    public void hideSourceSelectionFragment() {
        if (currentTab instanceof AndroidFullSourceView) {
            ((AndroidFullSourceView)currentTab).hideSourceSelectionFragment();
        }
    }

    @Override
    protected void closeTab(Widget tab) {
        // Only Fragment tabs are removed from the activity; other widgets are left untouched, and
        // the inherited closeTab is not called.
        if(tab instanceof Fragment) {
            FragmentActivity container = (FragmentActivity) mainScreen;
            FragmentHelper.removeFragment(container, (Fragment)tab);
        }
    }

    @Override
    public void showDetailedSourceScreen(int widgetId, boolean fromStartup) {
        super.showDetailedSourceScreen(widgetId, fromStartup);

        // Screens opened during startup are not reported to the main screen; only later navigation
        // triggers notifyWidgetDisplayed.
        if(!fromStartup) {
            AndroidMainScreen mainscreen = (AndroidMainScreen) mainScreen;
            mainscreen.notifyWidgetDisplayed(widgetId);
        }
    }

    @Override
    public void releaseWifi() {
        AppInitializer.i(context).releaseWiFiLock();
    }

    @Override
    public void updateActionBar() {

        // The action bar is built from the source plugin of a full source view or PimView; any
        // other tab passes null.
        if (currentTab instanceof FullSourceView) { // full source views
            SourcePlugin sourcePlugin = ((FullSourceView) currentTab).getSourcePlugin();
            updateActionBar(sourcePlugin);
        } else if (currentTab instanceof PimView) { // pim views
            updateActionBar(((PimView)currentTab).getSourcePlugin());
        } else {
            // other tabs
            updateActionBar(null);
        }
    }

    public void showSpecificSettingLayout(int layout) {
        Bundle bundle = new Bundle();
        // The settings screen gets the requested layout id under the "layout" key.
        bundle.putInt("layout", layout);
        ((AndroidDisplayManager)displayManager).showScreen(Controller.SETTINGS_SCREEN_ID, bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The notification bar controller is destroyed only if it was created, and the field is
        // cleared so getNotificationBarController makes a new one.
        if (notificationBarController != null) {
            notificationBarController.onDestroy();
        }
        this.notificationBarController = null;
    }

    /**
     * Enables every registered media source that is disabled and saves each changed config at
     * once. Sources that are already enabled are not saved again. The controller passed in is
     * used, not the field.
     */
    public void forceMediaSourcesEnabled(Controller controller) {
        Enumeration<SourcePlugin> sources
                = controller.getSourcePluginManager().getRegisteredSources();
        while (sources.hasMoreElements()) {

            SourcePlugin source = sources.nextElement();
            RefreshablePluginConfig config = source.getConfig();

            if (source.isMedia() && !config.getEnabled()) {
                config.setEnabled(true);
                controller.getConfiguration().save(source);
            }
        }
    }

    public void updateAccountView(MenuAccountView accountView, ProfileHelper profileHelper) {

        // A null view means nothing is updated.
        if (accountView != null) {

            Configuration configuration = controller.getConfiguration();

            // Update user profile picture
            byte[] userPicture = configuration.getUserPicture();
            // A null picture leaves the current image as it is. A 0- or 1-byte array clears it,
            // and anything longer is decoded into a bitmap.
            if (userPicture != null) {
                // A picture of at most one byte is treated as no picture
                if (userPicture.length > 1) {
                    accountView.setAccountImage(accountView.createProfileBitmapFromByte(configuration.getUserPicture()));
                }else {
                    accountView.setAccountImage(null);
                }
            }

            // Update the storage summary
            AccountStorageController accountStorageController = new AccountStorageController(null,
                                                                                             configuration,
                                                                                             controller.getLocalization());
            // The unlimited-storage indicator is only ever hidden here, when the quota is limited;
            // this method never makes it visible.
            if(!accountStorageController.isQuotaUnlimited()) {
                accountView.setUnlimitedStorageVisible(false);
            }

            accountView.setStorageText(accountStorageController.getUsedLabel());

            //update account name
            if (profileHelper != null) {
                String username = profileHelper.getRightUsername(configuration, customization);
                accountView.setAccountName(username);
            }
        }
    }

    /**
     * Reports the session of the given widget to the monitor, if the monitor is enabled
     * and allowed by the user.
     * @param activity the current activity
     * @param widget the widget to report
     */
    public void reportSessionToMonitor(Activity activity, Widget widget) {

        // A full source view with a labels fragment is reported as the sets screen, and a PimView
        // as the setup screen with its plugin tag. A family view, or a full source view without
        // labels, reports its own session and returns early. Any other widget is reported under
        // the monitor's name for the activity class.
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            String activityName;
            Bundle bundle = new Bundle();

            Monitor monitor = new MonitorHelper(AppInitializer.i(activity).getCustomization()).getMonitor();

            if (widget instanceof FullSourceView) {
                SourcePlugin sourcePlugin = ((FullSourceView)widget).getSourcePlugin();

                bundle.putString(controller.getLocalization().getLanguage("monitor_tag_item"),
                        sourcePlugin.getTag());

                // Assumes every FullSourceView reaching this point is an AndroidFullSourceView.
                if (((AndroidFullSourceView)widget).getLabelsFragment() != null) {
                    activityName = controller.getLocalization().getLanguage(
                            "monitor_tag_activity_androidsetsscreen");
                } else {
                    if ((((AndroidFullSourceView)widget).getSourceSelectionFragment()) != null &&
                            (((AndroidFullSourceView)widget).getService() != null)) {
                        bundle.putString(controller.getLocalization().getLanguage("monitor_tag_cloud"),
                                ((AndroidFullSourceView)widget).getService().getServiceName());
                    }
                    ((FullSourceView)widget).reportSessionToMonitor();
                    return;
                }
            } else if (widget instanceof PimView) {
                activityName = controller.getLocalization().getLanguage("monitor_tag_activity_androidsetupsync");
                SourcePlugin sourcePlugin = ((PimView)widget).getSourcePlugin();
                bundle.putString(controller.getLocalization().getLanguage("monitor_tag_item"), sourcePlugin.getTag());

            } else if (widget instanceof FamilyView) {
                ((FamilyView)widget).reportSessionToMonitor();
                return;
            } else {
                activityName = monitor.getActivityName(activity.getClass());
            }

            // When no activity name can be resolved, no session is reported.
            if (activityName != null) {
                monitor.onActivityResumed(activity, activityName, bundle);
            }
        }
    }
}
