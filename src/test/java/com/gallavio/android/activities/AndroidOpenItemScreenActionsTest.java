/*
 * Puts two pictures on the server, refreshes the picture plugin until both are local, and picks
 * the local id whose stored guid is the beach picture's. Then one viewer is walked through its
 * menu actions. Each action is checked after waiting, either on the server's JSON answers through
 * jobs.callText or on the local metadata tuple. The three helpers read the server's labels, look
 * up a local label by name through the plugin's cursor, and find an item's local file path.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;

import com.digicel.space.R;
import com.gallavio.android.controller.AndroidFullSourceQueryResultProvider;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The actions of the item viewer's menu on a picture brought down from the server: it is added to
 * a new album through the label picker and removed from it, shared by link, saved to the gallery
 * and posted to the family hub.
 * The app is a process singleton, so the actions are walked in one test, each checked on the
 * server or on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidOpenItemScreenActionsTest {

    @Rule
    public final OpenItemJobs jobs = new OpenItemJobs();

    @Test
    public void anItemIsAddedToANewAlbumRemovedSharedByLinkAndSavedToTheGallery() throws Exception {
        final byte[] content = AndroidOpenItemScreenTest.jpeg(40, 30);
        final String guid = jobs.putOnServer("picture", "beach.jpg", "image/jpeg", content);
        jobs.putOnServer("picture", "dunes.jpg", "image/jpeg", AndroidOpenItemScreenTest.jpeg(30, 40));
        final SourcePlugin pictures = jobs.plugin(16);
        jobs.refresh(pictures, 2);
        Tuple first = MediaMetadataUtils.retrieveItemTuple(OpenItemJobs.itemIds(pictures).get(0), pictures.getMetadataTable());
        // The refresh order is not assumed. If the first local item's guid is the beach picture's,
        // its index is 0; otherwise it is 1. For example, an order of [dunes, beach] gives 1.
        final int beach = guid.equals(first.getStringField(first.getColIndexOrThrow("guid"))) ? 0 : 1;
        final long id = OpenItemJobs.itemIds(pictures).get(beach);
        AndroidOpenItemScreen screen = jobs.open(pictures, id, AndroidOpenItemScreen.class);

        // Added to a new album named in the label picker
        OpenItemJobs.tapMenuItem(screen, Menu.FIRST + 2);
        // The label picker is started after the tap returns, so the test polls until an activity
        // is queued before taking it.
        OpenItemJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Shadows.shadowOf(jobs.app).peekNextStartedActivity() != null;
            }
        });
        AndroidLabelPickerScreen picker = jobs.start(AndroidLabelPickerScreen.class);
        ((EditText) picker.findViewById(R.id.labelpicker_txtnewlabel)).setText("Meetings");
        ((Button) picker.findViewById(R.id.labelpicker_btncreate)).performClick();
        // Creating the label closes the picker straight away. The server's labels are then polled
        // until the album holds exactly this one item.
        assertTrue(picker.isFinishing());
        OpenItemJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return labels().matches(".*\"name\":\"Meetings\",\"items\":\\[" + guid + "\\].*");
            }
        });

        // Removed from it while browsing the album
        final Label album = localLabel(pictures, "Meetings");
        screen.finish();
        // The viewer is reopened through the display manager with a label filter on the album, so
        // the current item belongs to the label, as the next assert checks.
        jobs.controller.getDisplayManager().showOpenItemScreen(pictures,
                new AndroidFullSourceQueryResultProvider(pictures.getId()).withLabelFilter(album).atItemId(id), 2);
        screen = jobs.start(AndroidOpenItemScreen.class);
        assertTrue(screen.openItemController.doesCurrentItemBelongToLabel());
        OpenItemJobs.tapMenuItem(screen, Menu.FIRST + 4);
        OpenItemJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return labels().matches(".*\"name\":\"Meetings\",\"items\":\\[\\].*");
            }
        });
        // The viewer is opened again without the filter for the remaining actions.
        screen = jobs.open(pictures, id, AndroidOpenItemScreen.class);

        // Shared by link: the link the server made for the set goes to the share chooser
        OpenItemJobs.tapMenuItem(screen, Menu.FIRST + 1);
        OpenItemJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Shadows.shadowOf(jobs.app).peekNextStartedActivity() != null;
            }
        });
        Intent chooser = Shadows.shadowOf(jobs.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and the link is that intent's
        // EXTRA_TEXT.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith(jobs.server.getBaseUrl() + "/set/"));
        // Only the path after the base URL is requested, and the server's page for the set must
        // name the picture.
        assertTrue(jobs.callText(link.substring(jobs.server.getBaseUrl().length()), "").contains("beach.jpg"));

        // Saved to the gallery: the item now has its content on the device
        OpenItemJobs.tapMenuItem(screen, Menu.FIRST);
        // The poll waits until the local file has the full length, so that reading the bytes is
        // not done on a partly written file.
        OpenItemJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String path = localPath(pictures, id);
                return path != null && new File(path).length() == content.length;
            }
        });
        assertArrayEquals(content, Files.readAllBytes(new File(localPath(pictures, id)).toPath()));

        // The other picture is still listed on the server after these actions.
        assertTrue(jobs.callText("/sapi/media/picture?action=get", "{}").contains("dunes.jpg"));

        // Posted to the family hub, once the user has a family
        jobs.callText("/sapi/family?action=save", "{\"data\":{\"family\":{\"name\":\"Home\"}}}");
        // Family members and enabled status are reread after the server's family is made, before
        // the family menu item is tapped.
        FamilyHelper.getInstance().updateFamilyMembersAndEnabledStatus();
        OpenItemJobs.tapMenuItem(screen, Menu.FIRST + 5);
        OpenItemJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The server's family media must then list exactly the beach picture's guid.
                return jobs.callText("/sapi/family/media?action=get&onlyid=true", "").contains("\"ids\":[\"" + guid + "\"]");
            }
        });
    }

    /**
     * All spaces are removed so that the regexes need not allow for whitespace; names lose theirs
     * too, so "My Album" would be matched as "MyAlbum".
     */
    private String labels() throws Exception {
        return jobs.callText("/sapi/label?action=get", "{}").replace(" ", "");
    }

    /**
     * The cast assumes the plugin's labels come back as a CursorQueryResult. The finally block
     * closes the result even when a match is returned from inside the loop.
     */
    private static Label localLabel(SourcePlugin plugin, String name) {
        com.gallavio.storage.QueryResult labels = plugin.getLabelsForSource();
        try {
            android.database.Cursor c = ((com.gallavio.platform.storage.CursorQueryResult) labels).getCursor();
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                Label label = com.gallavio.platform.util.AndroidDataUtils.parseLabel(c);
                if (name.equals(label.getName())) {
                    return label;
                }
            }
        } finally {
            labels.close();
        }
        // assertNotNull on null always throws, so a missing label fails the test with its name,
        // and the return below is never reached.
        assertNotNull("no local label " + name, null);
        return null;
    }

    private static String localPath(SourcePlugin plugin, long id) {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, plugin.getMetadataTable());
        String path = item == null ? null : item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        return path == null || path.isEmpty() ? null : path.replaceFirst("^file://", "");
    }
}
