package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.digicel.space.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The source selection of a source: a device picked there shows the folders of that device only.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceSelectionFragmentTest {

    @Rule
    public final HomeJobs jobs = new HomeJobs();

    @Test
    public void aDeviceOpenedFromSourceSelectionListsOnlyItsOwnFolders() throws Exception {
        // Two computers, each with its own folder on the server
        jobs.device = new String[] {"fol-0001", "Office PC"};
        jobs.call("/sapi/media/folder?action=save",
                ("{\"data\":{\"name\":\"Office\",\"devicename\":\"fol-0001\",\"type\":1}}").getBytes("UTF-8"));
        jobs.putOnServer("picture", "sea.jpg", "image/jpeg", HomeJobs.jpeg(0x3366cc), System.currentTimeMillis());
        jobs.device = new String[] {"mox-0002", "Laptop"};
        jobs.call("/sapi/media/folder?action=save",
                ("{\"data\":{\"name\":\"Trips\",\"devicename\":\"mox-0002\",\"type\":1}}").getBytes("UTF-8"));
        AndroidMainScreen home = jobs.openHome();
        jobs.refresh(1, 0, 0, 0);
        jobs.controller.getDevices().refreshDevices();
        // The device refresh ends on its own time, and the tile search below needs both computers
        // listed before it can find "Laptop".
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return jobs.controller.getDevices().getDevices().size() == 2;
            }
        });

        AndroidFullSourceView pictures = AndroidFullSourceViewTest.openFromDrawer(home, 16);
        AndroidFullSourceViewTest.clickDrawerChild(home, 16, 1);
        GridView devices = (GridView) pictures.getSourceSelectionFragment().getView()
                .findViewById(R.id.sourceselectionfragment_devices);
        devices.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        devices.layout(0, 0, 1080, 1000);
        // The tile is found by the name it shows rather than by its position, so the order in
        // which the grid lists the two computers doesn't matter. A down and then an up at the same
        // point, ten ms apart, make a tap.
        for (int i = 0; i < devices.getChildCount(); i++) {
            View device = devices.getChildAt(i);
            if ("Laptop".equals(((TextView) device.findViewById(R.id.devicethumbnail_name)).getText().toString())) {
                device.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
                device.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
            }
        }
        HomeJobs.idle();
        assertEquals("mox-0002", pictures.getController().getDeviceFilter().getDeviceId());
        pictures.foldersGridView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        pictures.foldersGridView.layout(0, 0, 1080, 1000);
        // Only "Trips" should remain: "Office" was saved for fol-0001, which the filter, now set
        // to mox-0002, leaves out.
        List<TextView> folders = HomeJobs.find(pictures.foldersGridView, R.id.folderthumbnail_name);
        assertEquals(1, folders.size());
        assertEquals("Trips", folders.get(0).getText().toString());
    }
}
