/*
 * Fills the welcome texts from Localization and passes each button tap to a
 * WelcomeScreenController built with this screen and the app controller. The title puts the
 * localized app name in place of the ${APP_NAME} placeholder. Each time the screen comes to the
 * front, the controller checks again whether the user is disabled.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.WelcomeScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.WelcomeScreen;

/**
 * The welcome screen (15) of a new user: log in with an account or sign up for one.
 */
public class AndroidWelcomeScreen extends BasicActivity implements WelcomeScreen {

    private WelcomeScreenController welcomeScreenController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_welcome);
        Controller controller = AppInitializer.i(this).getController();
        // The controller is built before the buttons, since their listeners call it.
        welcomeScreenController = new WelcomeScreenController(this, controller);

        // Example: a title "Welcome to ${APP_NAME}" with app_name "Space" shows "Welcome to
        // Space".
        Localization localization = controller.getLocalization();
        ((TextView) findViewById(R.id.welcome_lbltitle)).setText(
                localization.getLanguage("welcome_title").replace("${APP_NAME}", localization.getLanguage("app_name")));
        ((TextView) findViewById(R.id.welcome_lblmessage)).setText(localization.getLanguage("welcome_message"));
        Button login = (Button) findViewById(R.id.welcome_btnlogin);
        login.setText(localization.getLanguage("welcome_btnlogin"));
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                welcomeScreenController.loginButtonSelected();
            }
        });
        Button signup = (Button) findViewById(R.id.welcome_btnsignup);
        signup.setText(localization.getLanguage("welcome_btnsignup"));
        signup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                welcomeScreenController.signupButtonSelected();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so coming back to this screen checks again.
        welcomeScreenController.checkUserDisabled();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.WELCOME_SCREEN_ID;
    }
}
