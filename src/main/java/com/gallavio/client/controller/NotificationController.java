/*
 * Builds localized notifications for credentials, roaming, uploads, family, account and connection
 * events, and hands them to the display manager obtained from the controller. Each show method
 * reads texts from Localization, replaces placeholders such as ${APP_NAME}, packs the result into
 * NotificationData through its Factory and passes it to showNotification, which drops it while
 * notifications are disabled. The credentials notification goes through showNotificationAllways
 * instead, so it ignores that switch. The enabled flag is static, so enabling or disabling through
 * one instance affects every instance. A null display manager turns every show, hide, enable and
 * disable into a log line only.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class NotificationController {
    
    /**
     * Fixed ids used both when showing and in hideNotification. The family-related methods all
     * share NOTIFICATION_ID_FAMILY_WALL.
     */
    public static final int NOTIFICATION_ID_UPLOADED = 15;
    public static final int NOTIFICATION_ID_SERVER_FULL = 10;
    public static final int NOTIFICATION_ID_CLIENT_FULL = 11;
    public static final int NOTIFICATION_ID_FAMILY_WALL = 17;
    public static final int NOTIFICATION_ID_INVALID_CREDENTIALS = 16;
    public static final int NOTIFICATION_ID_ACCOUNT_IN_GRACE_PERIOD = 18;
    public static final int NOTIFICATION_ID_REFRESH_IN_PROGRESS = 12;
    public static final int NOTIFICATION_ID_REFRESH_CANCELING = 13;
    public static final int NOTIFICATION_ID_ROAMING_SAVER = 14;
    public static final int NOTIFICATION_ID_THIS_DEVICE_UNPROTECTED_ITEMS = 19;
    public static final int NOTIFICATION_ID_MY_CONNECTIONS = 20;
    
    private static final String TAG_LOG = NotificationController.class.getSimpleName();

    /**
     * Static, so the switch is shared by all instances. It starts true and is written only by
     * enableNotifications and disableNotifications.
     */
    private static boolean enabled = true;
    private DisplayManager displayManager;
    private Localization localization;
    
    /**
     * The display manager may be null, which every later use checks for; localization is used
     * without a null check.
     */
    public NotificationController(Controller controller) {
        this.displayManager = controller.getDisplayManager();
        localization = controller.getLocalization();
    }

    /**
     * Goes through showNotificationAllways, so this warning is shown even while notifications are
     * disabled; the tag is null.
     */
    public void showNotificationChangedCredentials() {
        NotificationData notificationData = NotificationData.Factory.create(
                NOTIFICATION_ID_INVALID_CREDENTIALS,
                NotificationData.SEVERITY_WARNING,
                localization.getLanguage("notification_no_longer_active"),
                localization.getLanguage("app_name"),
                localization.getLanguage("notification_invalid_credentials"),
                null
        );

        showNotificationAllways(notificationData);
    }

    /**
     * Only statuses 1 and 2 produce a notification, each with its own ticker, title and message
     * keys. Any other value returns without showing or hiding anything.
     */
    public void showNotificationRoamingSaver(int roamingSaverStatus) {
        String ticker;
        String title;
        String message;

        switch (roamingSaverStatus) {
            case 1:
                ticker = localization.getLanguage("notification_roaming_saver_green_light_ticker");
                title = localization.getLanguage("notification_roaming_saver_green_light_title");
                message = localization.getLanguage("notification_roaming_saver_green_light_message");
                break;

            case 2:
                ticker = localization.getLanguage("notification_roaming_saver_red_light_ticker");
                title = localization.getLanguage("notification_roaming_saver_red_light_title");
                message = localization.getLanguage("notification_roaming_saver_red_light_message");
                break;
            default:
                return;
        }
        // Only the message has ${APP_NAME} replaced; the ticker and title are used as looked up.
        message = StringUtil.replaceAll(
                message,
                "${APP_NAME}",
                localization.getLanguage("app_name")
        );

        NotificationData notificationData = NotificationData.Factory.create(
                NOTIFICATION_ID_ROAMING_SAVER,
                NotificationData.SEVERITY_WARNING,
                ticker,
                title,
                message,
                null
        ).setPersistent(false);

        showNotification(notificationData);
    }
   
    /**
     * An empty map only logs a debug line. Otherwise any earlier upload notification is hidden,
     * and a new one is built from at most the first two entries in the map's iteration order;
     * further entries are not mentioned. One entry uses notification_uploaded_something, and two
     * or more use notification_uploaded_something_and_something.
     */
    public void showNotificationUploadEnded(Map<RefreshablePlugin, Integer> uploaded) {
        if (uploaded.isEmpty()) {
            Log.debug(TAG_LOG, "No auto-uploaded items, no notification needed");
        } else {
            hideNotification(NOTIFICATION_ID_UPLOADED);
            String message = "";
            String something = "";

            Iterator<Map.Entry<RefreshablePlugin,Integer>> iterator = uploaded.entrySet().iterator();
            // next() cannot fail here, because the empty map was handled above.
            Map.Entry<RefreshablePlugin,Integer> firstEntry = iterator.next();

            RefreshablePlugin firstSourcePlugin = firstEntry.getKey();
            int firstCounter = firstEntry.getValue().intValue();
            // getLanguageWithNumber receives the key, the source tag and the count, so the phrase
            // for a tag with count 3 can differ from the one for count 1.
            something = localization.getLanguageWithNumber(
                    "notification_uploaded",
                    firstSourcePlugin.getTag(),
                    firstCounter
            );
            if (uploaded.size() == 1) {

                message = localization.getLanguage("notification_uploaded_something");
            } else if (uploaded.size() > 1) {
                Map.Entry<RefreshablePlugin,Integer> secondEntry = iterator.next();

                RefreshablePlugin secondSourcePlugin = secondEntry.getKey();
                int secondCounter = secondEntry.getValue().intValue();
                String somethingElse = localization.getLanguageWithNumber(
                        "notification_uploaded",
                        secondSourcePlugin.getTag(),
                        secondCounter
                );
                message = localization.getLanguage("notification_uploaded_something_and_something");
                // ${SOMETHING_ELSE} is replaced here in the two-part text; ${SOMETHING} is
                // replaced below for both branches.
                message = StringUtil.replaceAll(message, "${SOMETHING_ELSE}", somethingElse);
            }

            message = StringUtil.replaceAll(message, "${SOMETHING}", something);

            // The ticker is the plain notification_uploaded text, while the body holds the
            // composed message; the notification is not persistent.
            NotificationData notificationData = NotificationData.Factory.create(
                    NOTIFICATION_ID_UPLOADED,
                    NotificationData.SEVERITY_NORMAL,
                    localization.getLanguage("notification_uploaded"),
                    localization.getLanguage("app_name"),
                    message,
                    null
            ).setPersistent(false);
            showNotification(notificationData);
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Showing notification with this text: " + message);
            }
        }
    }

    /**
     * Ticker and message are the same text, and the SOURCE_PLUGIN_ID_PARAM extra carries the
     * family source id as an Integer.
     */
    public void showNotificationNewItemIntoFamilyWall() {

        NotificationData notificationData = NotificationData.Factory.create(
                NOTIFICATION_ID_FAMILY_WALL, 
                NotificationData.SEVERITY_NORMAL, 
                localization.getLanguage("family_wall_new_stuff_in_family_hub_notification"), 
                localization.getLanguage("app_name"), 
                localization.getLanguage("family_wall_new_stuff_in_family_hub_notification"), 
                null
         ).setPersistent(false).setExtra(
                "SOURCE_PLUGIN_ID_PARAM",
                Integer.valueOf(SourcePluginManager.FAMILY_ID)
        );

        showNotification(notificationData);
    }

    /**
     * Shares NOTIFICATION_ID_FAMILY_WALL and the family source extra with the other family
     * notifications.
     */
    public void showNotificationCreateYourFamily() {

        NotificationData notificationData = NotificationData.Factory.create(
                NOTIFICATION_ID_FAMILY_WALL,
                NotificationData.SEVERITY_NORMAL,
                localization.getLanguage("family_notification_invitation_create_family"),
                localization.getLanguage("app_name"),
                localization.getLanguage("family_notification_invitation_create_family"),
                null
        ).setPersistent(false).setExtra(
                "SOURCE_PLUGIN_ID_PARAM",
                Integer.valueOf(SourcePluginManager.FAMILY_ID)
        );

        showNotification(notificationData);
    }

    /**
     * Non-persistent, and shown only while notifications are enabled.
     */
    public void showNotificationAccountInGracePeriod() {

        NotificationData notificationData = NotificationData.Factory.create(
                NOTIFICATION_ID_ACCOUNT_IN_GRACE_PERIOD,
                NotificationData.SEVERITY_NORMAL,
                localization.getLanguage("grace_period_message_native_notification"),
                localization.getLanguage("app_name"),
                localization.getLanguage("grace_period_message_native_notification"),
                null
         ).setPersistent(false);

        showNotification(notificationData);
    }

    /**
     * Any existing notification with this id is hidden first. The vector of home and this-device
     * screen ids is passed as the tag, and the THIS_DEVICE extra is set to FROM_NOTIFICATION.
     */
    public void showNotificationThisDeviceUnprotectedItems() {
        hideNotification(NOTIFICATION_ID_THIS_DEVICE_UNPROTECTED_ITEMS);
        Vector<Integer> screensId = new Vector();
        screensId.add(Integer.valueOf(Controller.HOME_SCREEN_ID));
        screensId.add(Integer.valueOf(Controller.THIS_DEVICE_SCREEN_ID));
        NotificationData notificationData = NotificationData.Factory.create(
            NOTIFICATION_ID_THIS_DEVICE_UNPROTECTED_ITEMS,
            NotificationData.SEVERITY_NORMAL,
            localization.getLanguage("thisDevice_unprotectedItems_notificationMessage"),
            localization.getLanguage("app_name"),
            localization.getLanguage("thisDevice_unprotectedItems_notificationMessage"),
            screensId
        ).setPersistent(false)
            .setExtra(
                "THIS_DEVICE",
                "FROM_NOTIFICATION"
            );

       showNotification(notificationData);
    }

    /**
     * Same layout as the this-device notification, but with the my-connections screen id, the
     * MY_CONNECTIONS extra and a message whose ${APP_NAME} is replaced.
     */
    public void showNotificationMyConnections() {
        hideNotification(NOTIFICATION_ID_MY_CONNECTIONS);
        Vector<Integer> screensId = new Vector();
        screensId.add(Integer.valueOf(Controller.HOME_SCREEN_ID));
        screensId.add(Integer.valueOf(Controller.MY_CONNECTIONS_SCREEN_ID));
        String message = localization.getLanguage("my_connections_notification");
        message = StringUtil.replaceAll(message, "${APP_NAME}", localization.getLanguage("app_name"));
        NotificationData notificationData = NotificationData.Factory.create(
            NOTIFICATION_ID_MY_CONNECTIONS,
            NotificationData.SEVERITY_NORMAL,
            message,
            localization.getLanguage("app_name"),
            message,
            screensId
        ).setPersistent(false)
            .setExtra(
                "MY_CONNECTIONS",
                "FROM_NOTIFICATION"
            );

       showNotification(notificationData);
    }

    /**
     * Not affected by the enabled flag, so hiding still works while notifications are disabled.
     */
    public void hideNotification(int notificationId) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Hiding notification with id " + notificationId);
        }
        if(displayManager != null) {
            displayManager.hideNotification(notificationId);
        }
    }

    /**
     * Sets the shared static flag and also tells the display manager, so both this controller's
     * check and the manager are switched.
     */
    public synchronized void enableNotifications() {
        Log.trace(TAG_LOG, "enableNotifications");
        enabled = true;
        if (displayManager != null) {
            displayManager.enableNotifications();
        }
    }
    
    public synchronized void disableNotifications() {
        Log.trace(TAG_LOG, "disableNotifications");
        enabled = false;
        if (displayManager != null) {
            displayManager.disableNotifications();
        }
    }

    /**
     * Gate used by every notification except the credentials one; when disabled, only a debug line
     * with the id is logged.
     */
    private void showNotification(NotificationData notificationData) {
        if (enabled) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Show notification with id " + notificationData.getId());
            }
            if(displayManager != null) {
                displayManager.showNotification(notificationData);
            }
        } else if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Don't show notification with id " + notificationData.getId());
        }
    }
    
    /**
     * This sends the notification independently from an enable/disable state of notifications set by
     * this controller. 
     * @param notificationData the data of the notification to be shown. 
     */
    private void showNotificationAllways(NotificationData notificationData) {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Ignoring if notifications are available and showing notification with id " + notificationData.getId());
        }
        if(displayManager != null) {
            displayManager.showNotification(notificationData);
        }
    }

    /**
     * Displays the notification that a new member joined the family.
     * @param username the user name of new member
     */
    public void showNotificationNewMemberInYourFamily(String username) {
        // The ticker and the message are the same text, with ${USER} replaced by the given name.
        String message = computeNewMemberInFamilyNotificationMessage(username);

        NotificationData notificationData = NotificationData.Factory.create(
                NOTIFICATION_ID_FAMILY_WALL,
                NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                null
        ).setPersistent(false).setExtra(
                "SOURCE_PLUGIN_ID_PARAM",
                Integer.valueOf(SourcePluginManager.FAMILY_ID)
        );

        showNotification(notificationData);
    }

    /**
     * Displays the notification that new members joined the family.
     */
    public void showNotificationNewMembersInYourFamily() {
        // Fixed text with no placeholder replacement, sent with the shared family id and extra.
        String message = localization.getLanguage("family_notification_new_members_in_family");

        NotificationData notificationData = NotificationData.Factory.create(
                NOTIFICATION_ID_FAMILY_WALL,
                NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                null
        ).setPersistent(false).setExtra(
                "SOURCE_PLUGIN_ID_PARAM",
                Integer.valueOf(SourcePluginManager.FAMILY_ID)
        );

        showNotification(notificationData);
    }

    /**
     * Replaces every ${USER} in the localized text with the username.
     */
    private String computeNewMemberInFamilyNotificationMessage(String username) {
        String message = localization.getLanguage("family_notification_new_member_in_family");
        message = StringUtil.replaceAll(
                message,
                "${USER}",
                username
        );
        return message;
    }
}
