package com.gallavio.sapisync;

import com.gallavio.org.json.me.JSONArray;

/**
 * Fetches the items of one remote URI straight by type ("media/&lt;remoteUri&gt;", items under
 * the data tag), the whole listing at once. It is used for folders and when an item's content
 * must be validated again; a server error (e.g. "MED-1017" not yet validated) comes as a
 * SapiException with the server's code.
 */
public class SapiRemoteItemsAggressiveRetriever implements SapiRemoteItemsRetriever {

    private final SapiSyncHandler sapiSyncHandler;
    private final String remoteUri;
    private final String dataTag;

    public SapiRemoteItemsAggressiveRetriever(SapiSyncHandler sapiSyncHandler, String remoteUri, String dataTag) {
        this.sapiSyncHandler = sapiSyncHandler;
        this.remoteUri = remoteUri;
        this.dataTag = dataTag;
    }

    public RemoteItemInfo getItem(String id) {
        JSONArray ids = new JSONArray();
        ids.put(id);
        // Only one id is sent, so at most one item is expected, and only the first is kept.
        SapiSyncHandler.FullSet set = sapiSyncHandler.getItemsByType(remoteUri, dataTag, ids);
        RemoteItemInfo result = new RemoteItemInfo();
        result.singleItem = new SapiSyncHandler.SingleItem();
        // Null when the server returns no item or when the first entry is not an object.
        result.singleItem.item = set.items.length() > 0 ? set.items.optJSONObject(0) : null;
        result.singleItem.serverUrl = set.serverUrl;
        // The same server time stamp is set on both the item and the result.
        result.singleItem.timeStamp = set.timeStamp;
        result.timeStamp = set.timeStamp;
        return result;
    }

    /**
     * The fields are not chosen here: the whole item is fetched.
     */
    public RemoteItemInfo getItem(String id, JSONArray fields) {
        return getItem(id);
    }

    public RemoteItemsInfo getItems(JSONArray ids) {
        return itemsInfo(sapiSyncHandler.getItemsByType(remoteUri, dataTag, ids));
    }

    public RemoteItemsInfo getItems(JSONArray ids, JSONArray fields) {
        return getItems(ids);
    }

    /**
     * The whole listing comes in one page, so no token is returned.
     */
    public RemoteItemsInfo getAllItems(MoreToken moreToken) {
        // The token is ignored. A null moreToken tells the caller this single page is the last,
        // which ends its paging loop.
        return itemsInfo(sapiSyncHandler.getItemsByType(remoteUri, dataTag, null));
    }

    public RemoteChangesInfo getRemoteChanges(long since) {
        RemoteChangesInfo result = new RemoteChangesInfo();
        result.changesSet = sapiSyncHandler.getIncrementalChanges(since, remoteUri, null, false);
        // The server's time stamp for this change set is the since value to pass on the next call.
        result.nextAnchor = result.changesSet.timeStamp;
        return result;
    }

    private static RemoteItemsInfo itemsInfo(SapiSyncHandler.FullSet set) {
        RemoteItemsInfo result = new RemoteItemsInfo();
        result.dataSet = set;
        result.timeStamp = set.timeStamp;
        result.moreToken = null;
        return result;
    }
}
