/*
 * Decides whether a file may enter the digital life by running a chain of checks in which the
 * first failure gives false. The base constraint runs first, then the rejection of new items, then
 * whether the source is enabled, then the bandwidth saver setting, then the size limit. The two
 * setters return this so they can be chained after construction.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.configuration.BandwidthSaverStatus;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

import java.io.File;

public class SourceDigitalLifeConstraint extends SourceBaseLocalItemsConstraint implements DigitalLifeConstraint {

    private static final String TAG_LOG = "SourceDigitalLifeConstraint";

    /**
     * When true, the automatic import setting is skipped, so enabled sources apply only the size
     * limit.
     */
    private boolean ignoreBandwidthSaverStatus = false;

    /**
     * Affects only whether a size rejection sends a notification; the allowed result is the same
     * either way.
     */
    private boolean generateItemIgnoredNotifications = true;

    private BandwidthSaverStatus bandwidthSaverStatus = null;

    /**
     * Applies only when isUpdate is false; updates of existing items pass this check.
     */
    private final boolean alwaysDicardNewItems;

    public SourceDigitalLifeConstraint(SourcePlugin sourcePlugin, BandwidthSaverStatus bandwidthSaverStatus, boolean alwaysDicardNewItems) {
        super(sourcePlugin);
        this.bandwidthSaverStatus = bandwidthSaverStatus;
        this.alwaysDicardNewItems = alwaysDicardNewItems;
    }

    public SourceDigitalLifeConstraint(SourcePlugin sourcePlugin, BandwidthSaverStatus bandwidthSaverStatus) {
        this(sourcePlugin, bandwidthSaverStatus, false);
    }

    public SourceDigitalLifeConstraint setIgnoreBandwidthSaverStatus(boolean ignoreBandwidthSaverStatus) {
        this.ignoreBandwidthSaverStatus = ignoreBandwidthSaverStatus;
        return this;
    }

    public SourceDigitalLifeConstraint setGenerateItemIgnoredNotifications(boolean generateItemIgnoredNotifications) {
        this.generateItemIgnoredNotifications = generateItemIgnoredNotifications;
        return this;
    }

    @Override
    public boolean allowsItem(File file, boolean isUpdate) {
        boolean allowed;
        if (!super.allowsItem(file, isUpdate)) {
            allowed = false;
        } else if (!isUpdate && alwaysDicardNewItems) {
            // Drop all new items
            allowed = false;
        } else {
            // Verify the source status
            if (!getSourcePlugin().getConfig().getEnabled()) {
                //source disabled get out
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "File not allowed as the source is disabled: " + file.getPath());
                }
                allowed = false;
            } else if (ignoreBandwidthSaverStatus || Controller.getInstance().getConfiguration().isAutomaticImportItemsIntoDigitalLife()) {
                // The bandwidth saver allows it, now verify the item size
                long maxItemSize = getSourcePlugin().getConfig().getMaxItemSize();
                // A limit of zero or less means no limit. With a limit of 1000, a 1500 byte file
                // is refused, while a 1000 byte file passes because the comparison is strict.
                if (maxItemSize > 0 && file.length() > maxItemSize) {
                    //The item exceeds the maximum allowed value, get out
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "File not allowed as exceeds max item  size: "
                                + file.getPath() + " fileSize=" + file.length() + " maxItemSize=" + maxItemSize);
                    }
                    // Only size rejections send this notification; the disabled source and
                    // bandwidth saver cases return false silently.
                    if (generateItemIgnoredNotifications) {
                        getSourcePlugin().generateItemIgnoredNotification(file, 0);
                    }
                    allowed = false;
                } else {
                    allowed = true;
                }
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "File not allowed due to bandwidth saver: " + file.getPath());
                }
                // Reached when the flag is off and the configuration disables automatic import.
                allowed = false;
            }
        }

        return allowed;
    }
}
