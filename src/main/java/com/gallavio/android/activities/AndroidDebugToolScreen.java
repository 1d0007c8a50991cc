/*
 * Shows the debug tool options in a list and hands each tapped option back to
 * AndroidDebugToolScreenController. The list and its listener are set up before the controller is
 * created and initScreen is called, so options passed to setOptions have a view to go into.
 * setOptions puts the option objects themselves into an ArrayAdapter, which lets the click
 * listener read the tapped option back from the adapter and pass it to optionSelected. The action
 * bar home button is handled like back.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidDebugToolScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;

import java.util.Vector;

/**
 * The debug tool screen (screen 26): the list of the options that AndroidDebugToolScreenController
 * computes; tapping one runs it.
 */
public class AndroidDebugToolScreen extends BasicActivity implements Screen {

    private AndroidDebugToolScreenController debugToolScreenController;
    private ListView optionList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_list_screen);
        optionList = (ListView) findViewById(R.id.list_screen_list);
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because the adapter set in setOptions holds DebugToolOption
                // items, so the item at a tapped position is the option itself.
                debugToolScreenController.optionSelected(
                        (AndroidDebugToolScreenController.DebugToolOption) parent.getItemAtPosition(position));
            }
        });
        debugToolScreenController = new AndroidDebugToolScreenController(this,
                AppInitializer.i(this).getController());
        debugToolScreenController.initScreen();
    }

    /**
     * Shows the options, labelled by their toString (the option label).
     */
    public void setOptions(Vector<AndroidDebugToolScreenController.DebugToolOption> options) {
        // Each call sets a new adapter, replacing any options shown before.
        optionList.setAdapter(new ArrayAdapter<AndroidDebugToolScreenController.DebugToolOption>(this,
                android.R.layout.simple_list_item_1, options));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's up button; it closes the screen the same way back
        // does.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.DEBUG_TOOL_ID;
    }
}
