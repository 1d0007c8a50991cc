/*
 * Shows the connection of one external service, named in the launching intent, through a
 * ServiceViewConnectionScreenController. The screen has intro, account and description texts, a
 * disconnect button, and one toggle button that hides or shows the service's items. The
 * parent-view extra sets a flag passed to the controller: it is false when the screen is opened
 * from my connections and true otherwise. Import-state callbacks lead to invalidateMenu, which
 * sets the toggle's visibility and label. The controller is released in onDestroy.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServiceViewConnectionScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.ServiceInfoScreen;

/**
 * The connection of a service (screen 30, extras SERVICE_NAME_PARAM and PARENT_VIEW_PARAM),
 * driven by the ServiceViewConnectionScreenController: the connected account, disconnect, and
 * show or hide the service's items. Opened from the service settings (no parent view) it shows
 * the settings again after a disconnection.
 */
public class AndroidServiceViewConnectionScreen extends BasicActivity implements ServiceInfoScreen {

    private ServiceViewConnectionScreenController serviceViewConnectionScreenController;
    private Button toggleButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_service_view_connection);
        Controller controller = AppInitializer.i(this).getController();
        Localization localization = controller.getLocalization();
        Service service = controller.getExternalServices().getService(getIntent().getStringExtra("SERVICE_NAME_PARAM"));
        // An unknown or missing service name closes the screen before any view is wired, which
        // leaves the controller field null for onDestroy to check.
        if (service == null) {
            finish();
            return;
        }
        // A missing extra reads as -1. Only an exact match with MY_CONNECTIONS_SCREEN_ID sets this
        // flag, and the controller receives its negation.
        boolean fromMyConnections = getIntent().getIntExtra("PARENT_VIEW_PARAM", -1) == Controller.MY_CONNECTIONS_SCREEN_ID;
        serviceViewConnectionScreenController = new ServiceViewConnectionScreenController(this, service,
                !fromMyConnections, controller);
        setTitle(serviceViewConnectionScreenController.getScreenTitle());
        ((TextView) findViewById(R.id.service_view_intro)).setText(serviceViewConnectionScreenController.getIntroText());
        ((TextView) findViewById(R.id.service_view_account)).setText(serviceViewConnectionScreenController.getAccountName());
        ((TextView) findViewById(R.id.service_view_description)).setText(serviceViewConnectionScreenController.getDescriptionText());
        Button disconnect = (Button) findViewById(R.id.service_view_disconnect);
        disconnect.setText(localization.getLanguage("service_viewconnection_screen_disconnect"));
        disconnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serviceViewConnectionScreenController.disconnectMenuOptionSelected();
            }
        });
        // One button serves both hide and show. Its label and visibility are set in
        // invalidateMenu, not here.
        toggleButton = (Button) findViewById(R.id.service_view_toggle);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The action is chosen from the controller's state at the moment of the click, not
                // from the label. If the controller offers the disable option, disable wins.
                if (serviceViewConnectionScreenController.getShowDisableViewMenuOption()) {
                    serviceViewConnectionScreenController.disableViewMenuOptionSelected();
                } else {
                    serviceViewConnectionScreenController.enableViewMenuOptionSelected();
                }
            }
        });
        invalidateMenu();
    }

    /**
     * The disconnection result changes nothing on this screen. The empty body only satisfies
     * ServiceInfoScreen.
     */
    public void setAccountDisconnectionResult(boolean success) {
    }

    /**
     * A change in the import state only refreshes the toggle's visibility and label.
     */
    public void setImportActivatedResult(boolean active) {
        invalidateMenu();
    }

    /**
     * Shows "show items" or "hide items" after the service's import state.
     */
    public void invalidateMenu() {
        // Runs on the UI thread, so the controller's answers can be applied to the button from any
        // calling thread.
        runOnUiThread(new Runnable() {
            public void run() {
                boolean disable = serviceViewConnectionScreenController.getShowDisableViewMenuOption();
                boolean enable = serviceViewConnectionScreenController.getShowEnableViewMenuOption();
                // The toggle is hidden when the controller offers neither option. For example,
                // disable=false and enable=true shows the button with the enable text. The label
                // falls back to the enable text whenever disable is false, even when the button is
                // hidden.
                toggleButton.setVisibility(disable || enable ? View.VISIBLE : View.GONE);
                toggleButton.setText(disable ? serviceViewConnectionScreenController.getDisableViewMenuOptionText()
                        : serviceViewConnectionScreenController.getEnableViewMenuOptionText());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The controller is null when onCreate finished early for an unknown service.
        if (serviceViewConnectionScreenController != null) {
            serviceViewConnectionScreenController.onDestroy();
        }
        super.onDestroy();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.SERVICE_VIEW_CONNECTION_SCREEN_ID;
    }
}
