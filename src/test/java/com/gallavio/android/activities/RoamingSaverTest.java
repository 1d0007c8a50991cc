package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.client.notification.NotificationStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

/**
 * While roaming, the roaming saver ("Do not connect while roaming", on at the start) holds every
 * connection of the app: home's bar says so and a refresh brings nothing down. The bar opens the
 * setting; with the saver off the refresh brings the server's items.
 */
@RunWith(RobolectricTestRunner.class)
public class RoamingSaverTest {

    @Rule
    public final HomeJobs jobs = new HomeJobs();

    @Test
    public void aRefreshWhileRoamingBringsItemsOnlyWithTheSaverOff() throws Exception {
        // On mobile data while roaming, with data roaming allowed by the system, so only the app's
        // saver can hold connections.
        UploadTestSupport.setNetwork(jobs.app, ConnectivityManager.TYPE_MOBILE);
        Shadows.shadowOf((TelephonyManager) jobs.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setIsNetworkRoaming(true);
        Settings.Global.putInt(jobs.app.getContentResolver(), Settings.Global.DATA_ROAMING, 1);
        long now = System.currentTimeMillis();
        // Put on the server before home opens, so the first refresh has an item to bring.
        jobs.putOnServer("picture", "sea.jpg", "image/jpeg", HomeJobs.jpeg(0x3366cc), now);
        jobs.openHome();

        // The saver starts on; this tap turns it off.
        tapTheBarAndTheSaver("roaming_bar_roaming_connections_blocked");
        // With the saver off, the refresh brings the one picture.
        jobs.refresh(1, 0, 0, 0);

        // The bar now says connections are allowed; this tap turns the saver back on.
        tapTheBarAndTheSaver("roaming_bar_roaming_connections_allowed");
        assertEquals(jobs.controller.getLocalization().getLanguage("roaming_bar_roaming_connections_blocked"),
                bar().getText().toString());
        // One second newer than the first picture.
        jobs.putOnServer("picture", "lake.jpg", "image/jpeg", HomeJobs.jpeg(0xcc3366), now + 1000);
        // Still one: with the saver on, the refresh brings nothing.
        jobs.refresh(1, 0, 0, 0);
        assertEquals(1, HomeJobs.count(jobs.plugin(16)));
        // The newest notification must be the blocked connection.
        String said = NotificationStorage.getInstance().getNotifications().firstElement().getDetailedMessage();
        assertEquals(jobs.controller.getLocalization().getLanguage("status_connection_blocked"), said);
    }

    /** The bar on top of home, once the refresh's note has gone. */
    private TextView bar() {
        // Five seconds on the looper clock let the refresh's note leave, so the bar is what shows.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        return (TextView) jobs.home.findViewById(android.R.id.content).findViewWithTag("crouton");
    }

    /**
     * Checks what home's roaming bar says, taps it and the saver's box on the settings it opens,
     * and goes back to home.
     */
    private void tapTheBarAndTheSaver(String said) {
        TextView bar = bar();
        assertEquals(jobs.controller.getLocalization().getLanguage(said), bar.getText().toString());
        assertTrue(bar.performClick());
        // Home is paused while settings are shown, and resumed only after they are gone, as on a
        // device.
        jobs.homeLife.pause();
        HomeJobs.idle();
        Intent intent = Shadows.shadowOf(jobs.app).getNextStartedActivity();
        assertEquals(AndroidSyncSettingsScreen.class.getName(), intent.getComponent().getClassName());
        ActivityController<AndroidSyncSettingsScreen> settings =
                Robolectric.buildActivity(AndroidSyncSettingsScreen.class, intent).setup();
        ((CheckBox) settings.get().findViewById(R.id.settingsadvanced_layroaming)).performClick();
        settings.pause().stop().destroy();
        jobs.homeLife.resume();
        HomeJobs.idle();
    }
}
