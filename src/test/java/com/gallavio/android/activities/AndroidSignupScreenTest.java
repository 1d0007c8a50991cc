package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.BasicCredentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubs.server.SapiServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidSignupScreenTest {

    private SapiServer server;
    private Configuration configuration;

    @Before
    public void startServer() throws Exception {
        File dir = Files.createTempDirectory("signup-server").toFile();
        server = SapiServer.start(0, dir);
        Application app = RuntimeEnvironment.getApplication();
        configuration = AppInitializer.i(app).getConfiguration();
        configuration.setSyncUrl(server.getBaseUrl() + "/sync");
        configuration.save();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aNewUserSignsUpAndCanLogInWhileATakenNameIsRefused() throws Exception {
        final AndroidSignupScreen screen = Robolectric.buildActivity(AndroidSignupScreen.class).setup().get();

        // No password: refused on the screen, nothing is sent or stored
        ShadowToast.reset();
        signup(screen, "anna", "");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppInitializer.i(RuntimeEnvironment.getApplication()).getLocalization()
                .getLanguage("signup_missing_credentials"), ShadowToast.getTextOfLatestToast());
        assertNotEquals("anna", credentials().getUsername());

        signup(screen, "anna", "secret1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "anna".equals(credentials().getUsername());
            }
        });
        assertEquals("secret1", credentials().getPassword());
        // The stored credentials open a session on the server
        new SapiHandler(configuration, configuration.getCredentialsProvider()).login();

        // The same name again: the server refuses, the stored credentials stay as they were
        signup(screen, "anna", "other");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(R.id.signup_button).isEnabled();
            }
        });
        assertEquals("secret1", credentials().getPassword());
    }

    private BasicCredentials credentials() {
        return configuration.getCredentialsProvider().getBasicCredentials();
    }

    private static void signup(AndroidSignupScreen screen, String username, String password) {
        ((EditText) screen.findViewById(R.id.signup_username)).setText(username);
        ((EditText) screen.findViewById(R.id.signup_password)).setText(password);
        assertTrue(screen.findViewById(R.id.signup_button).performClick());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
