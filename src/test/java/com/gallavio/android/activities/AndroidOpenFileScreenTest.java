/*
 * Puts a video and a text file on the server. For each, the test refreshes that item's source
 * plugin, opens the plugin's first item in the viewer class that the plugin's own controller
 * names, and checks the kind of fragment on the pager's current page.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.digicel.space.R;
import com.gallavio.client.source.SourcePlugin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * A video and a file brought down from the server open in the item viewer, each on the page its
 * kind needs.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidOpenFileScreenTest {

    @Rule
    public final OpenItemJobs jobs = new OpenItemJobs();

    @Test
    public void aVideoAndAFileOpenOnTheirPages() throws Exception {
        jobs.putOnServer("video", "party.mp4", "video/mp4", new byte[2048]);
        jobs.putOnServer("file", "minutes.txt", "text/plain", "minutes".getBytes(StandardCharsets.UTF_8));
        open(jobs.plugin(128), VideoSourceHolderFragment.class);
        open(jobs.plugin(256), FileSourceHolderFragment.class);
    }

    private void open(SourcePlugin plugin, Class<?> page) throws Exception {
        jobs.refresh(plugin, 1);
        long id = OpenItemJobs.itemIds(plugin).get(0);
        // asSubclass throws ClassCastException at once if the plugin's screen class is not an
        // AndroidOpenItemScreen.
        AndroidOpenItemScreen screen = (AndroidOpenItemScreen) jobs.open(plugin, id,
                plugin.getOpenItemScreenController().getOpenItemScreenClass().asSubclass(AndroidOpenItemScreen.class));
        assertEquals(id, screen.openItemController.getId().longValue());
        ViewPager pager = (ViewPager) screen.findViewById(R.id.openitem_pager);
        Object shown = ((MediaItemStatePagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
        // On failure, the message shows the fragment that was actually found.
        assertTrue(String.valueOf(shown), page.isInstance(shown));
        // The viewer is closed before the next call opens another one.
        screen.finish();
    }
}
