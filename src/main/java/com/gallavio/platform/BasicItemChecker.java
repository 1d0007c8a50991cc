package com.gallavio.platform;

import com.gallavio.client.controller.ItemLocation;

/**
 * This class checks if an item can be selected or not
 */
public class BasicItemChecker implements ItemChecker {

    /**
     * Accepts every item; subclasses add restrictions and fall back to this.
     */
    @Override
    public boolean isSupported(ItemLocation item) {
        return true;
    }
}
