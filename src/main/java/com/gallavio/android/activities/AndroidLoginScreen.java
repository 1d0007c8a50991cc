/*
 * Runs the login screen, which fills its text from localization and keeps the user name and
 * password fields. The login itself is handed to an AndroidLoginScreenController, which gets this
 * activity as its LoginScreen. Each resume asks that controller to check for a disabled user and,
 * when the configuration asks for it, a forced logout. Back first shows the previous screen in the
 * app flow.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidLoginScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.LoginScreen;
import com.gallavio.platform.PlatformFactory;

/**
 * The login screen (1): the user types the account's user name and password. The intent extras
 * AUTO_LOGIN_USERNAME and AUTO_LOGIN_PASSWORD fill the fields and log in at once.
 */
public class AndroidLoginScreen extends BasicActivity implements LoginScreen {

    /**
     * Intent extra keys. Auto-login runs only when both of them are present.
     */
    public static final String AUTO_LOGIN_USERNAME = "AUTO_LOGIN_USERNAME";
    public static final String AUTO_LOGIN_PASSWORD = "AUTO_LOGIN_PASSWORD";

    private Controller controller;
    private AndroidLoginScreenController loginScreenController;
    private EditText usernameField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        controller = AppInitializer.i(this).getController();
        // Built before the views, so the click listener and the auto-login below can call login()
        // as soon as the fields exist.
        loginScreenController = new AndroidLoginScreenController(controller, this,
                PlatformFactory.createNetworkStatus(), getApplicationContext());

        Localization localization = controller.getLocalization();
        ((TextView) findViewById(R.id.login_lbltitle)).setText(localization.getLanguage("login_title"));
        usernameField = (EditText) findViewById(R.id.login_txtusername);
        usernameField.setHint(localization.getLanguage("login_lblusername"));
        passwordField = (EditText) findViewById(R.id.login_txtpassword);
        passwordField.setHint(localization.getLanguage("login_lblpassword"));
        Button login = (Button) findViewById(R.id.login_btnlogin);
        login.setText(localization.getLanguage("login_btnlogin"));
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginScreenController.login();
            }
        });

        // The stored user name is shown first. An auto-login user name overwrites it below.
        setUsername(controller.getConfiguration().getUsername());
        String autoUsername = getIntent().getStringExtra(AUTO_LOGIN_USERNAME);
        String autoPassword = getIntent().getStringExtra(AUTO_LOGIN_PASSWORD);
        // savedInstanceState is null only on the first creation, so a recreation such as a
        // rotation does not log in again with the same extras. If only one extra is given it is
        // ignored, and the fields keep the stored user name.
        if (savedInstanceState == null && autoUsername != null && autoPassword != null) {
            setUsername(autoUsername);
            setPassword(autoPassword);
            loginScreenController.login();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loginScreenController.checkUserDisabled();
        // The forced-logout check runs only while the configuration flag is set. The disabled-user
        // check above runs on every resume.
        if (controller.getConfiguration().getForceLogoutWarning()) {
            loginScreenController.checkForceLogout();
        }
    }

    @Override
    public void onBackPressed() {
        // The previous screen in the flow is shown before the default Back handling finishes this
        // activity. With NO_SCREEN only the default handling runs.
        int previous = controller.getAppFlowNavigator().getPreviousScreenInFlow(this);
        if (previous != AppFlowNavigator.NO_SCREEN) {
            controller.getDisplayManager().showScreen(previous);
        }
        super.onBackPressed();
    }

    public String getUsername() {
        // Read from the field on each call, so edits made after an auto-fill are returned.
        return usernameField.getText().toString();
    }

    public void setUsername(String username) {
        usernameField.setText(username);
    }

    public String getPassword() {
        return passwordField.getText().toString();
    }

    public void setPassword(String password) {
        passwordField.setText(password);
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.LOGIN_SCREEN_ID;
    }
}
