/*
 * Collects an e-mail address and sends a family invitation for it through an asynchronous task. On
 * success it shows a confirmation and closes the screen. When the server refuses, it enables the
 * send button again and shows the server's reason. The button stays disabled while a request runs,
 * so one screen has at most one invitation in flight.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidFamilyAsyncTasks;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/**
 * The family invite screen (screen 35): the user enters an e-mail address and the server sends
 * the invitation (AndroidFamilyAsyncTasks.Invite). On success the screen closes; a refused
 * address keeps the screen open with the server's reason.
 */
public class AndroidFamilyInviteScreen extends BasicActivity implements Screen {

    private Localization localization;
    private DisplayManager displayManager;
    private EditText email;
    private Button send;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_family_invite);
        // The controller supplies the localization and display manager, which invite() and its
        // callback reuse later.
        Controller controller = AppInitializer.i(this).getController();
        localization = controller.getLocalization();
        displayManager = controller.getDisplayManager();
        setTitle(localization.getLanguage("family_invite_title"));
        ((TextView) findViewById(R.id.family_invite_message)).setText(localization.getLanguage("family_invite_message"));
        email = (EditText) findViewById(R.id.family_invite_email);
        send = (Button) findViewById(R.id.family_invite_send);
        send.setText(localization.getLanguage("family_invite_send"));
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                invite();
            }
        });
    }

    private void invite() {
        // Trimming makes an address of only spaces count as empty, so nothing is sent. The
        // connection check shows its own toast when offline, so both early returns leave the
        // button enabled and the user can try again.
        String address = email.getText().toString().trim();
        if (address.length() == 0 || !displayManager.isConnectionAvailableOrDisplayMessage(this,
                localization.getLanguage("no_connection_toast"))) {
            return;
        }
        // Disabling before the task starts stops a second tap from sending the same invitation
        // twice. Only the failure path enables it again; on success the screen is hidden.
        send.setEnabled(false);
        new AndroidFamilyAsyncTasks.Invite(this, new AndroidFamilyAsyncTasks.FamilyOperationCallback() {
            public void onFamilyOperationSuccess() {
                displayManager.showMessage(AndroidFamilyInviteScreen.this,
                        localization.getLanguage("family_invite_sent"));
                displayManager.hideScreen(AndroidFamilyInviteScreen.this);
            }

            public void onFamilyOperationFailure(String errorMessage) {
                send.setEnabled(true);
                displayManager.showMessage(AndroidFamilyInviteScreen.this, errorMessage);
            }
        }).execute(address);
    }

    public Object getUiScreen() {
        return this;
    }

    /**
     * The members screen opens this screen by the same constant through showScreenFromParent.
     */
    public int getScreenId() {
        return Controller.INVITE_FAMILY_MEMBERS_SCREEN_ID;
    }
}
