/*
 * Rotates a native reminder among three notification kinds, showing at most one per run of
 * checkAndNotifyIfNeeded, subject to a per-kind setting and a one-week interval. The last kind
 * handled is stored in the configuration. Each run picks the next kind in the cycle, checks
 * whether it may be shown, triggers the matching provider and records the kind. A kind whose
 * setting is off is recorded as handled without being shown, so the next run moves on to the
 * following kind.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;

import java.util.HashMap;

public class NativeNotificationHandler {

    private static final String TAG_LOG = NativeNotificationHandler.class.getSimpleName();
    /**
     * 1000 ms × 60 × 60 × 24 × 7 = 604,800,000 ms, which still fits in the int range before it is
     * widened to long.
     */
    public static final long ONE_WEEK_MILLIS = 1000 * 60 * 60 * 24 * 7;
    private HashMap<Integer, NotificationProvider> notificationProviders;
    public static final int TYPE_NOT_SHOWN_YET = -1;
    public static final int TYPE_THIS_DEVICE = 0;
    public static final int TYPE_MY_CONNECTIONS = 1;
    public static final int TYPE_FAMILY = 2;

    private final Controller controller;
    private final Configuration configuration;

    public NativeNotificationHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.notificationProviders = new HashMap<Integer, NotificationProvider>();
        // Providers are keyed by the same type constants that drive the rotation, with one
        // provider per kind.
        notificationProviders.put(TYPE_THIS_DEVICE, new UnprotectedItemsNotifier(controller));
        notificationProviders.put(TYPE_MY_CONNECTIONS, new UnconnectedServiceNotifier(controller));
        notificationProviders.put(TYPE_FAMILY, new CreateFamilyNotifier(controller));
    }

    public void checkAndNotifyIfNeeded() {

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Running native noficiation checker");
        }

        int notificationExpected = nextNotificationTypeExpected(configuration.getLastNativeNotificationUserAlertType());
        if (isWeeklyCheckNeeded(notificationExpected)) {
            Log.debug(TAG_LOG, "Handling native notification for type: " + notificationExpected);
            handleNativeNotification(notificationExpected);
            // The type is recorded here only when a notification was triggered; skipped types are
            // recorded inside isWeeklyCheckNeeded instead.
            configuration.setLastNativeNotificationUserAlertType(notificationExpected);
            configuration.save();
        }
    }

    private void handleNativeNotification(int type) {
        if (notificationProviders.containsKey(type)) {
            notificationProviders.get(type).trigger();
        }
    }

    private int nextNotificationTypeExpected(int notificationType) {
        int expectedType;
        // The cycle is this device, then my connections, then family, then back to this device.
        // Any other stored value, including TYPE_NOT_SHOWN_YET, starts the cycle at this device.
        // Example: a stored 1 yields 2, and a stored 2 yields 0.
        switch (notificationType) {
            case TYPE_THIS_DEVICE:
                expectedType = TYPE_MY_CONNECTIONS;
                break;
            case TYPE_MY_CONNECTIONS:
                expectedType = TYPE_FAMILY;
                break;
            default:
                expectedType = TYPE_THIS_DEVICE;
                break;
        }

        return expectedType;
    }

    private boolean isWeeklyCheckNeeded(int type) {
        boolean weeklyCheckNeeded;
        // Each disabled setting stores its own type as the last one handled, so the next run
        // advances past it. A disabled this-device check leads to my connections next, and a
        // disabled my-connections check leads to family next.
        if (type == TYPE_THIS_DEVICE && !configuration.isThisDeviceSidemenuAlertCheckBoxStatusEnabled()) {
            Log.debug(TAG_LOG, "Check for this device, but checkbox is disabled, block notification attempt and prioritize my connections notification for the next check");
            weeklyCheckNeeded = false;
            configuration.setLastNativeNotificationUserAlertType(TYPE_THIS_DEVICE);
            configuration.save();
        } else if (type == TYPE_MY_CONNECTIONS && !configuration.isMyConnectionsCheckBoxEnabled()) {
            Log.debug(TAG_LOG, "Check for my connections, but checkbox is disabled, block notification attempt and prioritize this device notification for the next check");
            weeklyCheckNeeded = false;
            configuration.setLastNativeNotificationUserAlertType(TYPE_MY_CONNECTIONS);
            configuration.save();
        } else if (type == TYPE_FAMILY && !configuration.isFamilyCreateSidemenuAlertCheckBoxStatusEnabled()) {
            Log.debug(TAG_LOG, "Prevent showing the family notification. Setting is off.");
            weeklyCheckNeeded = false;
            configuration.setLastNativeNotificationUserAlertType(TYPE_FAMILY);
            configuration.save();
        } else if (configuration.getLastNativeNotificationUserAlertTimestamp() == 0) {
            Log.debug(TAG_LOG, "Prevent showing notification");
            weeklyCheckNeeded = false;
            configuration.setLastNativeNotificationUserAlertTimestamp(System.currentTimeMillis());
            configuration.save();
        } else {
            long lastNotification = configuration.getLastNativeNotificationUserAlertTimestamp();
            // Example: with a stored time eight days ago, the difference exceeds 604,800,000 ms
            // and the check passes. At exactly one week it fails, because the comparison is
            // strict.
            weeklyCheckNeeded = (System.currentTimeMillis() - lastNotification) > ONE_WEEK_MILLIS;
            if (Log.isLoggable(Log.INFO)) {
                if (weeklyCheckNeeded) {
                    Log.debug(TAG_LOG, "Last check was done later than one week ago");
                } else {
                    Log.debug(TAG_LOG, "Last check was done sooner than one week ago");
                }
            }
        }

        return weeklyCheckNeeded;
    }
}
