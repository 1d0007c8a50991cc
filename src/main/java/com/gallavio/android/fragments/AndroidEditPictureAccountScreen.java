/*
 * Shows a two-button screen. Confirm opens the system content picker for images, and cancel
 * finishes with RESULT_CANCELED. When the picker returns, onActivityResult copies the picked
 * content into one fixed cache file. If the copy succeeds, it returns that file's absolute path in
 * the result extra and finishes. A cancelled picker, a missing URI or a read error leaves the
 * screen open, so the user can pick again or cancel.
 */
package com.gallavio.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.BasicActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The profile picture chooser (screen 27), started by ChooseProfilePictureFragment with request
 * code 11. The user picks an image from the device; it is copied into the app's cache and its
 * path goes back in the "picture_selected_ok" extra. Cancelling returns no data.
 */
public class AndroidEditPictureAccountScreen extends BasicActivity implements Screen {

    private static final String TAG_LOG = AndroidEditPictureAccountScreen.class.getSimpleName();

    static final String EXTRA_PICTURE = "picture_selected_ok";
    /**
     * This is the request code of the picker call, and onActivityResult ignores results that carry
     * any other code.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * Every pick writes to this same cache file, so each new copy replaces the one before.
     */
    private static final String PICTURE_FILE_NAME = "profile_picture";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_two_buttons);
        Localization localization = AppInitializer.i(this).getLocalization();
        setTitle(localization.getLanguage("edit_picture_title"));
        ((TextView) findViewById(R.id.two_buttons_message)).setText(localization.getLanguage("edit_picture_message"));
        Button choose = (Button) findViewById(R.id.two_buttons_confirm);
        choose.setText(localization.getLanguage("edit_picture_choose"));
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_IMAGE_REQUEST);
            }
        });
        Button cancel = (Button) findViewById(R.id.two_buttons_cancel);
        cancel.setText(localization.getLanguage("dialog_cancel"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns without finishing when the picker was cancelled or sent back no URI.
        if (requestCode != PICK_IMAGE_REQUEST || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        File copy = new File(getCacheDir(), PICTURE_FILE_NAME);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(data.getData());
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read the chosen picture", e);
            // Setting the reference to null marks the copy as failed, so no result is set and the
            // activity stays open.
            copy = null;
        } finally {
            // Both streams are closed whether or not the copy worked. close skips a null stream,
            // for example the output when opening the input threw.
            close(in);
            close(out);
        }
        if (copy != null) {
            Intent result = new Intent();
            result.putExtra(EXTRA_PICTURE, copy.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * A failure to close is only logged, so it does not change the outcome of the copy.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot close stream", e);
            }
        }
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.ACCOUNT_SETTINGS_SCREEN_EDIT_PICTURE_ID;
    }
}
