/*
 * Opens a web page through the display manager from the welcome screen and checks that the web
 * view loads the exact URL. With the active network removed, the same request must leave the web
 * view screen finishing at once and start the generic error screen. That screen shows the
 * connection message.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.WebviewGenericError;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A page opened from the welcome screen, as the app opens its help, signup and upgrade pages:
 * it is loaded, and without network the web view error screen takes its place.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidWebViewScreenTest {

    @Rule
    public final SignInJobs jobs = new SignInJobs();

    @Test
    public void thePageIsOpenedAndWithoutNetworkTheErrorScreenIsShown() throws Exception {
        // The splash is built first so that the app's start-up runs before the intro and welcome
        // screens are reached.
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        ((Button) jobs.start(AndroidIntroScreen.class).findViewById(com.digicel.space.R.id.intro_btncontinue))
                .performClick();
        Screen welcome = (Screen) jobs.start(AndroidWelcomeScreen.class);
        DisplayManager displayManager = AppInitializer.i(jobs.app).getController().getDisplayManager();
        // The server's root page, so the URL is one the test server answers.
        String url = jobs.server.getBaseUrl() + "/";

        displayManager.loadBrowser(welcome, url);
        AndroidWebViewScreen page = jobs.start(AndroidWebViewScreen.class);
        WebView webView = (WebView) page.findViewById(com.digicel.space.R.id.webview_page);
        // The shadow records the last URL loaded, so this checks the screen passed the URL through
        // unchanged.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        ConnectivityManager cm = (ConnectivityManager) jobs.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to anything that asks the
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);
        displayManager.loadBrowser(welcome, url);
        page = jobs.start(AndroidWebViewScreen.class);
        // Offline, the web view screen must finish itself instead of loading the page.
        assertTrue(page.isFinishing());
        WebviewGenericError error = jobs.start(WebviewGenericError.class);
        // The error text must be the check-your-connection string, compared with the resource as
        // the error screen resolves it.
        assertEquals(error.getString(com.gallavio.androidsync.R.string.webview_error_message_check_your_connection),
                ((TextView) error.findViewById(com.gallavio.androidsync.R.id.webview_textview_message)).getText());
    }
}
