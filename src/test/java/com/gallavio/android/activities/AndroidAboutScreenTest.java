/*
 * Walks the signed-in app of UploadTestSupport (bandwidth saver status 0) from home's drawer to
 * the about screen, then through its menu to the debug tool. There it taps the network logging
 * option twice. Each start() takes the next launched activity of the class asked for, and idle()
 * after each tap runs what the tap posted before the toast is read.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.digicel.space.R;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.android.controller.AndroidDebugToolScreenController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * The about screen, opened from home's drawer: its menu opens the debug tool, whose options run
 * when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAboutScreenTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(0);

    @Test
    public void theMenuOpensTheDebugToolWhoseOptionsRun() throws Exception {
        HomeJobs.tapDrawer(support.start(AndroidMainScreen.class), R.id.menuid_mainscreen_about);
        Activity about = support.start(AndroidAboutScreen.class);

        Shadows.shadowOf(about).clickMenuItem(R.id.menuid_about_debugtool);
        AndroidDebugToolScreen tool = support.start(AndroidDebugToolScreen.class);

        // Network logging toggles on, then off again
        ListView options = (ListView) tool.findViewById(R.id.list_screen_list);
        // The option is found by its label, not a fixed position; the loop has no break, so the
        // last match wins, and toggle stays -1 if none matches.
        int toggle = -1;
        for (int i = 0; i < options.getCount(); i++) {
            if ("Toggle network logging".equals(
                    ((AndroidDebugToolScreenController.DebugToolOption) options.getItemAtPosition(i)).getLabel())) {
                toggle = i;
            }
        }
        // The view argument is null, and the option's index serves as both its position and its
        // id.
        options.performItemClick(null, toggle, toggle);
        support.idle();
        assertEquals("Network logging is now enabled", ShadowToast.getTextOfLatestToast());
        // A second tap on the same position flips the setting back, which shows in the changed
        // toast text.
        options.performItemClick(null, toggle, toggle);
        support.idle();
        assertEquals("Network logging is now disabled", ShadowToast.getTextOfLatestToast());
    }
}
