/*
 * Shares a device picture into the app and waits until it is uploaded and listed on the server. It
 * then opens that item in the viewer, picks the Delete menu item and confirms the dialog. The test
 * passes only once the server listing and the local file are both gone. serverLists queries the
 * server directly, and firstItemId finds the item to open.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.Button;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.android.activities.AndroidReceiveShare;
import com.gallavio.android.controller.AndroidFullSourceQueryResultProvider;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * A picture on the device, shared to the app and so uploaded, is deleted from the item viewer:
 * once the user confirms, the server no longer lists it and its file is gone from the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteItemsHandlerTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(0);

    @Test
    public void anItemIsDeletedOnDeviceAndServer() throws Exception {
        byte[] content = "picture of the harbour".getBytes(StandardCharsets.UTF_8);
        final File picture = support.deviceFile("Download", "harbour.jpg", content);
        // Shared to the app from another one, it is added to the digital life and uploaded
        Robolectric.buildActivity(AndroidReceiveShare.class, new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))).setup();
        // The upload is waited for twice, first its content and then the name in the server's
        // picture list.
        support.waitForContent(content);
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverLists("harbour.jpg");
            }
        });

        Controller controller = AppInitializer.i(support.app).getController();
        // The same source id is given to the query result provider below, so the viewer opens an
        // item of this plugin.
        SourcePlugin pictures = controller.getSourcePluginManager().getSourcePlugin(16);
        // The server's capabilities (its trash), as the user's login fetched them
        new ServerCapsHandler(controller).startServerCapsCheck(false, false);
        controller.getDisplayManager().showOpenItemScreen(pictures,
                new AndroidFullSourceQueryResultProvider(16).atItemId(firstItemId(pictures.getMetadataTable())),
                Previewer.VIEW_SOURCE_SOURCE_SCREEN);
        AndroidOpenItemScreen screen = support.start(AndroidOpenItemScreen.class);
        // The viewer's Delete menu item, then the answer of its question that reaches the server
        Shadows.shadowOf(screen).clickMenuItem(Menu.FIRST + 3);
        // The dialog is created after the menu click returns, so it is polled for.
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        Button confirm = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        // The label is checked before the click so the test knows it is confirming the move to the
        // trash.
        assertEquals("Move to trash", confirm.getText().toString());
        confirm.performClick();

        // Deletion finishes after the click, so the server listing and the device file are both
        // polled until they are gone.
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !serverLists("harbour.jpg") && !picture.exists();
            }
        });
    }

    /**
     * Lists the server's pictures with basic auth and searches the raw reply for the name; the \A
     * delimiter makes next() return the whole body as one token.
     */
    private boolean serverLists(String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                support.server.getBaseUrl() + "/sapi/media/picture?action=get").openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                "anna:secret1".getBytes(StandardCharsets.UTF_8)));
        Scanner reply = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        try {
            return reply.next().contains(name);
        } finally {
            reply.close();
        }
    }

    /**
     * Returns the key of the first row in query order, and closes the result and the table even
     * when reading throws.
     */
    private static long firstItemId(Table metadata) throws Exception {
        metadata.open();
        QueryResult qr = metadata.query();
        try {
            return (Long) qr.nextElement().getKey();
        } finally {
            qr.close();
            metadata.close();
        }
    }
}
