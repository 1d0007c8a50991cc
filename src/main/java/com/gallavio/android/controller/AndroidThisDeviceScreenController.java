package com.gallavio.android.controller;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThisDeviceScreenController;
import com.gallavio.client.ui.ThisDeviceScreen;

public class AndroidThisDeviceScreenController extends ThisDeviceScreenController {
    /**
     * This constructor will set the screen and register the provided controller to manage
     * the screen events.
     *
     * @param screen the screen this controller should control
     * @param controller the Controller that should be notified about user
     *                   events in the screen.
     */
    public AndroidThisDeviceScreenController(ThisDeviceScreen screen, Controller controller) {
        super(screen, controller);
    }

    // Intentionally does nothing.
    public void prepareNotification() {
    }
}
