package com.gallavio.client.ui;

import com.gallavio.client.controller.ThumbnailsGridViewController;

public interface ThumbnailsGridView extends Widget {

    boolean isSearchExpanded();

    void updateEmptyView(boolean visible);

    /**
     * Returns true when the view handled back itself, for example by closing the search.
     */
    boolean onBackPressed();

    /**
     * Hides the grid before the search view opens, optionally animated.
     */
    void hideGridToStartSearch(boolean animated);

    void loadGridOrSearchView(boolean animate);

    /**
     * @return the handle of the controller handling this view.
     */
    ThumbnailsGridViewController getController();

    /**
     * Tells the controller that the user requested the search view
     */
    boolean searchPressed();

    void setSearchBarActive(boolean active);

    String getSearchFromFilter();

    /**
     * Runs the task on the UI thread, for callers on background threads that need to touch the
     * view.
     */
    void runOnUIThread(Runnable runnable);

    /**
     * Controls if the view should show the tool bar on top of the list, with the filter on it.
     * @param updatedShowFilterUI
     */
    void setShowFilterUI(boolean updatedShowFilterUI);
}
