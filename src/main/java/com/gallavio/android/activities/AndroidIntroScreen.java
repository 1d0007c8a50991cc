/*
 * Shows the one-time intro screen with its title, message and button text taken from localization.
 * On the button tap it records and saves in the configuration that the intro was shown, then asks
 * the flow navigator for the next screen. It shows that screen if there is one and closes itself
 * either way.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.Screen;

/**
 * The intro (screen 14), shown once on a clean install. Continuing marks it as shown and goes on
 * with the app flow.
 */
public class AndroidIntroScreen extends BasicActivity implements Screen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_intro);
        // The title's ${APP_NAME} placeholder is replaced by the localized app name, e.g. "Welcome
        // to ${APP_NAME}" with app_name "MyApp" becomes "Welcome to MyApp".
        Localization localization = AppInitializer.i(this).getLocalization();
        ((TextView) findViewById(R.id.intro_lbltitle)).setText(
                localization.getLanguage("intro_title").replace("${APP_NAME}", localization.getLanguage("app_name")));
        ((TextView) findViewById(R.id.intro_lblmessage)).setText(localization.getLanguage("intro_message"));
        Button next = (Button) findViewById(R.id.intro_btncontinue);
        next.setText(localization.getLanguage("intro_btncontinue"));
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                continueFlow();
            }
        });
    }

    private void continueFlow() {
        Controller controller = AppInitializer.i(this).getController();
        Configuration configuration = controller.getConfiguration();
        // The flag is set and saved before the next screen is looked up, so it is stored before
        // the flow moves on.
        configuration.setIntroAlreadyShown(true);
        configuration.save();
        int next = controller.getAppFlowNavigator().getNextScreenInFlow(this);
        // NO_SCREEN means the flow has no next screen. Nothing is shown then, but the activity
        // still finishes below.
        if (next != AppFlowNavigator.NO_SCREEN) {
            controller.getDisplayManager().showScreen(next);
        }
        // Runs in both cases, so the intro does not stay on the back stack.
        finish();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.INTRO_SCREEN_ID;
    }
}
