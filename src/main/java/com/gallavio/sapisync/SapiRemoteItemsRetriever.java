package com.gallavio.sapisync;

import com.gallavio.org.json.me.JSONArray;

/**
 * Fetches the remote items of a source from the server: single items, items by id, the whole
 * listing page by page, and the changes since an anchor. Errors come as SapiException.
 */
public interface SapiRemoteItemsRetriever {

    RemoteItemInfo getItem(String id);

    RemoteItemInfo getItem(String id, JSONArray fields);

    RemoteItemsInfo getItems(JSONArray ids);

    RemoteItemsInfo getItems(JSONArray ids, JSONArray fields);

    /**
     * Returns the next page of the listing; pass the token of the previous page, or null for
     * the first. The last page has no token.
     */
    RemoteItemsInfo getAllItems(MoreToken moreToken);

    /**
     * Pass the nextAnchor from the previous call as since.
     */
    RemoteChangesInfo getRemoteChanges(long since);

    /**
     * Where the next page of a listing starts.
     */
    interface MoreToken {
    }

    class RemoteItemInfo {
        public SapiSyncHandler.SingleItem singleItem;
        public long timeStamp;

        public RemoteItemInfo() {
        }
    }

    class RemoteItemsInfo {
        public SapiSyncHandler.FullSet dataSet;
        public long timeStamp;
        /**
         * Null on the last page; a caller keeps asking for pages until it gets null.
         */
        public MoreToken moreToken;

        public RemoteItemsInfo() {
        }
    }

    class RemoteChangesInfo {
        public SapiSyncHandler.ChangesSet changesSet;
        /**
         * The since value for the next getRemoteChanges call.
         */
        public long nextAnchor;

        public RemoteChangesInfo() {
        }
    }
}
