/*
 * Shows the intent source's selective upload widget and leaves nearly all behaviour to an
 * AndroidSelectiveUploadScreenController built in onCreate. Every lifecycle callback, the back key
 * and the select all and select none items are forwarded to it. Uploading starts from either the
 * button or the action mode item, and both go through uploadSelectedItems, which ignores an empty
 * selection. The controller opens and closes the selection action mode through
 * enableMultiselectMode. The actionMode field tracks whether it is shown, and closing it by any
 * route clears the selection. The progress bar can be toggled from any thread.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidSelectiveUploadScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SelectiveUploadScreen;

/**
 * The selective (manual) upload screen (screen 11): it shows the selective upload widget of the
 * source given in the intent (extra DisplayManager.SOURCE_PLUGIN_ID_PARAM, the source id), where
 * the user selects the device items to upload; the upload button hands them to the controller,
 * which imports and uploads them and closes the screen.
 */
public class AndroidSelectiveUploadScreen extends BasicActivity implements SelectiveUploadScreen {

    /**
     * Created in onCreate; all later callbacks and the action mode callback rely on it being set.
     */
    private AndroidSelectiveUploadScreenController selectiveUploadScreenController;
    private Localization localization;
    private View progressBar;
    /**
     * Non-null exactly while the selection action mode is shown; cleared in onDestroyActionMode,
     * not where it is finished.
     */
    private ActionMode actionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actselectiveupload);

        AppInitializer appInitializer = AppInitializer.i(this);
        Controller controller = appInitializer.getController();
        localization = appInitializer.getLocalization();

        // NO_SOURCE_ID is used when the intent has no source id.
        int sourceId = getIntent().getIntExtra(DisplayManager.SOURCE_PLUGIN_ID_PARAM, SourcePluginManager.NO_SOURCE_ID);
        SourcePlugin sourcePlugin = appInitializer.getSourcePluginManager().getSourcePlugin(sourceId);

        progressBar = findViewById(R.id.selectiveupload_progress);
        Button uploadButton = (Button) findViewById(R.id.selectiveupload_btnupload);
        uploadButton.setText(localization.getLanguage("selective_upload_button_upload"));
        uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                uploadSelectedItems();
            }
        });

        setTitle(localization.getLanguage("actionbar_select_items"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        selectiveUploadScreenController = new AndroidSelectiveUploadScreenController(this, controller, sourcePlugin);
        // Passes true only on first creation; after a re-creation with saved state it passes
        // false.
        selectiveUploadScreenController.initScreen(savedInstanceState == null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current activity instance is handed over on each resume, so the controller reaches
        // the live screen after re-creation.
        selectiveUploadScreenController.onResume(this);
    }

    @Override
    protected void onPause() {
        // Forwarded before super, the reverse of onResume, which forwards after super.
        selectiveUploadScreenController.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        selectiveUploadScreenController.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the controller alone decides whether the screen
        // closes.
        selectiveUploadScreenController.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up is routed through the back handling, so both behave the same.
            onBackPressed();
            return true;
        } else if (id == R.id.menuid_multiselect_selectall) {
            selectiveUploadScreenController.selectAllItems();
            return true;
        } else if (id == R.id.menuid_multiselect_selectnone) {
            selectiveUploadScreenController.unselectAllItems();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uploads the selected items; with nothing selected the button does nothing.
     */
    private void uploadSelectedItems() {
        // With nothing selected the upload is skipped silently.
        if (selectiveUploadScreenController.areSomeItemsFromScreenSelected()) {
            selectiveUploadScreenController.uploadSelectedItems();
        }
    }

    /**
     * @return the action mode shown while items are selected, null when none is shown
     */
    public ActionMode getActionMode() {
        return actionMode;
    }

    /**
     * Shows the selection action mode (select all or none, upload) or closes it.
     */
    public void enableMultiselectMode(boolean enable) {
        // Enabling while shown or disabling while hidden does nothing, so repeated calls start at
        // most one mode.
        if (enable && actionMode == null) {
            actionMode = startSupportActionMode(new SelectionActionModeCallback());
        } else if (!enable && actionMode != null) {
            // finish makes the framework call onDestroyActionMode, which resets the field and
            // clears the selection.
            actionMode.finish();
        }
    }

    public void setVisibilityOfProgressBar(final boolean visible) {
        runOnUiThread(new Runnable() {
            public void run() {
                // GONE hides the bar without keeping its layout space.
                progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public SelectiveUploadScreenController getController() {
        return selectiveUploadScreenController;
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.SELECTIVE_UPLOAD_SCREEN_ID;
    }

    private class SelectionActionModeCallback implements ActionMode.Callback {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_selectiveupload_actionmode, menu);
            // The upload item's title is replaced with the localized text after the menu is
            // inflated.
            menu.findItem(R.id.menuid_selectiveupload_upload).setTitle(
                    localization.getLanguage("selective_upload_button_upload"));
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.menuid_multiselect_selectall) {
                selectiveUploadScreenController.selectAllItems();
                return true;
            } else if (id == R.id.menuid_multiselect_selectnone) {
                selectiveUploadScreenController.unselectAllItems();
                return true;
            } else if (id == R.id.menuid_selectiveupload_upload) {
                uploadSelectedItems();
                return true;
            }
            // Other items are reported as not handled.
            return false;
        }

        /**
         * Closing the action mode (its done button) drops the selection.
         */
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting the field lets the next enableMultiselectMode(true) start a new mode. The
            // selection is cleared for every way of closing, including
            // enableMultiselectMode(false), and only when something is selected.
            actionMode = null;
            if (selectiveUploadScreenController.areSomeItemsFromScreenSelected()) {
                selectiveUploadScreenController.unselectAllItems();
            }
        }
    }
}
