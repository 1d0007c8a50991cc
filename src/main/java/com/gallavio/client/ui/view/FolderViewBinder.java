package com.gallavio.client.ui.view;

import com.gallavio.storage.Tuple;

/**
 * Fills a folder view with a row of the folders table.
 */
public interface FolderViewBinder {

    /**
     * Copies the values of the folders row into the view.
     */
    void bindFolderView(FolderView view, Tuple folder);
}
