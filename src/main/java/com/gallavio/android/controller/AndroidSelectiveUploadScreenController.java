/*
 * Supplies a source plugin's selective-upload widget as an Android fragment. showWidgetPlatform
 * treats the screen as a FragmentActivity and asks FragmentHelper to show the fragment with id
 * 1000, passing this controller as the FragmentGenerator. createFragment and
 * getFragmentUniqueId(int) answer only for that id; for any other id they log at info level and
 * return null.
 */
package com.gallavio.android.controller;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.gallavio.android.activities.FragmentGenerator;
import com.gallavio.android.activities.FragmentHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadScreenController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.Widget;
import com.gallavio.util.Log;

public class AndroidSelectiveUploadScreenController extends
        SelectiveUploadScreenController implements FragmentGenerator {

    private static final String TAG_LOG = AndroidSelectiveUploadScreenController.class.getSimpleName();

    private static final int SELECTIVE_UPLOAD_FRAGMENT_ID = 1000;

    public AndroidSelectiveUploadScreenController(SelectiveUploadScreen screen,
            Controller controller, SourcePlugin sourcePlugin) {
        super(screen, controller, sourcePlugin);
    }

    public Fragment createFragment(int id) {
        Fragment fragment;
        if (id == SELECTIVE_UPLOAD_FRAGMENT_ID) {
            // The plugin's widget must be a Fragment subclass, or this cast throws
            // ClassCastException.
            Widget widget = getSourcePlugin().createSourceSelectiveUploadWidget();
            fragment = (Fragment) widget;
        } else {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find a fragment for id " + id);
            }
            fragment = null;
        }
        return fragment;
    }

    @Override
    public String getFragmentUniqueId(int id) {
        String uid = null;
        if (id == SELECTIVE_UPLOAD_FRAGMENT_ID) {
            // The id is the canonical name of the class the plugin reports. It equals
            // getFragmentUniqueId(Fragment) for the created fragment only when that fragment's
            // class is exactly this class.
            uid = getSourcePlugin().getSelectiveUploadWidgetClass().getCanonicalName();
        } else {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find a fragment for id " + id);
            }
        }
        return uid;
    }

    @Override
    public String getFragmentUniqueId(Fragment fragment) {
        return fragment != null ? fragment.getClass().getCanonicalName() : null;
    }

    @Override
    protected Widget showWidgetPlatform() {
        // Requires the screen object itself to be a FragmentActivity, or the cast throws
        // ClassCastException.
        FragmentActivity activity = (FragmentActivity) screen;
        Fragment selectiveFragment = FragmentHelper.showFragment(SELECTIVE_UPLOAD_FRAGMENT_ID, this, activity);
        return (Widget) selectiveFragment;
    }

}
