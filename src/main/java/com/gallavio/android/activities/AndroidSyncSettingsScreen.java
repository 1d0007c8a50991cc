/*
 * Binds the settings widgets to the Configuration in two passes. onCreate looks up each widget,
 * fills it from the configuration and the current Log level, and hides the analytics and logs
 * parts when the customization turns them off. onPause calls saveSettings, which writes back only
 * the parts still visible and then stores the configuration once. The SyncSettingsScreen methods
 * translate between widget state and the int codes the configuration keeps. The bandwidth saver
 * view must be built by createBandwidthSaverSetting before its settings are loaded or saved, and
 * the send-log button stays disabled while a SendLogHandler runs.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.settings.BandwidthSaverSettingView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SendLogHandler;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.SettingsUIItem;
import com.gallavio.client.ui.SyncSettingsScreen;
import com.gallavio.util.Log;

/**
 * The settings screen (screen 5): automatic upload, bandwidth saver (BandwidthSaverSettingView),
 * roaming saver, analytics consent and log level, with the send-log command. The values are read
 * from the Configuration when the screen is built and written back, and stored, when the screen
 * is left. An int extra "layout" names a view of the screen to bring into sight (the main screen
 * opens the roaming section this way).
 */
public class AndroidSyncSettingsScreen extends BasicActivity implements SyncSettingsScreen {

    /** Sync modes of Configuration.getSyncMode: 0 automatic (push), 1 manual. */
    private static final int SYNC_MODE_AUTOMATIC = 0;
    /**
     * Any sync mode other than 0 loads as an unchecked box, while an unchecked box is always saved
     * back as 1.
     */
    private static final int SYNC_MODE_MANUAL = 1;

    /** Roaming saver statuses: 1 connections allowed while roaming, 2 blocked. */
    private static final int ROAMING_ALLOWED = 1;
    /**
     * Any status other than 2, including 0, loads as unchecked, and a visible box is saved back as
     * only 1 or 2.
     */
    private static final int ROAMING_BLOCKED = 2;

    /** Log levels offered, in spinner order. */
    private static final int[] LOG_LEVELS = {Log.DISABLED, Log.ERROR, Log.INFO, Log.DEBUG, Log.TRACE};
    /**
     * Index i here is the spinner position that shows the localized key i and stands for
     * LOG_LEVELS[i], so both arrays must keep the same length and order.
     */
    private static final String[] LOG_LEVEL_KEYS = {"settings_loglevel_none", "settings_loglevel_error",
            "settings_loglevel_info", "settings_loglevel_debug", "settings_loglevel_trace"};

    /**
     * Taken from AppInitializer in onCreate; every other method here assumes onCreate has already
     * run.
     */
    private Controller controller;
    private Configuration configuration;
    private Localization localization;

    private ViewGroup items;
    private CheckBox autoUploadCheckBox;
    /**
     * Holder of the bandwidth saver view; createBandwidthSaverSetting empties it before adding, so
     * it holds at most the latest view.
     */
    private ViewGroup bandwidthContainer;
    private BandwidthSaverSettingView bandwidthSaverSetting;
    private CheckBox roamingCheckBox;
    private CheckBox analyticsCheckBox;
    /**
     * The visibility of this section, of the roaming box and of the analytics box is what
     * saveSettings checks before writing each value.
     */
    private View logsSection;
    private Spinner logLevelSpinner;
    /**
     * The same view as the send-log text set up in onCreate; enable and hide act on it.
     */
    private View sendLogButton;

    /**
     * Auto upload state last read from or written to the configuration; saveSettings compares the
     * box against it so the sync mode key is written only on a real change.
     */
    private boolean loadedAutoUpload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById below, which would otherwise find nothing.
        setContentView(R.layout.act_sync_settings);
        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        configuration = appInitializer.getConfiguration();
        localization = appInitializer.getLocalization();
        Customization customization = appInitializer.getCustomization();

        setTitle(localization.getLanguage("settings_title"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        items = (ViewGroup) findViewById(R.id.settings_screen_items);
        autoUploadCheckBox = (CheckBox) findViewById(R.id.settings_screen_autoupload);
        autoUploadCheckBox.setText(localization.getLanguage("settings_autoupload"));
        bandwidthContainer = (ViewGroup) findViewById(R.id.settings_screen_bandwidth_container);
        roamingCheckBox = (CheckBox) findViewById(R.id.settingsadvanced_layroaming);
        roamingCheckBox.setText(localization.getLanguage("settings_roaming"));
        analyticsCheckBox = (CheckBox) findViewById(R.id.settings_screen_analytics);
        analyticsCheckBox.setText(localization.getLanguage("settings_analytics"));
        logsSection = findViewById(R.id.settings_screen_logs);
        ((TextView) findViewById(R.id.settings_screen_loglevel_label)).setText(localization.getLanguage("settings_loglevel"));
        logLevelSpinner = (Spinner) findViewById(R.id.settings_screen_loglevel);
        // Labels are built in LOG_LEVEL_KEYS order, so spinner position and LOG_LEVELS index stay
        // the same number.
        String[] levelNames = new String[LOG_LEVEL_KEYS.length];
        for (int i = 0; i < levelNames.length; i++) {
            levelNames[i] = localization.getLanguage(LOG_LEVEL_KEYS[i]);
        }
        ArrayAdapter<String> levels = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, levelNames);
        levels.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        logLevelSpinner.setAdapter(levels);
        TextView sendLog = (TextView) findViewById(R.id.settings_screen_sendlog);
        sendLog.setText(localization.getLanguage("settings_sendlog"));
        sendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLog();
            }
        });
        // Kept as the command view that enableSendLogCommand and hideSendLogCommand work on.
        sendLogButton = sendLog;

        // The cast holds because createBandwidthSaverSetting always returns a
        // BandwidthSaverSettingView; the view's values come from loadSettings below.
        bandwidthSaverSetting = (BandwidthSaverSettingView) createBandwidthSaverSetting(
                configuration.isBandwidthSaverEnabled());

        // Example: sync mode 0 gives true and a checked box, mode 1 gives false and an unchecked
        // one.
        loadedAutoUpload = configuration.getSyncMode() == SYNC_MODE_AUTOMATIC;
        setAutoUploadMode(loadedAutoUpload);
        // The second argument is true only on a fresh creation and false when the activity is
        // rebuilt from a saved state.
        bandwidthSaverSetting.loadSettings(configuration, savedInstanceState == null);
        setRoamingMode(configuration.getRoamingSaverStatus());
        setMonitorStatus(configuration.getMonitorStatus());
        // The spinner starts at the level the Log class uses now, not at a stored key.
        setViewLogLevel(Log.getLogLevel());
        if (!customization.isMonitorFrameworkEnabled()) {
            hideAnalyticsSettings();
        }
        if (!customization.isLogEnabledInSettingsScreen()) {
            hideLogsSection();
        }

        // -1 means no extra was given; an id not found in this layout gives null and nothing is
        // brought into sight.
        int layout = getIntent().getIntExtra("layout", -1);
        final View wanted = layout != -1 ? findViewById(layout) : null;
        if (wanted != null) {
            // Posted to the view's queue so the scroll runs after this setup pass, using the
            // view's own width and height.
            wanted.post(new Runnable() {
                public void run() {
                    wanted.requestRectangleOnScreen(new android.graphics.Rect(0, 0, wanted.getWidth(), wanted.getHeight()));
                    wanted.requestFocus();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the values whenever the screen leaves the foreground,
        // including by back or up.
        saveSettings();
    }

    /**
     * Writes the values shown into the configuration and stores it.
     */
    void saveSettings() {
        boolean autoUpload = getAutoUploadMode();
        // After a write loadedAutoUpload is updated, so a second pause with the same box state
        // writes nothing.
        if (autoUpload != loadedAutoUpload) {
            configuration.saveIntKey(Configuration.KEY_SYNC_MODE, autoUpload ? SYNC_MODE_AUTOMATIC : SYNC_MODE_MANUAL);
            loadedAutoUpload = autoUpload;
        }
        // Skipped when the bandwidth view has no parent or reports no changes.
        if (bandwidthSaverSetting.getParent() != null && bandwidthSaverSetting.hasChanges()) {
            bandwidthSaverSetting.saveSettings(configuration);
        }
        // A hidden section is not written, so hiding it leaves the stored value as it was.
        if (roamingCheckBox.getVisibility() == View.VISIBLE) {
            configuration.setRoamingSaverStatus(getRoamingStatus());
        }
        if (analyticsCheckBox.getVisibility() == View.VISIBLE) {
            configuration.saveIntKey(Configuration.KEY_MONITOR_STATUS, getMonitorStatus());
        }
        // The level is applied to Log at once and stored, but only when it differs from the level
        // in use; moving from INFO to DEBUG writes DEBUG to both.
        if (logsSection.getVisibility() == View.VISIBLE && getViewLogLevel() != Log.getLogLevel()) {
            Log.setLogLevel(getViewLogLevel());
            configuration.saveIntKey(Configuration.KEY_LOG_LEVEL, getViewLogLevel());
        }
        // Stores the configuration on every call, even when no key changed.
        configuration.save();
    }

    private void sendLog() {
        // Disabled first so a second tap cannot start another send while one is running.
        enableSendLogCommand(false);
        new SendLogHandler(controller).sendLog(new SendLogHandler.SendLogObserver() {
            public void sendLogStarted() {
            }

            public void sendLogCompleted(final int status) {
                // The completion is moved to the UI thread before the button or the message is
                // touched.
                runOnUiThread(new Runnable() {
                    public void run() {
                        enableSendLogCommand(true);
                        // Any status other than SEND_LOG_STATUS_OK shows the failure text.
                        controller.getDisplayManager().showMessage(AndroidSyncSettingsScreen.this,
                                localization.getLanguage(status == SendLogHandler.SEND_LOG_STATUS_OK
                                        ? "settings_sendlog_ok" : "settings_sendlog_failed"));
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate acts as back, so leaving that way also goes through
        // onPause and the save.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ------------------------------------------------------------------ SyncSettingsScreen

    public void setAutoUploadMode(boolean autoUpload) {
        autoUploadCheckBox.setChecked(autoUpload);
    }

    public boolean getAutoUploadMode() {
        return autoUploadCheckBox.isChecked();
    }

    public void hideAnalyticsSettings() {
        analyticsCheckBox.setVisibility(View.GONE);
    }

    public void removeAllItems() {
        items.removeAllViews();
    }

    public void setMonitorStatus(int status) {
        // Only status 1 checks the box; saving writes 1 or 0.
        analyticsCheckBox.setChecked(status == 1);
    }

    public int getMonitorStatus() {
        return analyticsCheckBox.isChecked() ? 1 : 0;
    }

    public void setRoamingMode(int roamingMode) {
        // A checked box means roaming is blocked.
        roamingCheckBox.setChecked(roamingMode == ROAMING_BLOCKED);
    }

    public int getRoamingStatus() {
        return roamingCheckBox.isChecked() ? ROAMING_BLOCKED : ROAMING_ALLOWED;
    }

    public void setViewLogLevel(int level) {
        // A level missing from LOG_LEVELS matches no entry and leaves the current selection
        // unchanged.
        for (int i = 0; i < LOG_LEVELS.length; i++) {
            if (LOG_LEVELS[i] == level) {
                logLevelSpinner.setSelection(i);
            }
        }
    }

    public int getViewLogLevel() {
        // The inverse of setViewLogLevel: position 3, for example, gives Log.DEBUG.
        return LOG_LEVELS[logLevelSpinner.getSelectedItemPosition()];
    }

    public void enableSendLogCommand(boolean enable) {
        sendLogButton.setEnabled(enable);
    }

    public void hideSendLogCommand() {
        sendLogButton.setVisibility(View.GONE);
    }

    public int getBandwidthSaverStatus() {
        // Both bandwidth getters hand the call to the view built by createBandwidthSaverSetting.
        return bandwidthSaverSetting.getBandwidthSaverStatus();
    }

    public boolean getBandwidthSaverLargeItemCheckBoxStatus() {
        return bandwidthSaverSetting.getBandwidthSaverLargeItemCheckBoxStatus();
    }

    /**
     * Builds the bandwidth saver view into its place on the screen. Its values come from the
     * configuration (loadSettings), so the default passed here is not used by the view.
     */
    public SettingsUIItem createBandwidthSaverSetting(boolean isDefaultChecked) {
        BandwidthSaverSettingView view = new BandwidthSaverSettingView(this);
        // Clearing first means a second call replaces the view instead of adding one beside it.
        bandwidthContainer.removeAllViews();
        bandwidthContainer.addView(view);
        return view;
    }

    public void hideRoamingSection() {
        roamingCheckBox.setVisibility(View.GONE);
    }

    public void hideLogsSection() {
        logsSection.setVisibility(View.GONE);
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.SETTINGS_SCREEN_ID;
    }
}
