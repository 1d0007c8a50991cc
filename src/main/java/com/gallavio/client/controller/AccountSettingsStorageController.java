/*
 * Gets an SSO id in the background and turns it into an external upgrade page. getUpgradeLink
 * shows a wait dialog and runs a GetSSOIDTask with a Listener on a new thread. The result and
 * timestamp stored on the listener through setResult and setTimestamp decide what getSSOID does
 * once it is handed the id: open display 28 with the upgrade URL and callback, show an error
 * message, or just close the dialog.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.GetSSOIDTask;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AccountSettingsStorageController {
    
    private static final String TAG_LOG = AccountSettingsStorageController.class.getSimpleName();
      
    /**
     * -1 until a wait dialog is shown.
     */
    private int progressBarId = -1;
    private Customization customization;
    private Configuration configuration;
    private DisplayManager displayManager;
    private Localization localization;
    private Screen screen;

    public AccountSettingsStorageController(Controller controller, Screen screen) {
        this.customization = controller.getCustomization();
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
        this.screen = screen;
    }
    
    public void getUpgradeLink(){
        displayProgressBar();
        final SSOIDListener listener = new Listener();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                GetSSOIDTask task = new GetSSOIDTask(listener, configuration);
                // run is called directly inside the new thread, so the task's work stays off the
                // caller's thread.
                task.run();
            }
        });
        thread.start();
    }
    
    private void displayProgressBar(){
        progressBarId = displayManager.showProgressDialog(screen,
                localization.getLanguage("sso_integration_message_wait"));
    }
    
    private void hideProgressBar(){
        if (progressBarId != -1){
            displayManager.dismissProgressDialog(screen, progressBarId);
        }
    }
    
    public class Listener extends SSOIDListener {
        private int result = -1;
        private long timestamp = 0;

        @Override
        public void getSSOID(String ssoid) {
            hideProgressBar();
            // The result stays -1 until setResult is called; in that case, or for any value other
            // than 0 or 1, the dialog is closed and nothing else is shown.
            if (result != -1) {
                // 0: success, 1: error
                if (result == 0) {
                    StringBuilder upgradeLinkUrl = new StringBuilder();
                    // The URL takes the form base?ssoid=<id>&expirationtime=<timestamp>, with the
                    // timestamp written as a decimal long.
                    upgradeLinkUrl.append(customization.getExternalUpgradeLinkUrl())
                            .append("?ssoid=").append(ssoid)
                            .append("&expirationtime=").append(String.valueOf(timestamp));
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "upgradeLink: " + customization.getExternalUpgradeLinkUrl());
                    }

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("PARAM_URL", upgradeLinkUrl.toString());
                    params.put("PARAM_CALLBACK",
                            customization.externalUpgradeLinkWithSSOIntegrationCallback());

                    displayManager.showScreenFromParent(28,
                            screen, params);
                } else if (result == 1) {
                    displayManager.showMessage(screen,
                            localization.getLanguage("sso_integration_message_error"));
                }
            }
        }

        @Override
        public int getResult() {
            return result;
        }

        @Override
        public void setResult(int result) {
            this.result = result;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }
     
}
