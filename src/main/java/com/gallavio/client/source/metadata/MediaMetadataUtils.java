package com.gallavio.client.source.metadata;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class MediaMetadataUtils {
    
    private static final String TAG_LOG = MediaMetadataUtils.class.getSimpleName();
    /**
     * Maps server error code strings to upload status values for getUploadStatusFromSapiErrorCode.
     * It is filled once in the static block, so any code not put there looks up as null.
     */
    private static final HashMap<String, Long> sapiErrorCodeToUploadStatus = new HashMap<String, Long>();

    static {
        // Only three codes are mapped, to the illicit, not-yet-validated and infected statuses.
        sapiErrorCodeToUploadStatus.put("MED-1016", MediaMetadata.ITEM_ILLICIT);
        sapiErrorCodeToUploadStatus.put("MED-1017", MediaMetadata.ITEM_NOT_YET_VALIDATED);
        sapiErrorCodeToUploadStatus.put("MED-1021", MediaMetadata.ITEM_INFECTED);
    }
    
    
    /**
     * Returns false if opening the table or inserting fails, after logging. A failure in close is
     * swallowed and does not change a true result.
     */
    public static boolean addItem(Tuple item, Table table) {
        boolean result = true;
        try {
            table.open();
            table.insert(item);
        } catch (Exception ex) {
            result = false;
            Log.error(TAG_LOG, "Failed to add item to table", ex);
        } finally {
            try {
                table.close();
            } catch (IOException ex) {
                // Not so dramatic
            }
        }
        return result;
    }

    /**
     * Delegates with notify set to true, so callers that don't choose get the notifying update.
     */
    public static boolean updateItem(Tuple item, Table table) {
        return updateItem(item, table, true);
    }

    /**
     * The notify flag is passed to Table.update unchanged. Any exception from open or update gives
     * false.
     */
    public static boolean updateItem(Tuple item, Table table, boolean notify) {
        boolean result = true;
        try {
            table.open();
            table.update(item, notify);
        } catch (Exception ex) {
            result = false;
            Log.error(TAG_LOG, "Failed to update item to table", ex);
        } finally {
            try {
                table.close();
            } catch (IOException ex) {
                // Not so dramatic
            }
        }
        return result;
    }
    
    /**
     * Reads the row before deleting it because the file paths to clean up live in the row. Returns
     * false only if open or delete throws; a failure to remove the files is logged and does not
     * change the result.
     */
    public static boolean removeItem(Object itemKey, Table table) {
        boolean result = true;
        try {
            
            // retrieveItemTuple opens and closes the table itself, which is why the table is
            // opened again before the delete. With no matching row the item is null.
            Tuple item = retrieveItemTuple(itemKey, table);
            
            // removeItemThumbnail catches every Throwable, including one from a null item or a
            // missing column, so a file problem never stops the row deletion below.
            removeItemThumbnail(item, "thumbnail_path");
            removeItemThumbnail(item, "preview_path");
            
            table.open();
            table.delete(itemKey);
        
        } catch (Exception ex) {
            result = false;
            Log.error(TAG_LOG, "Failed to remove item from table: " + itemKey, ex);
        } finally {
            try {
                table.close();
            } catch (IOException ex) {
                // Not so dramatic
            }
        }
        return result;
    }

    /**
     * Removes the thumbnail for the media item
     */
    private static void removeItemThumbnail(Tuple item, String colName) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "removeItemThumbnail " + colName);
        }
        try {
            // Lookup failures are not handled here; the catch at the end of the method turns them
            // into a log line.
            int colIndex = item.getColIndexOrThrow(colName);
            String itemThumbPath = item
                .getStringFieldOrNullIfUndefined(colIndex);
            // A null or empty path means the row has no file to delete, and nothing is logged.
            if (!StringUtil.isNullOrEmpty(itemThumbPath)) {
                // We assume a path in the form "file:///path/to/the/file.tn"
                if (itemThumbPath.startsWith("file://")) {
                    itemThumbPath = itemThumbPath.substring("file://".length());
                }
                File thumbFile = new File(itemThumbPath);
                if (thumbFile.exists()) {
                    thumbFile.delete();
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Removed thumbnail: " + itemThumbPath);
                    }
                } else {
                    Log.error(TAG_LOG, "File " + itemThumbPath + " does not exist");
                }
            }
        } catch(Throwable t) {
            // Throwable is caught so that removing files stays best effort for removeItem.
            Log.error(TAG_LOG, "Unable to remove thumbnail", t);
        }
    }
    
    /**
     * Returns the first row matched by a key filter, or null when nothing matches or the query
     * throws IOException. Both the result and the table are closed before the method returns.
     */
    public static Tuple retrieveItemTuple(Object key, Table table) {
        Tuple tuple = null;
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter qf = new QueryFilter(key);
            qr = table.query(qf);
            if (qr.hasMoreElements()) {
                tuple = qr.nextElement();
            }
            // This return still runs the finally block, so the caller gets the tuple only after
            // the result and the table are closed.
            return tuple;
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve items tuples", ex);
        } finally {
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception ex1) {
                    // Not so dramatic
                }
            }
            try {
                table.close();
            } catch (IOException ex) {
                // Not so dramatic
            }
        }
        // Reached only after an IOException has been logged.
        return null;
    }
    
    /**
     * No ordering column, so each query returns rows unordered.
     */
    public static Vector retrieveItemsTuples(Vector keys, Table table) {
        return retrieveItemsTuples(keys, table, null, false);
    }

    /**
     * Lists of more than 100 keys are queried in chunks of 100, each with its own open and close,
     * and the results are appended in chunk order. For example 250 keys make queries of 100, 100
     * and 50. When columnToOrder is set, each chunk is sorted by its own query, so the combined
     * list is ordered within each chunk.
     */
    public static Vector retrieveItemsTuples(Vector keys, Table table, Integer columnToOrder, boolean ascending) {
        Vector tuples;
        // Exactly 100 keys still takes the single-query branch below.
        if (keys.size() > 100) {
            tuples = new Vector(keys.size());
            // We cut the operation in sub-ops ...
            Vector subkeys = new Vector(100);
            Enumeration e = keys.elements();
            while (e.hasMoreElements()) {
                subkeys.add(e.nextElement());
                // After the 100th key the chunk is queried and a fresh vector is started, so no
                // chunk ever holds more than 100 keys.
                if (subkeys.size() >= 100) {
                    tuples.addAll(retrieveItemsTuplesInternal(subkeys, table, columnToOrder, ascending));
                    subkeys = new Vector(100);
                }
            }
            // Queries the keys left over after the last full chunk.
            tuples.addAll(retrieveItemsTuplesInternal(subkeys, table, columnToOrder, ascending));
        } else {
            tuples = retrieveItemsTuplesInternal(keys, table, columnToOrder, ascending);
        }
        return tuples;
    }
    
    /**
     * Never returns null. On IOException it logs and returns whatever rows were collected before
     * the failure, which may be none.
     */
    private static Vector retrieveItemsTuplesInternal(Vector keys, Table table, Integer columnToOrder, boolean ascending) {
        Vector tuples = new Vector();
        QueryResult qr = null;
        try {
            table.open();
            // A null column means a plain query. Otherwise the column index and the ascending flag
            // go to the ordered query.
            if (columnToOrder == null) {
                qr = table.query(new QueryFilter(keys));
            } else {
                qr = table.query(new QueryFilter(keys), columnToOrder.intValue(), ascending);
            }
            while (qr.hasMoreElements()) {
                tuples.add(qr.nextElement());
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve items tuples", ex);
        } finally {
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception ex1) {
                    // Not so dramatic
                }
            }
            try {
                table.close();
            } catch (IOException ex) {
                // Not so dramatic
            }
        }
        return tuples;
    }
    
    /**
     * Null when the size field is undefined. The column lookup is not caught, so its failure
     * reaches the caller.
     */
    public static Long getItemSize(Tuple item) {
        return getItemLongValue("size", item);
    }
    
    public static String getItemPath(Tuple item) {
        String itemPath = getItemStringValue("item_path", item);
        // Cleanup file uri schema
        if (itemPath != null && itemPath.startsWith("file://")) {
            itemPath = itemPath.substring("file://".length());
        }
        return itemPath;
    }

    /**
     * Same prefix handling as getItemPath, applied to the thumbnail column.
     */
    public static String getItemThumbnailPath(Tuple item) {
        String thumbPath = getItemStringValue("thumbnail_path", item);
        // Cleanup file uri schema
        if (thumbPath != null && thumbPath.startsWith("file://")) {
            thumbPath = thumbPath.substring("file://".length());
        }
        return thumbPath;
    }
    
    /**
     * Null for an undefined field. A missing column is not caught here.
     */
    public static String getItemStringValue(String columnName, Tuple item)  {
        return item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(columnName));
    }
    
    public static Long getItemLongValue(String columnName, Tuple item) {
        return item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(columnName));
    }    
    
    /**
     * Matches rows whose column equals value and returns the first result. An IOException while
     * opening or querying gives null.
     */
    public static Tuple findItemWithValue(String columnName, Object value, Table table) {
        Tuple tuple = null;
        QueryResult res = null;
        try {
            table.open();
            // The filter comes from the table itself and gets one EQUAL condition on the named
            // column.
            QueryFilter filter = table.createQueryFilter();
            filter.setValueFilter(table.getColIndexOrThrow(columnName)
                    , true
                    , QueryFilter.EQUAL
                    , value);
            res = table.query(filter);
            tuple = res.nextElement();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", ex);
            tuple = null;
        } finally {
            // The table is closed before the result here, the reverse of the order used in
            // retrieveItemTuple.
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ex) {
                    // Not so dramatic
                }
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception ex) {}
            }
        }
        return tuple;
    }
    
    /**
     * Works in two stages. A LIKE query narrows the candidates by file name, then each candidate's
     * canonical, emulated-normalized path is compared with the local file's. The first equal path,
     * ignoring case, wins; with no match the result is null.
     */
    public static Tuple findItemForLocalFile(File localFile, Table table) {
        Tuple tuple = null;
        QueryResult res = null;
        try {
            
            table.open();
            QueryFilter filter = table.createQueryFilter();
            
            int itemPathIndex = table.getColIndexOrThrow("item_path");
            
            // getCanonicalPath resolves "." and ".." segments and symbolic links. The rewrite then
            // makes "/storage/emulated/0/DCIM/a.jpg" and "/storage/emulated/legacy/DCIM/a.jpg" the
            // same string.
            String localFileCanonicalPath = MediaMetadataUtils.convertToLegacyEmulatedPath(localFile.getCanonicalPath());
            
            StringBuffer expectedPathPattern = new StringBuffer();
            expectedPathPattern.append("file://").append("%");
            expectedPathPattern.append(localFile.getName());

            filter.setValueFilter(itemPathIndex
                    , true
                    , QueryFilter.LIKE
                    , expectedPathPattern.toString());
            res = table.query(filter);
            
            while (res.hasMoreElements()) {
                
                Tuple item = res.nextElement();
                
                String metadataItemPath = item.getStringField(itemPathIndex);
                metadataItemPath = MediaMetadataUtils.removeFileProtocolFromPath(metadataItemPath);

                File metadataFile = new File(metadataItemPath);
                // getCanonicalPath can throw IOException. That jumps to the catch, and the whole
                // lookup then returns null even if later candidates would have matched.
                String metadataFileCanonicalPath = MediaMetadataUtils.convertToLegacyEmulatedPath(metadataFile.getCanonicalPath());
                
                // The case-insensitive comparison treats paths that differ only in letter case as
                // the same file.
                if ( metadataFileCanonicalPath.equalsIgnoreCase(localFileCanonicalPath)) {
                    tuple = item;
                    break;
                }
                
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve item for local file: " + localFile.getPath(), ex);
            tuple = null;
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ex) {
                    // Not so dramatic
                }
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception ex) {}
            }
        }
        return tuple;
    }
    
    /**
     * A regex replace over every occurrence. "/storage/emulated/0/x" becomes
     * "/storage/emulated/legacy/x". The trailing slash is required, so a path ending in
     * "/emulated/0" is left unchanged.
     */
    public static String convertToLegacyEmulatedPath(String filePath) {
        return filePath.replaceAll("/emulated/([0-9]+)/", "/emulated/legacy/");
    }

    /**
     * A literal replace of every occurrence, wherever it appears in the string.
     */
    public static String removeFileProtocolFromPath(String filePath) {
        return filePath.replace("file://", "");
    }
    
    /**
     * Pairs names and values by index, so values must have at least as many entries as
     * columnsNames or the loop throws. Each pair adds one EQUAL condition to the same filter, and
     * the first result row is returned.
     */
    public static  Tuple findItemWithValues(String[] columnsNames, Object[] values, Table table) {
        Tuple tuple = null;
        QueryResult res = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            for (int i = 0; i < columnsNames.length; i++) {
                String columnName = columnsNames[i];
                Object value = values[i];
                filter.setValueFilter(table.getColIndexOrThrow(columnName)
                        , true
                        , QueryFilter.EQUAL
                        , value);
            }
            res = table.query(filter);
            tuple = res.nextElement();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", ex);
            tuple = null;
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ex) {
                    // Not so dramatic
                }
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception ex) {}
            }
        }
        return tuple;
    }
   
    /**
     * Counts every row with an unfiltered query. An IOException gives 0, the same as an empty
     * table.
     */
    public static int getTotalItemsCount(Table table) {
        int count = 0;
        QueryResult res = null;
        try {
            table.open();
            res = table.query();
            count = res.getCount();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", ex);
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ex) {
                    // Not so dramatic
                }
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception ex) {}
            }
        }
        return count;
    }
    
    /**
     * Returns how many rows have the column equal to value. A failed query also gives 0, which
     * can't be told apart from no matches.
     */
    public static int getItemsCountWithValue(String columnName, Object value, Table table) {
        int count = 0;
        QueryResult res = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            filter.setValueFilter(table.getColIndexOrThrow(columnName)
                    , true
                    , QueryFilter.EQUAL
                    , value);
            res = table.query(filter);
            count = res.getCount();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", ex);
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ex) {
                    // Not so dramatic
                }
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception ex) {}
            }
        }
        return count;
    }
    
    /**
     * Null for any code that was not put in the map by the static block.
     */
    public static Long getUploadStatusFromSapiErrorCode(String sapiErrorCode) {
        return sapiErrorCodeToUploadStatus.get(sapiErrorCode);
    }
        
    public static boolean isLocalURI(String uri) {
        return StringUtil.isNotNullNorEmpty(uri)
            && (uri.startsWith("file://") 
                || uri.startsWith("provider://")
                || uri.startsWith("/"));
    }

    /**
     * A prefix check only, so both http and https URLs count as remote.
     */
    public static boolean isRemoteURI(String uri) {
        return StringUtil.isNotNullNorEmpty(uri)
                && uri.startsWith("http");
    }

    /*
     * An item is on cloud when its upload status is OK (2) or copyrighted (6).
     */
    public static boolean isOnCloud(Tuple item) {
        boolean isOnCloud = false;
        
        // An undefined status reads as null and so gives false. A missing column is not caught.
        Long uploadStatus = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("upload_content_status"));
        if (
                uploadStatus != null
                && (
                    uploadStatus.longValue() == MediaMetadata.ITEM_COMPLETELY_UPLOADED ||
                    uploadStatus.longValue() == MediaMetadata.ITEM_COPYRIGHTED
                )
           ) {
            isOnCloud = true;
        }
        return isOnCloud;
    }

    /**
     * Needs both a non-empty guid and an on-cloud upload status; either one alone is not enough.
     */
    public static boolean isRemoteItem(Tuple item) {
        boolean isRemote = false;
        
        String guid = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("guid"));
        if (
                StringUtil.isNotNullNorEmpty(guid) &&
                isOnCloud(item)
           ) {
            isRemote = true;
        }
        return isRemote;        
    }

    /**
     * For example a row whose guid is set and status is uploaded, but whose item_path holds an
     * http URL.
     */
    public static boolean isRemoteOnlyItem(Tuple item) {
        return isRemoteItem(item) && isLocalItem(item) == false;
    }
    
    /**
     * Decided only by the item_path column, through isLocalURI.
     */
    public static boolean isLocalItem(Tuple item) {
        String path = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        return isLocalURI(path);        
    }
    
    /**
     * A row can be both local and remote, such as an uploaded file still on the device. Then
     * neither only-predicate is true.
     */
    public static boolean isLocalOnlyItem(Tuple item) {
        return isLocalItem(item) && isRemoteItem(item) == false;
    }

    public static boolean isCopyrighted(Tuple item) {
        return hasUploadStatus(item, MediaMetadata.ITEM_COPYRIGHTED);
    }
    
    public static boolean isPartiallyUploaded(Tuple item) {
        return hasUploadStatus(item, MediaMetadata.ITEM_PARTIALLY_UPLOADED);
    }
    
    public static boolean isIllicit(Tuple item) {
        return hasUploadStatus(item, MediaMetadata.ITEM_ILLICIT);
    }
    
    public static boolean isInfected(Tuple item) {
        return hasUploadStatus(item, MediaMetadata.ITEM_INFECTED);
    }

    public static boolean isNotYetValidated(Tuple item) {
        return hasUploadStatus(item, MediaMetadata.ITEM_NOT_YET_VALIDATED);
    }
    
    /**
     * A null item, an undefined status or any other value gives false. A missing column throws.
     */
    private static boolean hasUploadStatus(Tuple item, long status) {
        if (item != null) {
            int uploadStatusIndex = item.getColIndexOrThrow("upload_content_status");
            if (item.isUndefined(uploadStatusIndex) == false) {
                long uploadStatus = item.getLongField(uploadStatusIndex);
                if (uploadStatus == status) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Only the key is taken from item. The new row gets just the one column set before update.
     * Building it happens outside the try, so a missing column throws to the caller instead of
     * returning false.
     */
    public static boolean updateItemValue(Tuple item, String columnName, Object value, Table table) {
        boolean result = true;
        Tuple nt = table.createNewRow(item.getKey());
        nt.setField(table.getColIndexOrThrow(columnName), value);
        try {
            table.open();
            table.update(nt);
        } catch (Exception ex) {
            result = false;
            Log.error(TAG_LOG, "Failed to update item tuple", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {}
        }
        return result;
    }

    /**
     * Returns false without writing when item_remote_url is undefined. Otherwise item_path is set
     * to the remote URL, so isLocalItem will be false for the stored row afterwards.
     */
    public static boolean restoreItemToRemote(Tuple item, Table table) {
        boolean result = false;
        // This lookup is outside any try, so a missing column reaches the caller.
        int remoteUrlIdx = table.getColIndexOrThrow("item_remote_url");

        if (item.isUndefined(remoteUrlIdx) == false) {
            String remoteUrl = item.getStringField(remoteUrlIdx);
            result = updateItemValue(item, "item_path", remoteUrl, table);
        }
        return result;
    }

    public static boolean restoreItemToLocal(Tuple item, File file, Table table) {
        boolean result = true;
        // Reset the path and the remote dirty status
        Tuple nt = table.createNewRow(item.getKey());
        nt.setField(table.getColIndexOrThrow("item_path"), "file://" + file.getPath());
        nt.setField(table.getColIndexOrThrow("item_remote_dirty"), 0L);
        try {
            table.open();
            table.update(nt);
        } catch (Exception ex) {
            result = false;
            Log.error(TAG_LOG, "Failed to update item tuple", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {}
        }
        return result;
    }
    
    /**
     * Looks the row up by luid and passes the first match to the Tuple overload, which opens and
     * closes the same table itself. When the query has no rows, nothing is removed and nothing is
     * logged.
     */
    public static void removeFromDigitalLife(Long luid, Table table, Table excludedTable) {
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter qf = table.createQueryFilter(luid);
            
            qr = table.query(qf);
            if (qr.hasMoreElements()) {
                Tuple tuple = qr.nextElement();
                if (tuple != null) {
                    removeFromDigitalLife(tuple, table, excludedTable);
                } else {
                    Log.error(TAG_LOG, "Cannot find an item with id " + luid);
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error in finding item with id " + luid, e);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (Exception ex) {}
        }
    }
    
    /**
     * Removes an item from the digital life: only local files are kept and stored in the excludedTable
     */
    public static void removeFromDigitalLife(Tuple tuple, Table table, Table excludedTable) {
        
        // The name is read only for the log line.
        String itenName = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("name"));
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Removing item from digital life: " + itenName);
        }
        
        try {
            table.open();
            // Both tables are opened in one try, so if excludedTable fails to open, the row is not
            // deleted.
            excludedTable.open();
            
            Object key = tuple.getKey();
            
            // Non-local items, such as remote-only ones, are deleted without being kept anywhere.
            if (isLocalItem(tuple)) {
                // Reset the sync state of the item and add it to the excluded table
                prepareItemToBeRemovedFromDigitalLife(tuple);
                excludedTable.insert(tuple);
            }
            // For a local item the delete runs only if the insert succeeded, since an insert
            // exception goes straight to the catch.
            table.delete(key);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to remove item from digital life: " + tuple.getKey(), ex);
        } finally {
            try {
                table.close();
            } catch (IOException ex1) {}
            try {
                excludedTable.close();
            } catch (IOException ex1) {}
        }
        
    }  

    /**
     * Removes an item from the digital life in batches: only local files are kept and stored in the excludedTable
     */
    public static void removeFromDigitalLife(Tuple tuple, Table table, Table excludedTable, 
    		Vector<Table.BulkOperation> tableBatch, Vector<Table.BulkOperation> excludedTableBatch) {
        
        // Unlike the overload above, this opens no table. It only appends operations to the two
        // batches, which the caller must run; the excluded table's insert and the delete are in
        // separate vectors.
        String itenName = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("name"));
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Removing item from digital life: " + itenName);
        }
        
        try {
            
            Object key = tuple.getKey();
            
            if (isLocalItem(tuple)) {
                // Reset the sync state of the item and queue its insertion in the excluded table
                prepareItemToBeRemovedFromDigitalLife(tuple);
            	// The tuple is reset before the operation is built, so the queued insert carries
            	// the cleared sync fields.
            	Table.BulkOperation op = excludedTable.new BulkOperation(Table.BulkOperation.INSERT, tuple);
                excludedTableBatch.addElement(op);
            }
            // The delete operation is created on table and takes only the key.
            Table.BulkOperation op = table.new BulkOperation(Table.BulkOperation.DELETE, key);
            tableBatch.addElement(op);
            
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to remove item from digital life: " + tuple.getKey(), ex);
        }
        
    }      
    
    /**
     * Sets the synchronized, deleted, dirty, dirty_content and upload_permanent_errors flags to 0
     * and guid to an empty string, so the kept row looks never synced.
     */
    private static void prepareItemToBeRemovedFromDigitalLife(Tuple tuple) {
        tuple.setField(tuple.getColIndexOrThrow("synchronized"), 0L);
        tuple.setField(tuple.getColIndexOrThrow("deleted"), 0L);
        tuple.setField(tuple.getColIndexOrThrow("dirty"), 0L);
        tuple.setField(tuple.getColIndexOrThrow("dirty_content"), 0L);        
        tuple.setField(tuple.getColIndexOrThrow("upload_permanent_errors"), 0L);        
        tuple.setField(tuple.getColIndexOrThrow("guid"), "");
        int uploadStatusIndex = tuple.getColIndexOrThrow("upload_content_status");
        Long status = tuple.getLongFieldOrNullIfUndefined(uploadStatusIndex);
        // Illicit (5) and infected (7) statuses are kept
        if (status == null || (status.longValue() != MediaMetadata.ITEM_ILLICIT && status.longValue() != MediaMetadata.ITEM_INFECTED)) {
            tuple.setField(uploadStatusIndex, MediaMetadata.ITEM_NOT_UPLOADED);
        }
              
        
    }
    
    /**
     * Inserts before deleting; if the delete fails, the tuple is in both tables.
     */
    public static void moveItem(Tuple tuple, Table sourceTable, Table destinationTable) {
        // The destination is opened and written before the source is even opened. Failures are
        // only logged, and the caller gets no result.
        try {
            destinationTable.open();
            destinationTable.insert(tuple);
            sourceTable.open();
            sourceTable.delete(tuple.getKey());
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to move item: " + tuple.getKey(), ex);
        } finally {
            try {
                sourceTable.close();
            } catch (Exception ex) {}
            try {
                destinationTable.close();
            } catch (Exception ex) {}
        }
    }    

    /**
     * Writes only parent_folder_id on a new row keyed like tuple. The column index is looked up on
     * the new row, not the table, and errors are only logged.
     */
    public static void updateItemParent(Table table, Tuple tuple, long parentId) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateItemParent");
        }
    	try {
            table.open();
            Tuple nt = table.createNewRow(tuple.getKey());
            nt.setField(nt.getColIndexOrThrow("parent_folder_id"), parentId);
            table.update(nt);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update item parent", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex1) {
                // Not so dramatic
            }
        }
    }
    
    /**
     * Two nulls count as the same and one null as different. Otherwise eight columns are compared:
     * thumbnail, preview, item path, name, size, mime, remote URL and exported. Any other column,
     * such as guid or upload status, is ignored.
     */
    public static boolean areTheSameTuple(Tuple tuple1, Tuple tuple2) {
        boolean sameTuple = true;
        
        if (tuple1 == null && tuple2 == null) {
            sameTuple = true;
        } else if (tuple1 == null || tuple2 == null) {
            sameTuple = false;
        } else {
            boolean isDifferent = false;
            // The indices come from tuple1 and are used on tuple2 too, so both tuples need the
            // same column layout.
            int thumbnailPathIndex = tuple1.getColIndexOrThrow("thumbnail_path");
            int previewPathIndex = tuple1.getColIndexOrThrow("preview_path");
            int pathIndex = tuple1.getColIndexOrThrow("item_path");
            int nameIndex = tuple1.getColIndexOrThrow("name");
            int sizeIndex = tuple1.getColIndexOrThrow("size");
            int mimeIndex = tuple1.getColIndexOrThrow("mime");
            int remoteUrlIndex = tuple1.getColIndexOrThrow("item_remote_url");
            int exportedIndex = tuple1.getColIndexOrThrow("exported");
            // Each later line short-circuits through ||, so comparisons stop at the first
            // difference found.
            isDifferent = isDifferent(tuple1.getStringField(thumbnailPathIndex), tuple2.getStringField(thumbnailPathIndex));
            isDifferent = isDifferent || isDifferent(tuple1.getStringField(previewPathIndex), tuple2.getStringField(previewPathIndex));
            isDifferent = isDifferent || isDifferent(tuple1.getStringField(pathIndex), tuple2.getStringField(pathIndex));
            isDifferent = isDifferent || isDifferent(tuple1.getStringField(nameIndex), tuple2.getStringField(nameIndex));
            // Size is the only numeric column compared, and it uses the Long overload of
            // isDifferent.
            isDifferent = isDifferent || isDifferent(tuple1.getLongField(sizeIndex), tuple2.getLongField(sizeIndex));
            // Mime, remote URL and exported use the null-if-undefined getters, so an undefined
            // field compares as null.
            isDifferent = isDifferent || isDifferent(tuple1.getStringFieldOrNullIfUndefined(mimeIndex), tuple2.getStringFieldOrNullIfUndefined(mimeIndex));
            isDifferent = isDifferent || isDifferent(tuple1.getStringFieldOrNullIfUndefined(remoteUrlIndex), tuple2.getStringFieldOrNullIfUndefined(remoteUrlIndex));
            isDifferent = isDifferent || isDifferent(tuple1.getStringFieldOrNullIfUndefined(exportedIndex), tuple2.getStringFieldOrNullIfUndefined(exportedIndex));
            
            if (isDifferent) {
                sameTuple = false;
            }
        }
        
        return sameTuple;
    }
    
    /**
     * Both null gives false. A non-null s1 equal to s2 gives false. Every other case, including s1
     * null with s2 set, gives true.
     */
    private static boolean isDifferent(String s1, String s2) {
        boolean result = true;
        
        if (s1 == null && s2 == null) {
            result = false;
        } else if(s1 != null && s1.equals(s2)) {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Compares the values, not the object identity, so two distinct Long objects holding 5 count
     * as the same.
     */
    private static boolean isDifferent(Long n1, Long n2) {
        boolean result = true;
        
        if (n1 == null && n2 == null) {
            result = false;
        } else if(n1 != null && n1.longValue() == n2.longValue()) {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Wraps the single luid in a one-element list. Returns null when no row was found.
     */
    public static String getGuidFromLuid(Long luid, Table metadata) {
        String guid = null;
        
        Vector<Long> luids = new Vector<Long>(1);
        luids.add(luid);
        
        Vector<String> guids = getGuidsFromLuids(luids, metadata);
        if (guids != null && guids.isEmpty() == false) {
            guid = guids.get(0);
        }
        
        return guid;
    }
    
    /**
     * The returned vector always has one entry, which is null when no row exists.
     */
    public static Vector<String> getGuidsFromLuid(Long luid, Table metadata) {
        Vector<Long> luids = new Vector<Long>(1);
        luids.add(luid);
        return getGuidsFromLuids(luids, metadata);
    }
    
    /**
     * Returns one guid per luid, in input order, using one table open per luid. A luid with no row
     * gives a null guid.
     */
    public static Vector<String> getGuidsFromLuids(Vector<Long> luids, Table metadata) {
        int itemsCount = luids.size();
        Vector<String> guids = new Vector<String>(itemsCount);
        
        // The index is resolved once on the table and reused for every row.
        int guidIndex = metadata.getColIndexOrThrow("guid");
        
        Enumeration<Long> e = luids.elements();
        while (e.hasMoreElements()) {
            Long id = e.nextElement();
            Tuple item = retrieveItemTuple(id, metadata);
            
            // retrieveItemTuple also returns null after a read error, so a failed lookup and a
            // missing row both give a null guid.
            String guid = item != null ? item.getStringField(guidIndex) : null;
            if (guids != null) {
                guids.add(guid);
            }
        }
        
        return guids;
    }
    
    /**
     * True unless origin is non-empty and different from "omh". For example "facebook" gives
     * false, while a null or empty origin gives true.
     */
    public static boolean isOneMediaHubItem(Tuple tuple) {
        boolean result = true;
        try {
            int originIndex = tuple.getColIndexOrThrow("origin");
            String originValue = tuple.getStringFieldOrNullIfUndefined(originIndex);
            if (!StringUtil.isNullOrEmpty(originValue) 
                    && !"omh".equals(originValue)) {
                result = false;
            }
        } catch (IllegalArgumentException e) {
            // The column is not found, leave result to true
        }
        
        return result;
    }         
    
    public static boolean isFacebookItem(Tuple tuple) {
        return originHandler("facebook", tuple);
    }         

    public static boolean isDropboxItem(Tuple tuple) {
        return originHandler("dropbox", tuple);
    }         
    
    /**
     * An exact, case-sensitive match, so "Dropbox" does not match "dropbox". A null origin or a
     * missing column gives false.
     */
    public static boolean originHandler(String omhClientOrigin, Tuple tuple) {
        boolean result = false;
        try {
            int originIndex = tuple.getColIndexOrThrow("origin");
            String originValue = tuple.getStringFieldOrNullIfUndefined(originIndex);
            if (omhClientOrigin.equals(originValue)) {
                result = true;
            }
        } catch (IllegalArgumentException e) {
            // The column is not found
        }
        
        return result;
    }
    
    /**
     * Stops at the first local-only item. A luid with no row is skipped.
     */
    public static boolean containsLocalOnlyItems(Collection<Long> items, Table table) {
        boolean result = false;
        // A null collection or table, like an empty one, returns false without touching the table.
        if (items == null || table == null) {
            return result;
        }
        for (Iterator<Long> iterator = items.iterator(); iterator.hasNext();) {
            Long luid = iterator.next();
            // Each luid costs one open, query and close of the table.
            Tuple tuple = retrieveItemTuple(luid, table);
            if (tuple != null && MediaMetadataUtils.isLocalOnlyItem(tuple)) {
                result = true;
                break;
            }
            
        }
        return result;
    }
}
