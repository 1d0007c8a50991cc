package com.gallavio.android.controller;

import android.app.Activity;

import com.gallavio.client.localization.Localization;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Base of the controllers of the notification (crouton) bars shown on the main screen. Each bar
 * listens to the bus for the messages that change it and redraws itself in refresh().
 */
public abstract class NotificationBarController implements BusMessageHandler {

    protected final AndroidMainScreenController mainScreenController;
    /** The main screen activity the bar is shown on. */
    protected final Activity mainScreen;
    protected final Localization localization;

    public NotificationBarController(AndroidMainScreenController mainScreenController) {
        this.mainScreenController = mainScreenController;
        this.mainScreen = (Activity) mainScreenController.getMainScreen();
        this.localization = mainScreenController.getController().getLocalization();
    }

    /**
     * Shows or hides the bar according to the current state.
     */
    public abstract void refresh();

    public abstract void receiveMessage(BusMessage message);

    /**
     * Called when the main screen is destroyed: a bar that registered on the bus leaves it.
     */
    public void onDestroy() {
    }

    public boolean runOnSeparateThread() {
        return false;
    }
}
