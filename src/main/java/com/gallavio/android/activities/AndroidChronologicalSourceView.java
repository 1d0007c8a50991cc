package com.gallavio.android.activities;

import com.gallavio.client.controller.FullSourceViewController;

/**
 * The full view of a chronological media source (pictures, videos, files): the items newest
 * first, in the order of the source's detailed ordered view.
 */
public abstract class AndroidChronologicalSourceView extends AndroidFullSourceView {

    public AndroidChronologicalSourceView() {
        super();
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidChronologicalFullViewController(this, globalController);
    }
}
