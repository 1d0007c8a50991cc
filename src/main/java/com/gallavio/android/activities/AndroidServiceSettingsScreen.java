/*
 * Shows the settings page of one external service, chosen by the name in the launching intent, and
 * wires the page's three buttons to a ServiceSettingsScreenController made for that service. Every
 * label except the connect and view texts comes from the controller. Each click is forwarded to
 * one controller method. When invalidateMenu runs, directly or through setImportActivatedResult,
 * it shows or hides the connect and view-connection buttons from the controller's current answers.
 * The controller is released in onDestroy.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServiceSettingsScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.ServiceSettingsScreen;

/**
 * The settings of a service (screen 29, extra SERVICE_NAME_PARAM), driven by the
 * ServiceSettingsScreenController: connect the service (through the service authenticator),
 * show its items (activate the import) or view the connection once connected.
 */
public class AndroidServiceSettingsScreen extends BasicActivity implements ServiceSettingsScreen {

    private ServiceSettingsScreenController serviceSettingsScreenController;
    private Button connectButton;
    private Button viewButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_service_settings);
        Controller controller = AppInitializer.i(this).getController();
        Localization localization = controller.getLocalization();
        Service service = controller.getExternalServices().getService(getIntent().getStringExtra("SERVICE_NAME_PARAM"));
        // An unknown or missing service name closes the screen before any view is wired, which
        // leaves the controller field null. onDestroy checks for that case.
        if (service == null) {
            finish();
            return;
        }
        // The controller is created before any text is set, because the title and the description
        // lines below are read from it.
        serviceSettingsScreenController = new ServiceSettingsScreenController(this, service, controller);
        setTitle(serviceSettingsScreenController.getScreenTitle());
        ((TextView) findViewById(R.id.service_settings_title)).setText(serviceSettingsScreenController.getTitleText());
        ((TextView) findViewById(R.id.service_settings_line1)).setText(serviceSettingsScreenController.getDescriptionLine1Text());
        ((TextView) findViewById(R.id.service_settings_line2)).setText(serviceSettingsScreenController.getDescriptionLine2Text());

        Button activate = (Button) findViewById(R.id.service_settings_activate);
        activate.setText(serviceSettingsScreenController.getActivationButtonText());
        activate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serviceSettingsScreenController.activateImportSelected();
            }
        });
        connectButton = (Button) findViewById(R.id.service_settings_connect);
        connectButton.setText(localization.getLanguage("service_settings_screen_connect"));
        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serviceSettingsScreenController.connectMenuOptionSelected();
            }
        });
        viewButton = (Button) findViewById(R.id.service_settings_view);
        viewButton.setText(localization.getLanguage("service_settings_screen_view_connection"));
        viewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serviceSettingsScreenController.viewConnectionMenuOptionSelected();
            }
        });
        // Sets the initial visibility of the two buttons. This call comes last because
        // invalidateMenu reads both button fields, and they must be assigned first.
        invalidateMenu();
    }

    /**
     * The activation result itself is not displayed. It only refreshes which buttons fit the
     * service's new state.
     */
    public void setImportActivatedResult(boolean activated) {
        invalidateMenu();
    }

    /**
     * Shows the actions that fit the service's state (connect, or view the connection).
     */
    public void invalidateMenu() {
        // Runs the change on the UI thread, so this method can be called from any thread while the
        // views are still only touched on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // GONE rather than INVISIBLE, so a hidden button takes no room in the layout.
                connectButton.setVisibility(serviceSettingsScreenController.getShowConnectMenuOption()
                        ? View.VISIBLE : View.GONE);
                viewButton.setVisibility(serviceSettingsScreenController.getShowViewConnectionMenuOption()
                        ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The controller is null when onCreate returned early for an unknown service.
        if (serviceSettingsScreenController != null) {
            serviceSettingsScreenController.onDestroy();
        }
        super.onDestroy();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.SERVICE_SETTINGS_SCREEN_ID;
    }
}
