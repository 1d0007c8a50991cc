package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCapsHandler;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import stubs.server.SapiServer;

/**
 * The connected-service jobs against the stand-in server: my connections lists the server's
 * services; one is connected through its settings and the service authenticator, then
 * disconnected from its connection screen; once connected again, two pictures chosen in the grid
 * are shared to it into a new album named on the send screen (a new album without a name is
 * refused); its import, turned on from its connection screen, brings them down as pictures of its
 * origin and tells of it when done, and they leave the phone when it is disconnected again. The
 * app is a process singleton, so this is one test.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidMyConnectionsScreenTest {

    private SapiServer server;
    private Application app;
    private Controller controller;

    @Before
    public void setUp() throws Exception {
        // A fresh server over a new temporary folder, with the one user the test signs in as.
        server = SapiServer.start(0, Files.createTempDirectory("services-server").toFile());
        server.addUser("carl", "secret3");
        app = UploadTestSupport.signIn(server, "carl", "secret3");
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        // Bandwidth saver off, and the subscription screen marked as shown, before home is opened.
        // Saved so the app reads the same values.
        configuration.setUserId("carl");
        configuration.setBandwidthSaverStatus(0);
        configuration.setSubscriptionScreenAlreadyShown(true);
        configuration.save();
        controller = AppInitializer.i(app).getController();
        // As the login does: the app's account on the phone, whose calendar makes the calendar source work
        AndroidAccountManager.addNewGallavioAccount(Robolectric.buildActivity(AndroidLoginScreen.class).get(), "carl", null);
        assertTrue(controller.getSourcePluginManager().getSourcePlugin(2).isWorking());
        // As the login does: the server's version, which shows my connections in home's drawer
        new ServerCapsHandler(controller).startServerCapsCheck(false, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aServiceIsListedConnectedDisconnectedAndExportedTo() throws Exception {
        refreshServices();

        // The server's services are listed, none connected
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        AndroidMainScreen home = AppStart.next(AndroidMainScreen.class);
        AndroidMyConnectionsScreen connections = myConnections(home);
        LinearLayout rows = (LinearLayout) connections.findViewById(R.id.my_connections_rows);
        // Three rows, one per service the server lists. Row 0 is the one connected below.
        assertEquals(3, rows.getChildCount());
        String notConnected = controller.getLocalization().getLanguage("my_connections_not_connected");
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().endsWith(notConnected));

        // Facebook: its settings, connect, the authenticator allows
        rows.getChildAt(0).performClick();
        final AndroidServiceSettingsScreen settings = AppStart.next(AndroidServiceSettingsScreen.class);
        Button connect = (Button) settings.findViewById(R.id.service_settings_connect);
        assertEquals(View.VISIBLE, connect.getVisibility());
        connect.performClick();
        final AndroidFacebookLoginScreen auth = AppStart.next(AndroidFacebookLoginScreen.class);
        ((Button) auth.findViewById(R.id.two_buttons_confirm)).performClick();
        // All three must hold: the authenticator closed, the service is authorized in the app, and
        // the settings now offer its connection view.
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return auth.isFinishing() && facebook().getIsAuthorized()
                        && settings.findViewById(R.id.service_settings_view).getVisibility() == View.VISIBLE;
            }
        });
        // The server must agree with the app.
        assertTrue(http("/sapi/externalservice?action=get&servicename=facebook").contains("\"authorized\":true"));

        // Its connection shows the account; disconnect
        settings.findViewById(R.id.service_settings_view).performClick();
        final AndroidServiceViewConnectionScreen view = AppStart.next(AndroidServiceViewConnectionScreen.class);
        assertEquals("carl", ((TextView) view.findViewById(R.id.service_view_account)).getText().toString());
        disconnect(view);
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.isFinishing() && !facebook().getIsAuthorized();
            }
        });
        assertTrue(http("/sapi/externalservice?action=get&servicename=facebook").contains("\"authorized\":false"));
        // and its settings show again
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Shadows.shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        AppStart.next(AndroidServiceSettingsScreen.class);

        // Connected again, two pictures chosen in the grid are shared to it, into a new album
        http("/sapi/externalservice/authorization?action=save", "{\"data\":{\"servicename\":\"facebook\"}}");
        refreshServices();
        String pictureId = putPicture("hill.jpg");
        String otherId = putPicture("sea.jpg");
        final SourcePlugin pictures = controller.getSourcePluginManager().getSourcePlugin(16);
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.add(pictures);
        // with the videos, as home's refresh does
        plugins.add(controller.getSourcePluginManager().getSourcePlugin(128));
        // Refreshed like home does, so the two new pictures come down to the phone.
        controller.getRefreshTrigger().start("manual", plugins);
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both pictures must be on the phone and the refresh over, or the grid below could
                // show fewer items.
                return OpenItemJobs.itemIds(pictures).size() == 2 && !controller.getRefreshTrigger().isRefreshInProgress();
            }
        });
        AndroidFullSourceView grid = AndroidFullSourceViewTest.openFromDrawer(home, 16);
        AndroidFullSourceViewActionsTest.choose(grid, 0, 1);
        AndroidFullSourceViewActionsTest.tap(grid, R.id.menuid_multiselect_share);
        ShadowAlertDialog options = Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        // Found by its label, since the option's position is not fixed. A failure prints all the
        // options.
        int toFacebook = java.util.Arrays.asList(options.getItems()).indexOf("Share to Facebook");
        assertTrue(java.util.Arrays.toString(options.getItems()), toFacebook >= 0);
        options.clickOnItem(toFacebook);
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Shadows.shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        final AndroidSendItemScreen send = AppStart.next(AndroidSendItemScreen.class);
        // once the service's albums are read, a new album: with no name it is refused, "Trip" is made and selected
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The albums are read while a progress dialog shows. Once it closes, the new-album
                // row can be used.
                return ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(View.VISIBLE, send.findViewById(R.id.senditem_newalbum).getVisibility());
        Button create = (Button) send.findViewById(R.id.senditem_btncreatealbum);
        create.performClick();
        // Lets the toast posted by the refused create show.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(controller.getLocalization().getLanguage("send_item_album_name_required"), ShadowToast.getTextOfLatestToast());
        // With no name, no album is made, so no progress dialog opens.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ((EditText) send.findViewById(R.id.senditem_txtnewalbum)).setText("Trip");
        create.performClick();
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return send.getSelectedAlbum() != null && "Trip".equals(send.getSelectedAlbum().getName());
            }
        });
        final String albumId = send.getSelectedAlbum().getId();
        send.findViewById(R.id.senditem_btnsend).performClick();
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The server records the album last used once the export is done.
                return http("/sapi/externalservice?action=get&servicename=facebook")
                        .contains("\"lastusedalbum\":\"" + albumId + "\"");
            }
        });
        String items = http("/sapi/media?action=get", "{\"data\":{\"ids\":[\"" + pictureId + "\",\"" + otherId + "\"]}}");
        // Split with limit -1 keeps trailing empty pieces, so pieces minus one is the number of
        // matches. For example "a X b X" gives 3 pieces, 2 matches. 2 means both pictures were
        // exported.
        assertEquals(items, 2, items.split("\"exported\":\\{\"facebook\"", -1).length - 1);
        assertTrue(http("/sapi/externalservice/album?action=get-albums&servicename=facebook")
                .contains("{\"albumid\":\"" + albumId + "\",\"name\":\"Trip\""));

        // Its import, turned on from its connection screen, brings them back as pictures of its
        // origin, which come down to the phone; the refresh ends and tells of the import
        final Vector<Long> own = OpenItemJobs.itemIds(pictures);
        ((LinearLayout) myConnections(home).findViewById(R.id.my_connections_rows)).getChildAt(0).performClick();
        Button show = (Button) AppStart.next(AndroidServiceViewConnectionScreen.class).findViewById(R.id.service_view_toggle);
        assertEquals("Show Facebook items", show.getText().toString());
        show.performClick();
        final String imported = controller.getLocalization().getLanguage("service_import_succeeded_notification_title")
                .replace("${SERVICE_NAME}", "Facebook");
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (Notification n : NotificationStorage.getInstance().getNotifications()) {
                    if (n.getShortMessage().equals(imported)) {
                        assertEquals("2 pictures", n.getDetailedMessage());
                        // 4 items: the 2 own pictures and the 2 brought back from the service.
                        return OpenItemJobs.itemIds(pictures).size() == 4 && !controller.getRefreshTrigger().isRefreshInProgress();
                    }
                }
                return false;
            }
        });
        // Disconnected from my connections: they leave the phone, the user's own stay
        ((LinearLayout) myConnections(home).findViewById(R.id.my_connections_rows)).getChildAt(0).performClick();
        disconnect(AppStart.next(AndroidServiceViewConnectionScreen.class));
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Vector.equals compares in order, so the own ids must also come back in the same
                // order.
                return OpenItemJobs.itemIds(pictures).equals(own);
            }
        });
    }

    /** My connections, from home's drawer. */
    private static AndroidMyConnectionsScreen myConnections(AndroidMainScreen home) {
        HomeJobs.tapDrawer(home, R.id.menuid_mainscreen_my_connections);
        return AppStart.next(AndroidMyConnectionsScreen.class);
    }

    /** Disconnect, and Yes. */
    private static void disconnect(AndroidServiceViewConnectionScreen view) {
        view.findViewById(R.id.service_view_disconnect).performClick();
        // Lets the confirmation dialog show before its Yes is pressed.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Service facebook() {
        return ServicesUtils.getFacebookService(controller);
    }

    private void refreshServices() throws Exception {
        // Set only on success, so a failed refresh keeps the wait going until it gives up.
        final boolean[] done = new boolean[1];
        controller.getExternalServices().refreshAllServices(new ExternalServices.RefreshListener() {
            public void onRefreshStarted() {
            }

            public void onRefreshCompleted(boolean success) {
                done[0] = success;
            }
        });
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    private String putPicture(String name) throws Exception {
        // Returns the id the server gives the new picture.
        return new ServerCalls(server, "carl", "secret3").put("picture", name, "image/jpeg",
                new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9}, System.currentTimeMillis());
    }

    private String http(String path) throws Exception {
        // A call with an empty body.
        return http(path, "");
    }

    private String http(String path, String body) throws Exception {
        return new ServerCalls(server, "carl", "secret3").text(path, body);
    }
}
