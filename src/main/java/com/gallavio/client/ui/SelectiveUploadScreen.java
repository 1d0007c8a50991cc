package com.gallavio.client.ui;

import com.gallavio.client.controller.SelectiveUploadScreenController;

public interface SelectiveUploadScreen extends Screen {

    /**
     * Shows or hides the progress bar of this screen.
     */
    void setVisibilityOfProgressBar(boolean visible);

    /**
     * Get the handle of the controller handling this view.
     * @return
     */
    public SelectiveUploadScreenController getController();
}
