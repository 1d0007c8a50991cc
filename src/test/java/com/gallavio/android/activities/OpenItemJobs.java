package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.android.controller.AndroidFullSourceQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Previewer;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import stubs.server.SapiServer;

/**
 * The steps the item viewer jobs share: the stand-in server with one user, the app pointed at
 * it and logged in through the configuration, items put on the server through its HTTP API and
 * brought down by a refresh, and an item opened the way the thumbnails open it.
 */
class OpenItemJobs extends ExternalResource {

    static final String USER = "olga";
    static final String PASSWORD = "secret7";

    SapiServer server;
    File serverDir;
    Application app;
    Controller controller;

    @Override
    protected void before() throws Exception {
        serverDir = Files.createTempDirectory("open-item-server").toFile();
        server = SapiServer.start(0, serverDir);
        server.addUser(USER, PASSWORD);
        app = UploadTestSupport.signIn(server, USER, PASSWORD);
        controller = AppInitializer.i(app).getController();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Puts an item on the server (metadata, then content) and returns its server id. */
    String putOnServer(String type, String name, String mime, byte[] content) throws Exception {
        // The item's date is the moment of the call.
        return new ServerCalls(server, USER, PASSWORD).put(type, name, mime, content, System.currentTimeMillis());
    }

    /** A SAPI call as the user, with Basic credentials; returns the reply body. */
    byte[] call(String path, byte[] body) throws Exception {
        return new ServerCalls(server, USER, PASSWORD).call(path, body);
    }

    String callText(String path, String body) throws Exception {
        return new String(call(path, body.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    SourcePlugin plugin(int id) {
        return controller.getSourcePluginManager().getSourcePlugin(id);
    }

    /** Refreshes the source from the server until it holds the given number of items. */
    void refresh(final SourcePlugin plugin, final int count) throws Exception {
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.add(plugin);
        // Only this source is refreshed.
        controller.getRefreshTrigger().start("manual", plugins);
        // Waits on the item count alone, not on the end of the refresh.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return itemIds(plugin).size() == count;
            }
        });
    }

    /** The local ids of the items of the source, newest first as the source lists them. */
    static Vector<Long> itemIds(RefreshablePlugin plugin) throws Exception {
        Vector<Long> ids = new Vector<Long>();
        Table metadata = plugin.getMetadataTable();
        metadata.open();
        QueryResult qr = metadata.query();
        try {
            while (qr.hasMoreElements()) {
                Tuple t = qr.nextElement();
                // The keys of the metadata table must be Longs, or this cast throws.
                ids.add((Long) t.getKey());
            }
        } finally {
            // The query result is closed before its table.
            qr.close();
            metadata.close();
        }
        return ids;
    }

    /** Opens the item as the previewer of a tapped thumbnail does and builds the screen that is shown. */
    <T extends Activity> T open(SourcePlugin plugin, long itemId, Class<T> expected) {
        controller.getDisplayManager().showOpenItemScreen(plugin,
                new AndroidFullSourceQueryResultProvider(plugin.getId()).atItemId(itemId), Previewer.VIEW_SOURCE_SOURCE_SCREEN);
        return start(expected);
    }

    /** Runs the main looper, checks the next activity started is of the given class and builds it. */
    <T extends Activity> T start(Class<T> expected) {
        // Showing a screen is posted to the main looper; it must run before the started intent can
        // be read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen shown, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 600 polls, about 15 seconds of sleep.
        for (int i = 0; i < 600; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** Taps the item of the viewer's menu, which must be shown. */
    static void tapMenuItem(AndroidOpenItemScreen viewer, int itemId) {
        // Visibility is read from a fresh menu the viewer fills; the click alone does not show
        // whether a user could see the item.
        RoboMenu menu = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(itemId).isVisible());
        Shadows.shadowOf(viewer).clickMenuItem(itemId);
    }
}
