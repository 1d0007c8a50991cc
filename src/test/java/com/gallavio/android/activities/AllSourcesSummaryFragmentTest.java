package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.activities.view.AndroidSourceThumbnailsView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.Map;

/**
 * Home (the all-sources tab) of a user with items of each type on the server: a bar per source
 * with the thumbnails of its items, kept in step with the server by the refresh action.
 */
@RunWith(RobolectricTestRunner.class)
public class AllSourcesSummaryFragmentTest {

    @Rule
    public final HomeJobs jobs = new HomeJobs();

    @Test
    public void homeShowsTheThumbnailsOfEverySourceAndARefreshBringsTheServersChanges() throws Exception {
        long now = System.currentTimeMillis();
        jobs.putOnServer("picture", "sea.jpg", "image/jpeg", HomeJobs.jpeg(0x3366cc), now);
        // Older than the other pictures; its id is kept to delete it later.
        String deleted = jobs.putOnServer("picture", "hill.jpg", "image/jpeg", HomeJobs.jpeg(0x33cc66), now - 1000);
        // The first bytes of an MP4 file ('ftyp' box); song.mp3 likewise starts with an ID3 tag
        // header.
        jobs.putOnServer("video", "party.mp4", "video/mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}, now);
        jobs.putOnServer("file", "notes.txt", "text/plain", "notes".getBytes("UTF-8"), now);
        jobs.putOnServer("audio", "song.mp3", "audio/mpeg", new byte[] {'I', 'D', '3', 3, 0}, now);

        jobs.openHome();
        jobs.refresh(2, 1, 1, 1);
        showsThumbnails("{Pictures=2, Videos=1, Music=1, Files=1}");

        // Added and deleted on the server: the next refresh brings both changes to home
        jobs.putOnServer("picture", "lake.jpg", "image/jpeg", HomeJobs.jpeg(0xcc3366), now + 1000);
        jobs.putOnServer("file", "plan.txt", "text/plain", "plan".getBytes("UTF-8"), now + 1000);
        jobs.deleteOnServer("picture", "pictures", deleted);
        // Pictures stays at 2: lake.jpg is added and hill.jpg is gone.
        jobs.refresh(2, 1, 2, 1);
        showsThumbnails("{Pictures=2, Videos=1, Music=1, Files=2}");
    }

    /** The bars take the new items when the refresh tells them, on the main thread. */
    private void showsThumbnails(final String expected) throws Exception {
        try {
            // Retried because the bars take the new items only when the refresh posts to the main
            // thread.
            HomeJobs.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return thumbnailsShown().toString().equals(expected);
                }
            });
        } catch (AssertionError e) {
            assertEquals(expected, thumbnailsShown().toString());
        }
    }

    /** The number of thumbnails laid out in the bar of each media source of home, by bar title. */
    private Map<String, Integer> thumbnailsShown() {
        View tab = jobs.home.getSupportFragmentManager()
                .findFragmentByTag(AllSourcesSummaryFragment.class.getCanonicalName()).getView();
        // Keeps the bars in layout order, which the expected strings rely on.
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (RecyclerView strip : HomeJobs.<RecyclerView>find(tab, R.id.thumbnailscontainer_recyclerview)) {
            View bar = (View) strip.getParent();
            assertTrue(bar instanceof AndroidSourceThumbnailsView);
            TextView title = HomeJobs.<TextView>find(bar, R.id.bucketseparator_lbltitle).get(0);
            // A hidden bar counts as 0 and is not laid out.
            if (strip.getVisibility() != View.VISIBLE) {
                counts.put(title.getText().toString(), 0);
                continue;
            }
            // A RecyclerView makes its item views only on layout, so the strip is measured and
            // laid out at 1080 x 400 before its children are counted.
            strip.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            strip.layout(0, 0, 1080, 400);
            // Every item of the adapter must have a view laid out in the strip.
            assertEquals(strip.getAdapter().getItemCount(), strip.getChildCount());
            counts.put(title.getText().toString(), strip.getChildCount());
        }
        return counts;
    }
}
