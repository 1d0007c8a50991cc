/*
 * Adapts the shared login controller so that, when the contacts or events source is available, the
 * credentials have changed and a native account already exists, the user must confirm a warning
 * about data reset before login goes ahead. Choosing continue re-enters the base login, while the
 * cancel option defines no click action of its own. The two check methods hand autologout warnings
 * to AutologoutWarningDisplayer, and a forced logout also posts a changed-credentials
 * notification.
 */
package com.gallavio.android.controller;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.client.controller.AutologoutWarningDisplayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.LoginScreenController;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.LoginScreen;
import com.gallavio.platform.NetworkStatus;

/**
 * Android specific LoginScreenController.
 * It overrides particular functionalities to change the default behavior when needed
 * on a particular platform.
 */
public class AndroidLoginScreenController extends LoginScreenController {

    private static final String TAG_LOG = AndroidLoginScreenController.class.getSimpleName();

    private Context appContext;

    public AndroidLoginScreenController(Controller controller, LoginScreen screen,
            NetworkStatus networkStatus, Context appContext) {
        super(controller, screen, networkStatus);
        this.appContext = appContext;
    }

    /**
     * It executes the login, if PIM sources are available and credentials are
     * changed, it prompts the user (warning him about the data reset)
     * otherwise it continues directly with the login.
     */
    @Override
    public void login() {
        Account existingAccount =
                AndroidAccountManager.getNativeAccount((Activity)screen.getUiScreen());

        // Either source being available is enough to count as PIM data.
        boolean pimSourceEnabled = sourcePluginManager.isSourceAvailable(
                SourcePluginManager.CONTACTS_ID) || sourcePluginManager.isSourceAvailable(SourcePluginManager.EVENTS_ID);
        // All three conditions must hold; with no native account on the device, login goes
        // straight to the base flow without a prompt.
        if (pimSourceEnabled && hasChanges() && existingAccount != null) {
            String yesString = localization.getLanguage("dialog_continue");
            String noString = localization.getLanguage("dialog_cancel");
            
            // Calling the superclass login by qualified super skips this override's check, so
            // confirming does not reopen the same dialog.
            DialogOption yes = new DialogOption(displayManager, screen, yesString, 0) {
                public void onClick() {
                    // The user confirmed: proceed with the default login
                    AndroidLoginScreenController.super.login();
                }
            };
            
            DialogOption no = new DialogOption(displayManager, screen, noString, 0);
            yes.setDark(false);
            no.setDark(true);

            String question;
            // Branch order matters: native data sync with a native address book takes the
            // calendar-only text even when the calendar is enabled.
            if (customization.isNativeDataSyncEnable() && ((AndroidConfiguration)configuration).isNativeAddressBookAvailable()) {
                question = localization.getLanguage("alert_credentials_changed_calendar_reset");
            } else if (customization.isCalendarEnabled()){
                question = localization.getLanguage("alert_credentials_changed_contacts_and_calendar_reset");
            } else {
                question = localization.getLanguage("alert_credentials_changed_contacts_reset");
            }
            displayManager.promptSelection(screen, question, new DialogOption[] {yes, no}, 0);
            // Returning here defers login until the user chooses; it then runs only from the
            // continue option.
            return;
        }
        
        super.login();
    }

    public void checkUserDisabled() {
        AutologoutWarningDisplayer.userDisabled(controller, screen);
    }

    public void checkForceLogout() {
        // The invalid-credentials warning comes first, then the notification is shown.
        AutologoutWarningDisplayer.invalidCredentials(controller);

        // Show notification
        NotificationController data = new NotificationController(controller);
        data.showNotificationChangedCredentials();
    }
}
