/*
 * Widget contract for a list of source thumbnail views, added one at a time.
 */
package com.gallavio.client.ui;

import com.gallavio.client.ui.view.SourceThumbnailsView;

public interface AllSourcesSummaryWidget extends Widget {

    public void resetList();

    public void addSourceBarView(SourceThumbnailsView sourceBarView);
}
