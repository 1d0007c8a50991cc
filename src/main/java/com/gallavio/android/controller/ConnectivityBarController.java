package com.gallavio.android.controller;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

/**
 * Controller to manage the notification bars which inform the user about network
 * availability and roaming related information. There are three kinds of
 * notification:
 *
 * - Gracefully allow roaming - when data connection over network roaming is
 *   enabled and Roaming Saver is disabled
 *
 * - Prevent roaming - when data connection over network roaming is enabled and
 *   Roaming Saver is enabled
 *
 * - No connection - when there is no data connection available
 *
 */
public class ConnectivityBarController extends NotificationBarController {

    private static final String TAG_LOG = ConnectivityBarController.class.getSimpleName();

    /// Special value used in refresh to indicate that we select
    /// the connectivity condition not to display anything
    private static final String DONT_SHOW = null;

    /**
     * Starts as UNDEFINED so that the first refresh always sees a change of condition and clears
     * any leftover connectivity crouton before showing its own.
     */
    private ConnectivityCondition lastConnectivityCondition = ConnectivityCondition.UNDEFINED;

    /**
     * @param mainScreenController the controller from which we extract
     *                             references to various objects needed to
     *                             proceed (e.g., UI components, the
     *                             localization)
     */
    public ConnectivityBarController(AndroidMainScreenController mainScreenController) {
        super(mainScreenController);
        Log.trace(TAG_LOG, "initialized roaming bar controller, registering on bus");
        // The controller listens to connectivity changes and to configuration changes;
        // receiveMessage handles both types and logs anything else as an error.
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, this);
        Bus.getInstance().registerMessageHandler(Configuration.ConfigurationChangeMessage.class, this);
        // Draws the bar for the current state right away instead of waiting for the first bus
        // message.
        refresh();
    }

    @Override
    public void onDestroy() {
        Bus.getInstance().unregisterMessageHandler(ConnectivityChangeMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(Configuration.ConfigurationChangeMessage.class, this);
    }

    /**
     * Handle a message received from the bus. Two cases are possible: a message
     * is receive about a connectivity change. In that case the status of the
     * connectivity is updated. A message is received about a change in the
     * configuration of the client, likely because the user has changed the
     * roaming policy. In such a case the bar is refreshed and shown (if needed)
     *
     * @param message the message an observer should handle or delegate to some
     * other object
     */
    @Override
    public void receiveMessage(BusMessage message) {
        // A null main screen is logged and the message is ignored, since refresh reads mainScreen
        // on the roaming and no-connection paths.
        if (mainScreen == null) {
            Log.debug(TAG_LOG, "Message received but main screen is null, ignoring it");
            return;
        }
        boolean refreshRequired;
        if (message instanceof ConnectivityChangeMessage) {
            refreshRequired = processConnectivityChangeMessage((ConnectivityChangeMessage) message);
        } else if (message instanceof Configuration.ConfigurationChangeMessage) {
            refreshRequired = processConfigurationChangeMessage((Configuration.ConfigurationChangeMessage) message);
        } else {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Message received belongs to the wrong class: " + message.getClass().getSimpleName());
            }
            refreshRequired = false;
        }
        if (refreshRequired) {
            refresh();
        }
    }

    /**
     * Every connectivity change needs a refresh, because the network state is read again inside
     * refresh rather than taken from the message.
     */
    private boolean processConnectivityChangeMessage(ConnectivityChangeMessage message) {
        boolean refreshRequired;
        Log.debug(TAG_LOG, "Message received, it is a ConnectivityChangeMessage, we can use it to update status");
        refreshRequired = true;
        return refreshRequired;
    }

    /**
     * Only a roaming saver change (type 5) can alter what the bar shows, so other configuration
     * changes cause no refresh.
     */
    private boolean processConfigurationChangeMessage(Configuration.ConfigurationChangeMessage message) {
        boolean refreshRequired;
        // Type 5 is the roaming saver configuration change
        if (message.getType() == Configuration.ConfigurationChangeMessage.ROAMING_SAVER_CHANGED) {
            Log.debug(TAG_LOG, "Message received, it is a ConfigurationChangeMessage due to a change in roaming server status, we can use it to update status");
            refreshRequired = true;
        } else {
            Log.debug(TAG_LOG, "Message received, it is a ConfigurationChangeMessage but unrelated to roaming server status, ignoring it");
            refreshRequired = false;
        }
        return refreshRequired;
    }

    /**
     * Refresh the bar deciding what to display based on the roamin/network
     * settings and what is selected by the user.
     */
    @Override
    public void refresh() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refresh");
        }

        // With no branch choosing a text, nothing is shown. CONNECTION_OK keeps the text as
        // DONT_SHOW and only hides.
        String text = DONT_SHOW;
        int backgroundColor = -1;
        int foregroundColor = -1;
        Box image = CroutonContent.NO_IMAGE;
        Runnable onClickAction = CroutonContent.NO_SPECIAL_ACTION;

        ConnectivityCondition connectivityCondition;

        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();

        boolean hide = false;

        // Roaming is checked before disconnection, so a roaming data connection never ends up as
        // NO_CONNECTION.
        if(networkStatus.isDataConnectionOverNetworkRoaming()) {
            if(networkStatus.isDataRoamingEnable()) {
                // A red traffic light means roaming connections are blocked; any other status
                // counts as allowed.
                if(isRoamingSaverTrafficLightRed()) {
                    connectivityCondition = ConnectivityCondition.ROAMING_BLOCKED;
                    text = localization.getLanguage("roaming_bar_roaming_connections_blocked");
                    backgroundColor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_background_block_connections);
                    foregroundColor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_foreground_block_connections);
                    image = new Box(R.drawable.notification_warning);
                    onClickAction = openRoamingSettings;
                } else {
                    connectivityCondition = ConnectivityCondition.ROAMING_ALLOWED;
                    text = localization.getLanguage("roaming_bar_roaming_connections_allowed");
                    backgroundColor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_background_allow_connections);
                    foregroundColor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_foreground_allow_connections);
                    image = new Box(R.drawable.notification_warning_inverse);
                    onClickAction = openRoamingSettings;
                }
            } else {
                // Data roaming is off even though the connection is over a roaming network, so no
                // roaming bar is needed and the condition is treated as OK.
                connectivityCondition = ConnectivityCondition.CONNECTION_OK;
                text = DONT_SHOW;
                hide = true;
            }
        } else if(networkStatus.isDisconnected()) {
            connectivityCondition = ConnectivityCondition.NO_CONNECTION;
            text = localization.getLanguage("roaming_bar_no_connection");
            backgroundColor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_background_no_connection);
            foregroundColor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_foreground_no_connection);
            image = CroutonContent.NO_IMAGE;
            onClickAction = CroutonContent.NO_SPECIAL_ACTION;
        } else {
            connectivityCondition = ConnectivityCondition.CONNECTION_OK;
            text = DONT_SHOW;
            hide = true;
        }

        // When the condition changes, the old crouton is hidden before the new one is shown, so
        // two connectivity bars never stack. When the condition is unchanged and a bar is still
        // wanted, show is called again without hiding.
        if(connectivityCondition != lastConnectivityCondition) {
            lastConnectivityCondition = connectivityCondition;
            hide = true;       }

        if(hide) {
            hide();
        }

        // DONT_SHOW is null, so this only checks that some text was selected
        if(text != DONT_SHOW) {
            show(text, backgroundColor, foregroundColor, image, onClickAction);
        }
    }

    /**
     * The crouton is permanent, so it stays until hideAllCroutons is called for the
     * CONNECTIVITY_WARNING category.
     */
    protected void show(String text, int backgroundColor,  int foregroundColor, Box image, Runnable onClickAction) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "show " + text);
        }

        DisplayManager displayManager = mainScreenController.getController().getDisplayManager();
        CroutonContent croutonContent = new CroutonContent(text, CroutonContent.CroutonCategory.CONNECTIVITY_WARNING);
        croutonContent.setBackgroundColor(backgroundColor);
        croutonContent.setForegroundColor(foregroundColor);
        croutonContent.setImage(image);
        croutonContent.setOnClick(onClickAction);
        croutonContent.setPermanent(true);
        displayManager.showCrouton(croutonContent);
    }

    private void hide() {
        Log.trace(TAG_LOG, "hide");
            DisplayManager displayManager = mainScreenController.getController().getDisplayManager();
            displayManager.hideAllCroutons(CroutonContent.CroutonCategory.CONNECTIVITY_WARNING);
    }

    private boolean isRoamingSaverTrafficLightRed() {
        // A roaming saver status of 2 is read as the red light.
        return AppInitializer.i(mainScreen.getApplicationContext()).getConfiguration().getRoamingSaverStatus() == 2;
    }

    /**
     * Openes the roaming settings when clicking on the notification.
     */
    private final Runnable openRoamingSettings = new Runnable() {
        public void run() {
            // Checked when the click runs, since the runnable can fire after the bar was created.
            if (mainScreenController != null) {
                mainScreenController.showSpecificSettingLayout(R.id.settingsadvanced_layroaming);
            }
        }
    };

    private enum ConnectivityCondition {
        ROAMING_ALLOWED,
        ROAMING_BLOCKED,
        NO_CONNECTION,
        CONNECTION_OK,
        UNDEFINED
    }

}
