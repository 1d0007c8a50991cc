package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * 
 * Get different sets of data from and to the remote server.
 * 
 * It is the generic implementation, to be used by every media in general that has no particular need of overriding.
 * 
 */
public class GenericMediaRemoteItemsRetriever implements SapiRemoteItemsRetriever {

    private static final String TAG_LOG = GenericMediaRemoteItemsRetriever.class.getSimpleName();

    /**
     * Largest number of item ids requested in one getAllItems page unless changed with
     * setGetItemsLimit.
     */
    private static final int GET_ITEMS_LIMIT_DEFAULT = 100;
    private String timelineSource = null;
    private String timelineType = null;
    private String getChangesType = null;

    private SapiSyncHandler sapiSyncHandler;

    private JSONArray fields = null;
    private Vector<String> origins;
    private Vector<String> pendingOrigins;
    private boolean includeExternalServiceChanges;
    private int getItemsLimit = GET_ITEMS_LIMIT_DEFAULT;

    public GenericMediaRemoteItemsRetriever(final SapiSyncHandler sapiSyncHandler, final String timelineSource, final String timelineType, 
            final String getChangesType, final JSONArray fields, final Vector<String> origins, final Vector<String> pendingOrigins) {
        
        this.sapiSyncHandler = sapiSyncHandler;
        this.timelineSource = timelineSource;
        this.timelineType = timelineType;
        this.getChangesType = getChangesType;
        this.fields = fields;
        this.origins = origins;
        this.pendingOrigins = pendingOrigins;
        this.includeExternalServiceChanges = false;
    }

    public String getTimelineSource() {
        return timelineSource;
    }

    public String getTimelineType() {
        return timelineType;
    }

    public String getGetChangesType() {
        return getChangesType;
    }

    public Vector<String> getPendingOrigins() {
        return pendingOrigins;
    }

    /**
     * If set to true, the incremental changes requests also include changes of external services
     * 
     * @param includeThirdPartyChanges
     */
    public void setIncludeExternalServiceChanges(boolean includeThirdPartyChanges) {
        this.includeExternalServiceChanges = includeThirdPartyChanges;
    }

    @Override
    public RemoteItemInfo getItem(String id) {
        return getItem(id, fields);
    }

    @Override
    public RemoteItemInfo getItem(String id, JSONArray fields) {

        RemoteItemInfo result = new RemoteItemInfo();

        // Verify valid id. We just validate that the id expresses a valid long value
        try {
            // Only checks that the id parses as a long; a non-numeric id is reported as
            // SapiException.Unknown with the parse error attached as suppressed.
            Long.parseLong(id);
        } catch (NumberFormatException ex) {
            Log.debug(TAG_LOG,ex.getMessage());
            SapiException exceptionToThrow = new SapiException.Unknown();
            exceptionToThrow.addSuppressed(ex);
            throw exceptionToThrow; 
        }
        
        // Get the item from the server
        result.singleItem = sapiSyncHandler.getItem(id, fields, StringUtil.toCommaSeparatedList(origins));
        result.timeStamp = result.singleItem.timeStamp;
        
        return result;
    }

    @Override
    public RemoteItemsInfo getItems(JSONArray ids) {
        return getItems(ids, fields);
    }

    @Override
    public RemoteItemsInfo getItems(JSONArray ids, JSONArray fields) {
        
        SapiSyncHandler.FullSet dataSet = getRemoteItems(ids, fields);
        RemoteItemsInfo result = new RemoteItemsInfo();
        result.moreToken = null;
        if (dataSet != null) {
            result.dataSet = dataSet;
            result.timeStamp = dataSet.timeStamp;
        }

        return result;
    }

    @Override
    public RemoteItemsInfo getAllItems(MoreToken moreToken) {

        SafeMoreToken safeMoreToken = (SafeMoreToken) moreToken;
        SapiSyncHandler.ItemsIdsSet itemsIdsSet;

        // A fresh id list is fetched from the timeline when there is no token or its list is
        // exhausted; otherwise paging continues on the token's list.
        if (safeMoreToken == null || safeMoreToken.currentItemsIdsSet.ids.isEmpty()) {
            itemsIdsSet = getRemoteItemsIds();
        } else {
            itemsIdsSet = safeMoreToken.currentItemsIdsSet;
        }
        
        // This is the actual array of items we need to download
        JSONArray ids = new JSONArray();

        // Limit the number of items we're asking the server for (paging)
        int i = 0;
        while (i < getItemsLimit && !itemsIdsSet.ids.isEmpty()) {
            // Ids are removed from the shared set, so the same ItemsIdsSet held by the returned
            // token shrinks as pages are taken.
            String id = itemsIdsSet.ids.remove(0);
            ids.put(id);
            i++;
        }
        
        // Get the remote items
        SapiSyncHandler.FullSet dataSet = getRemoteItems(ids, fields);
        RemoteItemsInfo result = new RemoteItemsInfo();
        result.dataSet = dataSet;
        // Every page carries the timestamp of the id listing, not of the item download.
        result.timeStamp = itemsIdsSet.timeStamp;

        // If there are items left we return a token pointing to the current set
        if (!itemsIdsSet.ids.isEmpty()) {
            // moreToken stays null once all ids are consumed, which tells the caller the listing
            // is finished.
            result.moreToken = new SafeMoreToken(itemsIdsSet);
        }

        return result;
    }

    @Override
    public RemoteChangesInfo getRemoteChanges(long since) {
        RemoteChangesInfo remoteChangesInfo = new RemoteChangesInfo();

        // With anchor 0 or no pending origins a single request covers all origins.
        if (since > 0 && (pendingOrigins != null && pendingOrigins.size() > 0)) {
            // Pending origins get their entire list of changes, one request each.
            // The other origins are collected here and queried together from the given anchor.
            Vector<String> currentOrigins = new Vector<String>();

            // Split the origins in 2 groups. First group contains all pending origins
            // that shall be synchronized from the beginning (anchor = 0)
            for (String origin : origins) {
                // Pending origins other than "omh" are queried from anchor 0, one request each;
                // "omh" always follows the shared anchor.
                if (pendingOrigins.contains(origin) && !"omh".equals(origin)) {
                    SapiSyncHandler.ChangesSet changesSet = sapiSyncHandler.getIncrementalChanges(0, getChangesType, origin, includeExternalServiceChanges);
                    putChangesSet(remoteChangesInfo, changesSet);
                } else {
                    currentOrigins.add(origin);
                }
            }

            // Get changes from the already existing origins
            if (!currentOrigins.isEmpty()) {
                SapiSyncHandler.ChangesSet changesSet = sapiSyncHandler.getIncrementalChanges(since, getChangesType, StringUtil.toCommaSeparatedList(currentOrigins), includeExternalServiceChanges);
                putChangesSet(remoteChangesInfo, changesSet);
            }
        } else {
            // Simple case here: just get the changes for the current origins
            SapiSyncHandler.ChangesSet changesSet = sapiSyncHandler.getIncrementalChanges(since, getChangesType, StringUtil.toCommaSeparatedList(origins), includeExternalServiceChanges);
            putChangesSet(remoteChangesInfo, changesSet);
        }

        return remoteChangesInfo;
    }

    private void putChangesSet(RemoteChangesInfo remoteChangesInfo, SapiSyncHandler.ChangesSet changesSet) {
        if (changesSet != null) {
            if (remoteChangesInfo.changesSet == null) {
                remoteChangesInfo.changesSet = changesSet;
                // nextAnchor comes from the first non-null changes set only; later sets are merged
                // in without changing it.
                remoteChangesInfo.nextAnchor = changesSet.timeStamp;
            } else {
                // else Join ChangesSets
                join(changesSet, remoteChangesInfo.changesSet);
            }
        }
    }

    private void join(SapiSyncHandler.ChangesSet source, SapiSyncHandler.ChangesSet target) {
        target.added = join(target.added, source.added);
        target.updated = join(target.updated, source.updated);
        target.deleted = join(target.deleted, source.deleted);

    }

    /*
     * Join JSONArray elements in a new JSONArray
     * 
     * @param JSONArray 1
     * 
     * @param JSONArray 2
     * 
     * @return JSONArray containing JSONObject from arrays
     */
    private JSONArray join(JSONArray array1, JSONArray array2) {
        // Builds a new array with the items of array1 followed by those of array2; null arrays
        // count as empty. On a JSON error the items copied so far are returned.
        JSONArray result = new JSONArray();
        try {
            if (array1 != null) {
                for (int i = 0; i < array1.length(); i++) {
                    result.put(array1.get(i));
                }
            }
            if (array2 != null) {
                for (int i = 0; i < array2.length(); i++) {
                    result.put(array2.get(i));
                }
            }
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Failed to join JSONArray items", e);
        }
        return result;
    }

    /**
     * Queries for the timeline item ids
     * 
     * @return the array of item ids
     */
    private SapiSyncHandler.ItemsIdsSet getRemoteItemsIds() {
        return sapiSyncHandler.getTimelineItemsIds(timelineSource, timelineType, StringUtil.toCommaSeparatedList(origins));
    }

    private SapiSyncHandler.FullSet getRemoteItems(JSONArray ids, JSONArray fields) {
        SapiSyncHandler.FullSet result = null;

        // No server call is made for a null or empty id array; the result is then null.
        if (ids != null && ids.length() != 0) {
            result = sapiSyncHandler.getItems(ids, fields, StringUtil.toCommaSeparatedList(origins));
        }

        return result;
    }

    /**
     * Paging token that carries the remaining ids of the current timeline listing.
     */
    private class SafeMoreToken implements MoreToken {
        public SapiSyncHandler.ItemsIdsSet currentItemsIdsSet = null;

        private SafeMoreToken(final SapiSyncHandler.ItemsIdsSet itemsIdsSet) {
            currentItemsIdsSet = itemsIdsSet;
        }
    }
    
    /**
     * Values of zero or less make getAllItems request no items while still returning a token for
     * the remaining ids.
     */
    public void setGetItemsLimit(int getItemsLimit) {
        this.getItemsLimit = getItemsLimit;
    }
}
