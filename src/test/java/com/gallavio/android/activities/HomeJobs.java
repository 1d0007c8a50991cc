package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.android.services.AutoSyncService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubs.server.SapiServer;

/**
 * The steps the home screen jobs share: the stand-in server with one user holding items, the
 * app pointed at it and logged in through its configuration, home opened through the launcher
 * and refreshed with its refresh action, as a user does.
 */
class HomeJobs extends ExternalResource {

    static final String USER = "hugo";
    static final String PASSWORD = "secret3";

    SapiServer server;
    Application app;
    Controller controller;
    AndroidMainScreen home;
    /** Home's life cycle, to send it to the background while another screen shows. */
    ActivityController<AndroidMainScreen> homeLife;
    private AutoSyncService service;
    /** When set, the id and name of the device the SAPI calls come from. */
    String[] device;

    @Override
    protected void before() throws Exception {
        server = SapiServer.start(0, Files.createTempDirectory("home-jobs-server").toFile());
        server.addUser(USER, PASSWORD);
        app = UploadTestSupport.signIn(server, USER, PASSWORD);
        controller = AppInitializer.i(app).getController();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The launcher sends the logged-in user to home, which is built. */
    AndroidMainScreen openHome() {
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AndroidMainScreen.class.getName(), next.getComponent().getClassName());
        homeLife = Robolectric.buildActivity(AndroidMainScreen.class, next).setup();
        home = homeLife.get();
        idle();
        return home;
    }

    /**
     * Taps the refresh action of home and runs the refresh service it starts, until every source
     * holds the given number of items (pictures, videos, files, music).
     */
    void refresh(final int... counts) throws Exception {
        // What the app started before (e.g. the push of local changes) runs to its end first: a
        // refresh asked on home while another runs is ignored
        runServices();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !controller.getRefreshTrigger().isRefreshInProgress();
            }
        });
        Shadows.shadowOf(home).clickMenuItem(R.id.menuid_mainscreen_refresh);
        if (runServices() == 0) {
            fail("the refresh started no sync");
        }
        final int[] ids = {16, 128, 256, 512};
        final int[] found = new int[ids.length];
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    boolean all = true;
                    for (int i = 0; i < ids.length; i++) {
                        found[i] = count(plugin(ids[i]));
                        all &= found[i] == counts[i];
                    }
                    return all && !controller.getMainScreenController().isSynchronizing();
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("refresh: items " + java.util.Arrays.toString(found) + ", expected "
                    + java.util.Arrays.toString(counts));
        }
        idle();
    }

    /** Runs the commands sent to the sync service (one instance, as Android does). */
    int runServices() {
        int n = 0;
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (AutoSyncService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildService(AutoSyncService.class, intent).create().get();
                }
                service.onStartCommand(intent, 0, ++n);
            }
        }
        return n;
    }

    /** The strip of home's Music bar, laid out as the screen shows it once it holds the given tracks. */
    RecyclerView musicStrip(final int tracks) throws Exception {
        View tab = home.getSupportFragmentManager()
                .findFragmentByTag(AllSourcesSummaryFragment.class.getCanonicalName()).getView();
        for (final RecyclerView strip : HomeJobs.<RecyclerView>find(tab, R.id.thumbnailscontainer_recyclerview)) {
            View bar = (View) strip.getParent();
            if ("Music".equals(HomeJobs.<TextView>find(bar, R.id.bucketseparator_lbltitle).get(0).getText().toString())) {
                waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        strip.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
                        strip.layout(0, 0, 1080, 400);
                        return strip.getChildCount() == tracks;
                    }
                });
                return strip;
            }
        }
        throw new AssertionError("no Music bar on home");
    }

    SourcePlugin plugin(int id) {
        return controller.getSourcePluginManager().getSourcePlugin(id);
    }

    static int count(SourcePlugin plugin) throws Exception {
        Table metadata = plugin.getMetadataTable();
        metadata.open();
        try {
            return metadata.query().getCount();
        } finally {
            metadata.close();
        }
    }

    /** Puts an item of the given date on the server (metadata, then content); returns its id. */
    String putOnServer(String type, String name, String mime, byte[] content, long date) throws Exception {
        return calls().put(type, name, mime, content, date);
    }

    void deleteOnServer(String type, String tag, String id) throws Exception {
        call("/sapi/media/" + type + "?action=delete",
                ("{\"data\":{\"" + tag + "\":[\"" + id + "\"]}}").getBytes(StandardCharsets.UTF_8));
    }

    /** A SAPI call as the user, with Basic credentials; returns the reply. */
    String call(String path, byte[] body) throws Exception {
        return new String(calls().call(path, body), StandardCharsets.UTF_8);
    }

    private ServerCalls calls() {
        ServerCalls calls = new ServerCalls(server, USER, PASSWORD);
        calls.device = device;
        return calls;
    }

    static byte[] jpeg(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The views under the given one with the given id, in layout order. */
    static <T extends View> List<T> find(View view, int id, List<T> found) {
        if (view.getId() == id) {
            @SuppressWarnings("unchecked")
            T t = (T) view;
            found.add(t);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), id, found);
            }
        }
        return found;
    }

    /** Taps the drawer entry of the given id: a source's plugin id or a link's menu id. */
    static void tapDrawer(AndroidMainScreen home, int id) {
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.navigation_list_listview);
        list.performItemClick(null, list.getFlatListPosition(
                ExpandableListView.getPackedPositionForGroup(groupOf(list, id))), id);
        idle();
    }

    static int groupOf(ExpandableListView list, int id) {
        List<Long> ids = new ArrayList<Long>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            ids.add(list.getExpandableListAdapter().getGroupId(g));
        }
        int group = ids.indexOf((long) id);
        assertTrue("no drawer item for " + id + " in " + ids, group >= 0);
        return group;
    }

    static <T extends View> List<T> find(View view, int id) {
        return find(view, id, new ArrayList<T>());
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 800; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
