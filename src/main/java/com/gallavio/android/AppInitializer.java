/*
 * Builds the app's process-wide objects once, on the first i(Context) call, and then hands them
 * out through getters. init runs in a fixed order. Customization and the platform environment come
 * first, then logging, configuration and the HTTP connection factory. Next come the controller and
 * the collaborators it receives through setters, then the bus handlers, source plugins, upgraders,
 * account manager and monitor, and last the receivers registered on the application context. The
 * instance field is guarded by the class lock through i, and the Wi-Fi lock by the instance lock.
 * The other fields are written only during init.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.android.source.media.AndroidMediaContentResolver;
import com.gallavio.android.source.media.CameraEventReceiver;
import com.gallavio.client.configuration.ConfigurationBasedHttpConnectionFactory;
import com.gallavio.client.controller.LogoutHandler;
import com.gallavio.client.controller.NetworkOperationsReporter;
import com.gallavio.client.controller.SendItemScreenController;
import com.gallavio.client.controller.ServiceDisconnectionHandler;
import com.gallavio.client.controller.ServicesImportMonitor;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.FamilyModelMessageHandler;
import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.RefreshMessageHandler;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.upgrade.BrunelloUpgrader;
import com.gallavio.client.upgrade.ProseccoUpgrader;
import com.gallavio.client.upgrade.SoaveUpgrader;
import com.gallavio.concurrent.TaskType;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.platform.timer.AggressiveTimerHandler;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.util.Set;

/**
 * Builds and owns the global objects of the app (configuration, customization, localization,
 * controller, plugins...), once per process. Activities, receivers and services all reach them
 * through i(Context), so the whole app comes up headless on the first call, whoever makes it.
 */
public final class AppInitializer {

    /**
     * Source name passed to every Log call of this class; LOG_TAG below is the logcat tag and also
     * the tag of the Wi-Fi lock.
     */
    private static final String TAG_LOG = AppInitializer.class.getSimpleName();

    /** Tag of the log lines written to logcat. */
    private static final String LOG_TAG = "GallavioSync";

    /** Priority of the send-item tasks on the network executor. */
    private static final int SEND_TASK_PRIORITY = 100;

    /**
     * Set once by i(Context) and never cleared, so the object graph lives as long as the process.
     */
    private static AppInitializer instance;

    /**
     * Always the application context, so holding it for the process's life keeps no activity
     * alive; every receiver registered here is bound to it.
     */
    private final Context appContext;

    /**
     * Each field is set once in init and never reassigned. A getter called from inside init,
     * through the same-thread reentry allowed by i, returns null for any field not yet reached.
     */
    private AndroidCustomization customization;
    private AndroidLocalization localization;
    private AndroidConfiguration configuration;
    private AndroidDisplayManager displayManager;
    private SourcePluginManager sourcePluginManager;
    private NetworkTaskExecutor networkTaskExecutor;
    private DownloadMonitor downloadMonitor;
    private AndroidController controller;
    private ExternalAccountManager externalAccountManager;
    private Monitor monitor;
    /**
     * Made lazily by acquireWiFiLock and reused afterwards; it stays null until the first acquire,
     * or for good when the device has no Wi-Fi service.
     */
    private WifiManager.WifiLock wifiLock;

    private AppInitializer(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Returns the initializer, building the app on the first call. The instance is published
     * before it is initialized: code run by the initialization (plugins, upgraders, monitor) reaches
     * back through Controller.getInstance() on the same thread and must get this instance.
     */
    public static synchronized AppInitializer i(Context context) {
        // synchronized on the class, so a second thread blocks until init has finished. A
        // reentrant call on the same thread finds instance already set and returns it at once.
        if (instance == null) {
            // Storing the application context rather than the caller's keeps an activity or
            // receiver context from being held for the process's life.
            instance = new AppInitializer(context.getApplicationContext());
            instance.init();
        }
        return instance;
    }

    private void init() {
        // Customization comes first because the database name, log level, version, source list and
        // monitor choice are all read from it.
        customization = new AndroidCustomization(appContext);
        // First of all: tables, stores and network status read the app context from here
        ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance())
                .init(appContext, customization.getGallavioSQLiteDbName());

        localization = new AndroidLocalization(appContext);
        // Trace level when the customization forces it, else INFO and above. It is set before
        // configuration.load, so lines logged while loading go through the Android appender.
        Log.initLog(new AndroidLogAppender(LOG_TAG), customization.forceTraceLog() ? Log.TRACE : Log.INFO);

        configuration = new AndroidConfiguration(appContext, customization);
        // Loaded before the connection factory and the controller receive the configuration, so
        // both start from the loaded state.
        configuration.load();
        // Every connection of the app follows the roaming saver and carries the device headers
        ConnectionManager.getInstance().setHttpConnectionFactory(
                new ConfigurationBasedHttpConnectionFactory(configuration, customization));
        // The isLoggable check skips building the message string when INFO is filtered out.
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Starting " + localization.getLanguage("app_name") + " " + customization.getVersion());
        }

        displayManager = new AndroidDisplayManager(appContext);
        // Kept in a local because the plugin loop below asks it which source ids actually have a
        // plugin.
        AndroidSourcePluginFactory sourcePluginFactory = new AndroidSourcePluginFactory();
        sourcePluginManager = new SourcePluginManager(sourcePluginFactory);
        networkTaskExecutor = new NetworkTaskExecutor();
        downloadMonitor = new DownloadMonitor();
        // The reporter is handed to the controller's constructor but wired to the controller only
        // afterwards, because each refers to the other.
        NetworkOperationsReporter operationsReporter = new NetworkOperationsReporter();

        // Published as soon as it exists: everything below may call Controller.getInstance()
        controller = new AndroidController(configuration, customization, localization,
                sourcePluginManager, displayManager, networkTaskExecutor, downloadMonitor,
                operationsReporter, new AndroidMediaContentResolver(appContext), appContext);
        // Second half of that circular wiring: the reporter now receives the controller that
        // already holds it.
        operationsReporter.init(controller, downloadMonitor, networkTaskExecutor);

        controller.setAppFlowNavigator(new AppFlowNavigator(configuration, customization));
        controller.setLogoutHandler(new LogoutHandler(controller));
        ExternalServices externalServices = new ExternalServices(controller);
        // A service saved without its imports (disconnected) takes its imported items off the phone
        externalServices.setSaveServiceListener(new ServiceDisconnectionHandler(sourcePluginManager));
        controller.setExternalServices(externalServices);
        controller.setDevices(new Devices(controller));
        // Before the media plugins: their init reads it
        controller.setServicesImportMonitor(new ServicesImportMonitor(controller));
        controller.setSendItemScreenController(new SendItemScreenController(controller,
                networkTaskExecutor, SEND_TASK_PRIORITY, TaskType.TYPE_SHARE));
        // The handlers are registered before any plugin or upgrader runs, so refresh and
        // family-model messages posted during setup already reach the controller.
        BusService.registerMessageHandler(RefreshMessage.class, new RefreshMessageHandler(controller));
        BusService.registerMessageHandler(FamilyModelChangeBusMessage.class, new FamilyModelMessageHandler(controller));

        // The manager needs the controller before any of the setup calls below.
        sourcePluginManager.setController(controller);
        // Before the source plugins: their init reads the folders (SourcePlugin.getFolders)
        sourcePluginManager.setupFoldersPlugin();
        // Raw Set: contains(id) autoboxes the int to an Integer, so it matches only entries stored
        // as Integer.
        Set availableSources = customization.getAvailableSources();
        // Plugins are set up in the customization's order. An id is skipped unless the build
        // offers it and the factory has a plugin for it. Example: order [3, 1, 2], available {1,
        // 2}, factory knows only 1, so only plugin 1 is set up.
        for (int id : customization.getSourcesOrder()) {
            if (availableSources.contains(id) && sourcePluginFactory.hasSourcePlugin(id)) {
                sourcePluginManager.setupSourcePlugin(id);
            }
        }
        // The family plugin is set up after all source plugins, and its detailed widget is the
        // Android family view.
        sourcePluginManager.setupFamilyPlugin().setSourceDetailedWidgetClass(AndroidFamilyView.class);

        // The upgraders run once every plugin exists, since they work through the controller. The
        // first one's result tells the second whether that upgrade was just performed in this
        // start.
        boolean brunelloUpgradePerformed = new BrunelloUpgrader(controller).upgradeIfNeeded();
        new ProseccoUpgrader(controller).upgradeIfNeeded(brunelloUpgradePerformed);
        new SoaveUpgrader().upgradeIfNeeded();

        // Built after the upgraders, so it reads the configuration as they left it.
        externalAccountManager = new ExternalAccountManager(configuration);

        // A null monitor is skipped here. Callers of getMonitor must check for null too, as
        // reportToMonitor in the display manager does.
        monitor = new MonitorHelper(customization).getMonitor();
        if (monitor != null) {
            monitor.init(appContext);
        }

        // Called only for its side effect: the storage singleton is created now, on this thread,
        // instead of by its first user.
        NotificationStorage.getInstance();

        // Receivers are registered last, so a broadcast delivered straight away finds every object
        // already built.
        registerTimerReceiver();
        registerDeviceEventReceivers();
    }

    /**
     * Connectivity changes, the account change broadcast and the camera's new picture and video
     * broadcasts no longer reach receivers declared in the manifest (target SDK 24 and later), so
     * ConnectivityChangedReceiver and CameraEventReceiver are registered here, for the life of the
     * process. The camera broadcasts come from another app, so that receiver is exported.
     */
    private void registerDeviceEventReceivers() {
        // One receiver handles both connectivity changes and the account-change action, so both go
        // in one filter.
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityFilter.addAction(ConnectivityChangedReceiver.ACCOUNT_CHANGE_LISTENER);
        IntentFilter pictureFilter = new IntentFilter();
        IntentFilter videoFilter = new IntentFilter();
        pictureFilter.addAction("android.hardware.action.NEW_PICTURE");
        pictureFilter.addAction("com.android.camera.NEW_PICTURE");
        videoFilter.addAction("android.hardware.action.NEW_VIDEO");
        videoFilter.addAction("com.android.camera.NEW_VIDEO");
        // addDataType throws only for a malformed MIME string. The two types here are well formed,
        // so the catch is not expected to run and only turns the checked exception into an
        // unchecked one.
        try {
            pictureFilter.addDataType("image/*");
            videoFilter.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        // The export flags exist from TIRAMISU on; older releases take the call without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(new ConnectivityChangedReceiver(), connectivityFilter,
                    Context.RECEIVER_NOT_EXPORTED);
            // Two separate CameraEventReceiver instances, one per filter, each registered once for
            // the process's life.
            appContext.registerReceiver(new CameraEventReceiver(), pictureFilter, Context.RECEIVER_EXPORTED);
            appContext.registerReceiver(new CameraEventReceiver(), videoFilter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(new ConnectivityChangedReceiver(), connectivityFilter);
            appContext.registerReceiver(new CameraEventReceiver(), pictureFilter);
            appContext.registerReceiver(new CameraEventReceiver(), videoFilter);
        }
    }

    /**
     * AggressiveTimerHandler fires an implicit broadcast that manifest receivers no longer get
     * (target SDK 26 and later), so its receiver is registered here, for the life of the process.
     */
    private void registerTimerReceiver() {
        TimerReceiver timerReceiver = new TimerReceiver();
        IntentFilter filter = new IntentFilter(AggressiveTimerHandler.ACTION);
        // Not exported, so on these releases only broadcasts from this app or the system reach the
        // timer receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(timerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(timerReceiver, filter);
        }
    }

    public AndroidController getController() {
        return controller;
    }

    public AndroidConfiguration getConfiguration() {
        return configuration;
    }

    public AndroidCustomization getCustomization() {
        return customization;
    }

    public Localization getLocalization() {
        return localization;
    }

    public SourcePluginManager getSourcePluginManager() {
        return sourcePluginManager;
    }

    public NetworkTaskExecutor getNetworkTaskExecutor() {
        return networkTaskExecutor;
    }

    public DownloadMonitor getDownloadMonitor() {
        return downloadMonitor;
    }

    /**
     * @return the analytics monitor of the build, or null if the build has none
     */
    public Monitor getMonitor() {
        return monitor;
    }

    public ExternalAccountManager getExternalAccountManager() {
        return externalAccountManager;
    }

    /**
     * Keeps the Wi-Fi radio up while a refresh runs. Taking it again while held does nothing.
     */
    public synchronized void acquireWiFiLock(Context context) {
        // The lock is created once and reused; the service is looked up on the application
        // context, whatever context the caller passed.
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // With no Wi-Fi service there is nothing to hold. wifiLock stays null, so the next
            // call tries again and releaseWiFiLock does nothing.
            if (wifiManager == null) {
                Log.error(TAG_LOG, "No Wi-Fi service, cannot take the Wi-Fi lock");
                return;
            }
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, LOG_TAG);
            // Not reference counted: one release undoes any number of acquires, which is what the
            // isHeld checks rely on.
            wifiLock.setReferenceCounted(false);
        }
        // The isHeld check makes a second acquire during a running refresh a no-op.
        if (!wifiLock.isHeld()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Acquiring the Wi-Fi lock");
            }
            wifiLock.acquire();
        }
    }

    /**
     * Lets the Wi-Fi radio go again once the refresh is over.
     */
    public synchronized void releaseWiFiLock() {
        // Null when no lock was ever created; isHeld skips the release when nothing is held.
        if (wifiLock != null && wifiLock.isHeld()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Releasing the Wi-Fi lock");
            }
            wifiLock.release();
        }
    }
}
