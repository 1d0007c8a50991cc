package com.gallavio.client.ui.view;

import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.ui.Widget;

/**
 * The view of a source where the user picks the items to upload.
 */
public interface SelectiveUploadView extends Widget {

    /**
     * The controller behind this view's item selection.
     */
    SelectiveUploadViewController getController();
}
