package com.gallavio.android.activities.settings;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The settings panel of a PIM source, shown in its home-screen tab. With auto save on, the
 * subclass stores each change as it is made instead of waiting for an explicit save.
 */
public abstract class AndroidSourceSettingsView extends LinearLayout {

    protected final Activity activity;
    protected boolean autoSave;

    public AndroidSourceSettingsView(Activity activity) {
        super(activity);
        this.activity = activity;
        // Children are stacked top to bottom, so each setting added by a subclass becomes a new
        // row.
        setOrientation(VERTICAL);
    }

    /**
     * Auto save starts off; until this is called with true, the subclass waits for an explicit
     * save.
     */
    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }
}
