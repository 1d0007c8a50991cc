package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidSourceThumbnailsViewController;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.BasicCredentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.SapiServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidMainScreenTest {

    private SapiServer server;

    @Before
    public void startServer() throws Exception {
        File dir = Files.createTempDirectory("home-server").toFile();
        server = SapiServer.start(0, dir);
        server.addUser("anna", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theLauncherOfALoggedInUserOpensHomeWithABarForEverySource() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        configuration.setSyncUrl(server.getBaseUrl() + "/sync");
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials("anna", "secret1", null));
        configuration.setCredentialsCheckPending(false);
        configuration.setIntroAlreadyShown(true);
        configuration.setSetupAlreadyShown(true);
        configuration.setTermsAndConditionsAccepted(true);
        configuration.save();

        // The launcher sends a logged-in user to home
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AndroidMainScreen.class.getName(), next.getComponent().getClassName());

        AndroidMainScreen home = Robolectric.buildActivity(AndroidMainScreen.class, next).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The all-sources tab shows one titled bar per source that has one, in the order set
        Controller controller = AppInitializer.i(app).getController();
        List<String> expected = new ArrayList<String>();
        for (int id : controller.getCustomization().getSourcesOrder()) {
            SourcePlugin source = controller.getSourcePluginManager().getSourcePlugin(id);
            if (source != null && source.hasSourceBarView()) {
                expected.add(new AndroidSourceThumbnailsViewController(source, controller).getTitle());
            }
        }
        assertTrue(expected.size() > 1);

        Fragment allSources = home.getSupportFragmentManager()
                .findFragmentByTag(AllSourcesSummaryFragment.class.getCanonicalName());
        assertNotNull(allSources);
        List<String> shown = new ArrayList<String>();
        collectBarTitles(allSources.getView(), shown);
        assertEquals(expected, shown);
        assertTrue(controller.getMainScreenController().getCurrentTab() == allSources);
    }

    private static void collectBarTitles(View view, List<String> titles) {
        if (view.getId() == R.id.bucketseparator_lbltitle) {
            titles.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectBarTitles(group.getChildAt(i), titles);
            }
        }
    }
}
