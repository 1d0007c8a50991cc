package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.platform.net.OkHttpConnectionAdapter;
import com.gallavio.util.ConnectionManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A build set up for OAuth2 (auth type 1, as the start makes it with -Dlaunch.authType=1): the
 * start shows the server's sign-in page, and the code that its form sends back on the redirect
 * URI signs the user in.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidOAuth2ScreenTest {

    @Rule
    public final SignInJobs jobs = new SignInJobs();

    @After
    public void tearDown() {
        // The connection factory is process-wide; clearing it keeps the URL rewrite from reaching
        // later tests.
        ConnectionManager.getInstance().setHttpConnectionFactory(null);
    }

    @Test
    public void theSignInPageFormSignsTheUserIn() throws Exception {
        jobs.configuration.setAuthType(1);
        jobs.configuration.save();
        // The OAuth2 addresses are on the default server, whose place the in-process server takes
        final String defaultServer = AppInitializer.i(jobs.app).getCustomization().getServerUriDefault();
        final String here = jobs.server.getBaseUrl() + "/";
        // Only the default-server prefix of a URL is swapped for the in-process server's base; the
        // rest of the URL is kept, and other URLs pass through unchanged.
        ConnectionManager.getInstance().setHttpConnectionFactory(() -> new OkHttpConnectionAdapter(jobs.app) {
            @Override
            public void open(String url) throws IOException {
                super.open(url.startsWith(defaultServer) ? here + url.substring(defaultServer.length()) : url);
            }
        });

        AppStart.startLauncher();
        jobs.start(AndroidIntroScreen.class).findViewById(R.id.intro_btncontinue).performClick();
        final AndroidOAuth2Screen screen = jobs.start(AndroidOAuth2Screen.class);
        WebView webView = (WebView) screen.findViewById(R.id.webview_page);
        // The web view does not fetch pages here, so the page is read from the same path on the
        // in-process server.
        URL page = new URL(here + shadowOf(webView).getLastLoadedUrl().substring(defaultServer.length()));
        String html = new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8);

        // The page's form, filled in and sent as the web view sends it; the redirect is not followed
        Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(html);
        assertTrue(html, form.find());
        // USER and PASSWORD are sent without URL encoding, so they must hold no characters that
        // need it.
        StringBuilder body = new StringBuilder("login=" + SignInJobs.USER + "&password=" + SignInJobs.PASSWORD);
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"/>").matcher(html);
        while (hidden.find()) {
            body.append('&').append(URLEncoder.encode(hidden.group(1), "UTF-8")).append('=')
                    .append(URLEncoder.encode(hidden.group(2), "UTF-8"));
        }
        // Resolved against the page URL, so a relative form action works too.
        HttpURLConnection post = (HttpURLConnection) new URL(page, form.group(1)).openConnection();
        // The redirect goes to the app's redirect URI, so it is not followed; its Location is
        // handed to the screen instead.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.setDoOutput(true);
        post.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());

        // The code comes back on the redirect URI, which the screen takes instead of loading it
        String redirect = post.getHeaderField("Location");
        // True means the screen takes the URL itself instead of loading it.
        assertTrue(redirect, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        // Signing in with the code runs in the background; the screen finishes once it is done.
        SignInJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertFalse(jobs.configuration.getCredentialsCheckPending());
        assertEquals(SignInJobs.USER, jobs.configuration.getUsername());
        // The email request screen is the one expected to start after sign-in.
        jobs.start(AndroidEmailRequestScreen.class);
    }
}
