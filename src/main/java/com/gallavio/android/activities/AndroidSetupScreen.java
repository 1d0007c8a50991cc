/*
 * Lets the user decide whether automatic uploads may use mobile data, then moves on. onCreate
 * preselects a radio button from the stored bandwidth saver status. The start button's finishSetup
 * saves the choice through AndroidSetupScreenController, marks the setup as shown and starts the
 * controller. It then shows the next screen of the app flow and finishes this activity. The
 * controller is also told of each onResume and onPause.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidSetupScreenController;
import com.gallavio.client.configuration.BandwidthSaverStatus;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;

/**
 * The setup screen (screen 19), shown once after the first login: the user chooses whether the
 * uploads may use mobile data (the bandwidth saver status), then the AndroidSetupScreenController
 * starts the initial import and the first sync and the flow goes on to home.
 */
public class AndroidSetupScreen extends BasicActivity implements Screen {

    private AndroidSetupScreenController setupController;
    private Controller controller;
    private RadioGroup options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setup);
        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        Configuration configuration = appInitializer.getConfiguration();
        Localization localization = appInitializer.getLocalization();
        setupController = new AndroidSetupScreenController(this, controller);
        setTitle(localization.getLanguage("setup_title"));

        ((TextView) findViewById(R.id.setup_message)).setText(localization.getLanguage("setup_message"));
        ((RadioButton) findViewById(R.id.setup_wifi_and_mobile))
                .setText(localization.getLanguage("settings_spibandwidthwifimobile"));
        ((RadioButton) findViewById(R.id.setup_wifi_only))
                .setText(localization.getLanguage("settings_spibandwidthwifionly"));
        options = (RadioGroup) findViewById(R.id.setup_options);
        // Any status other than BANDWIDTH_SAVER_OFF preselects Wi-Fi only; only
        // BANDWIDTH_SAVER_OFF preselects Wi-Fi and mobile.
        options.check(configuration.getBandwidthSaverStatus() != BandwidthSaverStatus.BANDWIDTH_SAVER_OFF ? R.id.setup_wifi_only : R.id.setup_wifi_and_mobile);

        Button start = (Button) findViewById(R.id.setup_button);
        start.setText(localization.getLanguage("setup_button"));
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishSetup();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause: the controller receives the activity each time it comes to the
        // foreground.
        setupController.onResume(this);
    }

    @Override
    protected void onPause() {
        // The controller is told before the activity's own pause handling runs, mirroring onResume
        // in reverse order.
        setupController.onPause();
        super.onPause();
    }

    void finishSetup() {
        // Wi-Fi only maps to BANDWIDTH_SAVER_WIFI_ONLY; anything else, including no checked button
        // (-1), maps to BANDWIDTH_SAVER_OFF.
        setupController.setupAutoUpload(options.getCheckedRadioButtonId() == R.id.setup_wifi_only ? BandwidthSaverStatus.BANDWIDTH_SAVER_WIFI_ONLY : BandwidthSaverStatus.BANDWIDTH_SAVER_OFF);
        setupController.setSetupScreenAsShown();
        setupController.start();
        // The next screen is asked of the app flow only after the setup is marked shown and the
        // controller has started.
        controller.getDisplayManager().showScreen(controller.getAppFlowNavigator().getNextScreenInFlow(this));
        // Finishing removes the setup screen from the back stack, so Back from the next screen
        // does not return here.
        finish();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.SETUP_SCREEN_ID;
    }
}
