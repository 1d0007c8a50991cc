/*
 * Tears down the signed-in session and returns the UI to an entry screen, either on request from
 * the account settings screen or when an InvalidCredentialsMessage arrives on the bus. The
 * constructor registers an inner handler for that message. A 403 code takes the disabled-user
 * path, and any other code takes the invalid-credentials path, but only while no forced-logout
 * warning is pending. Every public path first calls logout(), which cancels a running refresh,
 * flags pending checks in the configuration, saves it and assigns the display manager field that
 * the later steps use. The screen to restart from is chosen by one shared priority rule.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles the Forced Logout by invalidating the credentials and
 * showing the logout priority screen of Oauth or login screen of basic authentication
 */
public class LogoutHandler {

    private static final String TAG_LOG = LogoutHandler.class.getSimpleName();
    private Controller controller;
    /**
     * Instance of the display manager.
     */
    private DisplayManager dm;
    
    private LogoutMessageHandler logoutMessageHandler;
    
    public LogoutHandler(Controller controller) {
        this.controller = controller;
        logoutMessageHandler = new LogoutMessageHandler();
        // Registration happens at construction, so from then on every InvalidCredentialsMessage
        // posted on the bus can start a forced logout through this instance.
        BusService.registerMessageHandler(InvalidCredentialsMessage.class, logoutMessageHandler);
    }
    
    /**
     * Handles logout for common settings.
     */
    protected void logout() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "logout fired");
        }
        Configuration configuration = controller.getConfiguration();
        RefreshTrigger refreshTrigger = controller.getRefreshTrigger();
        // dm is assigned here rather than in the constructor, so each public logout method must
        // call logout() before it touches dm; otherwise dm would still be null on first use.
        dm = controller.getDisplayManager();
        // keep the croutons while the forced logout warning is pending
        if (!configuration.getForceLogoutWarning()) {
            dm.hideAllCroutons();
        }
        // A sync in progress is cancelled so it does not keep running against the session being
        // logged out.
        if (refreshTrigger.isRefreshInProgress()) {
            refreshTrigger.cancelSync();
        }

        // Both flags are set before save(), so the next start sees an email request and a
        // credentials check as pending.
        configuration.setEmailRequestPending(true);
        configuration.setCredentialsCheckPending(true);
        controller.getNotificationController().disableNotifications();

        // The stored user picture is overwritten with a one-element array holding the byte 1. It
        // is persisted together with the other flags by the single save() below.
        final byte[] bytes = new byte[1];
        Arrays.fill(bytes, (byte) 1);
        configuration.setUserPicture(bytes);
        configuration.setNewAccountCreated(false);
        configuration.setMediaVeryFirstSync(false);
        configuration.save();

        // Cookies are reset on a separate thread so the caller does not wait for the HTTP adapter.
        // The UI steps below may run before the reset finishes.
        Thread t = new Thread() {
            @Override
            public void run() {
                PlatformFactory.createHttpConnectionAdapter().resetCookies();
            }
        };
        t.start();
        // The main screen controller may not exist yet; in that case the Wi-Fi release and balloon
        // reset are skipped.
        if (controller.getMainScreenController() != null) {
            controller.getMainScreenController().releaseWifi();
            controller.getMainScreenController().resetBallonStatus();
        }

    }
    /**
     * Handles logout for Account setting screen
     */
    public void logoutAccountSettingScreen(Screen screen) {
        // We need to make sure all the data is logged out when we logout
        logout();
        // This runs after logout() because it needs dm to be set.
        dm.clearInitialImportItemsList(controller);

        try {
            // Here a non-empty first-run URL takes precedence over the auth type and shows the
            // splash screen with hideSplashScreen set. Otherwise the shared rule picks the screen,
            // and it cannot return the splash screen because the URL is empty.
            if (StringUtil.isNotNullNorEmpty(controller.getCustomization().getFirstRunAndLoginUrl())) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("hideSplashScreen", true);
                dm.showScreen(Controller.SPLASH_SCREEN_ID, params);
            } else {
                int nextScreenId = getScreenToRestartFrom(false);
                dm.showScreen(nextScreenId);
            }
            // The next screen is shown before the settings screen and the main screen are hidden,
            // so a screen stays on display throughout. Any failure in this sequence is logged and
            // swallowed, and the logout state saved earlier remains in place.
            dm.hideScreen(screen);
            if (controller.getMainScreenController() != null) {
                dm.hideScreen(controller.getMainScreenController().mainScreen);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Unable to logout", ex);
        }
    }

    /**
     * Returns the id of the screen to show after the logout.
     */
    private int getScreenToRestartFrom(boolean isForceLogout) {
        // The checks run in a fixed priority. Auth type 1 gives the OAuth2 screen, then a
        // non-empty first-run URL gives the splash screen, then mobile signup gives the welcome
        // screen unless the logout is forced, and everything else gives the login screen. Example:
        // with auth type 0, an empty URL and signup enabled, a normal logout gives the welcome
        // screen, but with isForceLogout true it gives the login screen.
        int nextScreenId;
        if (controller.getConfiguration().getAuthType() == 1) {
            nextScreenId = Controller.OAUTH2_SCREEN_ID;
        } else if (StringUtil.isNotNullNorEmpty(controller.getCustomization().getFirstRunAndLoginUrl())) {
            nextScreenId = Controller.SPLASH_SCREEN_ID;
        } else if (controller.getCustomization().getMobileSignupEnabled() && !isForceLogout) {
            nextScreenId = Controller.WELCOME_SCREEN_ID;
        } else {
            nextScreenId = Controller.LOGIN_SCREEN_ID;
        }
        return nextScreenId;
    }

    /**
     * Performs the logout for Disabled Users
     */
    public void logoutUserDisabled() {
        // We need to make sure all the data is logged out when we logout
        logout();

        try {

            // The null check on the current screen only chooses which debug message to log; both
            // branches continue to the same hide-and-show steps.
            if (dm.getCurrentUiScreen() != null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Screen is valid, screenStack have an entry");
                }
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Screen is invalid, screenStack is empty");
                }
            }

            final MainScreenController mainScreenController = controller.getMainScreenController();

            // if mainScreenController is already created and visible then hide
            // the mainscreen else, hide currently active screen
            if (mainScreenController != null && mainScreenController.isInForeground()) {
                final Screen scr = mainScreenController.getMainScreen();
                dm.hideScreen(scr);
            } else {
                // When the main screen is missing or not in the foreground, the current screen is
                // cast to Screen and hidden. The restart screen is then chosen as for a normal,
                // non-forced logout.
                dm.hideScreen((Screen)dm.getCurrentUiScreen());
            }

            // Show the first screen
            dm.showScreen(getScreenToRestartFrom(false));
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Unable to logout", ex);
        }
    }

    /**
     * Performs logout for Forced Logout due to incorrect credentials
     */
    public void logoutInvalidCredentials() {
        logout();
        // Credentials are reset after logout() and before any screen change, so the next screen
        // starts from the default credentials.
        invalidateCredentials();

        try {
            if (dm.getCurrentUiScreen() != null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Screen is valid, screenStack have an entry");
                }
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Screen is invalid, screenStack is empty");
                }
            }
            // In the foreground, the main screen is replaced by the forced-logout restart screen,
            // which never selects the welcome screen. If no main screen controller exists, nothing
            // is shown. In the background, only a native notification is posted and the screens
            // are left as they are.
            if (!dm.isAppInBackground()) {
                final MainScreenController mainScreenController = controller.getMainScreenController();
                if (mainScreenController != null) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Show notification force logout because credentials incorrect");
                    }
                    final Screen scr = mainScreenController.getMainScreen();
                    dm.hideScreen(scr);
                    // Show the first screen
                    dm.showScreen(getScreenToRestartFrom(true));
                }
            } else {
                // Show a Native Notification
                controller.getNotificationController().showNotificationChangedCredentials();
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Unable to logout", ex);
        }

    }

    /**
     * Invalidate the credentials informations from the current Credentials
     * Provider (if it holds basic credentials) and restore them
     * to the default configuration values.
     */
    private void invalidateCredentials() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Invalidate credentials");
        }
        if (controller != null) {
            Customization customization = controller.getCustomization();
            Configuration configuration = controller.getConfiguration();

            CredentialsProvider credentialsProvider = configuration.getCredentialsProvider();
            // Only a provider holding basic credentials is changed: its user, password and
            // credentials info are replaced by the customization defaults. Any other kind of
            // provider is left as it is.
            if (credentialsProvider.isBasicCredentials()) {
                BasicCredentials basicCredentials = new BasicCredentials(
                        customization.getUserDefault(),
                        customization.getPasswordDefault(),
                        customization.getCredentialsInfoDefault());
                credentialsProvider.updateBasicCredentials(basicCredentials);
            }
        }
    }
    /**
     * Bus handler that turns an InvalidCredentialsMessage into one of the two forced logout paths.
     */
    private class LogoutMessageHandler implements BusMessageHandler {

        @Override
        public void receiveMessage(BusMessage message) {
            
            if (message instanceof InvalidCredentialsMessage) {
                InvalidCredentialsMessage im = (InvalidCredentialsMessage) message;
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Received InvalidCredentialsMessage, HTTP Code: " + im.getError());
                }
                // The InvalidCredentialsMessage contains the http error code,
                // 403 means the user is disabled
                Configuration configuration = controller.getConfiguration();
                // An error of HTTP_FORBIDDEN (403) always takes the disabled-user path, setting
                // the dialog flag first. Any other code, for example 401, starts the
                // invalid-credentials path only when no forced-logout warning is pending. Because
                // the warning flag is set before logging out, repeated messages do nothing while
                // it stays set, and logout() keeps the croutons visible.
                if (im.getError() == HttpConnectionAdapter.HTTP_FORBIDDEN) {
                    configuration.setUserDisabledDialog(true);
                    logoutUserDisabled();
                } else if (!configuration.getForceLogoutWarning()) {
                    if (controller.getConfiguration().getAuthType() == 1) {
                        //Logout code in oAuth case.
                        configuration.setOauth2ForcedToLogout(true);
                    }
                    configuration.setForceLogoutWarning(true);
                    //We're going to force the user to logout, resetting the credentials.
                    logoutInvalidCredentials();
                }
            }
        }

        @Override
        public boolean runOnSeparateThread() {
            // Returns false to the bus, so no separate thread is requested for handling these
            // messages.
            return false;
        }
        
    }
    
}
