package com.gallavio.platform;

import com.gallavio.client.controller.ItemLocation;

/**
 * This interface defines a "check item filtering": certain media items are
 * not supported by the client and hence should be filtered out in synchronization:
 * This interface allows to provide a proper filtering based on the contet (for
 * example, if FFPlayer is present)
 */
public interface ItemChecker {

    /**
     * Returns true or false, indicating that the item is supported by this
     * platform. If it is not, it will be excluded from sync and not counted in the
     * number of files (for syncing and for GUI).
     * @param itemLocation
     */
    boolean isSupported(ItemLocation itemLocation);
}
