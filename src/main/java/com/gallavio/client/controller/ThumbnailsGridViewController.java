package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.OnClickListener;
import com.gallavio.client.ui.view.OnLongClickListener;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * For widgets that display lists which are implemented directly on the widget
 * interface (so no need for Item Views, this controller takes care of handling
 * the selections of items, search related functionalities (filter and toggle).
 * Each controller subclass should handle the updates on the data set on the
 * view and so on.
 */
public abstract class ThumbnailsGridViewController implements ControllerSavedState, WidgetController, ThumbnailViewBinder {

    /**
     * Base for grid widgets that show thumbnails: tracks multi-select or single-select state, the
     * set of selected ids and the text search filter, while subclasses supply data loading,
     * opening and the action bar.
     */
    private static final String TAG_LOG = ThumbnailsGridViewController.class.getSimpleName();
    
    protected Controller controller;
    protected Localization localization;
    protected Customization customization;

    protected String filterBySearch;

    /**
     * Both flags are read by the click handlers; single-select takes precedence when a plain click
     * arrives outside multi-select.
     */
    protected boolean multiSelectEnabled = false; // a session variable just used to handle actions when the grid is in multiselect mode
    protected boolean isSingleItemSelected = false; // a session variable used when only one item is selectable at once.

    // Set of items selected during multiselection
    protected final Vector<Long> selectedItemsIds = new Vector<Long>();

    // Dependencies
    protected DisplayManager displayManager;

    // Widget interface attached to the controller
    protected ThumbnailsGridView view;
    
    private boolean marksLayerOverThumbnailsEnabled = true;

    /**
     * Construct a new instance
     * 
     * @param view
     * @param controller
     */
    public ThumbnailsGridViewController(ThumbnailsGridView view, Controller controller) {

        this.view = view;
        this.controller = controller;
        localization = controller.getLocalization();
        customization = controller.getCustomization();
        displayManager = controller.getDisplayManager();
    }


    /**
     * The first view setup loads the full data set through the subclass.
     */
    public void initView() {
        reloadDataSetAndUpdateView();
    }

    /**
     * {@inheritDoc}
     */
    public void saveState(Map<String, Object> bundle) {
        // TODO implement state save
    }

    /**
     * {@inheritDoc}
     */
    public void restoreState(Map<String, Object> bundle) {
        // TODO implement state restore
    }

    /**
     * Called by the controller when the backing screen is destroyed.
     */
    public void onDestroy() {

    }

    /**
     * Called by the controller when the backing screen is paused. It can
     * be used for a variety of tasks: for example unregistering bus message
     * handlers.
     */
    public void onPause() {

    }

    /**
     * Called by the controller when the backing screen is resumed. It can be
     * used for a variety of task: for example for registering bus message
     * handlers.
     * 
     * @param widget the widget on which the controller is backed.
     */
    public void onResume(Widget widget) {
        // The resumed widget replaces the stored view, since the platform may hand back a new
        // instance after a pause.
        view = (ThumbnailsGridView) widget;
    }
    
    /**
     * Method called to enable / disable the item selection mode.
     * 
     * @param value
     */
    public void setMultiSelectEnabled(final boolean value) {
        // The state change runs on the UI thread, so isMultiSelectEnabled may still return the old
        // value just after this call returns.
        view.runOnUIThread(new Runnable() {
            public void run() {
                // The check runs inside the runnable, so it compares against the value current
                // when the change is applied, not when it was requested.
                if (multiSelectEnabled == value) {
                    // nothing to do
                    return;
                }
                multiSelectEnabled = value;
                if (isMultiSelectEnabled()) {
                    enterMultiSelectMode();
                } else {
                    exitMultiSelectMode();
                }
            }
        });
    }

    /**
     * Returns true if the widget is the multi selection state, false otherwise
     * 
     * @return
     */
    public boolean isMultiSelectEnabled() {
        return multiSelectEnabled;
    }

    /**
     * Method called when the widget enters the multi selection state to perform actions
     * related to this change in the view state.
     */
    protected void enterMultiSelectMode() {
    }

    /**
     * Method called when the widget exits the multi selection state to perform actions
     * related to this change in the view state.
     */
    protected void exitMultiSelectMode() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "exitMultiSelectMode");
        }
        // Leaving multi-select also clears an active search, then empties the selection, which
        // refreshes the view.
        if (isSearchActive()) {
            cancelFilterBySearch();
            setSearchActive(false);
        }
        unselectAllItems();
    }

    /**
     * Called when a thumbnail is clicked. If the widget is in selection
     * mode, then this thumbnail is selected/de-selected accordingly.
     *
     * @param tv
     */
    public void onThumbnailClicked(ThumbnailView tv) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onThumbnailClicked - id: " + tv.getItemId());
        }

        if (isMultiSelectEnabled()) {
            if (tv.isItemSelected()) {
                unselectItem(tv);

                // If no item is left selected, then we exit from
                // multi-selection mode when search is supported
                if(0 == getSelectedItemsCount()){
                    // Selection mode is left automatically only when search is supported;
                    // otherwise the grid stays in multi-select with nothing chosen.
                    if (supportsSearchFilter()) {
                        
                        setMultiSelectEnabled(false);
                    }
                    updateActionBarTitle();
                }
            } else {
                checkAndSelectItem(tv);
            }
        } else {
            // With single-select on, a click selects instead of opening; otherwise a click outside
            // multi-select opens the item.
            if (getSingleItemSelected()) {
                // We enter in multiselection mode and we select the item
                if (!isMultiSelectEnabled()) {
                    setMultiSelectEnabled(true);
                }
                checkAndSelectItem(tv);
            } else {
                openItem(tv.getItemId());
            }
        }
    }

    /**
     * Resets the view for new item.
     *
     * @param view
     * @param item
     */
    public boolean bindMetadataAndLocalThumbnail(final ThumbnailView view, Tuple item, ThumbnailView.BindToken token){

        // Binding resets marks, metadata, selection and listeners on each call because views are
        // reused for other items.
        view.setMarksEnabled(isMarksLayerOverThumbnailsEnabled());
        view.setItemMetadata(item);
        view.setItemSelected( isItemSelected(view) );

        view.setOnClickListener(new OnClickListener() {
            public void onClick() {
                onThumbnailClicked(view);
            }
        });
        view.setOnLongClickListener(new OnLongClickListener() {
            public void onLongClick() {
                onThumbnailLongClicked(view);
            }
        });
        // Always returns false here; subclasses may return another value.
        return false;
    }

    /**
     * Called by the view when a LongClick action is performed on a Thumbnail
     *
     * @param tv
     */
    public void onThumbnailLongClicked(ThumbnailView tv) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onThumbnailLongClicked");
        }
        // Long clicks do nothing in single-select mode; otherwise they enter multi-select and add
        // the item if it is not already selected.
        if (!getSingleItemSelected()) {
            if (!isMultiSelectEnabled()) {
                setMultiSelectEnabled(true);
            }

            if (!tv.isItemSelected()) {
                checkAndSelectItem(tv);
            }
        }
    }
    
    /**
     * Check if the item is selectable and then select it.
     * 
     * @param tv
     */
    protected void checkAndSelectItem(ThumbnailView tv){
        // Views not yet bound to an item, or bound to one without an id, are ignored.
        if(tv.getItem() == null || tv.getItemId() == null){
            return;
        }
        // A non-null result is shown to the user as the reason, and the item stays unselected.
        String errorMsg = isItemSelectable(tv.getItemId());
        if(errorMsg != null){
            displayManager.showMessage((Screen)view.getContainerUiScreen(), errorMsg);
            return;
        }
        selectItem(tv);
    }
    
    /**
     * Returns null if the item is selectable or an error message if the item is not selectable.
     * 
     * @return
     */
    protected String isItemSelectable(Long itemId){
        // By default every item can be selected; subclasses override this to refuse some items.
        return null;
    }
    
    /**
     * Change the selection state of the given thumbnail view displayed item
     * and update the counter on the widget.
     *
     * @param tv
     */
    private void selectItem(ThumbnailView tv) {
        // In single-select mode a second click on the selected item clears the whole selection
        // rather than adding it again.
        if (isSingleItemSelected && tv.isItemSelected()) {
            tv.setItemSelected(false);
            unselectAllItems();
        } else {
            tv.setItemSelected(true);
            selectItem(tv.getItemId());
        }
    }

    /**
     * Select item from it's id
     *
     * @param itemId
     */
    protected void selectItem(Long itemId) {
        if(isSingleItemSelected){
            // In single-select mode the previous choice is cleared and the view refreshed before
            // the new id is added, so at most one id is kept.
            refreshViewAndData();
        }

        // Ids are not checked for duplicates; the callers only add unselected items.
        selectedItemsIds.add(itemId);
        selectedItemsChanged();
    }

    /**
     * Need to refresh the dataset
     * in function of the new selection state
     */
    protected void refreshViewAndData() {
        selectedItemsIds.clear();
        updateView();
    }

    /**
     * The data set has been changed. The view needs to be updated 
     * in the UI thread.
     */
    protected abstract void updateView();


    /**
     * Unselects the given thumbnail view displayed item and update the counter on the widget.
     *
     * @param tv
     */
    private void unselectItem(ThumbnailView tv) {
        tv.setItemSelected(false);
        unselectItem(tv.getItemId());
    }

    /**
     * Unselect item from it's id
     *
     * @param itemId
     */
    protected void unselectItem(Long itemId) {
        
            // Removes only the first occurrence of the id, by value equality on Long.
            selectedItemsIds.remove(itemId);
            selectedItemsChanged();
        
       
    }
    
    /**
     * Unselect all the item selected.
     *
     * For performance reasons we first set all the selected items in unselected
     * state and then update adapter once.
     */
    public void unselectAllItems(){
        
            // Clearing notifies the action bar and then refreshes the grid once, rather than per
            // item.
            selectedItemsIds.clear();
            selectedItemsChanged();
            updateView();
        
    }

    /**
     * Select all the item of the source
     *
     * For performance reasons we first set all the none selected items in the
     * selected state and then update adapter once.
     */
    public abstract void selectAllItems();


    /**
     * Called when the list of selected item changes. This will
     * ask to update the action bar based on these changes.
     */
    public void selectedItemsChanged() {
        updateActionBarTitle();
        updateActionBarActions();
    }

    /**
     * Called to update the action bar title depending on the selection status.
     * For example: display the number of selected items
     */
    public abstract void updateActionBarTitle();
    
    /**
     * Called to update the action bar actions.
     */
    protected abstract boolean updateActionBarActions();

    /**
     * Checks if the given thumbnail view is selected.
     *
     * @param tv
     *
     * @return
     */
    public boolean isItemSelected(ThumbnailView tv) {
        return isItemSelected(tv.getItemId());
    }

    /**
     * Checks if the itemId is selected.
     *
     * @param itemId
     *
     * @return
     */
    public boolean isItemSelected(Long itemId) {
        return selectedItemsIds.contains(itemId);
    }

    /**
     * Open the item from it's id
     *
     * @param itemId
     */
    protected abstract void openItem(Long itemId);

    /**
     * Get the number of selected items
     * For performance reasons we avoid going back to db and we directly
     * return the number of selected items computed in memory.
     *
     * @return
     */
    public int getSelectedItemsCount(){
        // Counted in memory from the selection set, without a database query.
        return selectedItemsIds.size();
    }

    public Collection<Long> getSelectedItemsIds() {
        return selectedItemsIds;
    }

    public boolean isMarksLayerOverThumbnailsEnabled() {
        return marksLayerOverThumbnailsEnabled;
    }

    public void setMarksLayerOverThumbnailsEnabled(
            boolean marksLayerOverThumbnailsEnabled) {
        this.marksLayerOverThumbnailsEnabled = marksLayerOverThumbnailsEnabled;
    }
    
    /**
     * Checks if this source is in a filtered state, that is, some filters are
     * set that change the ordering/visibility of the items.
     * 
     * @return true if the source is filtered, false otherwise.
     */
    public boolean isFiltered() {
        return isFilteredBySearch();
    }

    /**
     * Remove the filters of this source.
     */
    public void cancelFilter() {
        // Nothing is reloaded when no filter is set.
        if(isFiltered()) {
            clearFilterInternal();
            reloadDataSetAndUpdateView();
        }
    }

    /**
     * Called from cancelFilter to cancel internal state related to the filter.
     */
    protected void clearFilterInternal() {
        filterBySearch = null;
    }
    
    public void filter(String text) {
        // Setting the same text again, or null twice, does not trigger a reload.
        if (!StringUtil.areEqualOrBothNull(filterBySearch, text)) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "setting search filter to " + text);
            }
            filterBySearch = text;
            reloadDataSetAndUpdateView();
        }
    }
    
    public boolean isSearchExpanded() {
        // Reports false while no view is attached.
        return view != null ? view.isSearchExpanded() : false;
    }

    public void loadGridOrSearchView(boolean isGrid) {
        view.loadGridOrSearchView(isGrid);
    }

    public String getSearchFilter() {
        return filterBySearch;
    }

    public boolean isFilteredBySearch() {
        return StringUtil.isNotNullNorEmpty(getSearchFilter());
    }

    /**
     * Remove the search filters from this source.
     */
    public void cancelFilterBySearch() {
        // The reload need is read before the filter is cleared, since clearing would make the
        // check always false.
        boolean reloadData = isFilteredBySearch();
        filterBySearch = null;
        if (reloadData) {
            reloadDataSetAndUpdateView();
        }
    }

    /**
     * Checks if the search is active for this controller. This information is based on the
     * current value of the search filter.
     *
     * @return the current value of the search widget active state.
     */
    public boolean isSearchActive() {
        if (!supportsSearchFilter()) {
            return false;
        }
        // An empty string counts as no search, the same as null.
        return !StringUtil.isNullOrEmpty(filterBySearch);
    }

    /**
     * Called to refresh the search state of the widget based on the current search filter value.
     *
     * @param active the search active state value.
     */
    public void setSearchActive(boolean active) {
        if (supportsSearchFilter()) {
            view.setSearchBarActive(active);
            if (!active) {
                cancelFilterBySearch();
            }
        } else {
            // Without search support the bar is always forced hidden, whatever value was asked
            // for.
            view.setSearchBarActive(false);
        }
    }

    /**
     * Report an event with the category 'actions' an the action 'search'.
     */
    private void reportAnalytics() {
        // searching is only supported if the view is a FullSource view
        if (view instanceof FullSourceView) {
            // Only FullSourceView instances report; other views send nothing.
            String tag = localization.getLanguage("monitor_tag_generic_actions_search");
            String source = ((FullSourceView) view).getSourcePlugin().getTag();
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put(localization.getLanguage("monitor_tag_item"), source);
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Monitor enabled: " + tag + ", parameters: " + extras.toString());
            }
            ((FullSourceView) view).reportToMonitor(tag, extras);
        }
    }

    /**
     * Called when the search key is pressed. If search is supported and no search
     * filter is set, it toggles the search bar.
     *
     * @return true if the event was consumed, false otherwise.
     */
    public boolean onSearchPressed() {
        // The key is ignored while a filter is set, so an entered search is not hidden by toggling
        // the bar.
        if (supportsSearchFilter() && !isFilteredBySearch()) {
            reportAnalytics();
            setSearchActive(!isSearchActive());
            return true;
        }
        return false;
    }

    /**
     * Called when the BACK key is pressed. This method checks the state of the activity and its content.
     * It returns true if it consumes the event (e.g. in the case it realizes the multi select state).
     *
     * @return true if the event was consumed, false otherwise.
     */
    public boolean backPressed() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Back Pressed");
        }
        boolean handled = false;
        // If we are in multi-selection mode, we exit
        if (isMultiSelectEnabled()) {
            setMultiSelectEnabled(false);
            handled = true;
        } else if ((isFiltered() || isSearchActive() || isSearchExpanded())
                && StringUtil.isNotNullNorEmpty(getSearchFilter())) {
            // Returns at once, skipping the title update done on the other paths.
            filter("");
            return true;
        }
        updateActionBarTitle();
        return handled;
    }

    /**
     * Sets whether only one item can be selected at a time.
     *
     */
    public void setSingleItemSelected(boolean isSingleItemSelected){
        this.isSingleItemSelected = isSingleItemSelected;
    }


    /**
     * Returns whether only one item can be selected at a time.
     *
     */
    public boolean getSingleItemSelected(){
        return isSingleItemSelected;
    }
     /***
     * Set display state of search UI.  Please note that this call
     * will NOT change the internal state of the search box that is
     * currently being displayed.
     *
     */
    public void setShowFilterUI(boolean value)
    {
        // The view may be absent here, so a null view is skipped.
        if (view != null)
        {
            view.setShowFilterUI(value);
        }
    }

    /**
     * Subclasses should return true if they support search filter
     *
     * @return
     */
    public abstract boolean supportsSearchFilter();

    /**
     * Current search keyword value
     *
     * @return
     */
    public String getFilterFromSearch()
    {
        return view != null ? view.getSearchFromFilter() : null;
    }
    /**
     * Called to get a list of all possible filter values.
     *
     * @param service
     * @return
     */
    public abstract List<String> filtersAvailable(Service service);
    /**
     * Called to get a list of all filter values that must be shown in the UI.
     *
     * @param service
     * @return
     */
    public abstract List<String> getLocalizedFilters(Service service);
    /**
     * Return the service filter used by this (if any)
     *
     * @return
     */
    public abstract Service getServiceFilter();

    /**
     * Reload the data set from DB and update the view
     */
    public abstract void reloadDataSetAndUpdateView();

    }
