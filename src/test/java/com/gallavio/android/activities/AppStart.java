package com.gallavio.android.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.digicel.space.R;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.Launch;
import com.gallavio.android.runtime.permissions.PermissionUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.server.SapiServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the start of the app as a user would, through the real Application (built by Robolectric
 * from the manifest), the launcher and the screens the display manager opens, against the
 * stand-in server started in-process with the account alice/secret.
 */
public final class AppStart {

    /**
     * There are no instances; every helper is static.
     */
    private AppStart() {
    }

    /**
     * Starts the server in the given folder and points the app at it, on a phone with the
     * permissions and the providers the start registers.
     */
    public static SapiServer startServer(File dir) throws Exception {
        SapiServer server = SapiServer.start(0, dir);
        // This is the account the sign-in flow uses.
        server.addUser("alice", "secret");
        Application app = RuntimeEnvironment.getApplication();
        // The required permissions are granted in advance, so the start never stops to ask for
        // them.
        shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        Launch.registerPhoneProviders();
        AndroidConfiguration configuration = AppInitializer.i(app).getConfiguration();
        // The sync URL is the base URL plus "/", and it is saved so that every later read of the
        // configuration points at this server.
        configuration.setSyncUrl(server.getBaseUrl() + "/");
        configuration.save();
        return server;
    }

    /** Starts the launcher, as the phone's launcher does. */
    public static void startLauncher() {
        // setup() takes the splash screen through create, start and resume; the intent it starts
        // is left for next() to pick up.
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
    }

    /** Launcher, intro, welcome: returns the login screen they lead to. */
    public static AndroidLoginScreen walkToLogin() {
        startLauncher();
        // Each screen is built from the intent the previous one started, so next() must be called
        // in the order the app opens screens.
        Activity intro = next(AndroidIntroScreen.class);
        ((Button) intro.findViewById(R.id.intro_btncontinue)).performClick();
        Activity welcome = next(AndroidWelcomeScreen.class);
        ((Button) welcome.findViewById(R.id.welcome_btnlogin)).performClick();
        return (AndroidLoginScreen) next(AndroidLoginScreen.class);
    }

    /**
     * Fills in the login form and presses the button without waiting for the result.
     */
    public static void submit(AndroidLoginScreen login, String username, String password) {
        ((EditText) login.findViewById(R.id.login_txtusername)).setText(username);
        ((EditText) login.findViewById(R.id.login_txtpassword)).setText(password);
        ((Button) login.findViewById(R.id.login_btnlogin)).performClick();
    }

    /** Runs the main looper, checks the next activity started is of the given class and builds it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> expected) {
        // The looper is run first so that the posted work starting the next screen has recorded
        // its intent.
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen shown, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The activity is built from the started intent so its extras are kept, and setup() brings
        // it to resumed.
        return (T) Robolectric.buildActivity(expected, intent).setup().get();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition has 20 seconds (20000 ms); a condition that never holds fails with "timed
        // out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs pending main-thread work, and the 50 ms sleep lets background
            // threads move on.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
