/*
 * Bus message carrying one flag that tells receivers whether the action bar is now visible.
 */
package com.gallavio.client.ui;

import com.gallavio.util.bus.BusMessage;

/**
 * Message for ActionBar Visibility Change events
 */
public class ActionBarVisibilityChangedMessage extends BusMessage {

    /**
     * Final, so it is fixed by the constructor.
     */
    private final boolean isVisible;

    public ActionBarVisibilityChangedMessage(boolean isVisible) {
        super();
        this.isVisible = isVisible;
    }

    public boolean isVisible() {
        return isVisible;
    }
}
