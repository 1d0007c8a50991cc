/*
 * Drives a screen where the user picks items to upload, passing selection, search and multi-select
 * questions to the view's own controller. On upload, the selected ids are looked up in the
 * excluded and regular metadata tables and sorted by creation date, and the largest size is found.
 * The request then goes through the bandwidth saver, which runs either a start task or a cancel
 * task. Both tasks launch an ImportItemsThread. That thread copies each item from the excluded
 * table into the metadata table, schedules thumbnail work on a single-thread executor, then
 * triggers the upload, collecting tuples for file storage monitoring when the source is media.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SelectiveUploadView;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Subclasses supply the platform widget through showWidgetPlatform; every other behaviour here is
 * shared and works on the view that widget becomes.
 */
public abstract class SelectiveUploadScreenController implements ScreenController {

    private static final String TAG_LOG = SelectiveUploadScreenController.class.getSimpleName();

    public static class ActionBarIds {
        public static final int SELECT_ALL = 1;
        public static final int UNSELECT_ALL = 2;
        public static final int CANCEL_ALL = 3;
    }

    /**
     * Stays null until initScreen runs. onPause, onResume, onDestroy and the two search methods
     * check for null; the other delegating methods expect it to be set.
     */
    protected SelectiveUploadView selectiveUploadView;
    protected SelectiveUploadScreen screen;
    protected SourcePlugin sourcePlugin;
    protected Controller controller;
    protected TaskExecutor networkTaskExecutor;
    protected Localization localization;
    protected Configuration configuration;
    protected DisplayManager displayManager;
    protected TaskExecutor taskExecutor;

    protected SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    protected TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    public SelectiveUploadScreenController(SelectiveUploadScreen screen,
                                                         Controller controller,
                                                         SourcePlugin sourcePlugin) {
        this.screen = screen;
        this.sourcePlugin = sourcePlugin;

        this.controller = controller;
        // Collaborators are read from the controller once, at construction, and kept for the
        // controller's lifetime.
        this.networkTaskExecutor = controller.getNetworkTaskExecutor();
        this.localization = controller.getLocalization();
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
        // This executor is separate from the network executor and is used only for thumbnail
        // tasks.
        this.taskExecutor = new TaskExecutor();
        // With a single thread, scheduled thumbnail tasks run one at a time instead of in
        // parallel.
        getTaskExecutor().setMaxThreads(1);
    }

    public void initScreen(boolean firstStartOfScreen) {
        // The subclass's widget must be a SelectiveUploadView, or this cast throws
        // ClassCastException.
        this.selectiveUploadView = (SelectiveUploadView)showWidgetPlatform();
    }

    public SelectiveUploadScreen getSelectiveUploadScreen() {
        return screen;
    }

    protected void setSelectiveUploadScreen(SelectiveUploadScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onPause() {
        if (selectiveUploadView != null) {
            selectiveUploadView.pause();
        }
    }

    @Override
    public void onResume(Screen screen) {
        // The resumed screen replaces the stored one, so later messages and hideScreen calls go to
        // the live instance.
        setSelectiveUploadScreen((SelectiveUploadScreen) screen);
        if (selectiveUploadView != null) {
            selectiveUploadView.resume();
        }
        // Shows the most recent crouton again each time the screen comes back.
        controller.getDisplayManager().showLastCrouton();
    }

    @Override
    public void onDestroy() {
        // The screen reference is cleared before the view is destroyed, so tasks that run later
        // pass null as the screen.
        setSelectiveUploadScreen(null);
        if (selectiveUploadView != null) {
            selectiveUploadView.destroy();
        }
    }

    public boolean onSearchPressed() {
        // Without a view, search is reported as not handled.
        return selectiveUploadView != null ? selectiveUploadView.getController().onSearchPressed() : false;
    }

    public boolean supportsSearchFilter() {
        return selectiveUploadView != null && selectiveUploadView.getController() != null ?
               selectiveUploadView.getController().supportsSearchFilter() : false;

    }

    /**
     * When isMultiSelectEnabled, selects all items.
     */
    public void selectAllItems() {
        selectiveUploadView.getController().selectAllItems();
    }

    /**
     * When isMultiSelectEnabled, unselects all items.
     */
    public void unselectAllItems() {
        selectiveUploadView.getController().unselectAllItems();
    }

    public int countSelectedItems() {
        return selectiveUploadView.getController().getSelectedItemsCount();
    }

    public void cancelFilter() {
        selectiveUploadView.getController().cancelFilter();
    }

    public boolean isFilteredBySearch() {
        return selectiveUploadView.getController().isFilteredBySearch();
    }

    public void setMultiSelectEnabled(boolean enabled)  {
        selectiveUploadView.getController().setMultiSelectEnabled(enabled);
    }

    /**
     * Handles three cases. With exactly one illicit item selected, it is looked up in the excluded
     * table only, and the singular message appears only if the lookup finds it. With more than
     * one, the plural message appears without any lookup. With zero, nothing happens.
     */
    public void onNewSelectedIllicitItems() {
        int illicitItemsCount = selectiveUploadView.getController().getSelectedIllicitItemsCount();

        if( illicitItemsCount == 1) {
            //there is selected just one illicit item -> display dialog with an appropriate message.
            Vector<Long> selectedIllicitIds = selectiveUploadView.getController().getSelectedIllicitItemsIds();

            //retrieve illicit item tuple from db
            if( !selectedIllicitIds.isEmpty() ) {
                // The count was checked to be one, so the first element is the only id of
                // interest.
                Long itemId = selectedIllicitIds.firstElement(); //because there will be just one item in list

                Table excludedMetadata = getSourcePlugin().getExcludedMetadataTable();
                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, excludedMetadata);

                if( item != null ) {
                    String message = localization.getLanguageWithSource("illicit_item_share_error_long",
                                                                        getSourcePlugin().getTag());

                    controller.getDisplayManager().showMessage(screen, message);
                }
            }

        } else if(illicitItemsCount > 1) {
            // there is selected some illicit items ( more then 1) -> display dialog with an appropriate message.

            String message = localization.getLanguageWithSource("illicit_items_share_error_long",
                                                                getSourcePlugin().getTag());

            controller.getDisplayManager().showMessage(screen, message);
        }
    }

    /**
     * Looks in the excluded table first, then falls back to the metadata table. Returns null if
     * neither table holds the id.
     */
    protected Tuple retrieveItemById(Long itemId, Table metadata, Table excludedmetadata) {
        Tuple result = MediaMetadataUtils.retrieveItemTuple(itemId, excludedmetadata);

        // Checking in metadata if not found in excluded
        if( result == null ) {
            result = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
        }

        return result;
    }

    /**
     * Gives one entry per id, in the collection's iteration order, with null where
     * retrieveItemById found nothing.
     */
    protected Vector<Tuple> retrieveItemsFromIds(Collection<Long> itemIds, Table metadata, Table excludedMetadata) {
        //retrieve (all) selected item's tuple
        Vector<Tuple> result = new Vector<Tuple>();

        for( Long id: itemIds) {
            result.add(retrieveItemById(id, metadata, excludedMetadata));
        }

        return result;
    }

    /**
     * Sort items retrieved from db by the given long field, in ascending order.
     *
     * @param items - tuples to sort (sorted in place)
     * @param field - name of the field to sort by
     */
    protected void sortItemsByField(Vector<Tuple> items, final String field) {
        // Collections.sort is stable, so items with equal values keep their relative order. For
        // example, creation_date values 300, 100, 200 become 100, 200, 300. getColIndexOrThrow
        // throws if a tuple lacks the field.
        Collections.sort(items, new Comparator<Tuple>() {

            public int compare(Tuple o1, Tuple o2) {
                Long l1 = o1.getLongField(o1.getColIndexOrThrow(field));
                Long l2 = o2.getLongField(o2.getColIndexOrThrow(field));

                return l1.compareTo(l2);
            }
        });
    }

    /**
     * Keeping the order lets the upload follow the sort just applied to the tuples.
     */
    protected Vector<Long> retrieveIdsFromItems(Vector<Tuple> items) {
        //Used to obtain the list of item ids in the same order as the items
        Vector<Long> result = new Vector<Long>(items.size());

        for( Tuple t : items) {
            result.add((Long) t.getKey());
        }

        return result;
    }

    /**
     * Starts at 0, so an empty vector yields 0. For example, sizes 5, 12, 8 give 12.
     */
    protected long retrieveMetadataMaxSize(Vector<Tuple> items) {
        long result = 0;
        for( Tuple t : items) {
            result = Math.max(result, t.getLongField(t.getColIndexOrThrow("size")));
        }

        return result;
    }

    protected void executeUpload(Vector<Long> itemIds, long maxSize) {
        // Define the start task to execute in case upload is accepted
        final Vector<Long> finalItemIds = itemIds;
        // Final copies let the anonymous ContinueTask capture these values.
        final long finalMaxSize = maxSize;
        BandwidthSaverController.ContinueTask startTask = new BandwidthSaverController.ContinueTask() {

            public void run(boolean userAllows3g) {
                // Start selected items upload
                new ImportItemsThread(userAllows3g, finalItemIds).start();
                controller.getDisplayManager().hideScreen(screen);
            }

            // The comparison is strict: with a largest item of 10 and a size limit of 10, this
            // returns false.
            public boolean transfersItemsBiggerThan(long size) {
                return finalMaxSize > size;
            }
        };

        // Define the cancel task to execute in case upload is not accepted
        BandwidthSaverController.CancelTask cancelTask = new BandwidthSaverController.CancelTask() {

            // The selection is read again at this point rather than reusing finalItemIds, so edits
            // the user made before answering are kept, and the ids are not sorted by creation
            // date. Passing false requests Wi-Fi-only transfer.
            public void run() {
                //retrieve current selected items (allow user to modify them, before confirming message)
                Vector<Long> itemsIds = new Vector<Long>(selectiveUploadView.getController().getSelectedItemsIds());

                new ImportItemsThread(false, itemsIds).start();

                controller.getDisplayManager().showMessage(screen,
                                                           localization.getLanguage("upload_will_take_place_upon_next_wifi"));
                // Hide source screen
                controller.getDisplayManager().hideScreen(screen);
            }
        };

        BandwidthSaverController bsc = controller.getBandwidthSaverController();
        // The bandwidth saver decides whether startTask or cancelTask runs. The boolean flags are
        // passed through unchanged.
        bsc.performTaskUnderBandwidthSaverControl(screen, startTask, cancelTask, false, true, false);
    }

    protected Collection<Long> getSelectedItemsIds() {
        return selectiveUploadView.getController().getSelectedItemsIds();
    }

    public void uploadSelectedItems() {
        Collection<Long> selectedItemsIds = getSelectedItemsIds();

        Table metadata = getSourcePlugin().getMetadataTable();
        Table excludedmetadata = getSourcePlugin().getExcludedMetadataTable();

        // Both tables stay open while the tuples are read and sorted. If an IOException occurs it
        // is logged and no upload starts. Close failures in the finally block are ignored, so the
        // second table is still closed when the first one fails to close.
        try {
            metadata.open();
            excludedmetadata.open();

            Vector<Tuple> items = retrieveItemsFromIds(selectedItemsIds, metadata, excludedmetadata);
            // sortItemsByField reorders the vector in place, so the ids taken from items below
            // follow creation date order.
            sortItemsByField(items, "creation_date"); //this is helper, used when importing items to DigitalLife.

            long maxSize = retrieveMetadataMaxSize(items);

            //items are sorted now (sortItemsByField sorts its param list)
            executeUpload(retrieveIdsFromItems(items), maxSize);
        } catch(IOException ex) {
            Log.error(TAG_LOG, "Failed to import items", ex);
        } finally {
            try {
                metadata.close();
            } catch (IOException ioe) {
                //ignored
            }
            try {
                excludedmetadata.close();
            } catch (IOException ioe) {
                //ignored
            }
        }
    }

    /**
     * Subclasses may override this. Returning null skips thumbnail scheduling in
     * importItemToDigitalLife.
     */
    protected CreateDigitalLifeThumbnailsTask createThumbnailsTask(Table table, Tuple item, SourcePlugin sp) {
        return new CreateDigitalLifeThumbnailsTask(table, item, sp);
    }

    /**
     * The view's controller handles back first, for example to leave a mode. Only if it declines
     * is the screen hidden. Either way the press counts as consumed.
     */
    public boolean onBackPressed() {
        if (!selectiveUploadView.getController().onBackPressed()) {
            displayManager.hideScreen(screen);
        }
        return true;
    }

    public boolean areAllItemsFromScreenSelected() {
        // Reports false instead of failing when the view has no controller yet.
        return selectiveUploadView.getController() == null ? false : selectiveUploadView.getController().areAllItemsSelected();
    }

    public boolean areSomeItemsFromScreenSelected() {
        return selectiveUploadView.getController() != null && selectiveUploadView.getController().getSelectedItemsCount() > 0;
    }

    protected abstract Widget showWidgetPlatform();

    /**
     * Runs the import and the upload start away from the calling thread. It is created by both the
     * continue task and the cancel task.
     */
    protected class ImportItemsThread extends Thread {
        
        private boolean performUploadOn3g;
        private Vector<Long> itemsIds;
        /**
         * Filled during createParentFoldersForUploadingItemsLimited and read later in commit once
         * the upload finishes.
         */
        private Set<Tuple> itemsToAddMonitor;

        public ImportItemsThread(boolean performUploadOn3g, Vector<Long> itemsIds) {
            this.performUploadOn3g = performUploadOn3g;
            this.itemsIds = itemsIds;
            this.itemsToAddMonitor = new HashSet<Tuple>();
        }

        public void run() {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Starting selective upload");
            }

            Vector<Long> itemsIdsToUpload = importItemsToDigitalLife(this.itemsIds);

            // Uploads the ids that were imported. If none were imported, it falls back to the
            // original ids. For example, with 3 ids of which 2 import, those 2 are uploaded. If
            // all 3 fail, the original 3 are uploaded. Nothing starts only when both vectors are
            // empty.
            if( (itemsIdsToUpload.size() > 0) || (itemsIds.size() > 0) ) {
                startItemsUpload(this.performUploadOn3g, itemsIdsToUpload.size() > 0 ? itemsIdsToUpload : itemsIds);
            }
        }
        
        /**
         * Mark items as being imported into digital life.
         * @param itemsIds ids of the items to import
         * @return ids of the items that were imported
         */
        private Vector<Long> importItemsToDigitalLife(Vector<Long> itemsIds) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "startItemSelectiveUpload");
            }
            Vector<Long> importedItemsIds = new Vector<Long>();

            Table metadata = getSourcePlugin().getMetadataTable();
            Table excludedMetadata = getSourcePlugin().getExcludedMetadataTable();

            try {
                metadata.open();
                excludedMetadata.open();

                // Each item's failure is caught on its own, so one bad id does not stop the rest.
                // Failed ids are left out of the result.
                for (Long itemId: itemsIds) {
                    try {
                        Long importedItemId = importItemToDigitalLife(itemId, excludedMetadata, metadata);
                        importedItemsIds.add(importedItemId);
                    } catch (Exception ex) {
                        //log an error for this item but continue with the others
                        Log.error(TAG_LOG, "Failed to import item: " + itemId, ex);
                    }
                }

            } catch( Exception ex) {
                Log.error(TAG_LOG, "Failed to import items", ex);
            } finally {
                try {
                    metadata.close();
                } catch (IOException ioe) {
                    //ignored
                }
                try {
                    excludedMetadata.close();
                } catch (IOException ioe) {
                    //ignored
                }
            }
            return importedItemsIds;
        }

        protected Long importItemToDigitalLife(Long itemId, Table excludedMetadata, Table metadata) throws Exception {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Importing item into digital life: " + itemId);
            }
            // The item is read only from the excluded table. If it is absent, item is null and the
            // setField below throws. The caller catches that for this id.
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, excludedMetadata);
            // Update the last modified time
            long now = System.currentTimeMillis();

            // The column index comes from the metadata table but is applied to this tuple, which
            // is then inserted into that same table.
            item.setField(metadata.getColIndexOrThrow("last_modified"), now);
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item #" + itemId + " entered the user's digital life @ millisecond " + now);
            }
            
            // We also add the item to the offline folder
            Folder offlineFolder = getFolders().retrieveOfflineFolder();
            if (offlineFolder != null) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Item " + item.getKey() + " has been associated to the offline folder");
                }
                item.setField(metadata.getColIndexOrThrow("parent_folder_id"), offlineFolder.getId());
            }
            
            // Inserting before deleting means that if the insert fails, the delete is never
            // reached and the item stays in the excluded table.
            metadata.insert(item);
            excludedMetadata.delete(itemId);
            
            // Create the thumbnail in the background if needed
            CreateDigitalLifeThumbnailsTask task = createThumbnailsTask(metadata, item, getSourcePlugin());
            if (task != null) {
                // Thumbnail creation is queued on the single-thread executor, so this import does
                // not wait for it.
                getTaskExecutor().scheduleTask(task);
            }
            
            return (Long)item.getKey();
        }

        public boolean runOnSeparateThread() {
            return false;
        }

        protected Folders getFolders() {
            // Looks up the offline folder's container through the plugin manager each time it is
            // called.
            return controller.getSourcePluginManager().getFoldersSource().getFolders();
        }

        private void startItemsUpload(boolean performUploadOn3g, Vector<Long> itemsIds) {
            // If the source is a media source, we collect the uploading items to monitor
            if (getSourcePlugin().isMedia()) {
                createParentFoldersForUploadingItems(itemsIds);
            }
            
            // The choice made in the bandwidth dialog maps to the 3G policy or the Wi-Fi policy.
            BandwidthSaverController.NetworkTransferPolicy policy = (performUploadOn3g
                    ? BandwidthSaverController.NetworkTransferPolicy.TRANSFER_POLICY_3G
                    : BandwidthSaverController.NetworkTransferPolicy.TRANSFER_POLICY_WIFI);
            UploadAndNotifyTrigger uploadTrigger = new UploadAndNotifyTrigger(controller);
            // The action is an inner instance bound to uploadTrigger. Its commit runs after the
            // upload, starts monitoring the collected tuples for media sources, and clears the
            // bandwidth saver's operations-needed flag.
            UploadAndNotifyTrigger.ActionToPerformAfterUpload action = uploadTrigger.new ActionToPerformAfterUpload(getSourcePlugin(), itemsIds) {
                protected void commit() {
                    if (sourcePlugin.isMedia()) {
                        // Now start the file storage monitor for the uploaded items
                        sourcePlugin.startFileStorageMonitorForItems(itemsToAddMonitor);
                    }
                    controller.getBandwidthSaverController().setOperationsNeeded(false);
                }
            };

            uploadTrigger.start(policy, action);
        }

        // We split the items in groups of 100
        private void createParentFoldersForUploadingItems(Vector<Long> itemsIds) {
            // Queries run in batches of 100 ids. For example, 250 ids give batches of 100, 100 and
            // 50. Exactly 100 ids take the else branch in one call. When the count is a larger
            // multiple of 100, the final call after the loop receives an empty vector.
            if (itemsIds.size() > 100) {               
                Vector<Long> subkeys = new Vector<Long>(100);
                Enumeration elements = itemsIds.elements();
                while (elements.hasMoreElements()) {
                    subkeys.add((Long)elements.nextElement());
                    if (subkeys.size() >= 100) {
                        createParentFoldersForUploadingItemsLimited(subkeys);
                        // Clear the vector
                        subkeys = new Vector<Long>(100);
                    }
                }
                createParentFoldersForUploadingItemsLimited(subkeys);
            } else {
                createParentFoldersForUploadingItemsLimited(itemsIds);
            }
        }

        /**
         * Reads only the id, name, size and item_path columns for the given ids and adds each
         * resulting tuple to itemsToAddMonitor. If a batch fails, the error is logged and that
         * batch's items are simply not monitored.
         */
        private void createParentFoldersForUploadingItemsLimited(Vector<Long> itemsIds) {
            Table metadata = getSourcePlugin().getMetadataTable();
            com.gallavio.storage.QueryResult qr = null;
            try {
                metadata.open();
                QueryFilter qf = metadata.createQueryFilter(itemsIds);
                qf.setProjection(new String[]{"id", "name", "size", "item_path"});
                qr = metadata.query(qf);
                while (qr.hasMoreElements()) {
                    Tuple tuple = qr.nextElement();
                    itemsToAddMonitor.add(tuple);
                }
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to compute parent folders for uploading items", ex);
            } finally {
                // The query result is closed before the table. qr stays null if open or query
                // threw, so the check avoids closing a result that was never created.
                if (qr != null) {
                    qr.close();
                }
                try {
                    metadata.close();
                } catch (IOException e) {}
            }
        }
    }
}
