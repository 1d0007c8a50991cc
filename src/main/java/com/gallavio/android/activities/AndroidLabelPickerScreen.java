/*
 * Fills a list through a LabelsViewController that it drives as the LabelsView, then hands one
 * chosen or newly named label to a result receiver and finishes. The receiver is chosen from
 * parentScreen, which is captured once in onCreate and carried across configuration changes as the
 * non-configuration instance, so a recreated picker keeps the same receiver. onCreate wires the
 * list, adapter and buttons before it creates the controller. setLabels drains each cursor result
 * into the adapter, closes it and toggles the empty text.
 */
package com.gallavio.android.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.LabelPickerResultReceiver;
import com.gallavio.client.ui.LabelPickerScreen;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.storage.QueryResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The label picker (screen 20): lists the labels of the source given in the intent (extra
 * DisplayManager.SOURCE_PLUGIN_ID_PARAM) and lets the user pick one or name a new one. The choice
 * goes to the LabelPickerResultReceiver of the screen that opened this one: the open item screen's
 * controller of the source, or the main screen's controller. Leaving the screen picks nothing.
 */
public class AndroidLabelPickerScreen extends BasicActivity implements LabelPickerScreen, LabelsView {

    private Controller controller;
    private Localization localization;
    private SourcePlugin sourcePlugin;
    private LabelsViewController labelsViewController;
    /**
     * The screen that opened this one: the one on screen when this one is created.
     */
    private Object parentScreen;

    private ListView labelList;
    private TextView emptyView;
    private ArrayAdapter<Label> labelAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_label_picker);

        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        localization = appInitializer.getLocalization();
        sourcePlugin = appInitializer.getSourcePluginManager().getSourcePlugin(
                getIntent().getIntExtra(DisplayManager.SOURCE_PLUGIN_ID_PARAM, SourcePluginManager.NO_SOURCE_ID));
        // After a configuration change the parent retained by
        // onRetainCustomNonConfigurationInstance comes back here; only a first creation asks the
        // display manager for the current screen.
        parentScreen = getLastCustomNonConfigurationInstance();
        if (parentScreen == null) {
            parentScreen = controller.getDisplayManager().getCurrentUiScreen();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        labelList = (ListView) findViewById(R.id.labelpicker_list);
        emptyView = (TextView) findViewById(R.id.labelpicker_lblempty);
        // ArrayAdapter would show each Label's toString; getView overwrites the row text with
        // getDisplayName.
        labelAdapter = new ArrayAdapter<Label>(this, R.layout.rowlabelpicker, R.id.rowlabelpicker_lblname) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).getDisplayName());
                return row;
            }
        };
        labelList.setAdapter(labelAdapter);
        labelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The tapped Label goes to the receiver with the parent screen; the picker finishes
            // either way, so with no receiver the tap only closes it.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LabelPickerResultReceiver receiver = getResultReceiver();
                if (receiver != null) {
                    receiver.labelPickerResultLabelSelected(labelAdapter.getItem(position), (Screen) parentScreen);
                }
                finish();
            }
        });

        final EditText newLabelName = (EditText) findViewById(R.id.labelpicker_txtnewlabel);
        newLabelName.setHint(localization.getLanguage("label_picker_new_label_hint"));
        Button createButton = (Button) findViewById(R.id.labelpicker_btncreate);
        createButton.setText(localization.getLanguage("label_picker_create"));
        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Surrounding whitespace is dropped, and a blank or all-space entry leaves the
                // screen open and sends nothing.
                String name = newLabelName.getText().toString().trim();
                if (name.length() == 0) {
                    return;
                }
                LabelPickerResultReceiver receiver = getResultReceiver();
                if (receiver != null) {
                    receiver.labelPickerResultCreateNewLabel(name, (Screen) parentScreen);
                }
                finish();
            }
        });

        // Created last, once the adapter and empty view exist, because it gets this activity as
        // its LabelsView and may call setLabels or setEmptyText while initScreen runs.
        labelsViewController = new LabelsViewController(this, sourcePlugin, controller, this);
        labelsViewController.initScreen(null);
    }

    /**
     * Chooses by the parent's type: an OpenItemScreen parent gets the open item controller of this
     * picker's source, and anything else gets the main screen controller if one is registered. It
     * returns null when neither applies, and callers then send nothing.
     */
    private LabelPickerResultReceiver getResultReceiver() {
        if (parentScreen instanceof OpenItemScreen) {
            return sourcePlugin.getOpenItemScreenController().getLabelPickerResultReceiver();
        } else if (controller.getMainScreenController() != null) {
            return controller.getMainScreenController().getLabelPickerResultReceiver();
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //------------------------------------------------------------------ LabelsView

    public void refreshLabelList() {
        // Asks the controller to query again; the new rows come back through setLabels.
        labelsViewController.updateLabels();
    }

    public void setTitle(String title) {
        super.setTitle(title);
    }

    public void setEmptyText(String text) {
        emptyView.setText(text);
    }

    public boolean isLabelPicker() {
        return true;
    }

    /**
     * Reads the labels off the result (rows as AndroidDataUtils.parseLabel reads them) and closes it.
     */
    public void setLabels(QueryResult labels) {
        List<Label> read = new ArrayList<Label>();
        if (labels instanceof CursorQueryResult) {
            Cursor cursor = ((CursorQueryResult) labels).getCursor();
            try {
                // moveToFirst on an empty cursor leaves it after the last row, so the loop adds
                // nothing and the empty text becomes visible.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    read.add(AndroidDataUtils.parseLabel(cursor));
                }
            } finally {
                // Closed in finally, so the cursor is released even when parsing a row throws.
                labels.close();
            }
        }
        // The list is replaced rather than merged, so labels no longer in the result drop out.
        labelAdapter.clear();
        labelAdapter.addAll(read);
        emptyView.setVisibility(read.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void reportAnalytics(String eventName, HashMap<String, String> attributes) {
        controller.getDisplayManager().reportToMonitor(eventName, attributes);
    }

    //------------------------------------------------------------------ Screen

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.LABEL_PICKER_SCREEN_ID;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return parentScreen;
    }
}
