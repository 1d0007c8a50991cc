/*
 * Shows a screen where the user picks a reset direction for one source plugin and triggers it. The
 * source id arrives as an Intent extra, is resolved to a SourcePlugin, and then names the title
 * and feeds a ResetScreenController. A button click passes the chosen radio direction to that
 * controller. The activity also serves as the Screen, returning itself and a fixed id.
 */
package com.gallavio.android.activities;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.ResetScreenController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;

public class ResetActivity extends BasicActivity implements Screen {

    /**
     * Returned by getScreenId as this screen's identifier.
     */
    private static final int SCREEN_ID = 24851;

    /**
     * Intent extra key holding the int source id; when the extra is absent, -1 is passed to
     * getSourcePlugin.
     */
    public static final String SOURCE_EXTRA = "source_id";

    private SourcePlugin sourcePlugin;
    private ResetScreenController resetScreenController;
    private AppCompatButton resetButton;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.actreset);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            // on old platforms the header bar is styled manually
            TextView headerBar = (TextView) findViewById(R.id.actResetBar);
            ColorDrawable mainColor = new ColorDrawable(getResources().getColor(R.color.transparent));
            headerBar.setBackgroundDrawable(mainColor);
            headerBar.setBackgroundColor(getResources().getColor(R.color.transparent));
            headerBar.setTextColor(getResources().getColor(R.color.custom_text_color));
        }

        final int sourceId = getIntent().getIntExtra(SOURCE_EXTRA, -1);
        final AppInitializer appInitializer = AppInitializer.i(this);

        // sourcePlugin must be resolved before setTitle and the controller, since both use it.
        sourcePlugin = appInitializer.getSourcePluginManager().getSourcePlugin(sourceId);

        setTitle(appInitializer.getLocalization().getLanguageWithSource("reset_screen_title", sourcePlugin.getTag()));

        resetButton = (AppCompatButton) findViewById(R.id.resetButton);

        // Before Lollipop the button tint is set by hand. The first matching state set wins, so
        // pressed comes first: it gets the warning color at alpha 180 of 255, about 70% opaque.
        // The button's current drawable state gets the full color.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int[] state = resetButton.getDrawableState();
            int orange = getResources().getColor(R.color.common_button_warning_color);
            ColorStateList color = new ColorStateList(
                    new int[][] { new int[]{android.R.attr.state_pressed}, state },
                    new int[]{ Color.argb(180, Color.red(orange), Color.green(orange), Color.blue(orange)), orange});
            ViewCompat.setBackgroundTintList(resetButton, color);
        }

        resetScreenController = new ResetScreenController(appInitializer.getController(), sourcePlugin, this);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The direction is read at click time, so it reflects the radio selection at that
                // moment.
                resetScreenController.reset(getResetDirection());
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res = false;
        switch (item.getItemId()) {
            // Makes the Up arrow enabled earlier act like Back; every other item returns false.
            case android.R.id.home: {
                onBackPressed();
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Maps the checked radio button to 0 for server to device and 1 for device to server. It
     * returns -1 when nothing is checked or the id matches neither case.
     */
    protected int getResetDirection() {
        RadioGroup group = (RadioGroup) findViewById(R.id.radioGroupResetDirection);
        int direction = -1;
        switch (group.getCheckedRadioButtonId()) {
            case R.id.radioServerToDevice:
                // server to device
                direction = 0;
                break;
            case R.id.radioDeviceToServer:
                // device to server
                direction = 1;
                break;
        }
        return direction;
    }

    @Override
    public Object getUiScreen() {
        // The activity itself is the UI object for the Screen interface.
        return this;
    }

    @Override
    public int getScreenId() {
        return SCREEN_ID;
    }

}
