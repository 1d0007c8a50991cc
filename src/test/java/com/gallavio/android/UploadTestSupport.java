package com.gallavio.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.sync.BasicCredentials;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.SapiServer;

/**
 * A rule with what the tests of a signed-in app share (uploads, settings, account): the stand-in
 * server with a user, the app started by its launcher for that logged-in user, the services the
 * app starts run as Android would run them, and the look for an uploaded content on the server.
 */
public class UploadTestSupport extends ExternalResource {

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
        serverDir = Files.createTempDirectory("upload-server").toFile();
        server = SapiServer.start(0, serverDir);
        server.addUser("anna", "secret1");
        app = signIn(server, "anna", "secret1");
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        configuration.setBandwidthSaverStatus(bandwidthSaverStatus);
        configuration.save();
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
        Shadows.shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        Launch.registerPhoneProviders();
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        configuration.setSyncUrl(server.getBaseUrl() + "/sync");
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials(user, password, null));
        configuration.setCredentialsCheckPending(false);
        configuration.setIntroAlreadyShown(true);
        configuration.setSetupAlreadyShown(true);
        configuration.setTermsAndConditionsAccepted(true);
        configuration.save();
        return app;
    }

    @Override
    protected void after() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.stop();
    }

    /** Runs the main looper and the commands sent to the app's services meanwhile. */
    @SuppressWarnings("unchecked")
    public void idle() throws Exception {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next activity of the given class that the app started, built and shown. */
    public <T extends Activity> T start(Class<T> expected) throws Exception {
        idle();
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
            if (expected.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildActivity(expected, intent).setup().get();
            }
        }
        assertNotNull("no " + expected.getSimpleName() + " shown", intent);
        return null;
    }

    /** Writes a file in a folder of the device's shared storage. */
    public File deviceFile(String folder, String name, byte[] content) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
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
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                screen.getController().selectAllItems();
                return screen.getController().areSomeItemsFromScreenSelected();
            }
        });
        return screen;
    }

    public boolean hasContent(byte[] content) throws Exception {
        File[] uploaded = new File(serverDir, "content").listFiles();
        if (uploaded != null) {
            for (File f : uploaded) {
                if (f.isFile() && f.length() == content.length
                        && Arrays.equals(content, Files.readAllBytes(f.toPath()))) {
                    return true;
                }
            }
        }
        return false;
    }

    public void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(50);
        }
    }

    public void waitForContent(final byte[] content) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return hasContent(content);
            }
        });
    }
}
