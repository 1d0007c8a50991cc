/*
 * Asks the user for an email address, checks its form locally, stores it in the server profile
 * through ProfileHelper on a background thread and, once the server accepts it, keeps it in the
 * configuration and moves on. onCreate prefills the field with the stored address if there is one.
 * saveEmail checks the text and the connection, disables the button while the request runs, then
 * on the UI thread re-enables it and either shows the error or calls emailSaved. emailSaved clears
 * the pending request, saves the configuration, shows the next screen of the flow and finishes.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Log;

/**
 * The email request screen (screen 3): asks the user for an email address, stores it in the
 * server profile through the ProfileHelper and goes on in the application flow.
 */
public class AndroidEmailRequestScreen extends BasicActivity implements Screen {

    private static final String TAG_LOG = AndroidEmailRequestScreen.class.getSimpleName();

    private Controller controller;
    private Configuration configuration;
    private Localization localization;
    private EditText emailField;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_email_request);
        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        configuration = appInitializer.getConfiguration();
        localization = appInitializer.getLocalization();

        setTitle(localization.getLanguage("email_request_title"));
        ((TextView) findViewById(R.id.email_request_message))
                .setText(localization.getLanguage("email_request_message"));
        emailField = (EditText) findViewById(R.id.email_request_email);
        emailField.setHint(localization.getLanguage("email_request_hint"));
        // The field is prefilled only when an address is already stored; otherwise only the hint
        // shows.
        if (configuration.getEmail() != null) {
            emailField.setText(configuration.getEmail());
        }
        saveButton = (Button) findViewById(R.id.email_request_button);
        saveButton.setText(localization.getLanguage("email_request_button"));
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveEmail();
            }
        });
    }

    /**
     * Sends the typed address to the server on a background thread; once stored, the request is
     * no longer pending and the next screen of the flow is shown.
     */
    void saveEmail() {
        // Trimmed so surrounding spaces reach neither the check below nor the server.
        final String email = emailField.getText().toString().trim();
        // The first '@' must have at least one character before it and must not be the last
        // character: "a@b" passes, while "@b", "a@" and "ab" show the invalid message and send
        // nothing.
        if (email.indexOf('@') <= 0 || email.indexOf('@') == email.length() - 1) {
            controller.getDisplayManager().showMessage(this, localization.getLanguage("email_request_invalid"));
            return;
        }
        // Without a connection the helper shows the message itself and nothing is sent.
        if (!controller.getDisplayManager().isConnectionAvailableOrDisplayMessage(this,
                localization.getLanguage("no_connection_toast"))) {
            return;
        }
        // Disabled so a second tap cannot start another request while one runs; it is re-enabled
        // on the UI thread whatever the outcome.
        saveButton.setEnabled(false);
        new Thread(new Runnable() {
            public void run() {
                String error = null;
                try {
                    new ProfileHelper(controller, configuration).updateUserEmail(email);
                } catch (SapiException e) {
                    Log.error(TAG_LOG, "Cannot save the email", e);
                    error = localization.getLanguageWithErrorCode(e.getCode());
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot save the email", e);
                    error = localization.getLanguage("status_network_error");
                }
                // Copied into a final local so the UI Runnable can capture it; null means the
                // server stored the address.
                final String message = error;
                runOnUiThread(new Runnable() {
                    public void run() {
                        saveButton.setEnabled(true);
                        if (message != null) {
                            controller.getDisplayManager().showMessage(AndroidEmailRequestScreen.this, message);
                        } else {
                            emailSaved(email);
                        }
                    }
                });
            }
        }, "EmailRequest").start();
    }

    /**
     * Reached only after the server accepted the address, so the configuration never keeps an
     * address the profile refused. The address and the cleared pending flag are saved before the
     * navigator is asked for the next screen.
     */
    private void emailSaved(String email) {
        configuration.setEmail(email);
        configuration.setEmailRequestPending(false);
        configuration.save();
        int next = controller.getAppFlowNavigator().getNextScreenInFlow(this);
        controller.getDisplayManager().showScreen(next);
        finish();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.EMAIL_REQUEST_SCREEN_ID;
    }
}
