package com.gallavio.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.client.ui.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.CalendarProvider;
import stubs.host.ContactsProvider;
import stubs.host.MediaStoreProvider;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host: the manifest's Application, then
 * the launcher activity, following the screens the app flow opens, and prints the screen shown and
 * its text. The runtime permissions are taken as granted, and the phone's calendar, address book
 * and media store are the stand-ins of stubs/host. The server is the sync URL of the
 * configuration, or the one given with -Dlaunch.syncUrl=URL. -Dlaunch.authType=1 starts it as a
 * build set up for OAuth2 sign-in (0, user name and password, is the customization's default).
 * Run: mvn test -Dtest=Launch -Dlaunch.syncUrl=http://localhost:PORT/
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so no permission request stops the flow before its screens.
        shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        // Registered before the first activity starts, so the app's first queries find them.
        registerPhoneProviders();
        String syncUrl = System.getProperty("launch.syncUrl");
        if (syncUrl != null && syncUrl.length() > 0) {
            // Saved before the splash screen starts, so the stored configuration carries the URL
            // too.
            AppInitializer.i(app).getConfiguration().setSyncUrl(syncUrl);
            AppInitializer.i(app).getConfiguration().save();
        }
        String authType = System.getProperty("launch.authType");
        if (authType != null && authType.length() > 0) {
            // A value that is not an integer throws NumberFormatException and stops the launch.
            AppInitializer.i(app).getConfiguration().setAuthType(Integer.parseInt(authType));
            AppInitializer.i(app).getConfiguration().save();
        }
        System.out.println("Server: " + AppInitializer.i(app).getConfiguration().getSyncUrl());

        // setup() takes the activity through create, start and resume. Idling the main looper runs
        // what it posted.
        Activity shown = Robolectric.buildActivity(AndroidSplashScreen.class).setup().get();
        shadowOf(getMainLooper()).idle();
        Intent next;
        // Each screen the previous one started is built with its own intent, so its extras reach
        // it. The loop ends only when a screen starts no other.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            Class<? extends Activity> screenClass;
            try {
                // Only explicit intents can be followed; an implicit one has no component.
                screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shown = Robolectric.buildActivity(screenClass, next).setup().get();
            shadowOf(getMainLooper()).idle();
        }

        // The screen id is printed only for activities that are a Screen.
        System.out.println("Screen shown: " + shown.getClass().getSimpleName()
                + (shown instanceof Screen ? " (screen id " + ((Screen) shown).getScreenId() + ")" : ""));
        StringBuilder text = new StringBuilder();
        collectText(shown.getWindow().getDecorView(), text);
        System.out.print(text);
        // The latest toast of the whole run, from any screen.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Registers the phone's calendar, address book and media store, which Robolectric has not. */
    public static void registerPhoneProviders() {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private static void collectText(View view, StringBuilder text) {
        // Hidden and gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty text view shows its hint instead.
            CharSequence s = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (s != null && s.length() > 0) {
                text.append("  ").append(s).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
