package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

/**
 * Helper class that resolve, if possible, unknown parents for children. It can be used, for example, if the parent is
 * passed as guid in the json but the current available metadata do not contain the folder with such guid, meaning is
 * currently unknown to us, but it still could be resolved in future.
 */
public class ParentResolver {

    /**
     * Upper bound on guids sent to the server per request; the unknown-parent query is drained in
     * chunks of this size.
     */
    private static final int METADATA_DOWNLOAD_LIMIT = 100;
    
    private static final String TAG_LOG = ParentResolver.class.getSimpleName();
    
    private final Folders folders;
    
    private final Configuration configuration;

    public ParentResolver(Folders folders, Controller controller) {
        this.folders = folders;
        this.configuration = controller.getConfiguration();
    }
    
    /**
     * Resolve unknown parents for the given children
     */
    public void resolveUnknownParentsForChildren(FolderChildren children, ResolverInfo resolverInfo) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Resolving unknown parents");
        }
        Table childrenTable = children.getChildrenTable();
        
        QueryResult qr = null;
        try {
            childrenTable.open();
            
            int itemIdIdx = childrenTable.getColIndexOrThrow(children.getChildIdColumn());
            int itemGuidIdx = childrenTable.getColIndexOrThrow(children.getGuidColumn());
            int itemParentIdIdx = childrenTable.getColIndexOrThrow(children.getParentFolderIdColumn());
            
            // Get all items from the metadata with the parent id unknown
            QueryFilter qf = new QueryFilter();
            // -2 marks an item whose parent folder guid has not been matched to a local folder
            // yet; only those rows are selected.
            qf.setValueFilter(itemParentIdIdx, true, QueryFilter.EQUAL, Folders.FOLDER_ID_UNKNOWN);
            qr = childrenTable.query(qf);
            HashMap<String, Long> items = new HashMap<String, Long>();
            while (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                Long itemId = item.getLongFieldOrNullIfUndefined(itemIdIdx);
                String itemGuid = item.getStringFieldOrNullIfUndefined(itemGuidIdx);
                // Rows missing an id or guid cannot be looked up remotely and are skipped; a
                // duplicate guid keeps the last id seen.
                if (itemId != null && itemGuid != null) {
                    items.put(itemGuid, itemId);
                }
                // With the limit at 100, 250 unresolved items give requests of 100, 100, then 50
                // from the final flush below.
                if (items.size() >= METADATA_DOWNLOAD_LIMIT) {
                    resolveUnknownParentForItems(items, childrenTable, itemParentIdIdx, resolverInfo);
                    items.clear();
                }
            }
            
            if (!items.isEmpty()) {
                resolveUnknownParentForItems(items, childrenTable, itemParentIdIdx, resolverInfo);
            }
            
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error while resolving unknown parents", e);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                childrenTable.close();
            } catch (IOException ioe) {
                // There is nothing interesting to do here
            }
        }
    }
    
    /**
     * Asks the server for the current parent guid of each item and updates only those whose parent
     * is now known locally; the rest keep -2.
     */
    private void resolveUnknownParentForItems(HashMap<String, Long> items, Table childrenTable, int parentIdIdx, ResolverInfo resolverInfo) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Resolving unknown parent for items: " + items.size());
        }
        
        // Get from the server the metadata needed and create the list of operations to update
        // the metadata in the db
        Vector<RemoteItemInfo> remoteItems = getRemoteItems(items, resolverInfo);
        Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();

        for (RemoteItemInfo remoteItemInfo : remoteItems) {

            // If the parent is known now we can update the metadata with the correct parent
            String itemParentGuid = remoteItemInfo.itemParentGuid;
            long parentFolderId = folders.retrieveFolderIdFromGuid(itemParentGuid);
            if (parentFolderId != Folders.FOLDER_ID_UNKNOWN) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Found parent id: " + parentFolderId);
                }

                // The update row carries only the parent id column, so other fields of the item
                // are left as they are.
                Tuple updated = childrenTable.createNewRow(remoteItemInfo.itemId);
                updated.setField(parentIdIdx, parentFolderId);

                Table.BulkOperation op = childrenTable.new BulkOperation(Table.BulkOperation.UPDATE, updated);
                operations.add(op);
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Parent is still unknown");
                }
            }
        }

        if (!operations.isEmpty()) {
            try {
                childrenTable.bulkOperations(operations);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to apply bulk operations", ex);
            }            
        }
        
    }

    /**
     * Server results are matched back to local ids by guid; entries that are not objects or whose
     * guid was not requested are ignored.
     */
    private Vector<RemoteItemInfo> getRemoteItems(HashMap<String, Long> items, ResolverInfo resolverInfo) {
        
        // Prepare arguments
        JSONArray itemsGuids = new JSONArray();
        Set<String> guids = items.keySet();
        for (String guid: guids) {
            itemsGuids.put(guid);
        }
        
        // get the items from the server and extract the information
        SapiRemoteItemsRetriever.RemoteItemsInfo remoteItemsInfo =
                resolverInfo.sapiRemoteItemsRetriever.getItems(itemsGuids);

        Vector<RemoteItemInfo> result = new Vector<RemoteItemInfo>();
        JSONArray remoteItems = remoteItemsInfo.dataSet.items;
        for (int i = 0; i < remoteItems.length(); i++) {
            JSONObject remoteItem = remoteItems.optJSONObject(i);
            if (remoteItem != null) {
                String itemGuid = remoteItem.optString(resolverInfo.jsonGuidField);
                Long itemId = items.get(itemGuid);
                if (itemId != null) {
                    String itemParentGuid = remoteItem.optString(resolverInfo.jsonParentGuidField);    
                    RemoteItemInfo remoteItemInfo = new RemoteItemInfo(itemId, itemGuid, itemParentGuid);
                    result.add(remoteItemInfo);
                }
            }
        }
        
        return result;
    }

    /**
     * Class defining items info retrieved from the server
     */
    private class RemoteItemInfo {
        
        public Long itemId;
        public String itemGuid;
        public String itemParentGuid;

        RemoteItemInfo(Long itemId, String itemGuid, String itemParentGuid) {
            this.itemId = itemId;
            this.itemGuid = itemGuid;
            this.itemParentGuid = itemParentGuid;
        }
    }
    
    /**
     * Class defining a set of objects needed to retrieve the data from the server.
     */
    public static class ResolverInfo {
        public String remoteUri;
        public String dataTag;
        public String jsonGuidField;
        public String jsonParentGuidField;
        public SapiRemoteItemsRetriever sapiRemoteItemsRetriever;

        public ResolverInfo(String remoteUri, String dataTag,
                String jsonGuidField, String jsonParentGuidField,
                SapiRemoteItemsRetriever sapiRemoteItemsRetriever) {
            this.remoteUri = remoteUri;
            this.dataTag = dataTag;
            this.jsonGuidField = jsonGuidField;
            this.jsonParentGuidField = jsonParentGuidField;
            this.sapiRemoteItemsRetriever = sapiRemoteItemsRetriever;
        }

    }
}
