package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;

/**
 * Base for notification providers: trigger decides whether to show, showNotification shows and
 * records the alert time.
 */
public abstract class NotificationProvider {
    Controller controller;
    Configuration configuration;


    public NotificationProvider(Controller controller) {
        this.controller = controller;
        configuration = controller.getConfiguration();
    }

    /**
     * The raw call that actually triggers the display of the notification
     * This calls the abstract onShowNotification implemented by the concrete
     * provider and does the basic tasks of managing needed timestamps and other
     * common data
     */
    protected void showNotification() {
        // The concrete provider draws the notification first, so the timestamp is only recorded
        // when onShowNotification returns without throwing.
        onShowNotification();
        // Record the display
        configuration.setLastNativeNotificationUserAlertTimestamp(System.currentTimeMillis());
        // The timestamp is persisted right away so the last alert time survives a restart.
        configuration.save();
    }

    protected abstract void onShowNotification();

    /**
     * Signal the provider that the underlying system is ready to throw the
     * notification. The provider must verify when the notification is allowed
     * and take the correct action to show it (or not)
     */
    abstract void trigger();
}
