package com.gallavio.client.ui.view;

import com.gallavio.client.source.Folder;

/**
 * A thumbnail view showing a folder.
 */
public interface FolderView extends ThumbnailView {

    /**
     * Returns the folder last given to setFolder.
     */
    Folder getFolder();

    void setFolder(Folder folder);

    /**
     * A disabled folder view cannot be opened (for example while items are being selected).
     */
    void setViewEnabled(boolean enabled);

    void setOnClickListener(OnClickListener listener);
}
