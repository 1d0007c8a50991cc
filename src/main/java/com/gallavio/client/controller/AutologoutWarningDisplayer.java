package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.Screen;

/**
 * Tells the user, once, why the application logged out on its own: the account was disabled by
 * the server, or the credentials were no longer valid. LogoutHandler sets the flags. The
 * user-disabled flag is cleared here once shown; the forced-logout flag stays until the next
 * successful login clears it, since the screen flow also reads it.
 */
public class AutologoutWarningDisplayer {

    /**
     * Only static helpers are offered, so the class is never instantiated.
     */
    private AutologoutWarningDisplayer() {
    }

    /**
     * Shows the "user disabled" warning on the given screen if the logout was caused by it.
     */
    public static void userDisabled(Controller controller, Screen screen) {
        Configuration configuration = controller.getConfiguration();
        if (configuration.getUserDisabledDialog()) {
            // The flag is cleared and saved before the dialog opens, so this warning appears only
            // once per disabling.
            configuration.setUserDisabledDialog(false);
            configuration.save();
            controller.getDisplayManager().showOkDialog(screen, null,
                    controller.getLocalization().getLanguage("status_user_disabled"));
        }
    }

    /**
     * Shows the "credentials changed" warning if the logout was caused by invalid credentials.
     */
    public static void invalidCredentials(Controller controller) {
        Configuration configuration = controller.getConfiguration();
        // Unlike userDisabled, the flag is left set here, so every call made while it is set shows
        // the warning again.
        if (configuration.getForceLogoutWarning()) {
            controller.getDisplayManager().showOkDialog(null, null,
                    controller.getLocalization().getLanguage("notification_invalid_credentials"));
        }
    }
}
