package com.gallavio.android.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.digicel.space.R;
import com.gallavio.util.Log;

/**
 * Shows, hides and removes the fragments of an activity. Fragments are kept in the activity's
 * fragment manager under the tag their FragmentGenerator gives them, inside the view with id
 * R.id.fragment_container that the activity's layout must hold.
 */
public class FragmentHelper {

    private static final String TAG_LOG = FragmentHelper.class.getSimpleName();

    private FragmentHelper() {
    }

    public static Fragment findFragment(FragmentActivity activity, String tag) {
        // A null tag never matches a fragment.
        if (tag == null) {
            return null;
        }
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static void hideFragment(FragmentActivity activity, Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().hide(fragment).commitAllowingStateLoss();
        // Run at once so the change has taken effect on return; committing with state loss allows
        // calls after the state is saved, but such a change is not restored.
        fm.executePendingTransactions();
    }

    public static void removeFragment(FragmentActivity activity, Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Hides the current fragment and shows the one of the given widget id: the fragment already
     * added under its tag if there is one, otherwise a new one from the generator. With
     * addToBackStack the switch can be undone with the back key.
     *
     * @return the fragment now shown, or null when the generator has none for the id
     */
    public static Fragment switchFragment(FragmentGenerator generator, FragmentActivity activity,
                                          Fragment current, int widgetId, boolean addToBackStack) {
        FragmentManager fm = activity.getSupportFragmentManager();
        String tag = generator.getFragmentUniqueId(widgetId);
        // An existing fragment under the tag is reused, so it keeps its state and is not added
        // twice.
        Fragment next = findFragment(activity, tag);

        FragmentTransaction ft = fm.beginTransaction();
        if (next == null) {
            next = generator.createFragment(widgetId);
            if (next == null) {
                Log.info(TAG_LOG, "No fragment for widget id " + widgetId);
                return null;
            }
            // Hiding is skipped when the current fragment is the one to show, or it would be
            // hidden and shown in the same transaction.
            if (current != null && current != next) {
                ft.hide(current);
            }
            // Added with the tag the generator gives the new fragment, which later lookups of this
            // widget id find.
            ft.add(R.id.fragment_container, next, generator.getFragmentUniqueId(next));
        } else {
            if (current != null && current != next) {
                ft.hide(current);
            }
            ft.show(next);
        }
        if (addToBackStack) {
            // The back stack entry is named after the tag of the fragment shown.
            ft.addToBackStack(tag);
        }
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
        return next;
    }

    /**
     * Shows the fragment of the given id in an activity that holds just that one fragment.
     */
    public static Fragment showFragment(int id, FragmentGenerator generator, FragmentActivity activity) {
        // No current fragment is given, so nothing is hidden.
        return switchFragment(generator, activity, null, id, false);
    }
}
