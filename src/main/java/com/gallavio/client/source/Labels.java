/*
 * Keeps the local labels table: it builds the SQL selection that joins labels to a source's items,
 * migrates the table's columns, and fills it with labels fetched from the server.
 * getGeolocationLabels and updateLabels send a POST "label"/"get" query through the SAPI handler
 * given to setSapiHandler, and they skip all network work while that handler is null. Geolocalized
 * labels are written in two bulk passes. The first pass writes label rows keyed by guid, and the
 * second writes membership rows that link local item ids to the label ids read back from the
 * table. Most helpers open and close the shared table field around their own work, so callers
 * re-read or reopen the table between steps. The upgrade entry points clear their pending flags in
 * the Configuration once they finish.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * This is the table holding the structure that describes the labels.
 */
public class Labels {

    /**
     * Column names of the labels table; COL_NAMES lists them in the order used to create it.
     */
    public static final String LABEL_TABLE_NAME = "labels";
    public static final String LABEL_ID         = "_id";
    public static final String LABEL_NAME       = "name";
    public static final String LABEL_GUID       = "guid";
    public static final String LABEL_SETID      = "set_id";
    public static final String LABEL_ITEM_COUNT = "item_count";
    public static final String LABEL_ORIGIN     = "origin";
    /**
     * Origin stored for ordinary labels; the join selection filters on it and addOriginToOldLabels
     * writes it into rows that have no origin.
     */
    public static final String LABEL_ORIGIN_DEFAULT = "omh";
    /**
     * Origin asked of the server for location-based labels; it is also the fallback origin of a
     * returned label and the filter used when reading those labels back.
     */
    public static final String LABEL_ORIGIN_GEOLOCALIZED = "geolocalized";
    
    /**
     * Flag columns set on both label rows and membership rows; every row inserted by this class
     * sets all three to 0.
     */
    public static final String LABEL_DIRTY       = "dirty";
    public static final String LABEL_SYNCHRONIZED = "synchronized";
    public static final String LABEL_DELETED = "deleted";
    
    // Logging tag
    private static final String TAG_LOG = Labels.class.getSimpleName();
    
    /**
     * COL_NAMES and COL_TYPES are parallel: entry i of COL_TYPES is the type code for column i, so
     * both must keep the same length (nine now) and order when a column is added.
     */
    protected static final String[] COL_NAMES = {LABEL_ID, LABEL_NAME, LABEL_GUID, LABEL_SETID, LABEL_ITEM_COUNT, LABEL_ORIGIN, LABEL_DIRTY, LABEL_SYNCHRONIZED, LABEL_DELETED};
    protected static final int[] COL_TYPES = {1, 2, 0,
                                              1, 1, 0, 1, 1, 1};
    /**
     * Null until setSapiHandler is called.
     */
    private SapiHandler sapiHandler;
    /**
     * The single table instance all methods open and close; several methods cast it to SQLTable,
     * so those methods need the factory to return an SQL-backed table.
     */
    private Table table = PlatformFactory.createTable(LABEL_TABLE_NAME, COL_NAMES, COL_TYPES, 0, true);
    
    public Table getTable() {
        return table;
    }

    /**
     * Creates the complete selection for the label table and membership table
     * for a particular source. Note that a source must be provided since the
     * selection must be made against the table holding the relation label-item
     * for that source. 
     * 
     *  The resulting selection looks like this:
     *  
     * [labelTable].origin LIKE "omh" AND
     * [labelMembershipTable].label_id=[labelTable]._id AND
     * [labelMembershipTable].item_id=[sourceTable].id
     *  
     * @param source
     * @return a string with the full selection for the Label table, Label
     * membership table and source table. If no source is provided an exception
     * is thrown.
     */
    public String createMembershipAndMetadataSelection(SourcePlugin source) {
        // Precondition
        if(source==null) {
            throw new IllegalArgumentException("Invalid source");
        }
        
        // The membership table comes from the source because the label-to-item relation is stored
        // per source, while the label table is this object's own.
        Table labelMembershipTable = source.getLabelMembership().getTable();
        Table sourceTable = source.getMetadataTable();

        // Make sure we have a membership table
        if(labelMembershipTable==null) {
            throw new IllegalStateException("Cannot find label membership for source: " + source.getTag());
        }
        
        String labelTableName = table.getName();
        String labelMembershipTableName = labelMembershipTable.getName();
        String sourceTableName = sourceTable.getName();
        
        StringBuffer selection = new StringBuffer();
        
        selection.append(labelTableName).
                  append('.').
                  append(LABEL_ORIGIN);
        // The origin value is quoted inside the SQL text, and with no wildcard the LIKE keeps only
        // labels whose origin is the default one.
        selection.append(" LIKE ").append("\"").append(LABEL_ORIGIN_DEFAULT).append("\"").append(" AND ");
        
        // The two join conditions tie the three tables together, so the caller's query must name
        // all three tables for this selection to be valid.
        selection.append(labelMembershipTableName).append('.').
                  append("label_id").
                  append('=').
                  append(labelTableName).append('.').
                  append(LABEL_ID).
                  append(" AND ").
                  append(labelMembershipTableName).append('.').
                  append("item_id").
                  append('=').
                  append(sourceTableName).append('.').
                  append("id");
        
        return selection.toString();
    }
    
    /**
     * Add set_id and item_count columns to a SQL table
     */
    public void upgradeDBWithShareLabelFeature() throws IOException {
        // The cast throws ClassCastException when the table is not SQL-backed, before anything is
        // opened.
        SQLTable sqlTable = (SQLTable) table;

        sqlTable.open();
        try {

            // The transaction is marked successful only after both columns are added; if either
            // addColumn throws, endTransaction runs without that mark, the table is closed, and
            // the IOException reaches the caller.
            sqlTable.beginTransaction();
            try {
                // Both new integer columns get "-1" as their third argument, the same -1 that
                // getGeolocationLabels stores for a label the server sent without a set id.
                sqlTable.addColumn(LABEL_SETID, "integer", "-1");
                sqlTable.addColumn(LABEL_ITEM_COUNT, "integer", "-1");
                sqlTable.setTransactionSuccessful();
            } finally {
                sqlTable.endTransaction();
            }

        } finally {
            sqlTable.close();
        }
    }
    
    
    /**
     * Add origin column to a SQL table
     */
    public void upgradeDBWithOrigin() throws IOException {
        SQLTable sqlTable = (SQLTable) table;

        sqlTable.open();
        try {

            sqlTable.beginTransaction();
            try {
                // If the column already exists adding it throws
                try {
                    // Success is marked only when the column was actually added; a failure, such
                    // as a column that already exists, is logged and the method returns normally.
                    sqlTable.addColumn(LABEL_ORIGIN, "text");
                    sqlTable.setTransactionSuccessful();
                } catch (Exception ex) {
                    Log.error(TAG_LOG,"Error adding origin column to labels, if the issue is a duplicate origin column this is not an issue, it just means we already have the column.",ex);
                } 
            } finally {
                // Errors from ending the transaction or closing the table are ignored, so only
                // open and beginTransaction can throw IOException out of this method.
                try {
                    sqlTable.endTransaction();
                } catch (IOException e) {}
            }

        } finally {
            try {
                sqlTable.close();
            } catch (IOException e) {}
        }
    }
    
    /**
     * With bulk inserts
     * @param source
     * @param networkStatus
     */
    public void getGeolocationLabels(SourcePlugin source, NetworkStatus networkStatus) {
        // Asks the server for geolocalized labels of this source's type and stores only those that
        // touch local items. Nothing happens when offline or when no handler is set.
        // NotSupportedCallException, JSONException and IOException are logged and rethrown as the
        // matching unchecked SapiException, so callers see no checked exception.
        try {
            // Try to get it from the server if it's connected
            if (networkStatus.isConnected()) {
                
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Starting to get Geolocation");
                }
                
                Vector<String> param = new Vector<String>();
                param.add("origin="+LABEL_ORIGIN_GEOLOCALIZED);
                // The type parameter is the remote URI from the source's sync configuration, so
                // labels are asked for one remote collection at a time.
                param.add("type="+source.getSyncSource().getConfig().getRemoteUri());
    
                JSONObject dataToSend = new JSONObject();
                JSONObject data = new JSONObject();
                JSONArray labelids = new JSONArray(); 
                
                Table labelMembership = source.getLabelMembership().getTable();
                
                // The body carries an empty data object; the filter travels only in the query
                // parameters.
                dataToSend.put("data", data);
                
                if (sapiHandler != null) {                        
                    JSONObject resultsJSON = sapiHandler.query("label", "get", param, null, dataToSend, "POST");
                    
                    if (resultsJSON != null) {
                        // data is reassigned to the response's data object, whose labels array
                        // holds entries with labelid, name, items and optional setid and origin.
                        data = resultsJSON.getJSONObject("data");
                        JSONArray dataObj = data.getJSONArray("labels");
                        
                        Vector<Table.BulkOperation> labelsMembershipOps = new Vector<Table.BulkOperation>();
                        Vector<Table.BulkOperation> labelsOps = new Vector<Table.BulkOperation>();
                        Vector<String> members = new Vector<String>();
                        Vector<Long> itemIds = new Vector<Long>();
                        // Guid-to-id map of every stored label, read before the table is opened
                        // below because getAllLabels opens and closes the table itself.
                        HashMap<String, Long> allLabels = getAllLabels();
                        
                        table.open();
                        // Maps item guids to local item ids for this source; server items that
                        // have no local id are ignored.
                        HashMap<String, Long> itemGuidsIdsMapping = source.getGuidsIdsMapping();
                        for (int i=0;i<dataObj.length();i++) {
                            Vector<Long> itemIdsAux = new Vector<Long>();

                            JSONObject label = dataObj.getJSONObject(i);
                            JSONArray itemsObj = new JSONArray();                                   
                            itemsObj = label.getJSONArray("items");
                            
                            String labelGuid = label.getString("labelid");
                                
                            for (int j=0;j<itemsObj.length();j++) {
                                // Server item ids arrive as integers and are turned into strings
                                // to match the keys of the guid map.
                                String itemGuid = String.valueOf((Integer)itemsObj.get(j));                            
                                Long itemId = itemGuidsIdsMapping.get(itemGuid);

                                if(itemId != null) {
                                    // members and itemIds are parallel: each matched item adds its
                                    // label guid to members here, and itemIds later receives the
                                    // same items in the same order, so index k of both describes
                                    // one membership.
                                    itemIdsAux.add(itemId);
                                    members.add(labelGuid);
                                }
                            }
                            
                            // A label is stored only when at least one of its items exists
                            // locally; itemIdsAux is non-empty exactly when members grew for this
                            // label, which keeps itemIds aligned with members.
                            if (!itemIdsAux.isEmpty()) {
                                itemIds.addAll(itemIdsAux);
                                
                                // -1 marks a label the server sent without a set id.
                                long setId = -1;
                                if (label.has("setid")) {
                                    setId = label.getLong("setid");
                                }
                                
                                // The origin falls back to geolocalized when the server omits it.
                                String labelOrigin = LABEL_ORIGIN_GEOLOCALIZED;
                                if (label.has("origin")) {
                                    labelOrigin = label.getString("origin");
                                }
                                
                                Label labelItems = new Label(-1L, label.getString("labelid"), label.getString("name"), Long.valueOf(setId), labelOrigin);
                                // Guids already in the map become UPDATE operations and new ones
                                // become INSERT operations, judged against the map read before the
                                // loop.
                                labelsOps.add(insertNewOrUpdatedLabel(labelItems, table, allLabels));
                            }                 
                        }
                        
                        if(!labelsOps.isEmpty()) {                        
                            if (Log.isLoggable(Log.TRACE)) {
                                Log.trace(TAG_LOG, "Inserting "+labelsOps.size() + " labels for geolocation");
                            }
                            
                            try {
                                // A failed bulk write is only logged, and the method still goes on
                                // to memberships; guids whose rows were not written then find no
                                // label id below.
                                table.bulkOperations(labelsOps);
                            } catch (Table.BulkOperationException e) {
                                Log.error(TAG_LOG, "ERROR inserting bulk geolocalized labels", e);
                            }                        
                        }
                        table.close();
                        
                        labelMembership.open();
                        // Re-read after the bulk write so that newly inserted labels have their
                        // ids. Only geolocalized rows are read, so a label stored with another
                        // origin gets no membership.
                        allLabels = getAllLabels(LABEL_ORIGIN_GEOLOCALIZED);
                        
                        Iterator<Long> itemsIterator = itemIds.iterator();
                        // Example: label A with local items 5 and 6 and label B with item 9 give
                        // members [A, A, B] and itemIds [5, 6, 9], so memberIndex 0 to 2 pairs 5
                        // and 6 with A and pairs 9 with B.
                        int memberIndex = 0;
                        while(itemsIterator.hasNext()){
                            Long itemId = itemsIterator.next();
                            // Looks up the label id for this item through the label guid recorded
                            // with it. Items with no matching geolocalized label are skipped.
                            Long labelId = allLabels.get(members.get(memberIndex++));
                            
                            if(labelId != null) {
                                // Each pair becomes an INSERT; existing membership rows are not
                                // looked up first.
                                labelsMembershipOps.add(insertNewMembership(itemId, labelId, labelMembership));
                            }
                        }                        
                        
                        if(!labelsMembershipOps.isEmpty()) {                        
                            if (Log.isLoggable(Log.TRACE)) {
                                Log.trace(TAG_LOG, "Inserting "+labelsMembershipOps.size() + " labels memberships for geolocation");
                            }
                            
                            try {
                                labelMembership.bulkOperations(labelsMembershipOps);
                            } catch (Table.BulkOperationException e) {
                                Log.error(TAG_LOG, "ERROR inserting bulk geolocalized labels", e);
                            }       
                        } 
                        labelMembership.close();                 
                    }
                }
            } 
        
        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (JSONException ex) {
            Log.error(TAG_LOG, "Server SAPI exception unknown", ex);
            throw new SapiException.Unknown();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Server SAPI no connection", ex);
            throw new SapiException.NoConnection();
        }
    }
    
    /**
     * Check if there are geolocated labels in label table, which has linked items
     * @param labelMembership
     * @return true if at least one geolocated label has members
     */
    public boolean getGeolocationExistence(Table labelMembership) {
        
        // Stays false when labelMembership is null or any IOException occurs; both tables are
        // closed in the finally block with close errors ignored.
        boolean geolocatedFoundLabels = false;
        
        SQLTable sqlTable = (SQLTable) table;
        
        if (labelMembership != null) {
            try {
                sqlTable.open();
                labelMembership.open();
                
                QueryFilter filter = sqlTable.createQueryFilter();
                // Only labels whose origin matches geolocalized are scanned.
                filter.setValueFilter(sqlTable.getColIndexOrThrow(Labels.LABEL_ORIGIN), true, QueryFilter.LIKE, Labels.LABEL_ORIGIN_GEOLOCALIZED);
    
                QueryResult qr = sqlTable.query(filter);
                
                try {
                    // The scan stops at the first geolocalized label that has at least one
                    // membership row, so the cost grows only with the labels checked before that
                    // match.
                    while (qr.hasMoreElements() && !geolocatedFoundLabels) {
                        Tuple t = qr.nextElement();
                        
                        Long id = t.getLongField(t.getColIndexOrThrow(Labels.LABEL_ID));
                            
                        QueryFilter labelsFilter = labelMembership.createQueryFilter();
                        // label_id in the membership table holds the label row's _id.
                        labelsFilter.setValueFilter(labelMembership.getColIndexOrThrow("label_id"), true, QueryFilter.EQUAL, id);
        
                        QueryResult mqr = labelMembership.query(labelsFilter);
                        
                        try {
                            if (mqr.hasMoreElements()) {
                                geolocatedFoundLabels = true;
                            }
                        } finally {
                            // Each per-label result is closed before the next label is read, so
                            // only two results are open at a time.
                            mqr.close();
                        }
                    }
                } finally {
                    qr.close();
                }
    
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Error getting geolocation labels existence", ex);
            } finally {
                try {
                    labelMembership.close();
                } catch (IOException ex) {}
                try {
                    sqlTable.close();
                } catch (IOException ex) {}
            }
        }
        
        return geolocatedFoundLabels;
    }
    
    /**
     * Refreshes the set ids of stored labels by sending every local label guid to the server and
     * writing the set id of each returned label that has one. Network and JSON errors become
     * unchecked SapiException, IOException from a local write becomes NoConnection, and a rejected
     * write surfaces as ConstraintViolationException.
     */
    public void updateLabels() throws Table.ConstraintViolationException {
        try {
            if (PlatformFactory.createNetworkStatus().isConnected()) {
                HashMap<String, Long> items = getAllLabels();
                
                // Create the request data
                JSONObject dataToSend = new JSONObject();
                JSONObject data = new JSONObject();
                JSONArray dataObj = new JSONArray();
                for (String key : items.keySet()) {
                    // Guids are sent as numbers, so every stored guid must parse as a long;
                    // Long.valueOf throws NumberFormatException otherwise.
                    dataObj.put(Long.valueOf(key));
                }
                data.put("labelids", dataObj);
                dataToSend.put("data", data);
                if (sapiHandler != null) {                        
                    JSONObject resultsJSON = sapiHandler.query("label", "get", null, null, dataToSend, "POST");
                    data = resultsJSON.getJSONObject("data");
                    dataObj = data.getJSONArray("labels");
                    
                    for (int i=0;i<dataObj.length();i++) {
                        JSONObject label = dataObj.getJSONObject(i);
                        // The test looks for the text setid anywhere in the label's JSON text, not
                        // for a key.
                        if (label.toString().contains("setid")) {
                            Long setId = label.optLong("setid");
                            // The server's numeric label id is turned back into the guid string to
                            // find the local _id; for example, labelid 1234 is looked up under the
                            // key "1234".
                            Long labelId = items.get(String.valueOf(label.getLong("labelid")));
                            
                            // Each label is written with its own open, update and close of the
                            // table.
                            updateLabelsWithSetId(labelId, setId);
                        }
                    }
                } else {
                    if(Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Using cached profile"); 
                    }
                }
            } 
                    
        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (JSONException ex) {
            throw new SapiException.Unknown();
        } catch (IOException ex) {
            throw new SapiException.NoConnection();
        }
    }
    
    /**
     * Adds omh origin to old labels that do not have an origin
     */
    public void addOriginToOldLabels(Controller controller) {
        Configuration configuration = controller.getConfiguration();
        SQLTable sqlTable = (SQLTable) table;
        
        StringBuffer selection = new StringBuffer();
        // The raw selection matches rows whose origin is NULL or the empty string; this includes
        // rows that existed before upgradeDBWithOrigin added the column.
        selection.append(Labels.LABEL_ORIGIN).append(" IS NULL ").append(" OR ").append(Labels.LABEL_ORIGIN).append(" LIKE ").append("''");
        
        try {
            sqlTable.open();    

            // Update labels that have null or "" ORIGIN value
            QueryFilter qf = sqlTable.createQueryFilter();            
            QueryResult qr = sqlTable.queryWithRawSelection(qf, selection.toString());
            
            while (qr.hasMoreElements()) {
                Tuple t = qr.nextElement();
                Long id = t.getLongField(t.getColIndexOrThrow(Labels.LABEL_ID));
                // The new row carries only the existing id and the origin field, the same keyed
                // partial-row update that updateLabelsWithSetId uses.
                Tuple newLabelTuple = sqlTable.createNewRow(id);
                newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(Labels.LABEL_ORIGIN), LABEL_ORIGIN_DEFAULT);
                
                sqlTable.update(newLabelTuple);
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Error adding omh to old labels existence", ex);
        } catch (Table.ConstraintViolationException e) {
            Log.error(TAG_LOG, "Error adding omh to old labels existence", e);
        } finally {
            try {
                sqlTable.close();
            } catch (IOException ex) {}
        }
        
        // The pending flag is cleared and saved even when the updates failed, because errors above
        // are caught and logged, so the step is not retried.
        configuration.setOldLabelsUpgradePending(false);
        configuration.save();
    }
    
    /**
     * Get all labels
     * @return a map from label guid to label id
     * @throws IOException 
     */
    private HashMap<String,Long> getAllLabels() throws IOException {
        // Same map with no origin filter, so every label row is included.
        return getAllLabels(null);
    }    

    /**
     * Get all labels, optionally only those with the given origin
     * @param origin the origin to filter on, or null for all labels
     * @return a map from label guid to label id
     * @throws IOException 
     */
    private HashMap<String,Long> getAllLabels(String origin) throws IOException {
        // The map is keyed by guid; two rows with the same guid collapse into one entry, and the
        // last row read wins.
        HashMap<String,Long> items = new HashMap<String,Long>();
        
        SQLTable sqlTable = (SQLTable) table;
        sqlTable.open();
        
        QueryFilter qf = sqlTable.createQueryFilter();
        // A null origin leaves the filter empty, which is how the no-argument overload reads every
        // label.
        if(origin != null) {
            qf.setValueFilter(sqlTable.getColIndexOrThrow(Labels.LABEL_ORIGIN), true, QueryFilter.LIKE, origin);
        }
        
        String[] columns = new String[2];
        columns[0] =  LABEL_GUID;
        columns[1] =  LABEL_ID;
        // Only guid and _id are read, the two values the map needs.
        qf.setProjection(columns);

        QueryResult qr = sqlTable.query(qf);
        while (qr.hasMoreElements()) {
            Tuple tuple = qr.nextElement();
            items.put(tuple.getStringField(tuple.getColIndexOrThrow(LABEL_GUID)), tuple.getLongField(tuple.getColIndexOrThrow(LABEL_ID)));
        }
        // The table is closed here, so callers that write afterwards must open it again.
        sqlTable.close();    
        
        return items;
    }

    /**
     * Get the label tuple by label Id
     * @param labelId
     * @return the label tuple or null
     */
    public Tuple getLabelWithLabelId(long labelId) {
            
            // Looks up the row whose key is labelId; the result is null when no such row exists.
            Tuple t = MediaMetadataUtils.retrieveItemTuple(labelId, table);
            
            if (t == null) {
                return null;
            } else {
                return t;
            }
        }
    
    /**
     * Updates the set id for the label with its label id
     * @param labelId
     * @param setId
     */
    private void updateLabelsWithSetId(Long labelId, Long setId) throws IOException, Table.ConstraintViolationException {
        SQLTable sqlTable = null;
        // labelId is the local _id of the label, and only set_id is written; the table is opened
        // and closed around this single update.
        sqlTable = (SQLTable) table;
        sqlTable.open();
        Tuple labelTuple = sqlTable.createNewRow(labelId);
        labelTuple.setField(labelTuple.getColIndexOrThrow(LABEL_SETID), setId);
        sqlTable.update(labelTuple);
        sqlTable.close();
    }
        
    
    /**
     * Create new membership for label and item/object
     * @param itemId
     * @param labelId
     * @param label_membership
     */
    private Table.BulkOperation insertNewMembership(Long itemId, Long labelId, Table label_membership) {
        
        // Builds but does not run the INSERT; getGeolocationLabels collects these and writes them
        // in one bulkOperations call.
        Tuple newMembershipTuple;

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Creating new membership: "+itemId+","+labelId);
        }
        
        // Add membership to DB
        newMembershipTuple = label_membership.createNewRow();
        // label_id holds the label's _id and item_id holds the item's local id, matching the join
        // in createMembershipAndMetadataSelection.
        newMembershipTuple.setField(newMembershipTuple.getColIndexOrThrow("label_id"), labelId);
        newMembershipTuple.setField(newMembershipTuple.getColIndexOrThrow("item_id"), itemId);
        newMembershipTuple.setField(newMembershipTuple.getColIndexOrThrow(LABEL_DIRTY), 0L);
        newMembershipTuple.setField(newMembershipTuple.getColIndexOrThrow(LABEL_SYNCHRONIZED), 0L);
        newMembershipTuple.setField(newMembershipTuple.getColIndexOrThrow(LABEL_DELETED), 0L);
        
        // BulkOperation is an inner class of Table, so it is created through the membership table
        // instance it will run against.
        return label_membership.new BulkOperation(Table.BulkOperation.INSERT, newMembershipTuple);
    }
    
    /**
     * Retrieve the itemId from the metadata table given its guid
     * @param guid The item guid
     * @param metadataTable The metadata table to look into
     * @return the item id or null
     */
    private String getItemIdFromMetadataTable(String guid, Table metadataTable) {

        // Returns the key of the first row whose guid matches, as a string, or null when nothing
        // matches or the query fails; the result and the table are closed in the finally block.
        String itemId = null;
        QueryResult result = null;
        
        try {
            metadataTable.open();
            QueryFilter filter = metadataTable.createQueryFilter();
            filter.setValueFilter(metadataTable.getColIndexOrThrow("guid"), true,
                    QueryFilter.EQUAL, guid);
            String[] columns = new String[2];
            columns[0] =  "id";
            columns[1] =  "guid";
            filter.setProjection(columns);

            result = metadataTable.query(filter);
            
            // Check that we found an item
            if(result!=null && result.hasMoreElements()) {
                Tuple itemTuple = result.nextElement();
                itemId = String.valueOf(itemTuple.getKey());
            }

        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot retrieve item id",ioe);
        } finally {
            if (result != null) {
                result.close();
            }
            try {
                metadataTable.close();
            } catch (IOException e) {}
        }
        
        return itemId;
    }
        
    /**
     * Create a bulk operation that inserts the label, or updates it if its
     * guid is already known
     * @param label - Label
     */
    private Table.BulkOperation insertNewOrUpdatedLabel(Label label, Table labelTable, HashMap<String,Long> allLabels) {

        // Example: with allLabels {"42"=7}, a label with guid "42" gives an UPDATE of row 7, and
        // guid "43" gives an INSERT.
        Table.BulkOperation operation;

        if(!allLabels.containsKey(label.getGuid())){
            // New rows are built from the shared table, but the operation is bound to labelTable;
            // getGeolocationLabels passes that same table for both.
            Tuple newLabelTuple = table.createNewRow();
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(LABEL_NAME), label.getName());
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(LABEL_GUID), label.getGuid());
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(LABEL_SETID), label.getSetId());
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(LABEL_ORIGIN), label.getOrigin());
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(LABEL_DIRTY), 0L);
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(LABEL_SYNCHRONIZED), 0L);
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(LABEL_DELETED), 0L);
            operation = labelTable.new BulkOperation(Table.BulkOperation.INSERT, newLabelTuple);
        } else {
            // The update row is keyed by the stored _id and sets only name, set_id and origin,
            // leaving the three flag columns as they are.
            Tuple tuple = table.createNewRow(allLabels.get(label.getGuid()));
            
            tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_NAME), label.getName());
            tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_SETID), label.getSetId());
            tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_ORIGIN), label.getOrigin());
            operation = labelTable.new BulkOperation(Table.BulkOperation.UPDATE, tuple);
        }
        
        return operation;
    }
     
    /**
     * Add a new label tuple on the label table, or update the existing one
     * @param label - Label
     */
    private Long insertOrUpdateLabel(Label label) {

        // Returns the _id of the inserted or updated row, or null when anything fails, since every
        // exception is caught and logged.
        Long id = null;

        // We first check that the label is not already there
        try {
            table.open();
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Adding new label: " + label.getName());
            }
            // Look up the label by guid so that we can update the very same item
            QueryFilter filter = table.createQueryFilter();
            filter.setValueFilter(table.getColIndexOrThrow(LABEL_GUID), true, QueryFilter.EQUAL, label.getGuid());
            QueryResult qr = table.query(filter);
            
            // No row has this guid, so a new one is inserted with all flags at 0, and its key is
            // read back from the inserted tuple.
            if (!qr.hasMoreElements()) {
                Tuple newLabelTuple = table.createNewRow();
                newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(LABEL_NAME), label.getName());
                newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(LABEL_GUID), label.getGuid());
                newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(LABEL_SETID), label.getSetId());
                newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(LABEL_ORIGIN), label.getOrigin());
                newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(LABEL_DIRTY), 0L);
                newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(LABEL_SYNCHRONIZED), 0L);
                newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(LABEL_DELETED), 0L);
                table.insert(newLabelTuple);                
                
                id = (Long) newLabelTuple.getKey();    
            } else {
                // Only the first row with this guid is updated.
                Tuple tuple = qr.nextElement();
                
                tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_NAME), label.getName());
                tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_SETID), label.getSetId());
                tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_ORIGIN), label.getOrigin());
                table.update(tuple);
                
                id = (Long) tuple.getKey();
            }
            
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed add new label", ex);
        } finally {
            try {
                table.close();
            } catch (IOException ex) {}
        }
        
        return id;
    }

    public void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }


    /**
     * Fetches geolocalized labels for the pictures source. The pending flag is cleared only after
     * getGeolocationLabels returns normally while online with a handler set, so any exception
     * leaves the flag set for a later run.
     */
    public void getGeolocationLabelsFromServer(Controller controller) {
        Configuration configuration = controller.getConfiguration();
        SourcePlugin source;
        NetworkStatus networkStatus;
        
        try {    
            source = controller.getSourcePluginManager().getSourcePlugin(SourcePluginManager.PICTURES_ID);                   
            networkStatus = PlatformFactory.createNetworkStatus();
            
            getGeolocationLabels(source, networkStatus);
            
            // These are the same two conditions getGeolocationLabels checks before it contacts the
            // server, so an offline run or a missing handler is not counted as done.
            if (networkStatus.isConnected() && sapiHandler != null) {
                configuration.setGeolocationLabelsUpgradePending(false);
                configuration.save();
                
                Log.info(TAG_LOG, "Geolocation added");
            }
        } catch (SapiException ex) {
            // Do not disturb the process, if there is an error, it will be updated next time.
            Log.error(TAG_LOG, "SAPI error, failed to upgrade label", ex);
        } catch (Exception ex) {
            // Do not disturb the process, if there is an error, it will be updated next time.
            Log.error(TAG_LOG, "SAPI error, failed to upgrade label", ex);
        }
    }
}
