/*
 * Tracks local media changes for a sync by reading flags stored in a metadata table and reporting
 * them as new, updated and deleted item keys. A sync calls begin, which fills the three key lists
 * from rows marked dirty, and then reads those lists. It reports per-item results through
 * setItemsStatus or removeItem, which clear the flags or drop the rows, and finally calls end,
 * which discards the lists. Most methods that touch the table open it and close it in a finally
 * block and turn storage failures into TrackerException, except hasChanges, which reports false
 * instead. Keys are the table's numeric row ids in string form.
 */
package com.gallavio.client.source;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.sync.client.TrackerException;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class MediaTracker implements ChangesTracker {

    private static final String TAG_LOG = MediaTracker.class.getSimpleName();

    protected TrackableSyncSource syncSource;

    // The type of sync being performed
    protected int syncMode;

    // Incoming new items
    protected Vector newItems;

    // Incoming deleted items
    protected Vector deletedItems;

    // Incoming updated items
    protected Vector updatedItems;

    // The metadata storage
    protected Table metadata;

    // The excluded metadata storage
    protected Table excludedMetadata;

    public MediaTracker(Table metadata, Table excludedMetadata) {
        this.metadata = metadata;
        this.excludedMetadata = excludedMetadata;
    }

    public void setSyncSource(TrackableSyncSource source) {
        syncSource = source;
    }

    public void begin(int syncMode, boolean resuming) throws TrackerException {
        if(Log.isLoggable(Log.TRACE)) Log.trace(TAG_LOG, "begin");
        this.syncMode = syncMode;

        // Fresh lists are created on every begin so nothing carries over from a previous sync; for
        // modes that compute no changes they stay empty and the getters report no items.
        newItems     = new Vector();
        updatedItems = new Vector();
        deletedItems = new Vector();

        // Modes 200, 202 and 204 collect all three kinds of changes. Modes 201 and 203 collect
        // changes only when resuming, and then keep just the updated list. Mode 201 or 203 without
        // resuming, mode 205 and every other mode leave all lists empty.
        if(syncMode == 200 || syncMode == 202 || syncMode == 204) {
            computeIncrementalChanges();
        } else if((syncMode == 201 || syncMode == 203 || syncMode == 205) && resuming && syncMode != 205) {
            // When resuming only the updated items are tracked
            computeIncrementalChanges();
            // With newItems and deletedItems null, their getters return null and their counts 0,
            // and setItemsStatus treats every successful key as an update.
            newItems = null;
            deletedItems = null;
        }
    }

    public void end() throws TrackerException {
        if(Log.isLoggable(Log.TRACE)) Log.trace(TAG_LOG, "end");
        // After end, hasChangedSinceLastSync returns false and the getters return null until the
        // next begin.
        newItems = null;
        updatedItems = null;
        deletedItems = null;
    }

    public boolean hasChangedSinceLastSync(String key, long ts) {
        // The timestamp is ignored; the answer comes only from the keys collected as updated by
        // the last begin.
        return updatedItems != null ? updatedItems.contains(key) : false;
    }

    public boolean supportsResume() {
        return true;
    }

    private void computeIncrementalChanges() {

        QueryResult qr = null;

        try {
            metadata.open();
            int dirtyIndex = metadata.getColIndexOrThrow("dirty");
            metadata.getColIndexOrThrow("dirty_content");
            QueryFilter dirtyFilter = metadata.createQueryFilter();
            // Only rows whose dirty flag equals 1 are read, and the projection limits each tuple
            // to the flags needed to classify it.
            dirtyFilter.setValueFilter(dirtyIndex, false, QueryFilter.EQUAL, 1);
            String[] projection = {"id", "dirty", "dirty_content", "deleted", "synchronized"};
            dirtyFilter.setProjection(projection);
            qr = metadata.query(dirtyFilter);
            while (qr.hasMoreElements()) {
                Tuple tuple = qr.nextElement();
                int idIndex = tuple.getColIndexOrThrow("id");
                int delIndex = tuple.getColIndexOrThrow("deleted");
                int syncIndex = tuple.getColIndexOrThrow("synchronized");
                Long id = tuple.getLongField(idIndex);
                long deleted = tuple.getLongField(delIndex);
                long synchronizedVal = tuple.getLongField(syncIndex);

                // A deleted flag takes precedence; otherwise synchronized 0 marks a new item and
                // any other value an updated one. For example, a row with dirty 1, deleted 0 and
                // synchronized 1 is listed as updated.
                if (deleted == 1) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Found a deleted item with id: " + id);
                    }
                    // Ids are stored as strings so that the later contains checks against String
                    // keys from ItemStatus and hasChangedSinceLastSync match.
                    deletedItems.addElement(id.toString());
                } else {
                    if (synchronizedVal == 0) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Found a new item with id: " + id);
                        }
                        newItems.addElement(id.toString());
                    } else {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Found an updated item with id: " + id);
                            }
                        updatedItems.addElement(id.toString());
                    }
                }
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Error in computing changes", ex);
            // A read failure aborts begin with a TrackerException; the finally block still closes
            // the query result and the table.
            throw new TrackerException(ex.getMessage());
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                metadata.close();
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Cannot close metadata table", ex);
                throw new TrackerException(ex.getMessage());
            }
        }
    }

    public Enumeration getNewItems() throws TrackerException {
        if(Log.isLoggable(Log.TRACE)) Log.trace(TAG_LOG, "getNewItems");
         // Returns null rather than an empty enumeration when the list is absent, while the count
         // method reports 0 for the same state.
         return newItems != null ? newItems.elements() : null;
    }

    public int getNewItemsCount() throws TrackerException {
        return newItems != null ? newItems.size() : 0;
    }

    public Enumeration getUpdatedItems() throws TrackerException {
        if(Log.isLoggable(Log.TRACE)) Log.trace(TAG_LOG, "getUpdatedItems");
        return updatedItems != null ? updatedItems.elements() : null;
    }

    public int getUpdatedItemsCount() throws TrackerException {
        return updatedItems != null ? updatedItems.size() : 0;
    }

    public Enumeration getDeletedItems() throws TrackerException {
        if(Log.isLoggable(Log.TRACE)) Log.trace(TAG_LOG, "getDeletedItems");
        return deletedItems != null ? deletedItems.elements() : null;
    }

    public int getDeletedItemsCount() throws TrackerException {
        return deletedItems != null ? deletedItems.size() : 0;
    }

    public long getItemSizeForBandwidthSaver(String key, boolean dirtyItem) {

        long size = 0;
        // The key must parse as a long; a non-numeric key throws NumberFormatException, which is
        // not wrapped here.
        Tuple item = MediaMetadataUtils.retrieveItemTuple(Long.parseLong(key), metadata);

        // For a dirty item whose dirty_content is 0 the result is 0. Otherwise, and for every
        // non-dirty item, the size column is returned, so a dirty item with dirty_content 1 and
        // size 2048 gives 2048.
        if (dirtyItem) {
            long dirtyContent = item.getLongField(metadata.getColIndexOrThrow("dirty_content"));
            if (dirtyContent == 0) {
                return size;
            }
        }
        size = item.getLongField(metadata.getColIndexOrThrow("size"));
        return size;
    }

    public void setItemsStatus(Vector itemStatus) throws TrackerException {
        if(Log.isLoggable(Log.TRACE)) Log.trace(TAG_LOG, "setItemsStatus");
        try {
            metadata.open();
            ItemStatus status = null;
            // Flag updates are written only after all statuses have been read, while deletions
            // happen immediately inside the loop.
            Vector<Table.BulkOperation> bulkList = new Vector<Table.BulkOperation>();
            for (int i = 0; i < itemStatus.size(); ++i) {
                // A status is a local / remote id + an int return code. If it
                // is good (code == 0) we
                // should reset the new flag of an item to true, making it an
                // old one.

                status = (ItemStatus)itemStatus.elementAt(i);
                String key = status.getKey();
                long keyLong = Long.parseLong(key);

                int s = status.getStatus();
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "setItemStatus " + key + "," + s);
                }
                // Only a code accepted by isSuccess and other than 3 clears an item; any other
                // code leaves its flags as they are, so the next begin reports the item again.
                if (isSuccess(s) && s != 3) {
                    // Keys listed as deleted at begin are dropped from the metadata; when
                    // deletedItems is null after a resumed begin, every successful key goes to the
                    // update branch instead.
                    if (deletedItems != null && deletedItems.contains(key)) {
                        // Deleted items are removed from the metadata
                        MediaMetadataUtils.removeFromDigitalLife(keyLong, metadata, excludedMetadata);

                    } else {
                        // The row carries only the synchronized and dirty fields for this key.
                        // After the update it no longer matches the dirty query used by begin, and
                        // because synchronized is 1 it would be classed as updated if it became
                        // dirty again.
                        Tuple item = metadata.createNewRow(keyLong);

                        item.setField(metadata.getColIndexOrThrow("synchronized"), 1L);
                        item.setField(metadata.getColIndexOrThrow("dirty"), 0L);

                        Table.BulkOperation op = metadata.new BulkOperation(Table.BulkOperation.UPDATE, item);
                        bulkList.addElement(op);
                    }
                }
            }
            metadata.bulkOperations(bulkList);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot set item status", ex);
            // Any failure, including a non-numeric key, is rethrown as TrackerException; an
            // exception before the bulk call leaves the collected updates unapplied.
            throw new TrackerException(ex.getMessage());
        } finally {
            try {
                metadata.close();
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Cannot close metadata table", ex);
                throw new TrackerException(ex.getMessage());
            }
        }
    }

    /**
     * Subclasses may override this check; here only 0 counts as success.
     */
    protected boolean isSuccess(int status) {
        if(Log.isLoggable(Log.TRACE)) Log.trace(TAG_LOG, "isSuccess " + status);
        return (status == 0);
    }

    /**
     * No item is ever filtered, whether local or remote.
     */
    public boolean filterItem(String key, boolean local) {
        return false;
    }


    public void empty() throws TrackerException {
        try {
            metadata.open();
            // Resets the whole metadata table, not just the tracking flags; reset is the method
            // that only clears flags.
            metadata.reset();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Cannot reset metadata table", ex);
            throw new TrackerException(ex.toString());
        } finally {
            try {
                metadata.close();
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Cannot close metadata table", ex);
                throw new TrackerException(ex.getMessage());
            }
        }
    }


    public boolean removeItem(SyncItem citem)
    throws TrackerException {
        if (Log.isLoggable(Log.TRACE)) Log.trace(TAG_LOG, "removeItem state: " + citem.getState() + ", key: " + citem.getKey());
        boolean removed = true;
        try {
            metadata.open();
            long key = -1;
            try {
                // A non-numeric key is rejected; the TrackerException thrown here is caught by the
                // outer handler and rethrown as a new TrackerException.
                key = Long.parseLong(citem.getKey());
            } catch (Exception e) {
                Log.error(TAG_LOG, "Item key is not a long number as expected", e);
                throw new TrackerException(e.toString());
            }
            // States 'U' and 'N' mark the row synchronized and clean, 'D' drops it from the
            // metadata, and any other state changes nothing and makes the method return false.
            switch (citem.getState()) {
                case 'U':
                case 'N':
                    Tuple item = metadata.createNewRow(key);
                    item.setField(metadata.getColIndexOrThrow("synchronized"), 1L);
                    item.setField(metadata.getColIndexOrThrow("dirty"), 0L);
                    metadata.update(item);
                    break;
                case 'D':
                    MediaMetadataUtils.removeFromDigitalLife(key, metadata, excludedMetadata);
                    break;
                default:
                    removed = false;
            }

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot remove item", ex);
            throw new TrackerException(ex.toString());
        } finally {
            try {
                metadata.close();
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Cannot close metadata table", ex);
                throw new TrackerException(ex.getMessage());
            }
        }
        return removed;
    }

    public void reset() throws TrackerException {
        try {
            metadata.open();
            int dirtyIndex   = metadata.getColIndexOrThrow("dirty");
            int deletedIndex = metadata.getColIndexOrThrow("deleted");
            int syncedIndex  = metadata.getColIndexOrThrow("synchronized");

            {
                // Rows flagged deleted are removed first; because this runs before the dirty pass,
                // a row that is both deleted and dirty is dropped rather than marked synchronized.
                QueryFilter deletedFilter = metadata.createQueryFilter();
                deletedFilter.setValueFilter(deletedIndex, false, QueryFilter.EQUAL, 1);
                String[] projection = {"id", "dirty", "deleted", "synchronized"};
                deletedFilter.setProjection(projection);
                QueryResult qr = metadata.query(deletedFilter);
                while (qr.hasMoreElements()) {
                    Tuple item = qr.nextElement();
                    metadata.delete(item.getKey());
                }
                qr.close();
            }
            {
                QueryFilter dirtyFilter = metadata.createQueryFilter();
                dirtyFilter.setValueFilter(dirtyIndex, false, QueryFilter.EQUAL, 1);
                String[] projection = {"id", "dirty", "deleted", "synchronized"};
                dirtyFilter.setProjection(projection);
                QueryResult qr = metadata.query(dirtyFilter);
                while (qr.hasMoreElements()) {
                    Tuple item = qr.nextElement();

                    // Every remaining dirty row is marked clean and synchronized, so the next
                    // begin reports no changes for it.
                    item.setField(dirtyIndex, 0L);
                    item.setField(syncedIndex, 1L);
                    metadata.update(item);
                }
                qr.close();
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot reset tracker", ex);
            throw new TrackerException(ex.toString());
        } finally {
            try {
                metadata.close();
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Cannot close metadata table", ex);
                throw new TrackerException(ex.getMessage());
            }
        }
    }


    public boolean hasChanges() {
        try {
            metadata.open();
            int dirtyIndex           = metadata.getColIndexOrThrow("dirty");
            int uploadContentIndex = metadata.getColIndexOrThrow("upload_content_status");

            {
                // The first query looks for dirty rows whose upload_content_status matches
                // MediaMetadata.ITEM_PARTIALLY_UPLOADED; a hit returns true without running the
                // second query.
                QueryFilter filter = metadata.createQueryFilter();
                filter.setValueFilter(dirtyIndex, false, QueryFilter.EQUAL, 1);
                filter.setValueFilter(uploadContentIndex, false, QueryFilter.EQUAL, MediaMetadata.ITEM_PARTIALLY_UPLOADED);
                String[] projection = {"id", "dirty", "upload_content_status"};
                filter.setProjection(projection);
                QueryResult qr = metadata.query(filter);
                boolean result = qr.hasMoreElements();
                qr.close();
                if (result) {
                    return true;
                }
            }
            {
                // Otherwise the result is whether the same query with ITEM_UPLOAD_PENDING returns
                // any row.
                QueryFilter filter = metadata.createQueryFilter();
                filter.setValueFilter(dirtyIndex, false, QueryFilter.EQUAL, 1);
                filter.setValueFilter(uploadContentIndex, false, QueryFilter.EQUAL, MediaMetadata.ITEM_UPLOAD_PENDING);
                String[] projection = {"id", "dirty", "upload_content_status"};
                filter.setProjection(projection);
                QueryResult qr = metadata.query(filter);
                boolean result = qr.hasMoreElements();
                qr.close();
                return result;
            }
        }  catch (IOException ex) {
            Log.error(TAG_LOG, "Cannot retrieve changes", ex);
            // A read failure is reported as no changes rather than thrown, and a failure to close
            // is only logged, unlike in the other methods.
            return false;
        } finally {
            try {
                metadata.close();
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Cannot close metadata table", ex);
            }
        }
    }
}
