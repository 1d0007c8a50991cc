/*
 * Builds a SourceThumbnailsView for a given source plugin and parent widget.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Widget;

public interface SourceBarViewFactory {
    public SourceThumbnailsView createSourceBarView(Widget parentWidget, SourcePlugin sourcePlugin);
}
