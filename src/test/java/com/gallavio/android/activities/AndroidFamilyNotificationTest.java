package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.digicel.space.R;
import com.gallavio.client.controller.FamilyHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The owner's phone tells of the members who joined since the family was last read.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidFamilyNotificationTest {

    @Rule
    public final HomeJobs jobs = new HomeJobs();

    @Test
    public void theOwnerIsToldOfANewMemberAfterTheFamilyRefresh() throws Exception {
        // The user's family has alice as a member and an invitation for carl
        ServerCalls owner = new ServerCalls(jobs.server, HomeJobs.USER, HomeJobs.PASSWORD);
        // The user saves the family, so the user is its owner.
        owner.text("/sapi/family?action=save", "{\"data\":{\"family\":{\"name\":\"Home\"}}}");
        jobs.server.addUser("alice", "secret1");
        jobs.server.addUser("carl", "secret2");
        // alice accepts at once, while carl's accept call is kept so that his join comes only
        // after the first read.
        new ServerCalls(jobs.server, "alice", "secret1").text(accept(owner, "alice@example.com"), "");
        String carlsInvitation = accept(owner, "carl@example.com");
        // What the login does after checking the credentials: the user's id is kept, the family read
        jobs.controller.getConfiguration().setUserId(HomeJobs.USER);
        // The family is read with alice already a member, so only carl counts as new later; no
        // notification is expected yet.
        FamilyHelper.getInstance().updateFamilyMembersAndEnabledStatus();
        final ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager)
                jobs.app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(0, notifications.size());

        // carl accepts; the owner opens the family's members from the hub, which reads the family again
        new ServerCalls(jobs.server, "carl", "secret2").text(carlsInvitation, "");
        HomeJobs.tapDrawer(jobs.openHome(), 1024);
        AndroidFamilyView hub = (AndroidFamilyView) jobs.home.getSupportFragmentManager()
                .findFragmentByTag(AndroidFamilyView.class.getCanonicalName());
        hub.getView().findViewById(R.id.family_view_members).performClick();
        // Three rows means the owner, alice and carl.
        AndroidFamilyMembersScreenTest.waitForRows(AppStart.next(AndroidFamilyMembersScreen.class), 3);
        // The notification is waited for because the family is read again in the background.
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notifications.size() == 1;
            }
        });
        List<Notification> shown = notifications.getAllNotifications();
        assertEquals(jobs.controller.getLocalization().getLanguage("family_notification_new_members_in_family"),
                shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /** Invites the address into the owner's family; returns the call that accepts the invitation. */
    private String accept(ServerCalls owner, String email) throws Exception {
        // Each address is invited once, so exactly one mail is expected; the token is what follows
        // familyInvite=.
        owner.text("/sapi/family/invite?action=send", "{\"data\":{\"invites\":[{\"email\":\"" + email + "\"}]}}");
        List<String> mail = jobs.server.getMail(email);
        assertTrue(mail.size() == 1);
        return "/sapi/family/invite?action=accept&token=" + mail.get(0).replaceAll(".*familyInvite=", "");
    }
}
