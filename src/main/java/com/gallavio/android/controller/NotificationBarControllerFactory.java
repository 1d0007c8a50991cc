package com.gallavio.android.controller;

import com.gallavio.util.Log;

/**
 * Factory to build the object which controls the notification bar of
 * different screens.
 *
 */
public class NotificationBarControllerFactory {

    private static final String TAG_LOG = NotificationBarControllerFactory.class.toString();

    private NotificationBarControllerFactory() {
        // Nothing to do here
    }

    /**
     * Builds the notification bar controller, combining the connectivity and
     * cast bar controllers
     * 
     * @param mainScreenController the main screen controller to be embedded in the
     *                             notification controller
     *
     * @return                     the notification bar controller
     */
    public static NotificationBarController getNotificationBarController(AndroidMainScreenController mainScreenController) {
        Log.trace(TAG_LOG, "getNotificationBarController");
        // The bars are added in order: connectivity first, then cast.
        BarController controller = new BarController(mainScreenController);

        // Building the controller registers it on the bus and refreshes it at once.
        controller.addBarController(new ConnectivityBarController(mainScreenController));
        controller.addBarController(new CastBarController(mainScreenController));

        return controller;
    }
    
}
