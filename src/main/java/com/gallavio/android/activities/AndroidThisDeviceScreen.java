/*
 * Builds one row per source in code and keeps the rows in a map by source id, so the
 * ThisDeviceScreen callbacks can update them. The callbacks may arrive off the UI thread, so each
 * posts its work with runOnUiThread. setSourceMessage also records each source's not-yet-safe
 * count, and updateHeader sums those counts to choose between the secured and unsecured header
 * texts. While the screen is resumed it is registered to the bus service and reloads its data on a
 * background thread; onPause unregisters it.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidThisDeviceScreenController;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.ThisDeviceScreen;
import com.gallavio.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The this device screen (screen 31): for pictures, videos and music, how many items of this
 * device are safe in the cloud and how many are not, with a button that opens the selective
 * upload of the source, and the setting of the weekly reminder of the items not yet safe.
 * AndroidThisDeviceScreenController counts the items (on a thread of its own) and updates the
 * rows again when a scan or a metadata change ends.
 */
public class AndroidThisDeviceScreen extends BasicActivity implements ThisDeviceScreen {

    /**
     * Placeholders that may appear in the controller's texts: ${SOURCE} is replaced by the row's
     * label in lower case, and ${N} by the unsecured total in the header.
     */
    private static final String SOURCE_PLACEHOLDER = "${SOURCE}";
    private static final String NUMBER_PLACEHOLDER = "${N}";

    /** The sources shown, in order: pictures, videos, music. */
    private static final int[] SOURCE_IDS = {SourcePluginManager.PICTURES_ID, SourcePluginManager.VIDEOS_ID, SourcePluginManager.MUSIC_ID};

    private Controller controller;
    private Localization localization;
    private AndroidThisDeviceScreenController thisDeviceController;

    private TextView headerTitle;
    private TextView headerMessage;
    /**
     * Keyed by source id and filled in onCreate for each SOURCE_IDS entry, so callbacks find rows
     * only for those ids.
     */
    private final Map<Integer, SourceRow> rows = new HashMap<Integer, SourceRow>();
    /** Unprotected items counted for each source, for the header. */
    private final Map<Integer, Long> unsecuredCounts = new HashMap<Integer, Long>();

    /** The views of one source. */
    private static class SourceRow {
        /**
         * The source's label as shown in the title, also used lower-cased for the ${SOURCE}
         * placeholder.
         */
        String label;
        View root;
        TextView title;
        TextView counter;
        TextView message;
        ProgressBar progress;
        Button upload;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_this_device);
        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        localization = appInitializer.getLocalization();
        thisDeviceController = new AndroidThisDeviceScreenController(this, controller);

        setTitle(thisDeviceController.getScreenTitle());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        headerTitle = (TextView) findViewById(R.id.this_device_header_title);
        headerMessage = (TextView) findViewById(R.id.this_device_header_message);
        ViewGroup sources = (ViewGroup) findViewById(R.id.this_device_sources);
        // In the same order as SOURCE_IDS, so labels[i] names the source SOURCE_IDS[i].
        String[] labels = {thisDeviceController.getThisDeviceSourcesRowWidgetTagPictures(),
                thisDeviceController.getThisDeviceSourcesRowWidgetTagVideos(),
                thisDeviceController.getThisDeviceSourcesRowWidgetTagMusic()};
        for (int i = 0; i < SOURCE_IDS.length; i++) {
            SourceRow row = createRow(SOURCE_IDS[i], labels[i]);
            rows.put(SOURCE_IDS[i], row);
            sources.addView(row.root);
        }
        CheckBox reminder = (CheckBox) findViewById(R.id.this_device_reminder);
        reminder.setText(localization.getLanguage("thisDevice_reminder_checkbox"));
        // The checkbox starts from the stored setting; each change is passed to the controller.
        reminder.setChecked(controller.getConfiguration().isThisDeviceSidemenuAlertCheckBoxStatusEnabled());
        reminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                thisDeviceController.setCheckboxStatus(checked);
            }
        });
        // No counts have arrived yet, so unsecuredCounts is empty and the header starts with the
        // secured texts.
        updateHeader();
        thisDeviceController.startScan();
    }

    private SourceRow createRow(final int sourceId, String label) {
        SourceRow row = new SourceRow();
        row.label = label;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding, in pixels, separates each row from the next.
        root.setPadding(0, 0, 0, 24);
        row.root = root;
        row.title = new TextView(this);
        row.title.setText(label);
        row.title.setTextSize(18);
        root.addView(row.title);
        row.counter = new TextView(this);
        // The counter, progress bar and upload button stay hidden until the controller's callbacks
        // show them.
        row.counter.setVisibility(View.GONE);
        root.addView(row.counter);
        row.message = new TextView(this);
        root.addView(row.message);
        row.progress = new ProgressBar(this);
        row.progress.setIndeterminate(true);
        row.progress.setVisibility(View.GONE);
        root.addView(row.progress);
        row.upload = new Button(this);
        row.upload.setText(localization.getLanguage("thisDevice_body_source_button_upload"));
        row.upload.setVisibility(View.GONE);
        row.upload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The plugin is looked up at click time by the source id captured when the row was
                // built.
                SourcePlugin plugin = controller.getSourcePluginManager().getSourcePlugin(sourceId);
                thisDeviceController.showSelectiveUploadScreen(plugin);
            }
        });
        root.addView(row.upload);
        return row;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered while on screen only: the selective upload screen unregisters on leaving
        thisDeviceController.registerToBusService();
        // loadDataFromDb runs on a new thread at each resume so counting does not block the UI
        // thread; its results come back through the callbacks.
        new Thread(new Runnable() {
            public void run() {
                thisDeviceController.loadDataFromDb();
            }
        }).start();
    }

    @Override
    protected void onPause() {
        // Unregistered before the activity's own pause handling, so no bus events reach the screen
        // once it is paused.
        thisDeviceController.unregisterToBusService();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Handled like the back button rather than by finishing the activity directly.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The text with the source placeholder replaced by the label of the source. */
    private String withSource(String text, SourceRow row) {
        // Null text gives an empty string; for example, with the label "Pictures", "${SOURCE} on
        // this device" becomes "pictures on this device".
        return text == null ? "" : StringUtil.replaceAll(text, SOURCE_PLACEHOLDER, row.label.toLowerCase());
    }

    /** Shows whether any item of this device is still not safe, and how many. */
    private void updateHeader() {
        long unsecured = 0;
        // Sums the last count reported for each source, so a source not yet reported adds nothing;
        // for example, 3 pictures and 2 videos give 5, which replaces ${N} in the title.
        for (Long count : unsecuredCounts.values()) {
            unsecured += count;
        }
        if (unsecured > 0) {
            headerTitle.setText(StringUtil.replaceAll(thisDeviceController.thisDeviceHeaderTitleUnsecuredText(),
                    NUMBER_PLACEHOLDER, String.valueOf(unsecured)));
            headerMessage.setText(thisDeviceController.thisDeviceHeaderMessageUnsecuredText());
        } else {
            headerTitle.setText(thisDeviceController.thisDeviceHeaderTitleSecuredText());
            headerMessage.setText(thisDeviceController.thisDeviceHeaderMessageSecuredText());
        }
    }

    // ------------------------------------------------------------------ ThisDeviceScreen

    /**
     * The upload button is shown while the source has items that are not safe; the sync flag has
     * no command of its own on this screen.
     */
    public void setSourceButtons(final int sourceId, boolean enableSync, final boolean enableAdd) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The row is looked up by id, so only ids listed in SOURCE_IDS have a row here.
                rows.get(sourceId).upload.setVisibility(enableAdd ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setSourceMessage(final int sourceId, final long syncItems, final long unsyncedItems) {
        runOnUiThread(new Runnable() {
            public void run() {
                SourceRow row = rows.get(sourceId);
                row.message.setText(withSource(
                        thisDeviceController.getThisDeviceSourcesMessage(sourceId, syncItems, unsyncedItems), row));
                // Replaces this source's previous count, and is stored before updateHeader so the
                // new total includes it.
                unsecuredCounts.put(sourceId, unsyncedItems);
                updateHeader();
            }
        });
    }

    public void setSourceSyncInProgress(final int sourceId, final boolean inProgress) {
        runOnUiThread(new Runnable() {
            public void run() {
                rows.get(sourceId).progress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setSourceIconBackground(final int sourceId, final boolean background) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A background source's title is drawn at half opacity; otherwise it is fully
                // opaque.
                rows.get(sourceId).title.setAlpha(background ? 0.5f : 1f);
            }
        });
    }

    public void setSourceTitleCounter(final int sourceId, final long numberOfItemsSelected) {
        runOnUiThread(new Runnable() {
            public void run() {
                SourceRow row = rows.get(sourceId);
                // A count of zero or less hides the counter instead of showing zero.
                if (numberOfItemsSelected > 0) {
                    row.counter.setText(withSource(
                            thisDeviceController.getThisDeviceSourcesTitleCounter(numberOfItemsSelected), row));
                    row.counter.setVisibility(View.VISIBLE);
                } else {
                    row.counter.setVisibility(View.GONE);
                }
            }
        });
    }

    public void reportUploadToAnalytics(String type) {
        // With no monitor nothing is reported; the parameter key and the event name both come from
        // localization strings.
        Monitor monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
        if (monitor != null) {
            Bundle parameters = new Bundle();
            parameters.putString(localization.getLanguage("monitor_tag_item"), type);
            monitor.sendEvent(this, localization.getLanguage("monitor_tag_upload"), parameters);
        }
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.THIS_DEVICE_SCREEN_ID;
    }
}
