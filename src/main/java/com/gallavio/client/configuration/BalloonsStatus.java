package com.gallavio.client.configuration;

import com.gallavio.client.controller.Controller;

/**
 * Remembers which help balloons of a screen class were already shown. Each balloon is kept in the
 * Configuration under a key made of the class name and the balloon id, so ids must be unique
 * within one class.
 */
public class BalloonsStatus {

    private static final String KEY_PREFIX = "BALLOON_DISPLAYED-";

    private final String className;

    public BalloonsStatus(Class ownerClass) {
        // This is the full class name, so a key looks like "BALLOON_DISPLAYED-a.b.Screen-3".
        this.className = ownerClass.getName();
    }

    public boolean getDisplayed(int balloonId) {
        // A balloon that has never been stored reads as not displayed.
        return getConfiguration().loadBooleanKey(getKey(balloonId), false);
    }

    /**
     * Stores the flag and writes the configuration at once.
     */
    public void setDisplayed(int balloonId, boolean displayed) {
        Configuration configuration = getConfiguration();
        configuration.saveBooleanKey(getKey(balloonId), displayed);
        // The configuration is committed on every change, so the flag is kept even if the app
        // stops right after.
        configuration.commit();
    }

    /**
     * Marks the balloon as never shown, so it is shown again.
     */
    public void resetBallonStatus(int balloonId) {
        setDisplayed(balloonId, false);
    }

    protected Configuration getConfiguration() {
        // The controller's configuration is looked up on every call instead of being held.
        return Controller.getInstance().getConfiguration();
    }

    private String getKey(int balloonId) {
        return KEY_PREFIX + className + "-" + balloonId;
    }
}
