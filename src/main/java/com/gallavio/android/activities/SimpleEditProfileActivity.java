/*
 * Shows the personal info form in one fragment and saves it from the action bar. onCreate must run
 * first: it attaches the fragment, or picks up the one the fragment manager kept across a
 * recreation, and keeps it in editPersonalInfoFragment for the save check in
 * onOptionsItemSelected. The activity is its own UI object and gives the controller a fixed screen
 * id.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.fragments.EditPersonalInfoFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;

/**
 * The basic profile edit screen (screen 37): hosts EditPersonalInfoFragment; its save menu item
 * validates and saves the fields, and closes the screen when they are valid.
 */
public class SimpleEditProfileActivity extends BasicActivity implements Screen {

    private static final String INFO_FRAGMENT_TAG = "edit_personal_info";

    protected Localization localization;
    private EditPersonalInfoFragment editPersonalInfoFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_edit_profile);
        localization = AppInitializer.i(this).getLocalization();
        setTitle(localization.getLanguage("edit_profile_title"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After a configuration change the fragment manager restores the fragment under its tag,
        // so it is looked up first; adding a new one every time would put a second form into the
        // container.
        Fragment existing = getSupportFragmentManager().findFragmentByTag(INFO_FRAGMENT_TAG);
        if (existing instanceof EditPersonalInfoFragment) {
            editPersonalInfoFragment = (EditPersonalInfoFragment) existing;
        } else {
            editPersonalInfoFragment = new EditPersonalInfoFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.edit_profile_info_container, editPersonalInfoFragment, INFO_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuid_edit_account_details_save) {
            // The save click is consumed whether or not the fields are valid; with invalid fields
            // the screen simply stays open.
            if (editPersonalInfoFragment.getController().checkFieldsAndSaveIfValid()) {
                finish();
            }
            return true;
        } else if (id == android.R.id.home) {
            // Up acts as back, returning to whatever screen lies under this one.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.BASIC_EDIT_PROFILE_SCREEN_ID;
    }
}
