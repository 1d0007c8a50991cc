/*
 * Runs one long Robolectric scenario against a local SapiServer holding two users, switching the
 * single app instance between them with useAccount, as a new login on the device would. setUp
 * saves a configuration pointing at the server, with intro, setup and terms marked done, so
 * screens open straight away. Each step works on the family state the previous step left on the
 * server. Screens are handed over through AppStart.next, asynchronous results are awaited with
 * AppStart.waitFor, and server-side effects are checked through ServerCalls as either user. The
 * invitation link bob opens comes from the mail the server recorded.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidFullSourceQueryResultProvider;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.Previewer;
import com.gallavio.storage.Tuple;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.BasicCredentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import stubs.server.SapiServer;

/**
 * The family jobs against the stand-in server with two accounts, the app switching between them
 * as one device would after a new login: a family is created and a member invited by e-mail (an
 * invalid address is refused); the other account opens the invitation link, accepts it and sees
 * the family and the item posted in it from the viewer, which it opens from the hub (its details
 * name the poster and the posting date) and imports;
 * then it leaves, and after joining again it is removed by the owner. The app is a process
 * singleton, so this is one test.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidFamilyMembersScreenTest {

    /**
     * Created anew in setUp; controller belongs to the app singleton, so it carries state across
     * both account switches.
     */
    private SapiServer server;
    private Application app;
    private Controller controller;

    @Before
    public void setUp() throws Exception {
        // A new temporary directory per run keeps family data from earlier runs out of this
        // server.
        server = SapiServer.start(0, Files.createTempDirectory("family-server").toFile());
        server.addUser("alice", "secret1");
        server.addUser("bob", "secret2");
        app = RuntimeEnvironment.getApplication();
        // Code that reads the external storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        configuration.setSyncUrl(server.getBaseUrl() + "/sync");
        configuration.setBandwidthSaverStatus(0);
        configuration.setIntroAlreadyShown(true);
        // With intro, setup and terms marked done, the splash screen opened by the link later
        // leads straight to home.
        configuration.setSetupAlreadyShown(true);
        configuration.setTermsAndConditionsAccepted(true);
        configuration.save();
        controller = AppInitializer.i(app).getController();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFamilyIsCreatedJoinedSharedWithAndLeft() throws Exception {
        // alice creates her family and invites bob; an invalid address is refused
        useAccount("alice", "secret1");
        final AndroidFamilyMembersScreen members = showMembers();
        final Button invite = (Button) members.findViewById(R.id.family_members_invite);
        ((Button) members.findViewById(R.id.family_members_create)).performClick();
        // The invite button turning visible is the sign that the create call has finished; the
        // ownership check relies on that.
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return invite.getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(FamilyHelper.getInstance().isUserFamilyOwner());
        invite.performClick();
        final AndroidFamilyInviteScreen inviteScreen = AppStart.next(AndroidFamilyInviteScreen.class);
        EditText email = (EditText) inviteScreen.findViewById(R.id.family_invite_email);
        Button send = (Button) inviteScreen.findViewById(R.id.family_invite_send);
        // Reset so the toast awaited next can only come from the invalid send.
        ShadowToast.reset();
        // "bob-at-home" has no @. The screen must toast and stay open, and the server must have
        // recorded no mail for that address.
        email.setText("bob-at-home");
        send.performClick();
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertFalse(inviteScreen.isFinishing());
        assertTrue(server.getMail("bob-at-home").isEmpty());
        email.setText("bob@example.com");
        send.performClick();
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return inviteScreen.isFinishing();
            }
        });
        // Exactly one invitation mail for bob; its text is opened later as the link URI.
        List<String> mail = server.getMail("bob@example.com");
        assertEquals(1, mail.size());
        waitForRows(members, 2); // alice and the pending invitation

        // alice, named in her profile, posts a picture of hers to the family hub from the viewer
        http("alice", "secret1", "/sapi/profile/generic?action=update",
                "{\"data\":{\"user\":{\"generic\":{\"firstname\":\"Alice\",\"lastname\":\"Green\"}}}}");
        // The uploaded picture reaches the app only through a refresh of plugin 16; refreshUntil
        // waits until it holds exactly one item.
        String pictureId = putPicture("alice", "secret1");
        SourcePlugin pictures = controller.getSourcePluginManager().getSourcePlugin(16);
        refreshUntil(pictures, 1);
        // Opens the viewer at the first item's id; the AndroidOpenItemScreen this starts is taken
        // by AppStart.next.
        controller.getDisplayManager().showOpenItemScreen(pictures, new AndroidFullSourceQueryResultProvider(16)
                .atItemId(OpenItemJobs.itemIds(pictures).get(0)), Previewer.VIEW_SOURCE_SOURCE_SCREEN);
        OpenItemJobs.tapMenuItem(AppStart.next(AndroidOpenItemScreen.class), Menu.FIRST + 5);
        // The post is confirmed on the server: the family media id listing starts a non-empty ids
        // array once it holds an id.
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return http("alice", "secret1", "/sapi/family/media?action=get&onlyid=true", "").contains("\"ids\":[\"");
            }
        });
        members.finish();

        // bob opens the link: home offers the invitation on the family tab, he accepts
        useAccount("bob", "secret2");
        // The mailed link is handed to the splash screen as an ACTION_VIEW Intent, as a tap on it
        // in the mail would.
        Robolectric.buildActivity(AndroidSplashScreen.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(mail.get(0)))).setup();
        AndroidMainScreen home = AppStart.next(AndroidMainScreen.class);
        // The hub fragment is then found by its canonical class name as tag; idling first lets the
        // fragment transaction complete.
        controller.getMainScreenController().showDetailedSourceScreen(1024, false);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AndroidFamilyView hub = (AndroidFamilyView) home.getSupportFragmentManager()
                .findFragmentByTag(AndroidFamilyView.class.getCanonicalName());
        assertNotNull(hub);
        View joiner = hub.getView().findViewById(R.id.familyjoinerwidget);
        assertEquals(View.VISIBLE, joiner.getVisibility());
        ViewGroup answers = (ViewGroup) hub.getView().findViewById(R.id.familyjoinerwidget_button_container);
        answers.getChildAt(1).performClick(); // accept
        final GridView grid = findGrid(hub.getView());
        // Accepting is complete when the helper sees a family and the hub grid lists the one item
        // alice posted.
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FamilyHelper.getInstance().familyExists() && grid.getAdapter().getCount() == 1;
            }
        });
        // Two members: alice, the owner, and bob.
        assertEquals(2, FamilyHelper.getInstance().getAllFamilyMembers().size());

        // bob taps the shared picture, which opens in the viewer, and imports it into his own account
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1600);
        View thumbnail = grid.getChildAt(0);
        // A down and an up at the same point 50 ms apart inside the thumbnail form a tap; idling
        // runs the click it posts.
        thumbnail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        thumbnail.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AndroidOpenItemScreen viewer = AppStart.next(AndroidOpenItemScreen.class);
        // The viewer must show the hub's first item, matched by id against the family plugin's
        // first item.
        Long hubItem = OpenItemJobs.itemIds(controller.getSourcePluginManager().getFamilyPlugin()).get(0);
        assertEquals(hubItem, viewer.openItemController.getId());
        Tuple shown = viewer.openItemController.getCurrentItemTuple();
        assertEquals("sea.jpg", shown.getStringField(shown.getColIndexOrThrow("name")));
        // its details name alice, who posted it, and when, not where it was published
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.openitem_pager);
        ViewGroup page = (ViewGroup) ((MediaItemStatePagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
        String details = ((TextView) page.getChildAt(1)).getText().toString();
        String postedOn = controller.getLocalization().getDateFormattedLikeOSSettings(
                shown.getLongField(shown.getColIndexOrThrow("posting_date")));
        // The expected tail is built from the profile name set earlier and the posting date
        // formatted the way the OS settings format dates, so the check does not depend on locale.
        assertTrue(details, details.endsWith("Posted by: Alice Green\nPosted on: " + postedOn));
        assertFalse(details, details.contains("Shared"));
        OpenItemJobs.tapMenuItem(viewer, Menu.FIRST + 6);
        // Copied into a final local so the anonymous Callable can read it.
        final String alicesPicture = pictureId;
        // The import shows up in bob's own picture listing as a non-empty id list that does not
        // hold alice's picture id, so the import must be a new item.
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String mine = http("bob", "secret2", "/sapi/media/picture?action=get&onlyid=true", "");
                return mine.contains("\"ids\":[\"") && !mine.contains("\"" + alicesPicture + "\"");
            }
        });

        // bob sees both members and leaves the family
        AndroidFamilyMembersScreen bobsMembers = showMembers();
        waitForRows(bobsMembers, 2);
        Button leave = (Button) bobsMembers.findViewById(R.id.family_members_leave);
        // Bob is a member, not the owner, so the button must carry the leave label.
        assertEquals(controller.getLocalization().getLanguage("family_members_leave"), leave.getText().toString());
        leave.performClick();
        answerYes();
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !FamilyHelper.getInstance().familyExists();
            }
        });
        // Leaving is checked on the server too: bob's family listing must be an empty array.
        assertTrue(http("bob", "secret2", "/sapi/family?action=get", "").contains("\"families\":[]"));
        bobsMembers.finish();

        // bob joins again (by the server's API), and alice removes him
        http("alice", "secret1", "/sapi/family/invite?action=send",
                "{\"data\":{\"invites\":[{\"email\":\"bob@example.com\"}]}}");
        List<String> again = server.getMail("bob@example.com");
        // The greedy pattern drops everything up to the last "familyInvite="; a link ending
        // "?familyInvite=abc" yields "abc".
        String token = again.get(again.size() - 1).replaceAll(".*familyInvite=", "");
        http("bob", "secret2", "/sapi/family/invite?action=accept&token=" + token, "");
        useAccount("alice", "secret1");
        AndroidFamilyMembersScreen alicesMembers = showMembers();
        ListView list = waitForRows(alicesMembers, 2);
        // The row order is not fixed, so bob's row is 1 when the first member is alice herself and
        // 0 otherwise; this assumes the rows follow getAllFamilyMembers.
        int bobRow = FamilyHelper.isMe(FamilyHelper.getInstance().getAllFamilyMembers().get(0)) ? 1 : 0;
        // The clicked row view comes from the adapter itself, because the list has not been laid
        // out and has no child views.
        list.performItemClick(list.getAdapter().getView(bobRow, null, list), bobRow, bobRow);
        answerYes();
        // Removal is complete once a single row remains; the server then must list no family for
        // bob.
        waitForRows(alicesMembers, 1);
        assertTrue(http("bob", "secret2", "/sapi/family?action=get", "").contains("\"families\":[]"));
    }

    /** Makes the app use another account, as a new login on the device does. */
    private void useAccount(String user, String password) {
        // Saves the new credentials and user id, and clears the pending credential check. Cookies
        // are dropped so the old user's session is not reused, and the family plugin and model are
        // reset so the next reads come from the server as the new user.
        Configuration configuration = controller.getConfiguration();
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials(user, password, null));
        configuration.setUserId(user);
        configuration.setCredentialsCheckPending(false);
        configuration.save();
        PlatformFactory.createHttpConnectionAdapter().resetCookies();
        controller.getSourcePluginManager().getFamilyPlugin().reset();
        FamilyHelper.getInstance().resetFamilyModel();
    }

    private AndroidFamilyMembersScreen showMembers() {
        // The display manager starts the members screen, and AppStart.next builds it from that
        // Intent.
        controller.getDisplayManager().showScreen(Controller.SHOW_FAMILY_MEMBERS_SCREEN_ID);
        return AppStart.next(AndroidFamilyMembersScreen.class);
    }

    /**
     * Shared with the notification test. The adapter stays null until the members load, so it
     * waits for both a non-null adapter and exactly the given row count.
     */
    static ListView waitForRows(Activity screen, final int rows) throws Exception {
        final ListView list = (ListView) screen.findViewById(R.id.family_members_list);
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
        return list;
    }

    private static void answerYes() {
        // Idling first lets the confirmation dialog appear; a missing dialog fails the assertion.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Searches depth first in child order and returns the first GridView found, or null when the
     * tree has none.
     */
    static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView g = findGrid(((ViewGroup) view).getChildAt(i));
                if (g != null) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * Starts a manual refresh of this plugin alone and waits for exactly count items; a refresh
     * that yields more items never ends the wait.
     */
    private void refreshUntil(final SourcePlugin plugin, final int count) throws Exception {
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.add(plugin);
        controller.getRefreshTrigger().start("manual", plugins);
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return OpenItemJobs.itemIds(plugin).size() == count;
            }
        });
    }

    /** Puts a picture of the user on the server (metadata, then content) and returns its id. */
    private String putPicture(String user, String password) throws Exception {
        return new ServerCalls(server, user, password).put("picture", "sea.jpg", "image/jpeg",
                HomeJobs.jpeg(0x3366cc), System.currentTimeMillis());
    }

    /**
     * Builds a fresh ServerCalls for the given user on each call and returns the server's answer
     * as text.
     */
    private String http(String user, String password, String path, String body) throws Exception {
        return new ServerCalls(server, user, password).text(path, body);
    }
}
