/*
 * Lists the connectable services as button rows, together with a reminder checkbox. Each resume
 * creates a new MyConnectionsScreenController, which decides the title, the header and which of
 * the three service rows appear, and which handles row taps and checkbox changes. onPause and
 * onDestroy pass those lifecycle steps on to the current controller. The rows are rebuilt on every
 * resume, so each label's connected or not connected text follows the service's current
 * authorization.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MyConnectionsScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Service;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.client.ui.MyConnectionsScreen;

/**
 * My connections (screen 33): one row per service the server offers (Facebook, Dropbox,
 * Instagram, as the MyConnectionsScreenController tells), showing whether it is connected, and the
 * setting of the weekly reminder to connect them.
 * A connected service opens its connection (screen 30), another one its settings (screen 29).
 */
public class AndroidMyConnectionsScreen extends BasicActivity implements MyConnectionsScreen {

    private Controller controller;
    private Localization localization;
    private MyConnectionsScreenController myConnectionsScreenController;
    private LinearLayout rowsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_connections);
        controller = AppInitializer.i(this).getController();
        localization = controller.getLocalization();
        rowsView = (LinearLayout) findViewById(R.id.my_connections_rows);
        CheckBox reminder = (CheckBox) findViewById(R.id.my_connections_reminder);
        reminder.setText(localization.getLanguage("my_connections_reminder_checkbox"));
        // The stored value is set before the listener is attached. Because the controller does not
        // exist yet in onCreate, attaching first would send this initial value to a null field.
        reminder.setChecked(controller.getConfiguration().isMyConnectionsCheckBoxEnabled());
        reminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The screen's controller, built on resume, is there before any tap
                myConnectionsScreenController.setCheckboxStatus(checked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new controller reads the services as they are now (after a connection or a disconnection)
        myConnectionsScreenController = new MyConnectionsScreenController(this, controller);
        setTitle(myConnectionsScreenController.getScreenTitle());
        ((TextView) findViewById(R.id.my_connections_header)).setText(myConnectionsScreenController.getHeaderTitleText());
        // Clearing first keeps rows from piling up, since onResume runs every time the screen
        // comes back.
        rowsView.removeAllViews();
        // Each row is added only when the controller allows it, and it carries the tag the
        // controller gives for that service.
        if (myConnectionsScreenController.showRowFacebookService()) {
            addRow(ServicesUtils.getFacebookService(controller), myConnectionsScreenController.getRowWidgetTagFacebook());
        }
        if (myConnectionsScreenController.showRowDropboxService()) {
            addRow(ServicesUtils.getDropboxService(controller), myConnectionsScreenController.getRowWidgetTagDropbox());
        }
        if (myConnectionsScreenController.showRowInstagramService()) {
            addRow(ServicesUtils.getInstagramService(controller), myConnectionsScreenController.getRowWidgetTagInstagram());
        }
        // The controller's own resume step runs after the rows are built.
        myConnectionsScreenController.onResume(this);
    }

    /**
     * Adds one button labelled "<display name> - <status text>", e.g. an authorized service named
     * X reads "X - " followed by the my_connections_connected text.
     */
    private void addRow(final Service service, String tag) {
        Button row = new Button(this);
        row.setTag(tag);
        row.setText(service.getDisplayName() + " - " + localization.getLanguage(
                service.getIsAuthorized() ? "my_connections_connected" : "my_connections_not_connected"));
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Authorization is read again at tap time instead of being taken from the label,
                // so the choice follows the service's state when it is tapped.
                if (service.getIsAuthorized()) {
                    myConnectionsScreenController.showViewServiceScreen(service);
                } else {
                    myConnectionsScreenController.showSettingServiceScreen(service);
                }
            }
        });
        rowsView.addView(row);
    }

    @Override
    protected void onPause() {
        // The null checks cover a pause or destroy that comes before the first onResume has
        // created a controller.
        if (myConnectionsScreenController != null) {
            myConnectionsScreenController.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (myConnectionsScreenController != null) {
            myConnectionsScreenController.onDestroy();
        }
        super.onDestroy();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.MY_CONNECTIONS_SCREEN_ID;
    }
}
