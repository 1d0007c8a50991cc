package com.gallavio.client.controller;

import java.util.HashSet;
import java.util.Set;

/**
 * Contains functionality required by all controllers, like the
 * NotificationController
 * Each platform needs to define its own customizations for the controller,
 * subclassing the concrete implementation of this class and defining new
 * features.
 *
 */
public class BasicController {

    /**
     * The notification controller
     */
    protected NotificationController notificationController;

    /**
     * Keeps track of the latest faces to show face hint for, used to avoid 
     * showing multiple notifications for the same face
     */
    private Set<Long> faceHintDisplayedSet;

    /**
     * @return the notification controller
     */
    public NotificationController getNotificationController() {
        return notificationController;
    }

    /**
     * Gets the set of faces a hint was displayed for, creating it on first use.
     */
    public Set<Long> getFaceHintDisplayedSet() {
        // The set is created lazily and is not synchronized. It lasts as long as this controller
        // does.
        if(faceHintDisplayedSet == null) {
            faceHintDisplayedSet = new HashSet<Long>();
        }
        return faceHintDisplayedSet;
    }
}
