package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.NativeNotificationHandler;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.controller.ServerCapsHandler;
import com.gallavio.client.services.ServicesUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The weekly reminders take their turn on the periodic refresh of the sync service: a week after
 * the last one, the this device reminder tells of the device's items not yet safe, once the user
 * turns it on, on the this device screen (while it is off, the next reminder is due instead); the
 * my connections reminder, once turned on, on my connections, asks to connect the services that
 * import no pictures; the family reminder, on as the build starts it, asks a user with no family
 * to make one.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidWeeklyRemindersTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(0);

    private static final int THIS_DEVICE = NotificationController.NOTIFICATION_ID_THIS_DEVICE_UNPROTECTED_ITEMS;
    /**
     * One day in milliseconds is 24 * 3600 * 1000 = 86,400,000, so 8 * DAY = 691,200,000, more
     * than a week (604,800,000).
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Configuration configuration;
    private ShadowNotificationManager notifications;

    @Test
    public void eachWeeklyReminderShowsOnItsTurnWhenOn() throws Exception {
        final Controller controller = AppInitializer.i(support.app).getController();
        configuration = controller.getConfiguration();
        configuration.setSubscriptionScreenAlreadyShown(true);
        configuration.save();
        // What the login does: the server's version (which shows my connections in home's
        // drawer), the user's family (none) and services (none connected) are read
        new ServerCapsHandler(controller).startServerCapsCheck(false, false);
        FamilyHelper.getInstance().updateFamilyMembersAndEnabledStatus();
        controller.getExternalServices().refreshAllServices(null);
        // The Facebook service being present is taken as the sign that the refreshed list of
        // services has arrived.
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ServicesUtils.getFacebookService(controller) != null;
            }
        });
        AndroidMainScreen home = support.start(AndroidMainScreen.class);
        notifications = Shadows.shadowOf((NotificationManager)
                support.app.getSystemService(Context.NOTIFICATION_SERVICE));
        // A new picture on the device; the sign-in, with no reminder since, more than a week back
        support.deviceFile("DCIM/Camera", "dog.jpg", HomeJobs.jpeg(0x808080));
        // Eight days back is past the one-week gap, so a reminder is due on the next period.
        configuration.setLastNativeNotificationUserAlertTimestamp(System.currentTimeMillis() - 8 * DAY);
        configuration.save();

        // The this device reminder is due but its setting is off (as the build starts it): none
        // shows, and my connections is due next
        periodicRefresh();
        assertNull(notifications.getNotification(THIS_DEVICE));
        // The turn is recorded as this device even though no notification was posted.
        assertEquals(NativeNotificationHandler.TYPE_THIS_DEVICE, configuration.getLastNativeNotificationUserAlertType());

        // The user turns it on, on the this device screen opened from home's side menu; with the
        // family reminder the last, it is due again and shows
        HomeJobs.tapDrawer(home, R.id.menuid_mainscreen_this_device);
        ((CheckBox) support.start(AndroidThisDeviceScreen.class).findViewById(R.id.this_device_reminder)).performClick();
        assertTrue(configuration.isThisDeviceSidemenuAlertCheckBoxStatusEnabled());
        // With family as the last type, this device comes next in the rotation.
        assertShowsOnItsTurn(NativeNotificationHandler.TYPE_FAMILY, THIS_DEVICE,
                controller.getLocalization().getLanguage("thisDevice_unprotectedItems_notificationMessage"));

        // The user turns the my connections reminder on, on my connections opened from home's side
        // menu; after the this device reminder, it shows, as no service imports the pictures
        HomeJobs.tapDrawer(home, R.id.menuid_mainscreen_my_connections);
        ((CheckBox) support.start(AndroidMyConnectionsScreen.class).findViewById(R.id.my_connections_reminder)).performClick();
        assertTrue(configuration.isMyConnectionsCheckBoxEnabled());
        // With this device as the last type, my connections comes next.
        assertShowsOnItsTurn(NativeNotificationHandler.TYPE_THIS_DEVICE, NotificationController.NOTIFICATION_ID_MY_CONNECTIONS,
                controller.getLocalization().getLanguage("my_connections_notification").replace("${APP_NAME}",
                        controller.getLocalization().getLanguage("app_name")));

        // After it, the family reminder asks the user, who has no family, to make one
        assertShowsOnItsTurn(NativeNotificationHandler.TYPE_MY_CONNECTIONS, NotificationController.NOTIFICATION_ID_FAMILY_WALL,
                controller.getLocalization().getLanguage("family_notification_invitation_create_family"));
    }

    /**
     * With the given reminder the last, more than a week back, the periods go by until the next
     * one's notification shows (a check made while a scan of the device runs finds nothing), and
     * checks its text.
     */
    private void assertShowsOnItsTurn(final int lastType, final int id, String text) throws Exception {
        // Each poll resets the last type and timestamp before the refresh. A refresh that finds
        // nothing may still move the turn on, and without the reset the wanted reminder could be
        // passed over.
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                configuration.setLastNativeNotificationUserAlertType(lastType);
                configuration.setLastNativeNotificationUserAlertTimestamp(System.currentTimeMillis() - 8 * DAY);
                configuration.save();
                periodicRefresh();
                return notifications.getNotification(id) != null;
            }
        });
        // The text is read from the notification's EXTRA_TEXT.
        assertEquals(text, notifications.getNotification(id).extras.getString(Notification.EXTRA_TEXT));
    }

    /** Lets the sync service's period go by. */
    private void periodicRefresh() throws Exception {
        // Moving the main looper on by one auto-sync period makes the sync service's periodic
        // refresh run. The support's idle then lets the resulting work finish.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(AppInitializer.i(support.app).getCustomization().getAutoSyncPeriod()));
        support.idle();
    }
}
