package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.gallavio.android.AppInitializer;

/**
 * Base of the app's fragments: makes sure the app is initialized before the fragment is created,
 * as BasicActivity does for activities.
 */
public abstract class BasicFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment is attached by onCreate, so getActivity gives the context the app is
        // initialized from.
        AppInitializer.i(getActivity());
        super.onCreate(savedInstanceState);
    }
}
