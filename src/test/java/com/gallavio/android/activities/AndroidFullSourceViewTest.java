package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.activities.adapter.MetadataAdapter;
import com.gallavio.android.source.media.DeviceThumbnailView;
import com.gallavio.android.source.media.music.MusicRowThumbnailView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The drawer of home and the full view of each source it opens: the account and its quota, the
 * items of a source in month sections (music as a list of tracks), the placeholder of a source
 * with no items, and the sets and devices of a source.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidFullSourceViewTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public final HomeJobs jobs = new HomeJobs();

    @Test
    public void theDrawerShowsTheAccountAndOpensEachSourceInMonthsWithItsSetsAndDevices() throws Exception {
        long now = System.currentTimeMillis();
        // Uploaded from a computer
        jobs.device = new String[] {"fol-0042", "Office PC"};
        String sea = jobs.putOnServer("picture", "sea.jpg", "image/jpeg", HomeJobs.jpeg(0x3366cc), now);
        jobs.device = null;
        jobs.putOnServer("picture", "hill.jpg", "image/jpeg", HomeJobs.jpeg(0x33cc66), now - 40 * DAY);
        jobs.putOnServer("file", "notes.txt", "text/plain", "notes".getBytes("UTF-8"), now);
        jobs.putOnServer("audio", "song.mp3", "audio/mpeg", new byte[] {'I', 'D', '3', 3, 0}, now);
        jobs.call("/sapi/label?action=save", ("{\"data\":{\"name\":\"Holidays\",\"type\":\"picture\",\"items\":["
                + sea + "]}}").getBytes("UTF-8"));

        final AndroidMainScreen home = jobs.openHome();
        jobs.refresh(2, 0, 1, 1);
        // What the login does after checking the credentials: the user's devices are read
        jobs.controller.getDevices().refreshDevices();
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return jobs.controller.getDevices().getDevices().size() == 1;
            }
        });

        // The drawer shows the account and its quota, read from the server
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.mainscreen_drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        final TextView storage = (TextView) home.findViewById(R.id.account_item_storage_description);
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return storage.getText().toString().endsWith("of 5 GB used");
            }
        });
        assertEquals(HomeJobs.USER, ((TextView) home.findViewById(R.id.account_item_name)).getText().toString());

        // Pictures: newest first, one section a month
        AndroidFullSourceView pictures = openFromDrawer(home, 16);
        MetadataAdapter grid = (MetadataAdapter) pictures.gridView.getAdapter();
        assertEquals(2, grid.getCount());
        String localMonth = jobs.controller.getLocalization().getMonthYear(now);
        assertEquals(localMonth, grid.getItemSection(0).toString());
        assertEquals(jobs.controller.getLocalization().getMonthYear(now - 40 * DAY), grid.getItemSection(1).toString());
        assertFalse(grid.getItemSection(0).equals(grid.getItemSection(1)));
        // The section label follows the scroll
        TextView section = (TextView) pictures.getView().findViewById(R.id.fullsourceview_lblsection);
        ((android.widget.AbsListView.OnScrollListener) sectionUpdater(pictures))
                .onScrollStateChanged(pictures.gridView, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        assertEquals(View.VISIBLE, section.getVisibility());
        assertEquals(localMonth.toUpperCase(), section.getText().toString());

        // Its set, from the drawer: picking it shows the items of the set
        clickDrawerChild(home, 16, 0);
        ListView labels = (ListView) pictures.getLabelsFragment().getView().findViewById(R.id.labelsfragment_list);
        assertEquals(1, labels.getCount());
        labels.performItemClick(null, 0, labels.getItemIdAtPosition(0));
        HomeJobs.idle();
        assertNull(pictures.getLabelsFragment());
        assertEquals("Holidays", pictures.getController().getLabelFilter().getName());
        assertEquals(1, pictures.gridView.getAdapter().getCount());
        assertTrue(pictures.onBackPressed());
        assertNull(pictures.getController().getLabelFilter());
        assertNotNull(pictures.getLabelsFragment());

        // Its devices, from the drawer: picking one shows the folders of that device
        clickDrawerChild(home, 16, 1);
        GridView devices = (GridView) pictures.getSourceSelectionFragment().getView()
                .findViewById(R.id.sourceselectionfragment_devices);
        assertEquals(1, devices.getCount());
        devices.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        devices.layout(0, 0, 1080, 1000);
        DeviceThumbnailView device = (DeviceThumbnailView) devices.getChildAt(0);
        assertEquals("Office PC", ((TextView) device.findViewById(R.id.devicethumbnail_name)).getText().toString());
        device.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        device.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        HomeJobs.idle();
        assertTrue(pictures.getSourceSelectionFragment().isHidden());
        assertEquals("fol-0042", pictures.getController().getDeviceFilter().getDeviceId());

        // Files in months, music as tracks
        AndroidFullSourceView files = openFromDrawer(home, 256);
        assertEquals(localMonth, ((MetadataAdapter) files.gridView.getAdapter()).getItemSection(0).toString());
        AndroidFullSourceView music = openFromDrawer(home, 512);
        assertEquals(1, music.gridView.getAdapter().getCount());
        assertTrue(music.gridView.getAdapter().getView(0, null, music.gridView) instanceof MusicRowThumbnailView);

        // Videos: none, so the placeholder tells so
        AndroidFullSourceView videos = openFromDrawer(home, 128);
        assertEquals(View.VISIBLE, videos.emptyViewContainer.getVisibility());
        assertEquals("You have no videos yet.", ((TextView) videos.getView()
                .findViewById(R.id.sourceviewplaceholder_lblTitle)).getText().toString());
        assertEquals(View.GONE, pictures.emptyViewContainer.getVisibility());
    }

    /** Taps the source in the drawer; returns the tab then shown. */
    static AndroidFullSourceView openFromDrawer(AndroidMainScreen home, int sourceId) {
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.navigation_list_listview);
        int group = groupOf(list, sourceId);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)),
                sourceId);
        HomeJobs.idle();
        AndroidFullSourceView tab = (AndroidFullSourceView) home.getCurrentFullSourceView();
        assertNotNull(tab);
        assertEquals(sourceId, tab.getSourcePlugin().getId());
        return tab;
    }

    /** Taps the set (0) or source selection (1) item under the source in the drawer. */
    static void clickDrawerChild(AndroidMainScreen home, int sourceId, int child) {
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.navigation_list_listview);
        int group = groupOf(list, sourceId);
        list.expandGroup(group);
        long id = list.getExpandableListAdapter().getChildId(group, child);
        list.performItemClick(null, list.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(group, child)), id);
        HomeJobs.idle();
    }

    private static int groupOf(ExpandableListView list, int sourceId) {
        List<Long> ids = new ArrayList<Long>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            ids.add(list.getExpandableListAdapter().getGroupId(g));
        }
        int group = ids.indexOf((long) sourceId);
        assertTrue("no drawer item for " + sourceId + " in " + ids, group >= 0);
        return group;
    }

    private static Object sectionUpdater(AndroidFullSourceView view) throws Exception {
        java.lang.reflect.Field field = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        return field.get(view.gridView);
    }
}
