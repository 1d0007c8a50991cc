/*
 * First screen at start-up. It sets the app name as its title, hands any link the app was opened
 * with to the client-action handling, and then either moves on at once or asks for the missing
 * permissions. Once every required permission is granted, either in onCreate or in
 * onRequestPermissionsResult, showNextScreen asks the app flow navigator for the next screen,
 * shows it if there is one, and finishes this activity. Otherwise a denied-permissions dialog is
 * shown and the splash stays open.
 */
package com.gallavio.android.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.runtime.permissions.PermissionHandler;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.ClientActionFactory;
import com.gallavio.client.engine.ClientActionHandlerFactory;
import com.gallavio.client.engine.ClientActionUrlManager;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.SplashScreen;

import com.gallavio.util.Log;

import java.net.URI;
import java.util.List;

/**
 * The launcher (screen 0): shown while the app starts. Once the required permissions are
 * granted it shows the next screen of the app flow and closes.
 */
public class AndroidSplashScreen extends BasicActivity implements SplashScreen {

    private PermissionHandler permissionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash);
        Localization localization = AppInitializer.i(this).getLocalization();
        ((TextView) findViewById(R.id.splash_lbltitle)).setText(localization.getLanguage("app_name"));

        // The link is handled before the permission check, so its data is taken in even when the
        // user then stops at the permission disclaimer.
        handleClientAction();
        permissionHandler = new PermissionHandler(this);
        List<String> notGranted = PermissionUtil.getPermissionsNotGranted(this);
        if (notGranted.isEmpty()) {
            showNextScreen();
        } else {
            // The disclaimer receives the not-granted permissions as an array. The user's answer
            // comes back through onRequestPermissionsResult.
            permissionHandler.showDisclaimer(notGranted.toArray(new String[notGranted.size()]));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If any required permission is still refused, only the dialog is shown and no next screen
        // is opened.
        if (permissionHandler.isWholeRequiredPermissionsGranted(requestCode, grantResults)) {
            showNextScreen();
        } else {
            permissionHandler.ShowDeniedPermissionsDialog();
        }
    }

    /**
     * A client-action link the app was opened with (e.g. a family invitation) is handed to the
     * ClientActionUrlManager, which keeps its data (the pending invite token) for the next screens.
     */
    private void handleClientAction() {
        Uri data = getIntent().getData();
        if (data != null) {
            // A link that cannot be parsed, or a failing handler, is logged and ignored, so
            // start-up continues as if no link was given.
            try {
                new ClientActionUrlManager(new ClientActionFactory(), new ClientActionHandlerFactory())
                        .handleNewUri(new URI(data.toString()));
            } catch (Exception e) {
                Log.error(AndroidSplashScreen.class.getSimpleName(), "Cannot handle client action " + data, e);
            }
        }
    }

    private void showNextScreen() {
        Controller controller = AppInitializer.i(this).getController();
        int next = controller.getAppFlowNavigator().getNextScreenInFlow(this);
        // With NO_SCREEN nothing new is shown, but the splash still finishes.
        if (next != AppFlowNavigator.NO_SCREEN) {
            controller.getDisplayManager().showScreen(next);
        }
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.SPLASH_SCREEN_ID;
    }
}
