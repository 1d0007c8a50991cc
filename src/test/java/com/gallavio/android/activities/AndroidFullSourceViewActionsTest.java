package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.digicel.space.R;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The actions of the selection in a source's grid: two pictures chosen with a long press and a
 * tap are saved to the device, added to a new album, which is shared by mail, and removed from it
 * while browsing it, and posted to the family hub. The app is a process singleton, so the actions are walked in one test.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidFullSourceViewActionsTest {

    @Rule
    public final HomeJobs jobs = new HomeJobs();

    @Test
    public void twoChosenPicturesAreSavedAddedToANewAlbumRemovedFromItAndPostedToTheFamilyHub() throws Exception {
        long now = System.currentTimeMillis();
        final String seaId = jobs.putOnServer("picture", "sea.jpg", "image/jpeg", HomeJobs.jpeg(0x3366cc), now);
        final String hillId = jobs.putOnServer("picture", "hill.jpg", "image/jpeg", HomeJobs.jpeg(0x33cc66), now - 1000);
        // The family exists before the login's read below, so posting to the family finds one.
        jobs.call("/sapi/family?action=save", "{\"data\":{\"family\":{\"name\":\"Home\"}}}".getBytes("UTF-8"));
        AndroidMainScreen home = jobs.openHome();
        jobs.refresh(2, 0, 0, 0);
        // What the login does after checking the credentials: the user's family and services are read
        FamilyHelper.getInstance().updateFamilyMembersAndEnabledStatus();
        jobs.controller.getExternalServices().refreshAllServices(null);
        // The services are read in the background; the mail service must be present before the
        // album is shared by mail.
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return jobs.controller.getExternalServices().getService("mail") != null;
            }
        });
        AndroidFullSourceView pictures = AndroidFullSourceViewTest.openFromDrawer(home, 16);
        final SourcePlugin plugin = jobs.plugin(16);

        // Saved to the device: both now have their content here
        choose(pictures, 0, 1);
        // The long press on the first thumbnail plus one tap gives two chosen items.
        assertEquals("2 selected", pictures.getActionMode().getTitle().toString());
        tap(pictures, R.id.menuid_multiselect_save);
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return saved(plugin) == 2;
            }
        });

        // Added to a new album named in the label picker
        choose(pictures, 0, 1);
        tap(pictures, R.id.menuid_multiselect_add_to_label);
        AndroidLabelPickerScreen picker = AppStart.next(AndroidLabelPickerScreen.class);
        ((EditText) picker.findViewById(R.id.labelpicker_txtnewlabel)).setText("Trip");
        ((Button) picker.findViewById(R.id.labelpicker_btncreate)).performClick();
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Spaces are removed so the check does not depend on the JSON layout, and either
                // order of the two ids is accepted.
                String labels = jobs.call("/sapi/label?action=get", "{}".getBytes("UTF-8")).replace(" ", "");
                return labels.contains("\"name\":\"Trip\",\"items\":[" + seaId + "," + hillId + "]")
                        || labels.contains("\"name\":\"Trip\",\"items\":[" + hillId + "," + seaId + "]");
            }
        });

        // The album is shared by mail from its row: the recipient gets the link of its set
        jobs.refresh(2, 0, 0, 0);
        AndroidFullSourceViewTest.clickDrawerChild(home, 16, 0);
        ListView labels = (ListView) pictures.getLabelsFragment().getView().findViewById(R.id.labelsfragment_list);
        // The row is built straight from the adapter, so the list needs no layout.
        View row = labels.getAdapter().getView(0, null, labels);
        View share = row.findViewById(R.id.rowlabel_lblshare);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        AndroidSendItemScreen send = AppStart.next(AndroidSendItemScreen.class);
        assertEquals("Share by mail", send.getTitle().toString());
        ((EditText) send.findViewById(R.id.senditem_txtto)).setText("dan@example.com");
        send.findViewById(R.id.senditem_btnsend).performClick();
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !jobs.server.getMail("dan@example.com").isEmpty();
            }
        });
        String link = jobs.server.getMail("dan@example.com").get(0);
        assertTrue(link, link.startsWith(jobs.server.getBaseUrl() + "/set/"));
        // jobs.call takes a path, so the base URL is cut off the link.
        String page = jobs.call(link.substring(jobs.server.getBaseUrl().length()), new byte[0]);
        assertTrue(page, page.contains("sea.jpg") && page.contains("hill.jpg"));

        // Removed from it while browsing it
        labels.performItemClick(null, 0, labels.getItemIdAtPosition(0));
        HomeJobs.idle();
        choose(pictures, 0, 1);
        tap(pictures, R.id.menuid_multiselect_remove_from_label);
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return jobs.call("/sapi/label?action=get", "{}".getBytes("UTF-8")).replace(" ", "")
                        .contains("\"name\":\"Trip\",\"items\":[]");
            }
        });

        // Posted to the family hub
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !pictures().getController().isFilteredByLabel();
            }
        });
        choose(pictures, 0, 1);
        tap(pictures, R.id.menuid_multiselect_post_to_family);
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String hub = jobs.call("/sapi/family/media?action=get&onlyid=true", new byte[0]);
                return hub.contains("\"" + seaId + "\"") && hub.contains("\"" + hillId + "\"");
            }
        });
        // The toast counts the pictures posted.
        assertTrue(ShadowToast.showedToast("Posting 2 of your pictures to the family hub..."));
        // Posting ends the selection.
        assertFalse(pictures.getController().isMultiSelectEnabled());
    }

    private AndroidFullSourceView pictures() {
        return (AndroidFullSourceView) jobs.home.getCurrentFullSourceView();
    }

    /** A long press on the first thumbnail, then taps on the others. */
    static void choose(AndroidFullSourceView view, int first, int... others) throws Exception {
        final GridView grid = view.gridView;
        // Enough thumbnails must be loaded to reach the highest index; for example, choose(view,
        // 0, 1) waits for at least 2.
        int highest = first;
        for (int other : others) {
            highest = Math.max(highest, other);
        }
        final int needed = highest + 1;
        // The grid's thumbnails are loaded in the background after a change of its filter
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() >= needed;
            }
        });
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1600);
        // The first touch is held 50 ms past the long-press timeout so it starts the selection;
        // the later 10 ms touches are taps.
        touch(grid.getChildAt(first), ViewConfiguration.getLongPressTimeout() + 50);
        for (int other : others) {
            touch(grid.getChildAt(other), 10);
        }
    }

    /** A finger on the view for the given time. */
    private static void touch(View view, long millis) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper's clock while the finger is down lets the long-press callback
        // fire.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, x, y, 0));
        HomeJobs.idle();
    }

    /** Taps the item of the selection's action bar. */
    static void tap(AndroidFullSourceView view, int itemId) {
        ActionMode mode = view.getActionMode();
        // The menu is invalidated so each item's visibility reflects the current selection before
        // the check.
        mode.invalidate();
        assertEquals(true, mode.getMenu().findItem(itemId).isVisible());
        mode.getMenu().performIdentifierAction(itemId, 0);
        HomeJobs.idle();
    }

    /** The number of the source's items whose content is on the device. */
    private static int saved(SourcePlugin plugin) throws Exception {
        int n = 0;
        for (Long id : OpenItemJobs.itemIds(plugin)) {
            Tuple item = MediaMetadataUtils.retrieveItemTuple(id, plugin.getMetadataTable());
            String path = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
            if (path != null && new File(path.replaceFirst("^file://", "")).length() > 0) {
                n++;
            }
        }
        return n;
    }
}
