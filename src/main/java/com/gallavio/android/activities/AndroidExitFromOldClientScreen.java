package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;

/**
 * The exit from old client screen (screen 16): shown at the start when this client is no longer
 * supported; the flow ends here and the only way out is to close the app.
 */
public class AndroidExitFromOldClientScreen extends BasicActivity implements Screen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_exit_old_client);
        // All visible text comes from the localization, so nothing in the layout is left
        // untranslated.
        Localization localization = AppInitializer.i(this).getLocalization();
        ((TextView) findViewById(R.id.old_client_message)).setText(localization.getLanguage("old_client_message"));
        Button exit = (Button) findViewById(R.id.old_client_exit);
        exit.setText(localization.getLanguage("old_client_exit"));
        // The button offers no way forward in the flow. It only closes this activity.
        exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.EXIT_FROM_OLD_CLIENT_SCREEN_ID;
    }
}
