/*
 * Checks that closing the account screen and then home takes their handlers off the bus. A track
 * is put on the stub server, home is opened and refreshed until the music source holds it, and the
 * Music strip is laid out so its thumbnail exists. The drawer's account item is tapped and the
 * account screen is built from the intent it starts. All four handler kinds must be on the bus
 * while both screens live, and none after both are destroyed.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.digicel.space.R;
import com.gallavio.android.controller.ConnectivityBarController;
import com.gallavio.android.fragments.ChooseProfilePictureFragment;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.util.bus.Bus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Home, with a track on its Music strip, and the account screen opened from the drawer leave the
 * bus when they are closed: the drawer's menu, the connectivity bar, the strip's thumbnails and
 * the profile picture no longer take its messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidClosedScreensLeaveTheBusTest {

    @Rule
    public final HomeJobs jobs = new HomeJobs();

    @Test
    public void homeAndTheAccountScreenLeaveTheBusWhenClosed() throws Exception {
        jobs.putOnServer("audio", "song.mp3", "audio/mpeg", new byte[4096], System.currentTimeMillis());
        jobs.openHome();
        // Counts are in the order pictures, videos, files, music; the one music item gives the
        // strip its track.
        jobs.refresh(0, 0, 0, 1);
        jobs.musicStrip(1);

        jobs.home.findViewById(R.id.account_item_container).performClick();
        HomeJobs.idle();
        Intent next = Shadows.shadowOf(jobs.app).getNextStartedActivity();
        assertEquals(AndroidAccountSettingsScreen.class.getName(), next.getComponent().getClassName());
        ActivityController<AndroidAccountSettingsScreen> account =
                Robolectric.buildActivity(AndroidAccountSettingsScreen.class, next).setup();
        // Checked before closing, so their absence later shows they were removed and not that they
        // never registered.
        assertTrue(holds(SlidingMenuHelper.class) && holds(ConnectivityBarController.class)
                && holds(MediaBaseThumbnailView.class)
                && holds(ChooseProfilePictureFragment.class));

        // Both screens go through pause, stop and destroy; idle then runs the main thread work
        // posted during teardown before the checks.
        account.pause().stop().destroy();
        jobs.homeLife.pause().stop().destroy();
        HomeJobs.idle();
        assertTrue("the drawer's menu", !holds(SlidingMenuHelper.class));
        assertTrue("the connectivity bar", !holds(ConnectivityBarController.class));
        assertTrue("a thumbnail", !holds(MediaBaseThumbnailView.class));
        assertTrue("the profile picture", !holds(ChooseProfilePictureFragment.class));
    }

    /** Whether the bus holds a handler of the given class or of one of its inner classes. */
    private static boolean holds(Class<?> type) throws Exception {
        // Reads Bus's private registrations list and each entry's handler field by reflection, so
        // these names must match the fields in Bus.
        Field registrations = Bus.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        for (Object registration : (List<?>) registrations.get(Bus.getInstance())) {
            Field handler = registration.getClass().getDeclaredField("handler");
            handler.setAccessible(true);
            Class<?> c = handler.get(registration).getClass();
            // A handler declared as an inner or anonymous class counts for the class that encloses
            // it, one level up.
            if (type.isAssignableFrom(c) || type.equals(c.getEnclosingClass())) {
                return true;
            }
        }
        return false;
    }
}
