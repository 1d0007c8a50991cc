/*
 * Shows a folder browser and lets the user pick the folder where items of the intent's source are
 * saved. onCreate resolves the source as a MediaSourcePlugin and records the parent screen. That
 * screen object is passed to the next instance through onRetainCustomNonConfigurationInstance and
 * is looked up again only on first creation. The nested fragment builds its save-to controller
 * from the same intent extra. The save button reads the shown folder from that controller, commits
 * it to the source config as the last save location, and passes it to a receiver chosen by the
 * parent screen's type before finishing.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.android.controller.AndroidSaveToFileBrowserViewController;
import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;

import java.io.File;

/**
 * The "save to" screen (screen 21): a folder browser starting at the last folder saved to for the
 * source given in the intent (extra DisplayManager.SOURCE_PLUGIN_ID_PARAM). The folder shown when
 * the user confirms is remembered for the source and handed to the SaveToResultReceiver of the
 * screen that opened this one: the open item screen's controller of the source, or the main
 * screen's controller.
 */
public class AndroidSaveToScreen extends BasicActivity implements Screen {

    /**
     * Tag for finding the browser fragment the fragment manager restores on re-creation.
     */
    private static final String FILE_BROWSER_TAG = "save_to_file_browser";

    private Controller controller;
    private MediaSourcePlugin sourcePlugin;
    /**
     * Either the restored fragment or a new one added in onCreate; used by the save click and by
     * back presses.
     */
    private SaveToFileBrowserView fileBrowserView;
    /**
     * The screen that opened this one: the one on screen when this one is created.
     */
    private Object parentScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actsaveto);

        AppInitializer appInitializer = AppInitializer.i(this);
        Localization localization = appInitializer.getLocalization();
        controller = appInitializer.getController();
        sourcePlugin = (MediaSourcePlugin) appInitializer.getSourcePluginManager().getSourcePlugin(
                getIntent().getIntExtra(DisplayManager.SOURCE_PLUGIN_ID_PARAM, SourcePluginManager.NO_SOURCE_ID));
        // Non-null only when this instance replaces one destroyed by a configuration change; on
        // first creation the parent is whatever the display manager shows at that moment.
        parentScreen = getLastCustomNonConfigurationInstance();
        if (parentScreen == null) {
            parentScreen = controller.getDisplayManager().getCurrentUiScreen();
        }

        setTitle(localization.getLanguage("save_to_screen_title"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Reuse a restored browser, otherwise add one. The plain commit runs asynchronously, so
        // the browser's controller is only used later, from the click and back handlers.
        fileBrowserView = (SaveToFileBrowserView) getSupportFragmentManager().findFragmentByTag(FILE_BROWSER_TAG);
        if (fileBrowserView == null) {
            fileBrowserView = new SaveToFileBrowserView();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fileBrowserView, FILE_BROWSER_TAG).commit();
        }

        Button saveButton = (Button) findViewById(R.id.saveto_btnsave);
        saveButton.setText(localization.getLanguage("save_to_screen_save_here"));
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveToCurrentFolder();
            }
        });
    }

    /**
     * Remembers the folder shown as the source's last save location and hands it to the parent
     * screen's receiver.
     */
    private void saveToCurrentFolder() {
        // No selection step: the folder shown when the button is clicked is the one saved to.
        File folder = fileBrowserView.getFileBrowserViewController().getCurrentFolder();
        MediaSourcePluginConfig config = (MediaSourcePluginConfig) sourcePlugin.getConfig();
        // Stored and committed before the receiver runs, so the next save for this source starts
        // in this folder.
        config.setLastSaveToLocation(folder.getPath());
        config.commit();

        // Parent is an OpenItemScreen: the source's open item controller receives the folder.
        // Otherwise the main screen's controller receives it, if one exists. With neither, the
        // folder is only remembered.
        SaveToResultReceiver receiver = null;
        if (parentScreen instanceof OpenItemScreen) {
            receiver = sourcePlugin.getOpenItemScreenController().getSaveToResultReceiver();
        } else if (controller.getMainScreenController() != null) {
            receiver = controller.getMainScreenController().getSaveToResultReceiver();
        }
        if (receiver != null) {
            // The parent screen object goes back with the folder so the receiver knows which
            // screen asked.
            receiver.receiveSaveToResult(folder, (Screen) parentScreen);
        }
        // The screen closes whether or not a receiver was found.
        finish();
    }

    /**
     * Back goes up one folder; from the top folder it leaves the screen without a result.
     */
    @Override
    public void onBackPressed() {
        // A true result means the browser used the press to go up a folder.
        if (!fileBrowserView.onBackPressed()) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves without saving or remembering any folder.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.SAVE_TO_SCREEN_ID;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return parentScreen;
    }

    /**
     * The folder browser of this screen: only folders can be chosen, starting at the source's
     * last save location.
     */
    public static class SaveToFileBrowserView extends AndroidFileBrowserView {

        /**
         * Public no-argument constructor: Android re-creates fragments by reflection through it.
         */
        public SaveToFileBrowserView() {
            super();
        }

        @Override
        protected AndroidFileBrowserViewController createController() {
            // globalController is inherited from AndroidFileBrowserView; the source id set next
            // decides which source's last save location the browser starts at.
            AndroidSaveToFileBrowserViewController saveToController =
                    new AndroidSaveToFileBrowserViewController(this, globalController);
            // Read from the intent: on re-creation this runs before the activity's onCreate body.
            saveToController.setSourcePluginId(
                    getActivity().getIntent().getIntExtra(DisplayManager.SOURCE_PLUGIN_ID_PARAM, SourcePluginManager.NO_SOURCE_ID));
            return saveToController;
        }
    }
}
