/*
 * Builds on the simple profile edit activity, using its layout and its localization field. It
 * changes the title, makes the intro text visible and adds the profile picture chooser fragment
 * above the name fields.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.fragments.ChooseProfilePictureFragment;
import com.gallavio.client.controller.Controller;

/**
 * The "introduce yourself" screen (screen 36): the profile edit screen with an introduction
 * text and the profile picture chooser above the name fields.
 */
public class IntroduceYourselfEditProfileActivity extends SimpleEditProfileActivity {

    private static final String PICTURE_FRAGMENT_TAG = "choose_profile_picture";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(localization.getLanguage("edit_profile_introduce_yourself_title"));
        TextView intro = (TextView) findViewById(R.id.edit_profile_intro);
        intro.setText(localization.getLanguage("edit_profile_introduce_yourself_text"));
        intro.setVisibility(TextView.VISIBLE);
        // The fragment manager restores the chooser after a recreation, so it is added only when
        // none exists under the tag; otherwise a second chooser would stack on the first.
        if (getSupportFragmentManager().findFragmentByTag(PICTURE_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.edit_profile_picture_container, new ChooseProfilePictureFragment(),
                            PICTURE_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public int getScreenId() {
        // Reports its own screen id instead of the parent activity's.
        return Controller.INTRODUCE_YOURSELF_SCREEN_ID;
    }
}
