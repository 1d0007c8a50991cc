/*
 * Gives the thumbnails view controller a provider that identifies its source plugin only by id, so
 * the provider can be written to a parcel and rebuild the view later.
 */
package com.gallavio.android.controller;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SourceThumbnailsViewController;
import com.gallavio.client.source.SourcePlugin;

public class AndroidSourceThumbnailsViewController extends
        SourceThumbnailsViewController {


    public AndroidSourceThumbnailsViewController(SourcePlugin sourcePlugin,
            Controller controller) {
        super(sourcePlugin, controller);
    }

    @Override
    protected AndroidQueryResultProvider getQueryResultProvider() {
        return new AndroidSourceThumbnailsMediaOrederedViewProvider(getSourcePlugin().getId());
    }

}
