package com.gallavio.client.notification;

import com.gallavio.util.bus.BusMessage;

/**
 * Bus message carrying a Notification to show to the user (crouton, notification list).
 */
public class NotificationMessage extends BusMessage {

    private final Notification notification;

    public NotificationMessage(Notification notification) {
        super();
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }

    @Override
    public String toString() {
        return super.toString() + "(" + notification + ")";
    }
}
