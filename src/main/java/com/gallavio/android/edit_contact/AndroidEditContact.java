package com.gallavio.android.edit_contact;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.gallavio.util.Log;

/**
 * The contact editor entry point: opens the device's contact editor on the contact given as the
 * intent data (a ContactsContract contact URI) and closes itself.
 */
public class AndroidEditContact extends AppCompatActivity {

    private static final String TAG_LOG = AndroidEditContact.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without intent data nothing is opened; the activity still closes.
        if (getIntent().getData() != null) {
            Intent edit = new Intent(Intent.ACTION_EDIT, getIntent().getData());
            try {
                startActivity(edit);
            } catch (ActivityNotFoundException e) {
                // A missing editor is only logged; the activity closes anyway.
                Log.error(TAG_LOG, "No contact editor on this device", e);
            }
        }
        // The activity closes right after starting the editor and never stays on screen.
        finish();
    }
}
