package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.bus.BusService;

import java.util.HashMap;
import java.util.Map;

/**
 * The base controller of the application layer MVC design pattern.
 */
public abstract class Controller extends BasicController {

    private static final String TAG_LOG = Controller.class.getSimpleName();

    /**
     * Possible value for a screen id that has not been defined.
     */
    public static final int UNDEFINED_SCREEN_ID = -1;

    /**
     * The splash screen identifier; ids from here up are consecutive from 0, so a new screen takes
     * the next free value and none may reuse one already taken.
     */
    public static final int SPLASH_SCREEN_ID          = 0;

    /**
     * The login screen identifier.
     */
    public static final int LOGIN_SCREEN_ID           = 1;

    /**
     * The signup screen identifier.
     */
    public static final int SIGNUP_SCREEN_ID          = 2;

    /**
     * The email request screen identifier.
     */
    public static final int EMAIL_REQUEST_SCREEN_ID   = 3;

    /**
     * The home screen identifier.
     */
    public static final int HOME_SCREEN_ID            = 4;

    /**
     * The settings screen identifier 
     */
    public static final int SETTINGS_SCREEN_ID        = 5;
    
    /**
     * The about screen identifier.
     */
    public static final int ABOUT_SCREEN_ID           = 6;

    /**
     * The open item (photo, video etc.) screen identifier.
     */
    public static final int OPEN_ITEM_SCREEN_ID       = 7;

    /**
     * The send item (photo, video etc.) screen identifier.
     */
    public static final int SEND_ITEM_SCREEN_ID       = 8;
    
    /**
     * The all sources resume screen identifier.
     */
    public static final int ALL_SOURCES_RESUME_SCREEN_ID = 9;

    /**
     * The notification screen identifier.
     */
    public static final int NOTIFICATION_SCREEN_ID    = 10;

    /*
     * The selective upload screen identifier
     */
    public static final int SELECTIVE_UPLOAD_SCREEN_ID = 11;

    /**
     * The service authenticator screen identifier
     */
    public static final int SERVICE_AUTHENTICATOR_SCREEN_ID = 12;

    /*
     * The dev settings screen identifier
     */
    public static final int DEV_SETTINGS_SCREEN_ID = 13;

    /*
     * The intro screen identifier
     */
    public static final int INTRO_SCREEN_ID = 14;

    /*
     * The welcome screen identifier
     */
    public static final int WELCOME_SCREEN_ID = 15;

    /*
     * The exit from old client screen identifier
     */
    public static final int EXIT_FROM_OLD_CLIENT_SCREEN_ID = 16;

    /*
     * The account settings screen identifier
     */
    public static final int ACCOUNT_SETTINGS_SCREEN_ID = 17;

    /*
     * The subscription screen identifier
     */
    public static final int CHOOSE_SUBSCRIPTION_SCREEN_ID = 18;

    /*
     * The setup screen identifier
     */
    public static final int SETUP_SCREEN_ID = 19;

    /*
     * The label picker screen identifier
     */
    public static final int LABEL_PICKER_SCREEN_ID = 20;

    /*
     * The save to screen identifier
     */
    public static final int SAVE_TO_SCREEN_ID = 21;

    /*
     * The receive share screen identifier
     */
    public static final int RECEIVE_SHARE_SCREEN_ID = 22;

    /*
     * The OAuth2 authorization screen.
     */
    public static final int OAUTH2_SCREEN_ID = 23;

    /*
     * The track playback question screen.
     */
    public static final int TRACK_PLAYBACK_QUESTION_SCREEN_ID = 24;


    /**
     * The Terms of Services screen identifier
     */
    public static final int TERMS_OF_SERVICE_SCREEN_ID = 25;

    /**
     * The Debug Tool ID
     */
    public static final int DEBUG_TOOL_ID = 26;


    /**
     * The Account Settings Edit Picture screen identifier
     */
    public static final int ACCOUNT_SETTINGS_SCREEN_EDIT_PICTURE_ID = 27;

    /**
     * The Web View screen identifier
     */
    public static final int WEB_VIEW_SCREEN_ID = 28;

    /**
     * The SNS Service Settings screen identifier
     */
    public static final int SERVICE_SETTINGS_SCREEN_ID = 29;

    /**
     * The SNS Service "View connection" screen identifier
     */
    public static final int SERVICE_VIEW_CONNECTION_SCREEN_ID = 30;

    /**
     * The "This Device" screen identifier
     */
    public static final int THIS_DEVICE_SCREEN_ID = 31;

    /**
     * The Web View Error screen identifier
     */
    public static final int WEBVIEW_ERROR_SCREEN_ID = 32;

    /**
     * My Connections screen
     */
    public static final int MY_CONNECTIONS_SCREEN_ID = 33;

    /**
     * The Show Family Members screen
     */
    public static final int SHOW_FAMILY_MEMBERS_SCREEN_ID = 34;

    /**
     * The Invite Family Members screen
     */
    public static final int INVITE_FAMILY_MEMBERS_SCREEN_ID = 35;

    /**
     * The Introduce Yourself screen
     */
    public static final int INTRODUCE_YOURSELF_SCREEN_ID = 36;

    /**
     * The basic edit profile screen identifier.
     */
    public static final int BASIC_EDIT_PROFILE_SCREEN_ID = 37;

    /**
     * The PickItems screen
     */
    public static final int PICK_ITEMS_FROM_SOURCE_SCREEN_ID = 38;

    /**
     * Minimum time between client full notifications (2 secs)
     */
    public static final long MIN_TIME_BETWEEN_CLIENT_FULL_NOTIFICATIONS = 2000;

    /**
     * Static, so the throttle in notifyClientFull spans every Controller instance; starting at 0
     * lets the first call always through.
     */
    private static long timeOfLastClientFullNotification = 0;

    /**
     * Created lazily by getGlobalProperties and shared process-wide; nothing here synchronizes it,
     * so concurrent first calls could each create their own map.
     */
    private static Map<GlobalProperty, String> globalProperties;

    /**
     * A reference to the app flow navigator instance.
     */
    protected AppFlowNavigator appFlowNavigator;

    /**
     * The external services.
     */
    protected ExternalServices externalServices;

    /**
     * The devices associated to this account.
     */
    protected Devices devices;

    /**
     * The send item screen controller.
     */
    protected SendItemScreenController sendItemScreenController;

    /**
     * The main screen controller.
     */
    protected MainScreenController mainScreenController;

    /**
     * Lazily created media utilities.
     */
    protected MediaUtils mediaUtils;
    
    /**
     * The dialog controller provides means to interact to the user using
     * different types of dialogs
     */
    protected final DialogController dialogController;
    
    /**
     * The configuration of this application.
     */
    protected final Configuration configuration;
    
    /**
     * Customization of this application.
     */
    protected final Customization customization;
    
    /**
     * Localization of this application.
     */
    protected final Localization localization;
    
    /**
     * A reference to the source plugin manager.
     */
    protected final SourcePluginManager sourcePluginManager;
    
    /**
     * The network task executor of this application.
     */
    protected NetworkTaskExecutor networkTaskExecutor;
    
    /**
     * The download monitor of this application.
     */
    protected final DownloadMonitor downloadMonitor;
    
    /**
     * The network operation reporter of this application.
     */
    protected final NetworkOperationsReporter operationsReporter;
    
    /**
     * The display manager of this application.
     */
    protected final DisplayManager displayManager;

    /**
     * A generic interface for resolving ContentProvider related stuff
     */
    protected MediaContentResolver contentResolver;

    /**
     * Built in the constructor and never reassigned in this class, so getBandwidthSaverController
     * never returns null once construction ends.
     */
    protected BandwidthSaverController bandwidthSaverController;

    /**
     * Built in the constructor with this controller, so it is never null after construction.
     */
    protected ServiceAuthenticatorScreenController serviceAuthenticatorScreenController;

    /**
     * Used to trigger a refresh of the media sources.
     */
    protected RefreshTrigger refreshTrigger;
    
    /**
     * Stays null until setLogoutHandler is called; getLogoutHandler returns it as it is.
     */
    protected LogoutHandler logoutHandler;

    /**
     * Stays null until setServicesImportMonitor is called.
     */
    private ServicesImportMonitor servicesImportMonitor;

    /**
     * Lazily created labels.
     */
    protected Labels labels;

    /**
     * Final collaborators are stored before the sub-controllers below are built, because those
     * constructors receive this controller or these collaborators and may read them.
     */
    public Controller(Configuration configuration,
                      Customization customization,
                      Localization localization,
                      SourcePluginManager sourcePluginManager,
                      DisplayManager displayManager,
                      NetworkTaskExecutor networkTaskExecutor,
                      DownloadMonitor downloadMonitor,
                      NetworkOperationsReporter operationsReporter,
                      MediaContentResolver resolver) {
        this.configuration = configuration;
        this.customization = customization;
        this.localization = localization;
        this.sourcePluginManager = sourcePluginManager;

        this.networkTaskExecutor = networkTaskExecutor;
        this.displayManager = displayManager;
        this.downloadMonitor = downloadMonitor;
        this.operationsReporter = operationsReporter;
        this.contentResolver = resolver;
        
        // The dialog controller is created before the bandwidth saver controller, which takes it
        // as an argument.
        dialogController = new DialogController(displayManager, this);
        
        // notificationController is declared outside this class; it is assigned here so it exists
        // before any notification is raised.
        notificationController = new NotificationController(this);

        bandwidthSaverController = new BandwidthSaverController(configuration,
                customization, dialogController, localization);

        serviceAuthenticatorScreenController = new ServiceAuthenticatorScreenController(this);
    }

    /**
     * Creates (once) and returns the instance of MediaUtils
     */
    public MediaUtils getMediaUtils() {
        // Lazy, unsynchronized creation: the subclass factory runs on first use, and two threads
        // calling together may each create an instance.
        if (mediaUtils == null) {
            mediaUtils = createMediaUtils();
        }
        return mediaUtils;
    }

    /**
     * Creates (once) and returns the instance of RefreshTrigger
     */
    public RefreshTrigger getRefreshTrigger() {
        // Same lazy pattern as getMediaUtils; a value from setRefreshTrigger is kept and the
        // factory is then never called.
        if (refreshTrigger == null) {
            refreshTrigger = createRefreshTrigger();
        }
        return refreshTrigger;
    }

    public void setRefreshTrigger(RefreshTrigger refreshTrigger) {
        this.refreshTrigger = refreshTrigger;
    }

    public void setLogoutHandler(LogoutHandler logoutHandler) {
        this.logoutHandler = logoutHandler;
    }

    // Returns true if the monitor framework is enabled by the customization and
    // the user allowed it to send information
    public boolean isMonitorFrameworkEnabledAndAllowedByUserToSentInformation() {
        // Both must hold: the customization enables the framework and the stored monitor status
        // equals exactly 1; any other status counts as not allowed.
        return (customization.isMonitorFrameworkEnabled() &&
                configuration.getMonitorStatus() == 1);
    }

    public ServicesImportMonitor getServicesImportMonitor() {
        return servicesImportMonitor;
    }

    public void setServicesImportMonitor(ServicesImportMonitor servicesImportMonitor) {
        this.servicesImportMonitor = servicesImportMonitor;
    }

    public LogoutHandler getLogoutHandler() {
        return logoutHandler;
    }

    /**
     * Sets a reference to the object that manages the flow of the application.
     * @param appFlowNavigator The app flow navigator instance to be used by this
     *        controller.
     */
    public void setAppFlowNavigator(AppFlowNavigator appFlowNavigator) {
        this.appFlowNavigator = appFlowNavigator;
    }

    /**
     * Returns the reference to the object that manages the flow of the application.
     * Many application controller need to trigger states changes between screens
     * or activities. The flow controller is the object designed to let a screen controller
     * do this.
     * @return the flow controller associated to this screen controller.
     */
    public AppFlowNavigator getAppFlowNavigator() {
        return appFlowNavigator;
    }

    public DialogController getDialogController() {
        return dialogController;
    }
    
    public DisplayManager getDisplayManager() {
        return displayManager;
    }
    
    public NetworkTaskExecutor getNetworkTaskExecutor() {
        return networkTaskExecutor;
    }

    public DownloadMonitor getDownloadMonitor() {
        return downloadMonitor;
    }
    
    public NetworkOperationsReporter getNetworkOperationsReporter() {
        return operationsReporter;
    }

    public void setExternalServices(ExternalServices externalServices) {
        this.externalServices = externalServices;
    }

    public ExternalServices getExternalServices() {
        return externalServices;
    }

    public Devices getDevices() {
        return devices;
    }

    public void setDevices(Devices devices) {
        this.devices = devices;
    }

    public void setSendItemScreenController(SendItemScreenController sendItemScreenController) {
        this.sendItemScreenController = sendItemScreenController;
    }

    public SendItemScreenController getSendItemScreenController() {
        return sendItemScreenController;
    }

    public ServiceAuthenticatorScreenController getServiceAuthenticatorScreenController() {
        return serviceAuthenticatorScreenController;
    }

    public void setMainScreenController(MainScreenController mainScreenController) {
        this.mainScreenController = mainScreenController;
    }

    public MainScreenController getMainScreenController() {
        return mainScreenController;
    }

    public BandwidthSaverController getBandwidthSaverController() {
        return bandwidthSaverController;
    }

    /**
     * Returns the configuration of this application.
     * The configuration can be used to read and store application values (such
     * as login information etc.).
     * @return the configuration of this application
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Returns the customization of this application.
     * @return the customization of this application
     */
    public Customization getCustomization() {
        return customization;
    }
    
    /**
     * Returns the localization of this application.
     * @return the localization of this application
     */
    public Localization getLocalization() {
        return localization;
    }
    
    public SourcePluginManager getSourcePluginManager() {
        return sourcePluginManager;
    }

    /**
     * Create the MediaUtils instance
     */
    protected abstract MediaUtils createMediaUtils();

    /**
     * Create the RefreshTrigger instance
     */
    protected abstract RefreshTrigger createRefreshTrigger();

    public boolean shallLoginScreenBeRun() {
        // The login screen runs only while a credentials check is still pending in the
        // configuration.
        return configuration.getCredentialsCheckPending();
    }

    public void notifyClientFull() {
        // Throttle: a call within 2000 ms of the last shown notification is dropped. Example:
        // shown at t=10000, calls at 11999 are skipped, 12000 is shown again.
        long now = System.currentTimeMillis();
        if ((now - timeOfLastClientFullNotification) < MIN_TIME_BETWEEN_CLIENT_FULL_NOTIFICATIONS) {
            Log.debug(TAG_LOG, "Skipping repeated client full notification");
            return;
        }
        // The timestamp is updated only when a notification is actually sent, so skipped calls do
        // not prolong the quiet window.
        timeOfLastClientFullNotification = now;

        String title        = localization.getLanguage("refresh_notification_client_full");
        String shortMessage = localization.getLanguage("message_storage_limit");
        String action       = localization.getLanguage("notification_action_refresh");

        // Id 1 is used for every client-full notification, and the notification is marked
        // temporary.
        Notification notification = new Notification(1, action, title, shortMessage,
                Notification.PersistencyType.TEMPORARY.getValue());

        // Delivered through the bus, so whichever listeners handle NotificationMessage decide how
        // it is shown.
        BusService.sendMessage(new NotificationMessage(notification));
    }

    public Labels getLabels() {
        // Lazy and unsynchronized, like getMediaUtils; subclasses may override createLabels to
        // supply another instance.
        if (labels == null) {
            labels = createLabels();
        }
        return labels;
    }

    /**
     * Create the labels instance
     */
    protected Labels createLabels() {
        return new Labels();
    }

    public static  Controller getInstance() {
        // The instance comes from PlatformFactory; this class keeps no singleton of its own.
        return PlatformFactory.getController();
    }

    public MediaContentResolver getContentResolver() {
        return contentResolver;
    }

    public static Map<GlobalProperty, String> getGlobalProperties() {
        // Creates the shared map on first access; callers change it in place, and the same map is
        // returned on every call.
        if(globalProperties == null) {
            globalProperties =  new HashMap<GlobalProperty, String>();
        }
        return globalProperties;
    }

    public enum GlobalProperty{
        PENDING_FAMILY_INVITE_TOKEN,
        UNSUPPORTED_COMMAND
    }

}
