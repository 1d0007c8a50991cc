package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.widget.Button;
import android.widget.EditText;

import com.digicel.space.R;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AppInitializer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubs.server.SapiServer;

/**
 * What the tests of the sign-in screens share: the stand-in server with one user, the app pointed
 * at it, and the walk a user takes from the launcher through the login.
 */
class SignInJobs extends ExternalResource {

    static final String USER = "alice";
    static final String PASSWORD = "secret";

    SapiServer server;
    Application app;
    AndroidConfiguration configuration;

    @Override
    protected void before() throws Exception {
        // Unlike the other jobs, no user is added here.
        server = AppStart.startServer(Files.createTempDirectory("sign-in-server").toFile());
        // The test's own application, not one signed in beforehand: the walk signs in through the
        // screens.
        app = RuntimeEnvironment.getApplication();
        configuration = AppInitializer.i(app).getConfiguration();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Launcher, intro, welcome, the login with the user's password, then the email request that
     * follows a first login.
     */
    void walkToLoginAndSignIn() throws Exception {
        AppStart.startLauncher();
        // The intro shows only until it has been seen once.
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
        // The email screen finishing means the address has been sent.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return email.isFinishing();
            }
        });
        // The address is stored in the configuration.
        assertEquals(USER + "@example.com", configuration.getEmail());
    }

    void signIn(final Activity login) throws Exception {
        // Returns once the login screen finishes, which means the login went through.
        AppStart.submit((AndroidLoginScreen) login, USER, PASSWORD);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }

    /** Runs the main looper, checks the next activity started is of the given class and builds it. */
    <T extends Activity> T start(Class<T> expected) {
        return AppStart.next(expected);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        AppStart.waitFor(condition);
    }
}
