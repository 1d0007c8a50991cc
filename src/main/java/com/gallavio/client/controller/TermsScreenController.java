/*
 * Drives the terms-of-service screen. It gates the next step of the app flow on the stored
 * acceptance flag, and it turns an accept-button press into either the signup screen or an update
 * of the terms. It also reloads the screen's web view when connectivity returns. initScreen must
 * run before the screen actions, since they all go through the termsScreen field it sets.
 * Connectivity messages are received only between onResume and onPause, which register and
 * unregister this handler on the bus.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.TermsOfServiceScreen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

public class TermsScreenController implements ScreenController, BusMessageHandler {
    
    private final static String TAG_LOG = TermsScreenController.class.getSimpleName();
    
    /**
     * Set by initScreen and null until then; receiveMessage checks for null before reloading.
     */
    private TermsOfServiceScreen termsScreen;
    
    private final DisplayManager displayManager;
    private final Controller controller;
    private final Configuration configuration;
    private final NetworkStatus networkStatus;

    public TermsScreenController(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
        // Obtained once here; onAcceptButtonClicked tolerates a null result by skipping the
        // connectivity check entirely.
        networkStatus = PlatformFactory.createNetworkStatus();
    }
    
    public void initScreen(TermsOfServiceScreen termsScreen, String termsAndConditionsURL) {
        this.termsScreen = termsScreen;
    }
    
    public void exitApp() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Exiting application");
        }
        try {
             LogoutHandler logoutHandler = controller.getLogoutHandler();
             // Logout is delegated to the controller's LogoutHandler with this screen as context;
             // any exception is only logged, so a failed exit leaves the app running.
             logoutHandler.logoutAccountSettingScreen(termsScreen);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot instantiate next screen", ex);
        }
    }

    /**
     * Move to the next screen if the terms were accepted, otherwise show an
     * error and exit the application.
     */
    public void nextScreen() {
        if (configuration.getTermsAndConditionsAccepted()) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Terms accepted");
            }
            // The flow navigator picks the destination relative to the terms screen id, so the
            // screen order is not hard-coded here.
            int nextScreenId = controller.getAppFlowNavigator().getNextScreenInFlow(Controller.TERMS_OF_SERVICE_SCREEN_ID);
            try {
                // The terms screen is hidden before the next one is shown; a failure in either
                // step is only logged and the user stays where they are.
                displayManager.hideScreen(termsScreen);
                displayManager.showScreen(nextScreenId);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Cannot instantiate next screen", ex);
            }
        } else {
            if(Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "Terms not accepted");
            }
            
            String generic_error = controller.getLocalization().getLanguage("share_error_generic_error");
            // The error is shown before exitApp starts the logout, so the message is requested
            // while the terms screen is still the context.
            displayManager.showMessage(termsScreen, generic_error);

            exitApp();
        }
    }

    /**
     * Resets the "terms and conditions" acceptance flag and checks its status.
     */
    public void verifyAcceptance() {
        TermsAndConditionsHandler terms = new TermsAndConditionsHandler(controller);
        // False is written first, so the following check always starts from a not-accepted state.
        terms.saveAcceptanceStatus(false);
        terms.checkAcceptanceStatus(false);
    }
    
    @Override
    public void onPause() {        
        // Paired with onResume: while paused, connectivity changes do not trigger a reload of the
        // screen.
        Bus.getInstance().unregisterMessageHandler(ConnectivityChangeMessage.class, this);
    }

    @Override
    public void onResume(Screen widget) {
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, this);
    }

    @Override
    public void onDestroy() {
        
    }
    
    public void onAcceptButtonClicked(boolean showSignup){

        // Without network the terms cannot be accepted, so show a hint instead
        if (networkStatus != null) {
            // Blocks only when a status object exists and reports no connection; the localized
            // hint is shown and nothing else happens.
            if (!networkStatus.isConnected()) {
                displayManager.showMessage(termsScreen, 
                        controller.getLocalization().getLanguage("terms_and_conditions_network_error"));
                return;
            }
        }
        if (showSignup) {
            //Go to the register screen
            displayManager.showScreen(Controller.SIGNUP_SCREEN_ID);
            // The terms screen is finished after the signup screen is requested, so it does not
            // remain behind it.
            termsScreen.finish();
        } else {
            termsScreen.updateTermsOfUse();
        }
    }

    public void receiveMessage(BusMessage message) {
        if (message instanceof ConnectivityChangeMessage) {
            // A fresh status is queried for each message instead of using the field, so the check
            // reflects the state at delivery time.
            final NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "ConnectivityChangeMessage received on TermsScreenController");
            }
            if (networkStatus.isConnected()) {
                if (null != termsScreen) {
                   reloadWebview();
                }
            }
        }
    }

    /**
     * Returns true for every message this handler receives.
     */
    public boolean runOnSeparateThread() {
        return true;
    }
                
    private void reloadWebview() {
        termsScreen.reloadWebview();
    }

}
