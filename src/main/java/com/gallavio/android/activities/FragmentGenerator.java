package com.gallavio.android.activities;

import android.support.v4.app.Fragment;

/**
 * Builds the fragments an activity switches between, and names each one with the tag it is
 * added under, so that a fragment already in the activity is found again instead of rebuilt.
 */
public interface FragmentGenerator {

    /**
     * Creates the fragment shown for the given widget id, or null when there is none.
     */
    public Fragment createFragment(int widgetId);

    /**
     * The tag of the fragment shown for the given widget id; it equals
     * getFragmentUniqueId(Fragment) for the fragment createFragment(widgetId) returns.
     */
    public String getFragmentUniqueId(int widgetId);

    /**
     * The tag a created fragment is added under; it must equal getFragmentUniqueId(widgetId), or
     * switchFragment will not find it again and builds a second one.
     */
    public String getFragmentUniqueId(Fragment fragment);
}
