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
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.sync.BasicCredentials;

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
 * The account screen, opened from home, shows the server's quota; an edited name reaches the
 * server, an invalid e-mail address is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAccountSettingsScreenTest {

    @Rule
    public TemporaryFolder serverData = new TemporaryFolder();

    private SapiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = SapiServer.start(0, serverData.getRoot());
        server.addUser("anna", "secret1");
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        configuration.setSyncUrl(server.getBaseUrl() + "/sync");
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials("anna", "secret1", null));
        configuration.setCredentialsCheckPending(false);
        configuration.setIntroAlreadyShown(true);
        configuration.setSetupAlreadyShown(true);
        configuration.setTermsAndConditionsAccepted(true);
        configuration.save();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheQuotaSavesTheProfileAndRefusesAnInvalidEmail() throws Exception {
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        Robolectric.buildActivity(AndroidMainScreen.class, next(AndroidMainScreen.class)).setup();
        AppInitializer.i(app).getController().getDisplayManager().showScreen(Controller.ACCOUNT_SETTINGS_SCREEN_ID);
        final AndroidAccountSettingsScreen screen = Robolectric.buildActivity(AndroidAccountSettingsScreen.class,
                next(AndroidAccountSettingsScreen.class)).setup().get();

        // The server's quota (5 GB, nothing used)
        final TextView quota = (TextView) screen.findViewById(R.id.account_settings_quota_text);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return quota.getText().toString().contains("0 MB of 5 GB used");
            }
        });

        // A new name and e-mail reach the server
        final File db = new File(serverData.getRoot(), "db.json");
        ((EditText) screen.findViewById(R.id.account_settings_firstname)).setText("Annabel");
        ((EditText) screen.findViewById(R.id.account_settings_email)).setText("anna@example.org");
        ((Button) screen.findViewById(R.id.account_settings_save)).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String data = new String(Files.readAllBytes(db.toPath()), StandardCharsets.UTF_8);
                return data.contains("Annabel") && data.contains("anna@example.org");
            }
        });

        // An invalid address is refused and not sent
        ((EditText) screen.findViewById(R.id.account_settings_email)).setText("anna.example.org");
        ((Button) screen.findViewById(R.id.account_settings_save)).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppInitializer.i(app).getLocalization().getLanguage("accountsettings_invalid_email_address"),
                ShadowToast.getTextOfLatestToast());
        Thread.sleep(500);
        assertTrue(!new String(Files.readAllBytes(db.toPath()), StandardCharsets.UTF_8).contains("anna.example.org"));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private Intent next(Class<? extends Activity> expected) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Screens started on the way (by home) are passed over
        Intent intent;
        do {
            intent = Shadows.shadowOf(app).getNextStartedActivity();
            assertNotNull("no screen shown, expected " + expected.getSimpleName(), intent);
        } while (!expected.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }
}
