package com.gallavio.client.source;

import com.gallavio.sync.SyncContext;

/**
 * Sync context holding options for the storage SyncSources (file and media).
 */
public class GallavioSyncContext extends SyncContext {

    /**
     * Keys under which the options are kept in the generic SyncContext value store.
     */
    private static final String KEY_OVERRIDE_BEHAVIOR = "KEY_OVERRIDEBEHAVIOR";
    private static final String KEY_SYNCTYPE = "KEY_SYNCTYPE";

    /**
     * 
     * @return true if the bandwidth saver behavior is overridden, false if not set or false.
     */
    public boolean getOverrideBandwidthSaverBehavior() {
        Boolean value = (Boolean) getValue(KEY_OVERRIDE_BEHAVIOR);
        // An unset value reads as false.
        return (value == null) ? false : value.booleanValue();
    }

    public GallavioSyncContext setOverrideBandwidthSaverBehavior(boolean value) {
        setValue(KEY_OVERRIDE_BEHAVIOR, value);
        return this;
    }

    public String getSyncType() {
        // String.valueOf turns an unset value into the text "null", not a null reference.
        return String.valueOf(getValue(KEY_SYNCTYPE));
    }

    public GallavioSyncContext setSyncType(String syncType) {
        setValue(KEY_SYNCTYPE, syncType);
        return this;
    }

    @Override
    public String toString() {
        // Only the bandwidth saver flag is printed; the sync type is left out.
        return GallavioSyncContext.class.getSimpleName() + "(saveBandwidth=" + getOverrideBandwidthSaverBehavior() + ")";
    }
}
