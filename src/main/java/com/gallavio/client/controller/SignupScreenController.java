package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SignupScreen;
import com.gallavio.platform.NetworkStatus;

/**
 * Controls the signup screen. It holds the collaborators the platform subclass works with; the
 * server offers no signup call, so the account itself is made elsewhere.
 */
public class SignupScreenController {

    protected Controller controller;
    protected SignupScreen screen;
    protected Configuration configuration;
    protected Customization customization;
    protected Localization localization;
    protected DisplayManager displayManager;
    protected NetworkStatus networkStatus;

    public SignupScreenController(Controller controller, SignupScreen screen, NetworkStatus networkStatus) {
        this.controller = controller;
        this.screen = screen;
        this.networkStatus = networkStatus;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
    }
}
