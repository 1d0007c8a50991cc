package com.gallavio.android.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.GridView;

import com.digicel.space.R;
import com.gallavio.client.controller.FamilyHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/**
 * The family hub of a member who joins: what the family shared before shows after the join's
 * refresh, and the hub's own refresh brings what is shared later.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidFamilyViewTest {

    @Rule
    public final HomeJobs jobs = new HomeJobs();

    private ServerCalls alice;

    @Test
    public void aMemberWhoJoinsSeesWhatTheFamilySharedAndRefreshesTheHub() throws Exception {
        // alice has a family, invites the user and shares a picture in it
        jobs.server.addUser("alice", "secret1");
        alice = new ServerCalls(jobs.server, "alice", "secret1");
        alice.text("/sapi/family?action=save", "{\"data\":{\"family\":{\"name\":\"Home\"}}}");
        // The invitation goes to the address whose mail is opened below.
        alice.text("/sapi/family/invite?action=send", "{\"data\":{\"invites\":[{\"email\":\"hugo@example.com\"}]}}");
        // This picture is shared before the join, so it must show after the join's refresh.
        share("sea.jpg");

        // What the login does after checking the credentials: the family status is read
        FamilyHelper.getInstance().updateFamilyMembersAndEnabledStatus();
        // The user opens the link and accepts on the hub at once, while home's first refresh runs
        Robolectric.buildActivity(AndroidSplashScreen.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(jobs.server.getMail("hugo@example.com").get(0)))).setup();
        jobs.home = AppStart.next(AndroidMainScreen.class);
        HomeJobs.tapDrawer(jobs.home, 1024);
        AndroidFamilyView hub = (AndroidFamilyView) jobs.home.getSupportFragmentManager()
                .findFragmentByTag(AndroidFamilyView.class.getCanonicalName());
        // The services start home's first refresh, and the accept tap below must come while that
        // refresh still runs.
        jobs.runServices();
        assertTrue(jobs.controller.getRefreshTrigger().isRefreshInProgress());
        ((ViewGroup) hub.getView().findViewById(R.id.familyjoinerwidget_button_container)).getChildAt(1).performClick();
        waitForHub(hub, 1);

        // alice shares another picture: the hub's refresh brings it
        share("hill.jpg");
        // The second picture is shared after the join, so only the hub's refresh can bring it.
        Shadows.shadowOf(jobs.home).clickMenuItem(R.id.menuid_mainscreen_refresh);
        jobs.runServices();
        waitForHub(hub, 2);
    }

    private void share(String name) throws Exception {
        String id = alice.put("picture", name, "image/jpeg", HomeJobs.jpeg(0x3366cc), System.currentTimeMillis());
        alice.text("/sapi/family/media?action=share", "{\"data\":{\"fdoids\":[\"" + id + "\"]}}");
    }

    /** Waits until the hub shows the given number of items and no refresh runs. */
    private void waitForHub(AndroidFamilyView hub, final int items) throws Exception {
        final GridView grid = AndroidFamilyMembersScreenTest.findGrid(hub.getView());
        // Not synchronizing is also required, so a count read in the middle of a refresh does not
        // end the wait early.
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == items
                        && !jobs.controller.getMainScreenController().isSynchronizing();
            }
        });
    }
}
