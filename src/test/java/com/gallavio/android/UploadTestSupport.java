package com.gallavio.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.SapiServer;

/**
 * A rule with what the tests of a signed-in app share (uploads, settings, account): the stand-in
 * server with a user, the app started by its launcher for that logged-in user, the services the
 * app starts run as Android would run them, and the look for an uploaded content on the server.
 */
public class UploadTestSupport extends ExternalResource {

    /**
     * Stored in the configuration before the splash screen starts, so the app starts with the
     * status each test picks here.
     */
    private final int bandwidthSaverStatus;
    public SapiServer server;
    public File serverDir;
    public Application app;
    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();

    public UploadTestSupport(int bandwidthSaverStatus) {
        this.bandwidthSaverStatus = bandwidthSaverStatus;
    }

    @Override
    protected void before() throws Exception {
        // The server keeps its data in this folder; hasContent looks for uploads in its "content"
        // folder.
        serverDir = Files.createTempDirectory("upload-server").toFile();
        // The app's sync URL is built from getBaseUrl, so it follows whatever port the server
        // takes.
        server = SapiServer.start(0, serverDir);
        server.addUser("anna", "secret1");
        app = signIn(server, "anna", "secret1");
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        // Set after signIn and saved again before the splash screen is built, so the launcher
        // already reads it.
        configuration.setBandwidthSaverStatus(bandwidthSaverStatus);
        configuration.save();
        // The splash screen runs the app's start as its launcher would; the screens and services
        // it starts stay queued for start() and idle().
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
    }

    /**
     * Points the app at the server with the user signed in and the first-login screens done, as
     * the sign-in flow leaves it; returns the app.
     */
    public static Application signIn(SapiServer server, String user, String password) {
        // A device's shared storage is mounted (Robolectric's starts out removed)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any screen is built, so the app's permission checks pass from the start.
        Shadows.shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        Launch.registerPhoneProviders();
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        configuration.setSyncUrl(server.getBaseUrl() + "/sync");
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials(user, password, null));
        // These flags mark each first-login step as done, so the launcher goes on to home.
        configuration.setCredentialsCheckPending(false);
        configuration.setIntroAlreadyShown(true);
        configuration.setSetupAlreadyShown(true);
        configuration.setTermsAndConditionsAccepted(true);
        configuration.save();
        return app;
    }

    @Override
    protected void after() {
        // Destroyed before the server stops, so their teardown still finds it running.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.stop();
    }

    /** Runs the main looper and the commands sent to the app's services meanwhile. */
    @SuppressWarnings("unchecked")
    public void idle() throws Exception {
        // Runs the main thread's queue first, since that may start further services.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // A command may start more services or post to the main looper, so the loop ends only when
        // no started service is left.
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            // One controller per service class: a later intent reaches the same instance as a new
            // command, as Android keeps a started service alive.
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            // Every command gets flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next activity of the given class that the app started, built and shown. */
    public <T extends Activity> T start(Class<T> expected) throws Exception {
        // Lets the activity started by the last action reach the queue.
        idle();
        Intent intent;
        // Started activities of other classes are taken off the queue and dropped.
        while ((intent = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
            if (expected.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildActivity(expected, intent).setup().get();
            }
        }
        // Reached only when the queue ran out, so intent is null and this always fails, naming the
        // class; the return never runs.
        assertNotNull("no " + expected.getSimpleName() + " shown", intent);
        return null;
    }

    /** Writes a file in a folder of the device's shared storage. */
    public File deviceFile(String folder, String name, byte[] content) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        // mkdirs gives false for a folder that already exists, hence isDirectory first.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Opens the selective upload screen of the pictures as home does, and selects all it offers
     * once its scan has listed them.
     */
    public AndroidSelectiveUploadScreen selectAllPictures() throws Exception {
        Controller controller = AppInitializer.i(app).getController();
        controller.getDisplayManager().showScreen(Controller.SELECTIVE_UPLOAD_SCREEN_ID,
                controller.getSourcePluginManager().getSourcePlugin(16));
        final AndroidSelectiveUploadScreen screen = start(AndroidSelectiveUploadScreen.class);
        // The scan lists items over time: select-all is retried until something is selected, since
        // on an empty list it selects nothing.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                screen.getController().selectAllItems();
                return screen.getController().areSomeItemsFromScreenSelected();
            }
        });
        return screen;
    }

    public boolean hasContent(byte[] content) throws Exception {
        // listFiles gives null while the folder does not exist, as before the first upload.
        File[] uploaded = new File(serverDir, "content").listFiles();
        if (uploaded != null) {
            for (File f : uploaded) {
                // The length is compared first, so only files of the right size are read.
                if (f.isFile() && f.length() == content.length
                        && Arrays.equals(content, Files.readAllBytes(f.toPath()))) {
                    return true;
                }
            }
        }
        return false;
    }

    public void waitFor(Callable<Boolean> condition) throws Exception {
        // Sixty seconds; fail throws, so the loop never runs past the deadline.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Services and the main looper run between checks, so conditions that depend on them
            // can change.
            idle();
            Thread.sleep(50);
        }
    }

    /** Makes the device's active network Wi-Fi or mobile data (ConnectivityManager.TYPE_*). */
    public static void setNetwork(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The other type is marked disconnected, so only the chosen one is available.
        int other = type == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        NetworkInfo active = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, other, 0, true,
                NetworkInfo.State.DISCONNECTED);
        Shadows.shadowOf(cm).setNetworkInfo(type, active);
        Shadows.shadowOf(cm).setNetworkInfo(other, off);
        Shadows.shadowOf(cm).setActiveNetworkInfo(active);
    }

    /** Counts, from now on, the refreshes that end (RefreshMessage END on the bus). */
    public static AtomicInteger countRefreshEnds() {
        final AtomicInteger ended = new AtomicInteger();
        BusService.registerMessageHandler(RefreshMessage.class, new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                if (((RefreshMessage) message).getCode() == RefreshMessage.END) {
                    ended.incrementAndGet();
                }
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        });
        return ended;
    }

    /**
     * On mobile data under "Wi-Fi only", once what the app started has ended, runs the user's
     * action and checks that its upload waits: the refresh it starts ends with the content not on
     * the server, which gets it when the device connects to Wi-Fi.
     */
    public void uploadWaitsForWiFi(Callable<?> action, byte[] content) throws Exception {
        setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        final Controller controller = AppInitializer.i(app).getController();
        // Refreshes still running from startup end first, so the END counted later belongs to the
        // action.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !controller.getRefreshTrigger().isRefreshInProgress();
            }
        });
        // Counts only from here, so earlier refreshes do not count.
        final AtomicInteger ended = countRefreshEnds();
        action.call();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ended.get() > 0 && !controller.getRefreshTrigger().isRefreshInProgress();
            }
        });
        // A late upload gets time to reach the server before the check that it did not.
        Thread.sleep(2000);
        idle();
        assertFalse(hasContent(content));
        setNetwork(app, ConnectivityManager.TYPE_WIFI);
        // Setting the shadow's network sends no broadcast, so the change is announced by hand.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForContent(content);
    }

    public void waitForContent(final byte[] content) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return hasContent(content);
            }
        });
    }
}
