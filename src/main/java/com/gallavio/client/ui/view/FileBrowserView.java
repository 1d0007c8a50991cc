package com.gallavio.client.ui.view;

import com.gallavio.client.ui.Widget;

/**
 * A view listing the files of a directory of the device.
 */
public interface FileBrowserView extends Widget {

    /**
     * The text shown when the directory has no file to show.
     */
    void setEmptyViewText(String text);

    /**
     * The directory shown.
     */
    void setPath(String path);
}
