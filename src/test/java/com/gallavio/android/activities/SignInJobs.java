package com.gallavio.android.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.Button;
import android.widget.EditText;

import com.digicel.space.R;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.android.source.pim.calendar.EventSyncSourceTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.server.SapiServer;

/**
 * What the tests of the sign-in screens share: the stand-in server with one user, the app pointed
 * at it, and the walk a user takes from the launcher through the login.
 */
class SignInJobs {

    static final String USER = "sara";
    static final String PASSWORD = "secret9";

    final SapiServer server;
    final Application app;
    final AndroidConfiguration configuration;

    SignInJobs(File serverData) throws Exception {
        // The device's calendar, where the login creates the app's calendar
        Robolectric.setupContentProvider(EventSyncSourceTest.FakeCalendarProvider.class, CalendarContract.AUTHORITY);
        server = SapiServer.start(0, serverData);
        server.addUser(USER, PASSWORD);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        configuration = AppInitializer.i(app).getConfiguration();
        configuration.setSyncUrl(server.getBaseUrl() + "/");
        configuration.save();
    }

    /**
     * Launcher, intro, welcome, the login with the user's password, then the email request that
     * follows a first login.
     */
    void walkToLoginAndSignIn() throws Exception {
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        if (!configuration.isIntroAlreadyShown()) {
            Activity intro = start(AndroidIntroScreen.class);
            ((Button) intro.findViewById(R.id.intro_btncontinue)).performClick();
        }
        Activity welcome = start(AndroidWelcomeScreen.class);
        ((Button) welcome.findViewById(R.id.welcome_btnlogin)).performClick();
        signIn(start(AndroidLoginScreen.class));
        // The new account has no email yet: it is asked for and stored before going on
        final Activity email = start(AndroidEmailRequestScreen.class);
        ((EditText) email.findViewById(R.id.email_request_email)).setText(USER + "@example.com");
        email.findViewById(R.id.email_request_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return email.isFinishing();
            }
        });
        assertEquals(USER + "@example.com", configuration.getEmail());
    }

    void signIn(final Activity login) throws Exception {
        ((EditText) login.findViewById(R.id.login_txtusername)).setText(USER);
        ((EditText) login.findViewById(R.id.login_txtpassword)).setText(PASSWORD);
        ((Button) login.findViewById(R.id.login_btnlogin)).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }

    /** Runs the main looper, checks the next activity started is of the given class and builds it. */
    <T extends Activity> T start(Class<T> expected) {
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen shown, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
