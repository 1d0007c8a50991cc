/*
 * Hosts the chosen source's own detailed widget as a fragment and turns it into a one-item picker.
 * onCreate adds the widget under a fixed tag with an immediate commit, so onStart can look it up
 * by that tag and switch its controller to single-item selection. Selections arrive as
 * PictureProfileBusMessage objects on the bus. The handler is registered in onCreate and removed
 * in onDestroy. Each message stores the reported item in pickedItem on the UI thread and enables
 * the confirm button only while an item is set, so a confirm click always has a key to return.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.PictureProfileBusMessage;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

/**
 * Picks an item of a source (screen 38): the items of the source given in the intent (extra
 * DisplayManager.SOURCE_PLUGIN_ID_PARAM) are shown in the source's own view, where a click
 * selects one item instead of opening it. The confirm button returns the chosen item id as the
 * PICKED_ITEM_ID extra of a RESULT_OK result.
 */
public class AndroidPickItemsFromSource extends BasicActivity implements Screen, BusMessageHandler {

    /**
     * Extra of the result: the id (long) of the chosen item.
     */
    public static final String PICKED_ITEM_ID = "PICKED_ITEM_ID";

    /**
     * Fixed tag under which the fragment manager restores the widget on re-creation, letting
     * onCreate and onStart find it again.
     */
    private static final String SOURCE_VIEW_TAG = "pick_items_source_view";

    private Button confirmButton;
    /**
     * Last item reported by the bus, null until a selection arrives; written only inside
     * runOnUiThread and read by the click listener on the same thread.
     */
    private Tuple pickedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actpickitems);

        AppInitializer appInitializer = AppInitializer.i(this);
        Localization localization = appInitializer.getLocalization();
        // Falls back to NO_SOURCE_ID when the intent carries no source id.
        int sourceId = getIntent().getIntExtra(DisplayManager.SOURCE_PLUGIN_ID_PARAM, SourcePluginManager.NO_SOURCE_ID);
        SourcePlugin sourcePlugin = appInitializer.getSourcePluginManager().getSourcePlugin(sourceId);

        setTitle(localization.getLanguage("actionbar_select_items"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On re-creation the fragment manager has already restored the tagged widget, so a second
        // copy is added only when none exists.
        if (getSupportFragmentManager().findFragmentByTag(SOURCE_VIEW_TAG) == null) {
            Fragment sourceView = (Fragment) sourcePlugin.createSourceDetailedWidget();
            // commitNow attaches the fragment synchronously, so the tag lookup in onStart already
            // finds it.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, sourceView, SOURCE_VIEW_TAG).commitNow();
        }

        confirmButton = (Button) findViewById(R.id.pickitems_btnconfirm);
        confirmButton.setText(localization.getLanguage("dialog_ok"));
        // Stays disabled until a message reports a non-null item.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent result = new Intent();
                // The item key is a boxed Long and is unboxed into a primitive long extra.
                result.putExtra(PICKED_ITEM_ID, ((Long) pickedItem.getKey()).longValue());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        BusService.registerMessageHandler(PictureProfileBusMessage.class, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so single-item mode is set again after each return to the screen;
        // it is skipped while the widget has no controller yet.
        FullSourceViewController sourceViewController =
                ((FullSourceView) getSupportFragmentManager().findFragmentByTag(SOURCE_VIEW_TAG)).getController();
        if (sourceViewController != null) {
            sourceViewController.setSingleItemSelected(true);
        }
    }

    @Override
    protected void onDestroy() {
        BusService.unregisterMessageHandler(PictureProfileBusMessage.class, this);
        super.onDestroy();
    }

    /**
     * A thumbnail click tells which item is selected now, or null when none is.
     */
    public void receiveMessage(BusMessage message) {
        final Tuple item = ((PictureProfileBusMessage) message).getItem();
        // Views may only be touched on the UI thread, so the field and the button are updated
        // there from the final copy of the item.
        runOnUiThread(new Runnable() {
            public void run() {
                pickedItem = item;
                confirmButton.setEnabled(item != null);
            }
        });
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up counts as a cancel: the result carries no extra.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.PICK_ITEMS_FROM_SOURCE_SCREEN_ID;
    }
}
