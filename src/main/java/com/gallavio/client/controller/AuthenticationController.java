package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OAuth2Screen;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.SapiStore;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Handles authentication tasks, as follows:
 * - login to the server
 * - retrieve the user profile
 * - run the tasks queued for execution after login
 * - show next screen in the app flow
 * 
 */
public class AuthenticationController {

    /**
     * Used as the tag for every log line written by this controller.
     */
    private static final String TAG_LOG = AuthenticationController.class.getSimpleName();

    /**
     * The id of the current progress dialog
     */
    private static int pDialogId = -1;

    protected Screen screen;
    protected Controller controller;
    protected Configuration configuration;
    protected Customization customization;
    protected Localization localization;
    protected DisplayManager displayManager;
    protected SourcePluginManager sourcePluginManager;
    protected NetworkStatus networkStatus;

    /**
     * Other controllers add tasks here before login ends. performPostLoginTasks drains the queue,
     * so each task runs once, on the login thread, in insertion order.
     */
    protected Queue<Runnable> postLoginTaskQueue = new LinkedList<Runnable>();

    public AuthenticationController(Screen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        configuration = controller.getConfiguration();
        customization = controller.getCustomization();
        localization = controller.getLocalization();
        displayManager = controller.getDisplayManager();
        sourcePluginManager = controller.getSourcePluginManager();
        networkStatus = PlatformFactory.createNetworkStatus();
    }

    /**
     * Start the login thread
     */
    public void login() {

        //Reset SAPI
        SapiStore.getInstance().reset();

        // Login runs on its own thread, so this method returns before the result is known. Success
        // and failure both end in the progress dialog being hidden.
        getSapiLoginThread().start();
    }

    /**
     * Factory method, so subclasses can supply their own login thread.
     */
    protected SapiLoginThread getSapiLoginThread() {
        return new SapiLoginThread();
    }

    /**
     * Must be called after a successful login. It will:
     * - Execute the runnables queued for execution at the end of the login,
     *   via call to postLoginTaskQueue.add(taskRunnable)
     * At that point it can show the next screen
     */
    public void performPostLoginTasks(String username) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "performPostLoginTasks");
        }
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put(localization.getLanguage("monitor_tag_phase"), 
                   localization.getLanguage("monitor_tag_account_phase_successful"));
        displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_login"), extras);

        // Services and devices are refreshed before the queued tasks run, so those tasks see
        // current data. Devices may be null, in which case that step is skipped.
        controller.getExternalServices().refreshAllServices(null);

        Devices devices = controller.getDevices();
        if (devices != null) {
            devices.refreshDevices();
        }
        FamilyHubActionHandler pop = new FamilyHubActionHandler(controller);
        pop.updateFamilyMembersAndEnabledStatus();

        //Run all the tasks in the queue
        while (!postLoginTaskQueue.isEmpty()) {
            Runnable next = postLoginTaskQueue.poll();
            next.run();
        }

        int nextScreen = -1;
        //Get next screen in the flow and display it
        AppFlowNavigator appFlowNavigator = controller.getAppFlowNavigator();
        nextScreen = appFlowNavigator.getNextScreenInFlow(screen);
        // A failure to switch screens is only logged, so the timestamp below is still reset and
        // the dialog is still hidden.
        try {
            //Hide current screen and show next
            displayManager.hideScreen(screen);

            displayManager.showScreen(nextScreen);
            //Clear the forcedLogoutWarning flag, which is set while logging out
            controller.getConfiguration().setForceLogoutWarning(false);

        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot show next screen", e);
        }

        // reset the timestamp for native notifications update, we don't need to propose the update for
        // new items which have been synced before this login
        configuration.setLastNativeNotificationUserAlertTimestamp(System.currentTimeMillis());

        //Hide the progress dialog
        hideProgressDialog();
    }

    private TermsAndConditionsHandler getTermsAndConditionsHandler() {
        return new TermsAndConditionsHandler(controller);
    }

    private void showProgressDialog(String msg) {
        pDialogId = displayManager.showProgressDialog(screen, msg);
    }

    private void hideProgressDialog() {
        if (pDialogId != -1) {
            displayManager.dismissProgressDialog(screen, pDialogId);
            pDialogId = -1;
        }
    }

    protected void showMessage(String msg) {
        displayManager.showMessage(screen, msg);
    }

    /**
     * Only a SapiException carrying the code "HTTP-402" counts as payment required. Any other
     * exception type gives false.
     */
    protected static boolean isPaymentRequiredException(Exception ex) {
        return (ex instanceof SapiException)
                ? ((SapiException)ex).getCode().equals("HTTP-402")
                : false;
    }

    protected void showPlanSelectionScreen(String action) {
        displayManager.hideScreen(screen);
        // 18 is the plan selection screen
        displayManager.showScreen(18, action, null);    
    }

    /**
     * Returns the list of runnables to be executed after a login, before
     * showing the defined nextScreen in the screen flow
     */
    public Queue<Runnable> getPostLoginTaskQueue() {
        return postLoginTaskQueue;
    }

    /**
     * Resets the configuration to default values
     */
    public void resetUserConfig() {
        configuration.setBandwidthSaverStatus(customization.getBandwidthSaverStatus());
        // The setup flag is reset only when no first-run-and-login URL is configured.
        if (!StringUtil.isNotNullNorEmpty(customization.getFirstRunAndLoginUrl())) {
            configuration.setSetupAlreadyShown(false);
        }
        configuration.setSubscriptionScreenAlreadyShown(false);

        configuration.setThisDeviceSidemenuAlertCheckBoxStatus(customization.getThisdeviceSidemenuAlertCheckBoxDefault());

        // Zero clears the native-notification alert timestamp that performPostLoginTasks sets at
        // each login.
        configuration.setLastNativeNotificationUserAlertTimestamp(0);
        configuration.setMyConnectionsCheckBoxStatus(customization.getMyConnectionsCheckBoxDefault());

        configuration.setAutomaticImportItemsIntoDigitalLife(customization.isAutomaticImportItemsIntoDigitalLife());
        configuration.save();
    }

    protected ProfileHelper createProfileHelper() {
        return new ProfileHelper(controller, configuration);
    }

    protected SapiSyncHandler createSapiSyncHandler() {
        return new SapiSyncHandler(configuration);
    }

    protected void loginFailed(Exception ex) {
        Log.error(TAG_LOG, "Login failed: ", ex);
        // The credentials are marked unchecked and saved before any UI work, so the flag persists
        // even if the code below throws.
        configuration.setCredentialsCheckPending(true);
        configuration.save();
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put(localization.getLanguage("monitor_tag_phase"), 
                   localization.getLanguage("monitor_tag_account_phase_failed"));
        displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_login"), extras);
        // On a 402, the plan chooser is shown only if the server reports no subscription, using
        // code SUB-1002. Any other error from this check is logged, and the normal failure message
        // follows.
        if (isPaymentRequiredException(ex)) {
            try {
                    SubscriptionHandler subscriptionHandler = getSubscriptionHandler();
                    SubscriptionInfo subscriptionInfo = null;
                    try {
                        subscriptionInfo = subscriptionHandler.getCurrentSubscriptionInfo();
                    } catch (SapiException ex2) {
                        // If there is no associated subscription, then
                        // user gets SUB-1002 error code...
                        if (!ex2.getCode().equals("SUB-1002")) {
                            // Codes other than SUB-1002 are rethrown and then caught by the outer
                            // catch, so they fall back to the usual message path.
                            throw ex2;
                        }
                    }
                    // Will show plan chooser only if no subscription.
                    if (subscriptionInfo == null) {
                        // Retrieve the server capabilities again after the payment fails
                        new ServerCapsHandler(controller).startServerCapsCheck(false, false);
                        showPlanSelectionScreen("paymentRequired");
                        // The early return skips the error message, because the plan screen
                        // replaces it.
                        hideProgressDialog();
                        return;
                    }
                    // else, at least a subscription is available, the usual
                    // sequence must happen instead.
            } catch (Exception ex1) {
                Log.error(TAG_LOG, "error trying to get the current plan", ex1);
            }
        }

        hideProgressDialog();

        String msg = LocalizationUtils.getMessageFromException(ex, localization);
        // OAuth2 screens get a retry dialog instead of a plain message.
        if(screen instanceof OAuth2Screen) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "destroy and recreate the login process");
            }
            ((OAuth2Screen) screen).tryAgainDialog(msg);
        } else {
            showMessage(msg);
        }        
    }

    protected SubscriptionHandler getSubscriptionHandler() {
        return new SubscriptionHandler(configuration);
    }

    /**
     * Clears source data, notifications and external service data. User configuration is left
     * untouched here; resetUserConfig handles that.
     */
    public void resetUserData() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetUserData");
        }
        sourcePluginManager.resetAllSources();

        getNotificationStorage().reset();

        // reset the external services data
        controller.getExternalServices().reset();
    }

    protected NotificationStorage getNotificationStorage() {
        return NotificationStorage.getInstance();
    }

    /**
     * Runs the full login sequence: login, profile fetch, account-change check, server caps, terms
     * check and post-login tasks. Any exception routes to loginFailed.
     */
    protected class SapiLoginThread extends Thread {

        public void run() {

            // The network status can be null, but if we have it defined go
            // through it to avoid starting a connection when there isn't
            if(networkStatus != null && !networkStatus.isConnected()) {
                showMessage(localization.getLanguage("login_signin_network_error"));
                return;
            }

            try {

                // Logging is raised to TRACE for the duration of the login. The finally block
                // restores the previous level and saves the configuration on every path past this
                // point.
                configuration.setTempLogLevel(Log.TRACE);
                loginStarted();

                SapiSyncHandler sapiHandler = createSapiSyncHandler();
                sapiHandler.login();

                // Getting the user's profile
                ProfileHelper profileHelper = createProfileHelper();
                // The user id is read before getUserProfile, because the profile fetch may replace
                // it. That earlier value is what allows an account switch to be detected.
                String oldAccountId = configuration.getUserId();
                ProfileHelper.Profile profile = profileHelper.getUserProfile();
                String profileUsername = configuration.getUsername();
                // An empty configured username falls back to the profile user id.
                if (StringUtil.isNullOrEmpty(configuration.getUsername())) {
                    profileUsername = profile.userid;
                }

                // For openId user check if it's an unexpected account change and if we should notify this event
                if (configuration.getCredentialsProvider().isOAuth2Credentials()) {
                    // The account change is recorded only when both ids are known. A first login,
                    // with a null old id, never counts as a change.
                    if (oldAccountId != null && profile.userid != null) {
                        boolean openidLoginAccountChanged = !oldAccountId.equals(profile.userid);
                        if (openidLoginAccountChanged) {
                            // Store the account change in the configuration so that
                            // it can be reported later on
                            configuration.setLoginAccountChanged(true);
                            configuration.save();
                        }
                    }
                }

                configuration.setCredentialsCheckPending(false);

                profileHelper.updateVeryFirstSyncConfiguration();

                // Now that we are logged in, perform the tasks each controller
                // registered to be performed before the next screen will be shown
                startServerCapsCheck();
                checkTermsAndConditions();
                performPostLoginTasks(profileUsername);

            } catch (SapiException sex) {
                // loginFailed runs first, so the UI is updated before the 403 message goes on the
                // bus.
                loginFailed(sex);
                if ("HTTP-403".equals(sex.getCode())) {
                    Log.debug(TAG_LOG, "Sending message after 403 error");
                    // If the service can not access due to invalid credentials, generate an InvalidCredentialsMessage
                    InvalidCredentialsMessage credentialsMessage = new InvalidCredentialsMessage(HttpConnectionAdapter.HTTP_FORBIDDEN);
                    Bus.getInstance().sendMessage(credentialsMessage);
                }
            } catch (Exception ex) {
                loginFailed(ex);
            } finally {
                configuration.restoreLogLevel();
                configuration.save();
            }
        }

        protected void checkTermsAndConditions() {
            TermsAndConditionsHandler termsAndConditionsHandler = new TermsAndConditionsHandler(controller);
            termsAndConditionsHandler.checkAcceptanceStatus(false);
        }

        protected void startServerCapsCheck() {
            ServerCapsHandler serverCapsHandler = new ServerCapsHandler(controller);
            serverCapsHandler.startServerCapsCheck(false, false);
        }

        private void loginStarted() {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Login started");
            }

            //Show the progress dialog
            String msg = localization.getLanguage("logging_in_message");
            showProgressDialog(msg);
        }
    }
}
