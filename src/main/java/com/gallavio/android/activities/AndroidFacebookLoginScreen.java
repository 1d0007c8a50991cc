/*
 * Asks the user to allow an external service and reports the answer to the listener given by
 * ServiceAuthenticatorScreenController. onCreate wires the allow and cancel buttons, registers the
 * screen with the controller and calls initScreen, telling it whether this is a first creation;
 * startAuthentication then stores the service and listener and fills the title and message. answer
 * takes the listener and clears it, so it is called at most once: allow runs authorize, which
 * sends the service name to the server through ExternalServiceHandler on a background thread,
 * while cancel and back report an error. onDestroy tells the controller the screen is gone.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServiceAuthenticatorScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.ServiceAuthenticatorScreen;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * The service authenticator screen (screen 12), driven by the ServiceAuthenticatorScreenController
 * that the Controller owns. The external services' own sign-in pages are not part of this app:
 * the screen asks the user to allow the service; on allow it records the authorization with the
 * server and reports to the controller's listener (allow = authenticated, cancel or back = error).
 */
public class AndroidFacebookLoginScreen extends BasicActivity implements ServiceAuthenticatorScreen {

    private static final String TAG_LOG = AndroidFacebookLoginScreen.class.getSimpleName();

    private ServiceAuthenticatorScreenController serviceAuthenticatorScreenController;
    private Service service;
    private Localization localization;
    /**
     * Null until startAuthentication runs and again once answer has taken it; non-null means an
     * answer is still owed.
     */
    private ServiceAuthenticatorScreenController.WebAuthenticationListener listener;
    private TextView message;
    private Button allowButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_two_buttons);
        AppInitializer appInitializer = AppInitializer.i(this);
        localization = appInitializer.getLocalization();
        message = (TextView) findViewById(R.id.two_buttons_message);
        allowButton = (Button) findViewById(R.id.two_buttons_confirm);
        allowButton.setText(localization.getLanguage("service_auth_allow"));
        allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
            }
        });
        Button cancel = (Button) findViewById(R.id.two_buttons_cancel);
        cancel.setText(localization.getLanguage("dialog_cancel"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
        serviceAuthenticatorScreenController = appInitializer.getController().getServiceAuthenticatorScreenController();
        serviceAuthenticatorScreenController.setScreen(this);
        // The argument is true on a first creation and false when the activity is recreated from
        // saved state, for example after a rotation.
        serviceAuthenticatorScreenController.initScreen(savedInstanceState == null);
    }

    public void startAuthentication(Service service,
                                    ServiceAuthenticatorScreenController.WebAuthenticationListener listener) {
        this.listener = listener;
        this.service = service;
        String name = service.getDisplayName();
        // With a title text "Allow ${SERVICE_NAME}" and a display name "Photos", the title becomes
        // "Allow Photos"; the message gets both the service name and the app name replaced.
        setTitle(StringUtil.replaceAll(localization.getLanguage("service_auth_title"), "${SERVICE_NAME}", name));
        String text = StringUtil.replaceAll(localization.getLanguage("service_auth_message"), "${SERVICE_NAME}", name);
        message.setText(StringUtil.replaceAll(text, "${APP_NAME}", localization.getLanguage("app_name")));
    }

    /**
     * Reports the user's answer once; the controller's listener then closes the screen.
     */
    private void answer(boolean allowed) {
        // Taking and clearing the listener first makes each listener hear at most one answer; a
        // later tap or back press finds null and just finishes the screen.
        ServiceAuthenticatorScreenController.WebAuthenticationListener l = listener;
        listener = null;
        if (l == null) {
            finish();
            return;
        }
        // The allow button stays disabled after the first answer; cancel stays enabled, but a
        // press after the answer only reaches the finish path above.
        allowButton.setEnabled(false);
        if (allowed) {
            authorize(l);
        } else {
            l.onAuthError("cancelled by the user");
        }
    }

    /**
     * Stands in for the service's own sign-in: records the user's consent with the server
     * (externalservice/authorization save) off the UI thread, then reports the result.
     */
    private void authorize(final ServiceAuthenticatorScreenController.WebAuthenticationListener l) {
        // The controller is read on the UI thread before the worker starts, and the worker uses
        // that captured reference.
        final Controller controller = AppInitializer.i(this).getController();
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject item = new JSONObject();
                    item.put("servicename", service.getServiceName());
                    new ExternalServiceHandler(controller, controller.getNetworkTaskExecutor(), 0, 0)
                            .updateServiceToken(item);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Service authorization failed", e);
                    // The listener is called on this background thread, not on the UI thread, for
                    // both error and success.
                    l.onAuthError(e.toString());
                    return;
                }
                // Reached only when the update did not throw; the return in the catch block keeps
                // a failure from also reporting success.
                l.onAuthComplete();
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back counts as cancel and super is not called, so the first press only reports the
        // error; a second press, with the listener already cleared, finishes the screen.
        answer(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the controller that this screen no longer exists, after the activity's own
        // teardown.
        serviceAuthenticatorScreenController.onScreenDestroyed();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.SERVICE_AUTHENTICATOR_SCREEN_ID;
    }
}
