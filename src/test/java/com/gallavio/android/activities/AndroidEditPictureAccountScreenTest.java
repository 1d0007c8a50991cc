package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.digicel.space.R;
import com.gallavio.android.fragments.AndroidEditPictureAccountScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * From the account screen the user picks a new profile picture in the device's gallery: the
 * stand-in server then holds it as the user's profile picture.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidEditPictureAccountScreenTest {

    @Rule
    public final HomeJobs jobs = new HomeJobs();

    @Test
    public void aPickedPictureReachesTheServer() throws Exception {
        final byte[] picture = HomeJobs.jpeg(0x3366cc);
        // The gallery's picture, as its content provider gives it
        Uri chosen = Uri.parse("content://media/external/images/media/42");
        // The resolver answers this Uri with the picture's bytes, so no media store row is needed.
        Shadows.shadowOf(jobs.app.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(picture));

        // Home, its drawer's account, the picture of the account screen
        jobs.openHome().findViewById(R.id.account_item_container).performClick();
        // build passes over the other screens home started.
        AndroidAccountSettingsScreen account = (AndroidAccountSettingsScreen) build(AndroidAccountSettingsScreen.class);
        account.findViewById(R.id.account_imageview).performClick();
        // Started for a result, so it is read from the result queue, not the started activities.
        ShadowActivity.IntentForResult toChooser = Shadows.shadowOf(account).getNextStartedActivityForResult();
        assertEquals(AndroidEditPictureAccountScreen.class.getName(), toChooser.intent.getComponent().getClassName());

        // The chooser asks the gallery, which answers with the picked picture
        Activity chooser = Robolectric.buildActivity(AndroidEditPictureAccountScreen.class, toChooser.intent).setup().get();
        chooser.findViewById(R.id.two_buttons_confirm).performClick();
        ShadowActivity.IntentForResult toGallery = Shadows.shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, toGallery.intent.getAction());
        // The gallery is not run: its answer, the Uri registered above, goes straight to the
        // chooser.
        Shadows.shadowOf(chooser).receiveResult(toGallery.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        // Results are not routed between activities built here, so the chooser's result is passed
        // to the account screen by hand.
        Shadows.shadowOf(account).receiveResult(toChooser.intent, Shadows.shadowOf(chooser).getResultCode(),
                Shadows.shadowOf(chooser).getResultIntent());

        // The server holds it, and the app keeps it as the account's picture
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Arrays.equals(picture, download())
                        && Arrays.equals(picture, jobs.controller.getConfiguration().getUserPicture());
            }
        });
    }

    /** The user's profile picture as the server gives it. */
    private byte[] download() throws Exception {
        return new ServerCalls(jobs.server, HomeJobs.USER, HomeJobs.PASSWORD)
                .call("/sapi/profile/photo?action=photodownload", new byte[0]);
    }

    private Activity build(Class<? extends Activity> expected) {
        HomeJobs.idle();
        Intent intent;
        do {
            intent = Shadows.shadowOf(jobs.app).getNextStartedActivity();
        } while (intent != null && !expected.getName().equals(intent.getComponent().getClassName()));
        assertNotNull("no " + expected.getSimpleName() + " shown", intent);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
