package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.Callable;

import com.gallavio.client.controller.PropertiesHandler;

/**
 * The terms after the first login, right after the plans: the page is the stand-in server's,
 * refusing them signs the user out, accepting them moves on to the setup and home and is kept on
 * the server, and the next start goes straight to home.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidTermsOfServiceScreenTest {

    @Rule
    public final SignInJobs jobs = new SignInJobs();

    @Test
    public void theTermsFollowThePlansRefusingSignsOutAndAcceptingLeadsToSetupAndHome() throws Exception {
        // The plans are not marked as seen here, so they come first after the sign-in, and their
        // continue button leads to the terms.
        jobs.walkToLoginAndSignIn();
        jobs.start(AndroidChooseSubscriptionScreen.class).findViewById(R.id.subscription_continue).performClick();
        AndroidTermsOfServiceScreen terms = jobs.start(AndroidTermsOfServiceScreen.class);
        String url = AppInitializer.i(jobs.app).getCustomization().getTermsAndConditionsUrl();
        // The web view must load exactly the URL given by the customization.
        assertEquals(url, shadowOf((WebView) terms.findViewById(R.id.terms_page)).getLastLoadedUrl());
        // The page is the stand-in's (here on its own port)
        String page = new String(new URL(jobs.server.getBaseUrl() + new URL(url).getPath()).openStream().readAllBytes(),
                StandardCharsets.UTF_8);
        // Only the path of that URL is fetched, from the in-process server's base URL. The page
        // text is the assert message, so a failure shows what was served.
        assertTrue(page, page.contains("<title>Terms of service</title>"));

        // Refused: the account is left and the login comes back
        terms.findViewById(R.id.terms_refuse).performClick();
        // Refusing leaves the terms unaccepted and sets a pending credentials check, which comes
        // with the return to the welcome screen.
        assertFalse(jobs.configuration.getTermsAndConditionsAccepted());
        assertTrue(jobs.configuration.getCredentialsCheckPending());
        Activity next = jobs.start(AndroidWelcomeScreen.class);
        next.findViewById(R.id.welcome_btnlogin).performClick();
        jobs.signIn(jobs.start(AndroidLoginScreen.class));

        // Shown again (the plans were seen), accepted: setup and home follow and the server keeps
        // the acceptance
        terms = jobs.start(AndroidTermsOfServiceScreen.class);
        terms.findViewById(R.id.terms_accept).performClick();
        assertTrue(jobs.configuration.getTermsAndConditionsAccepted());
        jobs.start(AndroidSetupScreen.class).findViewById(R.id.setup_button).performClick();
        jobs.start(AndroidMainScreen.class);
        final Vector<String> wanted = new Vector<String>();
        wanted.add("accepted-terms-and-conditions");
        // The acceptance reaches the server in the background. The property is polled until the
        // server returns it, and one result is expected for the one name asked for.
        SignInJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return new PropertiesHandler(AppInitializer.i(jobs.app).getController()).getProperties(wanted).size() == 1;
            }
        });

        // The next start goes straight to home
        AppStart.startLauncher();
        // With the terms accepted, home must be the first screen after the launcher.
        jobs.start(AndroidMainScreen.class);
    }
}
