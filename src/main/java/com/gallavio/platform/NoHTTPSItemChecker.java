package com.gallavio.platform;

import com.gallavio.client.controller.ItemLocation;

/**
 * This class checks if an item can be selected or not, disallowing HTTPS items
 */
public class NoHTTPSItemChecker extends BasicItemChecker {

    /**
     *
     * @param itemLocation
     */
    @Override
    public boolean isSupported(ItemLocation itemLocation) {
        //
        // Remote-only HTTPS items are not supported
        //
        try {
            // Checking the remote flag first means the URL is read only for remote-only items.
            if (itemLocation.getFullItem().isRemoteOnly() && itemLocation.getFullItem().getRemoteUrl().startsWith("https")) {
                return false;
            }
        } catch (NullPointerException npe) {
            // A missing item, full item or remote URL counts as unsupported instead of being
            // propagated.
            return false;
        }

        // Chains to the base check so any later base rules also apply.
        return super.isSupported(itemLocation);
    }
}
