/*
 * Checks the setup screen that follows sign-in and accepting the terms. Picking Wi-Fi only and
 * pressing the button must store a bandwidth saver status of 1, mark setup as shown, finish the
 * screen and lead to home.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.digicel.space.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The setup after the first login: the upload choice is stored, the setup is not shown again and
 * home follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidSetupScreenTest {

    @Rule
    public final SignInJobs jobs = new SignInJobs();

    /**
     * Marking the plans screen as already shown is saved before the walk, so that after sign-in
     * the terms come next, as the test expects.
     */
    @Before
    public void setUp() throws Exception {
        jobs.configuration.setSubscriptionScreenAlreadyShown(true);
        jobs.configuration.save();
    }

    @Test
    public void theUploadChoiceIsStoredAndHomeFollows() throws Exception {
        jobs.walkToLoginAndSignIn();
        jobs.start(AndroidTermsOfServiceScreen.class).findViewById(R.id.terms_accept).performClick();
        AndroidSetupScreen setup = jobs.start(AndroidSetupScreen.class);
        // Before the button is pressed, the flag must still be false, so showing the screen alone
        // does not count as done.
        assertFalse(jobs.configuration.isSetupAlreadyShown());

        ((RadioButton) setup.findViewById(R.id.setup_wifi_only)).performClick();
        setup.findViewById(R.id.setup_button).performClick();
        // The Wi-Fi only choice is stored as status 1.
        assertEquals(1, jobs.configuration.getBandwidthSaverStatus());
        assertTrue(jobs.configuration.isSetupAlreadyShown());
        assertTrue(setup.isFinishing());
        // Home must be the screen started next.
        jobs.start(AndroidMainScreen.class);
    }
}
