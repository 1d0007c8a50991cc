package com.gallavio.android.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;

/**
 * This controller takes care of showing the go to store message.
 */
public class UnsupportedClientActionDialogController {

    private Screen screen;
    private Context context;

    public UnsupportedClientActionDialogController(Screen screen, Context context) {
        this.screen = screen;
        this.context = context;
    }

    /**
     * Check and show a message asking the user to go to the store if the received
     * command is not supported and therefore the same is not processed
     */
    public void checkAndShowUnsupportedMessage() {
        // Check if the new message is a go to store message
        String showUnsupported = Controller.getGlobalProperties().get(Controller.GlobalProperty.UNSUPPORTED_COMMAND);
        // The property is only acted on when it holds the exact string "true".
        if (showUnsupported != null && showUnsupported.equals("true")) {
            // Show the go to store dialog
            showGoToStoreDialog();
            // Remove this key, thus avoid calling again this routine, and get a loop
            Controller.getGlobalProperties().remove(Controller.GlobalProperty.UNSUPPORTED_COMMAND);
        }
    }

    private void showGoToStoreDialog() {
        AndroidDisplayManager displayManger = (AndroidDisplayManager)Controller.getInstance().getDisplayManager();
        Localization localization = Controller.getInstance().getLocalization();
        displayManger.askGeneralTwoAnswersQuestion(screen,
                localization.getLanguage("client_action_unsupported_dialog_message"),
                new Runnable() {
                    public void run() {
                        // Go to store page
                        launchGoToStoreActivity();
                    }
                },
                localization.getLanguage("client_action_unsupported_dialog_ok"),
                new Runnable() {
                    public void run() {
                        // Just dismiss the dialog
                    }
                },
                localization.getLanguage("client_action_unsupported_dialog_cancel"),
                0L);
    }

    private void launchGoToStoreActivity() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // go on store page
        i.setData(Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName()));
        // Starting an activity from a non-activity context may need FLAG_ACTIVITY_NEW_TASK, which
        // is not set here.
        context.startActivity(i);
    }

}
