/*
 * Resets the refresh state of one source from a screen and then hides that screen. Reset refuses
 * to run while a refresh is in progress or when no connection is available; in either case the
 * screen stays open.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

public class ResetScreenController {
    private final DisplayManager displayManager;
    private final Localization localization;
    private final RefreshTrigger refreshTrigger;
    private final SourcePlugin sourcePlugin;
    private final Screen screen;

    public ResetScreenController(Controller controller, SourcePlugin source, Screen screen) {
        this.displayManager = controller.getDisplayManager();
        this.localization   = controller.getLocalization();
        this.refreshTrigger = controller.getRefreshTrigger();
        this.sourcePlugin   = source;
        this.screen         = screen;
    }
    
    public void reset(int direction) {
        //
        // Check if there is a refresh ongoing
        //
        if (refreshTrigger.isRefreshInProgress()) {
            // Checked first, so no connection check is made while a refresh is running.
            displayManager.showMessage(screen, localization.getLanguage("message_refresh_running_wait"));
            return;
        }
        //
        // Make sure the connection is available
        //
        if (!displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
            // The no-connection text is handed to the call above, so nothing more is shown here.
            return;
        }
        // The screen is hidden only after the reset has been requested for this source's id.
        refreshTrigger.reset(sourcePlugin.getId(), direction);
        displayManager.hideScreen(screen);
    }
}
