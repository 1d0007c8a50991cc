/*
 * Handles the welcome screen's buttons by choosing which screen to show next and hiding the
 * welcome screen when the flow leaves it. Signup either opens a web view on a configured URL or
 * goes through the terms-of-service screen. Login and auto-login both open the login screen, and
 * auto-login also passes the credentials as screen parameters.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.WelcomeScreen;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;

public class WelcomeScreenController {

    private static final String TAG_LOG = WelcomeScreenController.class.getSimpleName();

    private WelcomeScreen welcomeScreen;
    private Controller controller;
    private DisplayManager displayManager;
    private Customization customization;

    /**
     * The display manager and customization are fetched once here and reused by every handler.
     */
    public WelcomeScreenController(WelcomeScreen welcomeScreen, Controller controller) {
        this.welcomeScreen = welcomeScreen;
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.customization = controller.getCustomization();
    }

    public void signupButtonSelected() {
        if(Log.isLoggable(Log.TRACE) ) {
            Log.trace(TAG_LOG, "signupButtonSelected");
        }
        // With an external signup URL, the web view is opened from the welcome screen as its
        // parent and the welcome screen stays in place. Otherwise the terms screen is shown with
        // signup_on_accept set, and the welcome screen is hidden.
        if(customization.isSignupFromExternalUrlAvailable()) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("PARAM_URL", customization.getSignupUrl());
            params.put("PARAM_CALLBACK", customization.getSignupCallback());
            displayManager.showScreenFromParent(Controller.WEB_VIEW_SCREEN_ID, welcomeScreen, params);
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("signup_on_accept", true);
            displayManager.showScreen(Controller.TERMS_OF_SERVICE_SCREEN_ID, params);
            displayManager.hideScreen(welcomeScreen);
        }
    }

    public void loginButtonSelected() {
        if(Log.isLoggable(Log.TRACE) ) {
            Log.trace(TAG_LOG, "loginButtonSelected");
        }
        // The login screen is shown before the welcome screen is hidden, so a screen stays visible
        // throughout the switch.
        displayManager.showScreen(Controller.LOGIN_SCREEN_ID);
        displayManager.hideScreen(welcomeScreen);
    }

    public void performAutoLogin(String username, String pwd) {
        if(Log.isLoggable(Log.TRACE) ) {
            Log.trace(TAG_LOG, "performAutoLogin");
        }

        // The credentials are handed to the login screen through these parameter keys, which that
        // screen must read to log in automatically.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("AUTO_LOGIN_USERNAME", username);
        params.put("AUTO_LOGIN_PASSWORD", pwd);
        displayManager.showScreen(Controller.LOGIN_SCREEN_ID, params);
        displayManager.hideScreen(welcomeScreen);
    }

    public void checkUserDisabled() {
        // The check is delegated, with the welcome screen supplied as the screen that shows the
        // warning.
        AutologoutWarningDisplayer.userDisabled(controller, welcomeScreen);
    }
}
