package com.gallavio.client.controller;

import java.util.Collection;
import java.util.Vector;

/**
 * The controller of a selective upload view: the user selects the items of a source to upload.
 * "Illicit" items are the selected ones that cannot be uploaded.
 */
public interface SelectiveUploadViewController {

    /**
     * @return true if the search key was handled
     */
    boolean onSearchPressed();

    boolean supportsSearchFilter();

    void selectAllItems();

    void unselectAllItems();

    int getSelectedItemsCount();

    void cancelFilter();

    boolean isFilteredBySearch();

    void setMultiSelectEnabled(boolean enabled);

    /**
     * Counts only selected items that cannot be uploaded, so it is never above
     * getSelectedItemsCount.
     */
    int getSelectedIllicitItemsCount();

    /**
     * The ids of the items counted by getSelectedIllicitItemsCount.
     */
    Vector<Long> getSelectedIllicitItemsIds();

    Collection<Long> getSelectedItemsIds();

    /**
     * @return true if the back key was handled by the view
     */
    boolean onBackPressed();

    boolean areAllItemsSelected();

    /**
     * Tells the view that the scan of the local items has ended.
     */
    void notifyScanCompleted();
}
