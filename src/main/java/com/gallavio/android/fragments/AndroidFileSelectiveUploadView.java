package com.gallavio.android.fragments;

import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.android.controller.AndroidFileSelectiveUploadViewController;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.ui.view.SelectiveUploadView;

/**
 * The selective upload widget of the files source: a file browser in which the user selects the
 * device files not yet in the digital life.
 */
public class AndroidFileSelectiveUploadView extends AndroidFileBrowserView implements SelectiveUploadView {

    public AndroidFileSelectiveUploadView() {
        super();
    }

    @Override
    protected AndroidFileBrowserViewController createController() {
        // Returns the selective upload controller, so getController below can cast it.
        return new AndroidFileSelectiveUploadViewController(this, globalController);
    }

    public SelectiveUploadViewController getController() {
        // Null until onCreate has run; afterwards the cast always holds because createController
        // is overridden above.
        return (AndroidFileSelectiveUploadViewController) fileBrowserViewController;
    }
}
