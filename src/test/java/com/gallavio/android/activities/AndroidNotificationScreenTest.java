/*
 * A test drives home through the HomeJobs rule and lets the work of the start finish. It then puts
 * one picture on the server, starts a refresh, and waits for the refresh's localized success text
 * to appear in NotificationStorage. Next it opens the notification screen from the intent that
 * home's controller starts, finds that text among the listed short messages, checks the row's
 * detail, and taps the row. The two helpers turn the adapter and the storage into lists of short
 * messages, so both can be compared by text.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The result of a refresh from home is listed on the notification screen, and a tap dismisses it
 * for good.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationScreenTest {

    @Rule
    public final HomeJobs jobs = new HomeJobs();

    @Test
    public void aRefreshResultIsListedAndATapDismissesIt() throws Exception {
        jobs.openHome();
        // What the start ran has ended; then the server gets a picture that the refresh brings
        jobs.runServices();
        // The test's own refresh starts only once no refresh is in progress, so the picture put
        // next is fetched by that refresh.
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !jobs.controller.getRefreshTrigger().isRefreshInProgress();
            }
        });
        jobs.putOnServer("picture", "sea.jpg", "image/jpeg", HomeJobs.jpeg(0x3366cc), System.currentTimeMillis());
        jobs.refresh(1, 0, 0, 0);
        final String done = jobs.controller.getLocalization().getLanguage("refresh_success_notification");
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return stored().contains(done);
            }
        });

        // Home's notification button opens the list, where the refresh result is shown
        jobs.controller.getMainScreenController().showNotificationScreen();
        HomeJobs.idle();
        // getNextStartedActivity takes the intent off the queue, and the same intent then builds
        // the screen, so the screen starts with what home asked for.
        Intent intent = Shadows.shadowOf(jobs.app).getNextStartedActivity();
        assertEquals(AndroidNotificationScreen.class.getName(), intent.getComponent().getClassName());
        ActivityController<AndroidNotificationScreen> screen =
                Robolectric.buildActivity(AndroidNotificationScreen.class, intent).setup();
        ListView list = (ListView) screen.get().findViewById(R.id.list_screen_list);
        List<String> shown = listed(list);
        int position = shown.indexOf(done);
        assertTrue(shown.toString(), position >= 0);
        // A fresh row is built for that position; it is used both to read the detail text and as
        // the view passed to the click.
        View row = list.getAdapter().getView(position, null, list);
        String detail = ((TextView) row.findViewById(R.id.notification_row_detail)).getText().toString();
        assertTrue(detail, detail.contains(jobs.controller.getLocalization().getLanguage("refresh_notification_where_local")));

        // A tap dismisses it: gone from the list, from the storage, and when the list is shown again
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        assertEquals(shown.size() - 1, listed(list).size());
        assertTrue(!stored().contains(done));
        // Pausing and resuming the same screen makes it show its list again; the same ListView
        // object is read afterwards.
        screen.pause().resume();
        assertTrue(!listed(list).contains(done));
    }

    /**
     * Every adapter item must be a Notification, or the cast throws; an empty adapter gives an
     * empty list.
     */
    private static List<String> listed(ListView list) {
        List<String> shown = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(((Notification) adapter.getItem(i)).getShortMessage());
        }
        return shown;
    }

    /**
     * Reads the storage directly, so the dismissal is checked apart from what the screen shows.
     */
    private static List<String> stored() {
        List<String> shown = new ArrayList<String>();
        for (Notification n : NotificationStorage.getInstance().getNotifications()) {
            shown.add(n.getShortMessage());
        }
        return shown;
    }
}
