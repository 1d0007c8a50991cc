package com.gallavio.client.ui.view;

/**
 * Builds the views of the folders list.
 */
public interface FolderViewFactory {

    /**
     * Each call returns a new view; its folder is set later through a binder.
     */
    FolderView createFolderView();
}
