/*
 * Drives the app end to end under Robolectric against a local SapiServer that holds one user.
 * setUp gives the server a fresh data folder, points the saved configuration at it and marks the
 * intro as shown. The single test then walks from the splash screen through login, plan, terms and
 * setup to home, and opens the account screen there. Screens are built by hand: next takes Intents
 * from the application's queue of started activities, skipping any started along the way, and show
 * builds the matched activity. waitFor polls a condition while draining the main looper, because
 * server replies arrive asynchronously.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.Launch;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubs.server.SapiServer;

/**
 * The account screen, opened from home after the login, shows the server's quota and the profile
 * the server holds; an edited name reaches the server, an invalid e-mail address is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAccountSettingsScreenTest {

    /**
     * JUnit creates and deletes this folder around each test, so every run starts with empty
     * server data; the test later reads db.json from it to see what the server stored.
     */
    @Rule
    public TemporaryFolder serverData = new TemporaryFolder();

    private SapiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Rooting the server's data in the temporary folder makes the db.json checks below see
        // only this run's writes.
        server = SapiServer.start(0, serverData.getRoot());
        server.addUser("anna", "secret1");
        app = RuntimeEnvironment.getApplication();
        // Grants every permission in REQUIRED_PERMISSIONS to the shadow application, so the
        // screens' permission checks find them granted.
        Shadows.shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        // The phone's calendar, where the login creates the app's calendar
        Launch.registerPhoneProviders();
        // The configuration is saved before any screen is built, so the splash screen already
        // reads the local server's sync URL.
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        configuration.setSyncUrl(server.getBaseUrl() + "/sync");
        configuration.setIntroAlreadyShown(true);
        configuration.save();
    }

    @After
    public void tearDown() {
        // Runs after every test, also a failed one, so the server never outlives its test.
        server.stop();
    }

    @Test
    public void showsTheQuotaSavesTheProfileAndRefusesAnInvalidEmail() throws Exception {
        // The profile the server holds (entered elsewhere), then the user signs in
        String profile = "{\"data\":{\"user\":{\"generic\":{\"firstname\":\"Anna\",\"lastname\":\"Berg\","
                + "\"useremail\":\"anna@example.net\"}}}}";
        // The profile is written to the server as anna before any login, so the names the screen
        // later shows can only have come from the server.
        new ServerCalls(server, "anna", "secret1").text("/sapi/profile/generic?action=update", profile);
        // Only the splash screen is built from scratch; every later screen is built from the
        // Intent its predecessor started.
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        show(AndroidWelcomeScreen.class).findViewById(R.id.welcome_btnlogin).performClick();
        final Activity login = show(AndroidLoginScreen.class);
        ((EditText) login.findViewById(R.id.login_txtusername)).setText("anna");
        ((EditText) login.findViewById(R.id.login_txtpassword)).setText("secret1");
        login.findViewById(R.id.login_btnlogin).performClick();
        // The login answers asynchronously; waiting for its screen to finish lets it start the
        // plan chooser before next looks for it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        show(AndroidChooseSubscriptionScreen.class).findViewById(R.id.subscription_continue).performClick();
        show(AndroidTermsOfServiceScreen.class).findViewById(R.id.terms_accept).performClick();
        show(AndroidSetupScreen.class).findViewById(R.id.setup_button).performClick();
        show(AndroidMainScreen.class);
        // The account screen is opened through the display manager, as the app's own navigation
        // does; the Intent this starts is the one next picks up below.
        AppInitializer.i(app).getController().getDisplayManager().showScreen(Controller.ACCOUNT_SETTINGS_SCREEN_ID);
        final AndroidAccountSettingsScreen screen = Robolectric.buildActivity(AndroidAccountSettingsScreen.class,
                next(AndroidAccountSettingsScreen.class)).setup().get();

        // The server's quota (5 GB, nothing used)
        final TextView quota = (TextView) screen.findViewById(R.id.account_settings_quota_text);
        // The quota label fills in after the server answers; the loop ends once it reads "0 MB of
        // 5 GB used", or fails after 20 seconds.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return quota.getText().toString().contains("0 MB of 5 GB used");
            }
        });

        // The profile the server holds
        assertEquals("Anna", ((EditText) screen.findViewById(R.id.account_settings_firstname)).getText().toString());
        assertEquals("Berg", ((EditText) screen.findViewById(R.id.account_settings_lastname)).getText().toString());
        assertEquals("anna@example.net",
                ((EditText) screen.findViewById(R.id.account_settings_email)).getText().toString());

        // A new name and e-mail reach the server
        final File db = new File(serverData.getRoot(), "db.json");
        ((EditText) screen.findViewById(R.id.account_settings_firstname)).setText("Annabel");
        ((EditText) screen.findViewById(R.id.account_settings_email)).setText("anna@example.org");
        ((Button) screen.findViewById(R.id.account_settings_save)).performClick();
        // Success is judged by the server's stored data: db.json is read again on each poll until
        // it holds both the new first name and the new address.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String data = new String(Files.readAllBytes(db.toPath()), StandardCharsets.UTF_8);
                return data.contains("Annabel") && data.contains("anna@example.org");
            }
        });

        // An invalid address is refused and not sent
        ((EditText) screen.findViewById(R.id.account_settings_email)).setText("anna.example.org");
        ((Button) screen.findViewById(R.id.account_settings_save)).performClick();
        // Draining the main looper lets the queued toast be shown before its text is compared with
        // the localized invalid-address message.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppInitializer.i(app).getLocalization().getLanguage("accountsettings_invalid_email_address"),
                ShadowToast.getTextOfLatestToast());
        // The half-second pause gives a wrongly started save time to reach db.json, so the check
        // below cannot pass just by running too early.
        Thread.sleep(500);
        assertTrue(!new String(Files.readAllBytes(db.toPath()), StandardCharsets.UTF_8).contains("anna.example.org"));
    }

    /**
     * Polls every 50 ms for up to 20 seconds, idling the main looper between tries so posted UI
     * work runs. A condition that is already true returns at once, and an exception thrown by the
     * condition ends the wait with that exception.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Builds the activity from the Intent that next finds and takes it through setup, as the
     * system would have launched it.
     */
    private Activity show(Class<? extends Activity> expected) {
        return Robolectric.buildActivity(expected, next(expected)).setup().get();
    }

    /**
     * Takes started Intents in order until one targets the expected class. The ones passed over
     * are consumed and listed in the failure message, for example " AndroidMainScreen" when the
     * queue runs dry first.
     */
    private Intent next(Class<? extends Activity> expected) {
        // Idling first lets pending main-thread work start its activities before the queue is
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Screens started on the way (by home) are passed over
        Intent intent;
        String passed = "";
        do {
            intent = Shadows.shadowOf(app).getNextStartedActivity();
            assertNotNull("no screen shown, expected " + expected.getSimpleName() + ", shown:" + passed, intent);
            passed += " " + intent.getComponent().getShortClassName();
        } while (!expected.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }
}
