/*
 * Builds the Android source bar view: each call wraps the given container screen and source plugin
 * in a new AndroidSourceThumbnailsView.
 */
package com.gallavio.android.activities.view;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourceBarViewFactory;
import com.gallavio.client.ui.view.SourceThumbnailsView;

public class AndroidSourceBarViewFactory implements SourceBarViewFactory {

    @Override
    public SourceThumbnailsView createSourceBarView(Widget containerScreen, SourcePlugin sourcePlugin) {
        // Nothing is cached, so each call builds its own view with its own controller and
        // thumbnail adapter.
        return new AndroidSourceThumbnailsView(containerScreen, sourcePlugin);
    }

}
