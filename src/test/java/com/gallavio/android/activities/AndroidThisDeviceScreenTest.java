/*
 * Opens the this device screen from home's drawer and checks its three source rows. For each row
 * it waits until the message view is filled. It then rebuilds the expected text with a separate
 * screen controller from the same source id and its secured and unsecured counts.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.android.controller.AndroidThisDeviceScreenController;
import com.gallavio.client.controller.Controller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The this device screen, opened from home's side menu, shows the counts of each source.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidThisDeviceScreenTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(0);

    @Test
    public void eachSourceRowShowsItsCounts() throws Exception {
        HomeJobs.tapDrawer(support.start(AndroidMainScreen.class), R.id.menuid_mainscreen_this_device);
        Controller controller = AppInitializer.i(support.app).getController();
        AndroidThisDeviceScreen screen = support.start(AndroidThisDeviceScreen.class);
        // A second controller on the same screen is used only to compute the expected messages
        // with the screen's own formatting.
        AndroidThisDeviceScreenController counts = new AndroidThisDeviceScreenController(screen, controller);

        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.this_device_sources);
        // The rows must appear in exactly this id order and number, since row i is matched with
        // ids[i].
        int[] ids = {16, 128, 512};
        assertEquals(ids.length, rows.getChildCount());
        for (int i = 0; i < ids.length; i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            // The third child of a row holds the message, which is filled in asynchronously, so
            // the loop waits for non-empty text before comparing.
            final TextView message = (TextView) row.getChildAt(2);
            support.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return message.getText().length() > 0;
                }
            });
            String label = ((TextView) row.getChildAt(0)).getText().toString();
            String expected = counts.getThisDeviceSourcesMessage(ids[i],
                    counts.getSecuredItems(ids[i]), counts.getUnsecuredItems(ids[i]));
            // The ${SOURCE} placeholder is replaced with the row's label in lower case, the first
            // child of the row, before the compare.
            assertEquals(expected.replace("${SOURCE}", label.toLowerCase()), message.getText().toString());
        }
    }
}
