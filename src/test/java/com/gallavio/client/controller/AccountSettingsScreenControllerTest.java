/*
 * Drives the account screen against the local server from UploadTestSupport. A 3 MB file is
 * uploaded and soft-deleted there, and the screen must then show it in both its quota and trash
 * texts. Emptying the trash through the confirm dialog must bring the screen and the server back
 * to zero.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.ServerCalls;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * An item in the server's trash takes up quota; the user empties the trash from the account
 * screen, confirming its question: the server frees the space and the screen shows the new quota.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsScreenControllerTest {

    @Rule
    public final UploadTestSupport app = new UploadTestSupport(0);

    @Test
    public void emptyingTheTrashFreesTheServersSpace() throws Exception {
        // A 3 MB file on the server, deleted there into its trash
        String id = new ServerCalls(app.server, "anna", "secret1").put("file", "notes.bin", "application/octet-stream",
                new byte[3 * 1024 * 1024], 1500000000000L);
        // A soft delete moves the file into the server's trash, where it still counts toward the
        // used space.
        call("/sapi/media/file?action=delete&softdelete=true", "{\"data\":{\"files\":[\"" + id + "\"]}}");

        // The account screen is opened from the main screen's account item, then start returns
        // that activity.
        app.start(AndroidMainScreen.class).findViewById(R.id.account_item_container).performClick();
        AndroidAccountSettingsScreen screen = app.start(AndroidAccountSettingsScreen.class);
        final TextView quota = (TextView) screen.findViewById(R.id.account_settings_quota_text);
        final TextView trash = (TextView) screen.findViewById(R.id.account_settings_trash_text);
        // The quota and trash texts fill in after the screen shows, so waitFor polls for them.
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return quota.getText().toString().contains("3 MB of 5 GB used") && trash.getText().toString().contains("1");
            }
        });

        screen.findViewById(R.id.account_settings_empty_trash).performClick();
        // idle lets the confirm dialog be created before its positive button is clicked.
        app.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return quota.getText().toString().contains("0 MB of 5 GB used");
            }
        });
        String space = call("/sapi/media?action=get-storage-space&softdeleted=true", "");
        assertTrue(space, space.contains("\"softdeleted\":0"));
        // The regex keeps only the digits after "count":, so a reply of {"count":0} becomes "0"; a
        // reply without a count stays whole and fails the assert.
        assertEquals("0", call("/sapi/media/file?action=count&onlysoftdelete=true", "").replaceAll(".*\"count\":(\\d+).*", "$1"));
    }

    /**
     * Each call authenticates as the owner of the uploaded file and returns the reply body as
     * text.
     */
    private String call(String path, String body) throws Exception {
        return new ServerCalls(app.server, "anna", "secret1").text(path, body);
    }
}
