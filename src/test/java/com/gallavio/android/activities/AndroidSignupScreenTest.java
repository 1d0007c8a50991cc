package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.EditText;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.sync.BasicCredentials;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The signup from the welcome screen, after the terms: a new account with a phone number is
 * created and logged in, while a missing password or a taken name is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidSignupScreenTest {

    @Rule
    public final SignInJobs jobs = new SignInJobs();

    @Test
    public void aNewUserSignsUpWithAPhoneNumberAndIsLoggedInWhileATakenNameIsRefused() throws Exception {
        // The walk starts from the launcher and goes through the intro, then the welcome screen's
        // signup, then the terms, to reach the signup screen.
        AppStart.startLauncher();
        jobs.start(AndroidIntroScreen.class).findViewById(R.id.intro_btncontinue).performClick();
        jobs.start(AndroidWelcomeScreen.class).findViewById(R.id.welcome_btnsignup).performClick();
        jobs.start(AndroidTermsOfServiceScreen.class).findViewById(R.id.terms_accept).performClick();
        final AndroidSignupScreen screen = jobs.start(AndroidSignupScreen.class);

        // No password: refused on the screen, nothing is sent or stored
        ShadowToast.reset();
        signup(screen, "anna", "");
        // The main looper is run so that the toast posted by the click exists before its text is
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppInitializer.i(jobs.app).getLocalization()
                .getLanguage("signup_missing_credentials"), ShadowToast.getTextOfLatestToast());
        // The refused name must not have reached the stored credentials; an empty password is
        // stopped before anything is saved.
        assertNotEquals("anna", credentials().getUsername());

        ((EditText) screen.findViewById(R.id.signup_phone)).setText("+393471234567");
        // The phone number is set only once; signup() refills just the name and password, so the
        // number stays for the later attempt too.
        signup(screen, "anna", "secret1");
        // The signup completes in the background; the screen closing is the sign that the account
        // was created and logged in.
        SignInJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals("anna", jobs.configuration.getUsername());
        assertEquals("secret1", credentials().getPassword());
        // Logged in: the new account has no e-mail address yet, so it is asked for next
        jobs.start(AndroidEmailRequestScreen.class);

        // The same name again: the server refuses, the stored credentials stay as they were
        signup(screen, "anna", "other");
        // The button is disabled during the request; it being enabled again marks the end of the
        // refused attempt.
        SignInJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(R.id.signup_button).isEnabled();
            }
        });
        // The refused attempt with "other" must leave the password saved by the first signup.
        assertEquals("secret1", credentials().getPassword());
    }

    private BasicCredentials credentials() {
        return jobs.configuration.getCredentialsProvider().getBasicCredentials();
    }

    /**
     * performClick returns true only when the button has a click listener, so the assert also
     * fails on a button that does nothing.
     */
    private static void signup(AndroidSignupScreen screen, String username, String password) {
        ((EditText) screen.findViewById(R.id.signup_username)).setText(username);
        ((EditText) screen.findViewById(R.id.signup_password)).setText(password);
        assertTrue(screen.findViewById(R.id.signup_button).performClick());
    }
}
