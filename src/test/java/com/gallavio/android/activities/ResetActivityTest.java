package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.digicel.space.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/**
 * The reset screen of the pictures, opened from their tab on home, re-syncs that source alone in the direction chosen: from the
 * server, the device takes every picture the server holds; to the server, it takes none.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetActivityTest {

    @Rule
    public final HomeJobs jobs = new HomeJobs();

    @Test
    public void aResetSyncsThePicturesInTheChosenDirectionOnly() throws Exception {
        jobs.openHome();
        // What the start ran has ended; then the server gets pictures and a video
        jobs.runServices();
        // The server gets items only once nothing is syncing, so no earlier refresh can bring them
        // down.
        waitForTheRefreshToEnd();
        long now = System.currentTimeMillis();
        jobs.putOnServer("picture", "sea.jpg", "image/jpeg", HomeJobs.jpeg(0x3366cc), now);
        // One second older than the first picture, so the two have different dates.
        jobs.putOnServer("picture", "hill.jpg", "image/jpeg", HomeJobs.jpeg(0x33cc66), now - 1000);
        // Only eight bytes: the video source must stay empty after a reset of the pictures.
        jobs.putOnServer("video", "party.mp4", "video/mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}, now);

        // Device to server sends the device's pictures and takes none from the server
        assertTrue(reset(R.id.radioDeviceToServer).isFinishing());
        waitForTheRefreshToEnd();
        // The server holds two pictures, yet none came down.
        assertEquals(0, HomeJobs.count(jobs.plugin(16)));

        // Server to device brings the server's pictures, and only them
        reset(R.id.radioServerToDevice);
        // Waits for both of the server's pictures.
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return HomeJobs.count(jobs.plugin(16)) == 2;
            }
        });
        waitForTheRefreshToEnd();
        // The video on the server was not brought down: the reset covered the pictures alone.
        assertEquals(0, HomeJobs.count(jobs.plugin(128)));
    }

    /**
     * Opens the reset screen from the pictures' tab of home (drawer, then the reset entry of the
     * action bar), chooses the direction and taps reset.
     */
    private ResetActivity reset(int direction) {
        // The drawer selects the pictures tab, and the reset entry acts on the selected source.
        HomeJobs.tapDrawer(jobs.home, 16);
        Shadows.shadowOf(jobs.home).getOptionsMenu().performIdentifierAction(R.id.menuid_mainscreen_reset, 0);
        ResetActivity reset = AppStart.next(ResetActivity.class);
        // -1 would mean the reset screen was opened without a source.
        assertEquals(16, reset.getIntent().getIntExtra(ResetActivity.SOURCE_EXTRA, -1));
        ((RadioButton) reset.findViewById(direction)).setChecked(true);
        reset.findViewById(R.id.resetButton).performClick();
        HomeJobs.idle();
        return reset;
    }

    private void waitForTheRefreshToEnd() throws Exception {
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !jobs.controller.getRefreshTrigger().isRefreshInProgress();
            }
        });
    }
}
