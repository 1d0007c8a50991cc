package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;
import java.util.concurrent.Callable;

import com.gallavio.client.controller.PropertiesHandler;

/**
 * The terms after the first login: refusing them signs the user out, accepting them moves on to
 * the setup and is kept on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidTermsOfServiceScreenTest {

    @Rule
    public final SignInJobs jobs = new SignInJobs();

    @Before
    public void setUp() throws Exception {
        // The plan chooser was already seen, so the terms come right after the login
        jobs.configuration.setSubscriptionScreenAlreadyShown(true);
        jobs.configuration.save();
    }

    @Test
    public void refusingTheTermsSignsOutAndAcceptingThemLeadsToSetup() throws Exception {
        jobs.walkToLoginAndSignIn();
        AndroidTermsOfServiceScreen terms = jobs.start(AndroidTermsOfServiceScreen.class);
        String url = AppInitializer.i(jobs.app).getCustomization().getTermsAndConditionsUrl();
        assertEquals(url, shadowOf((WebView) terms.findViewById(R.id.terms_page)).getLastLoadedUrl());

        // Refused: the account is left and the login comes back
        terms.findViewById(R.id.terms_refuse).performClick();
        assertFalse(jobs.configuration.getTermsAndConditionsAccepted());
        assertTrue(jobs.configuration.getCredentialsCheckPending());
        Activity next = jobs.start(AndroidWelcomeScreen.class);
        next.findViewById(R.id.welcome_btnlogin).performClick();
        jobs.signIn(jobs.start(AndroidLoginScreen.class));

        // Shown again, accepted: setup follows and the server keeps the acceptance
        terms = jobs.start(AndroidTermsOfServiceScreen.class);
        terms.findViewById(R.id.terms_accept).performClick();
        assertTrue(jobs.configuration.getTermsAndConditionsAccepted());
        jobs.start(AndroidSetupScreen.class);
        final Vector<String> wanted = new Vector<String>();
        wanted.add("accepted-terms-and-conditions");
        SignInJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return new PropertiesHandler(AppInitializer.i(jobs.app).getController()).getProperties(wanted).size() == 1;
            }
        });
    }
}
