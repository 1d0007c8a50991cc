package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.MediaJSONSyncItem;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

/**
 * The server API calls of the sync: login, item listings, items by id, changes since an
 * anchor, metadata save and delete. Every failure is a SapiException: the code of the server's
 * error envelope, "NO_CONNECTION" when the server cannot be reached, "NOT_SUPPORTED",
 * "HTTP-402" and the other "HTTP-&lt;status&gt;" codes.
 */
public class SapiSyncHandler {

    private static final String TAG_LOG = SapiSyncHandler.class.getSimpleName();

    /** Items fetched by id, with the address their relative URLs start from. */
    public static class FullSet {
        public JSONArray items;
        public String serverUrl;
        public long timeStamp;
    }

    /** One item fetched by id. */
    public static class SingleItem {
        public JSONObject item;
        public String serverUrl;
        public long timeStamp;
    }

    /** The ids of a listing, newest first. */
    public static class ItemsIdsSet {
        public Vector<String> ids;
        public long timeStamp;
    }

    /** The ids changed since an anchor; the time stamp is the next anchor. */
    public static class ChangesSet {
        public JSONArray added;
        public JSONArray updated;
        public JSONArray deleted;
        public JSONArray externalServices;
        public long timeStamp;
    }

    /** The answer to a metadata save: the server id of the item, its last update and status. */
    public static class SaveMetadataResult {
        public String remoteKey;
        public long lastUpdate;
        public String status;
    }

    private final SapiHandler sapiHandler;

    public SapiSyncHandler(Configuration configuration) {
        // Every call of this handler goes through this one SapiHandler and its credentials
        // provider.
        this.sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    /**
     * Opens the session. A refusal is a SapiException ("HTTP-401" wrong credentials, "HTTP-402"
     * payment required, "HTTP-403" user disabled).
     */
    public void login() {
        try {
            sapiHandler.login();
        } catch (NotSupportedCallException e) {
            // Becomes the "NOT_SUPPORTED" code, which the sync treats as fatal.
            throw new SapiException.CallNotSupported();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot log in", e);
            throw new SapiException.NoConnection(e);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Malformed login reply", e);
            // A login reply that is not valid JSON is reported as an unknown server error.
            throw new SapiException.Unknown();
        }
    }

    /**
     * Whether the account has any media of the given origins.
     */
    public boolean getRemoteMediaItemsExistence(Vector<String> origins) {
        Vector<String> params = new Vector<String>();
        // A null list sends no origin filter; otherwise the origins go as one comma-separated
        // value.
        addOrigins(params, origins != null ? StringUtil.toCommaSeparatedList(origins) : null);
        JSONObject data = getData(query("media", "count", params, null, "GET"));
        // A reply without a count reads as 0, that is, no media.
        return data.optLong("count", 0) > 0;
    }

    /**
     * Fetches through getItems; item stays null when the server returns nothing or the first entry
     * is not an object.
     */
    public SingleItem getItem(String id, JSONArray fields, String origins) {
        JSONArray ids = new JSONArray();
        ids.put(id);
        FullSet set = getItems(ids, fields, origins);
        SingleItem result = new SingleItem();
        result.serverUrl = set.serverUrl;
        result.timeStamp = set.timeStamp;
        if (set.items != null && set.items.length() > 0) {
            result.item = set.items.optJSONObject(0);
        }
        return result;
    }

    /**
     * Items of any type (the account's own and those its family shares) by id.
     */
    public FullSet getItems(JSONArray ids, JSONArray fields, String origins) {
        // Server and connection errors already come out of query as SapiException; only building
        // or reading JSON can fail here.
        try {
            JSONObject body = new JSONObject();
            body.put("ids", ids);
            if (fields != null) {
                body.put("fields", fields);
            }
            Vector<String> params = new Vector<String>();
            addOrigins(params, origins);
            JSONObject reply = query("media", "get", params, wrap(body), "POST");
            // A reply without a "media" array yields an empty set rather than null.
            return fullSet(getData(reply).optJSONArray("media"), reply);
        } catch (JSONException e) {
            throw unknown(e);
        }
    }

    /**
     * Items of the given remote URI ("picture", "folder", ...), read under the data tag
     * ("pictures", "folders", ...); all of them when ids is null.
     */
    public FullSet getItemsByType(String remoteUri, String dataTag, JSONArray ids) {
        try {
            JSONObject body = null;
            if (ids != null) {
                body = new JSONObject();
                body.put("ids", ids);
                body = wrap(body);
            }
            // With ids the body goes by POST; without ids a plain GET lists every item of the
            // type.
            JSONObject reply = query("media/" + remoteUri, "get", null, body, body != null ? "POST" : "GET");
            return fullSet(getData(reply).optJSONArray(dataTag), reply);
        } catch (JSONException e) {
            throw unknown(e);
        }
    }

    /**
     * The ids of the timeline: the media of the given type, or the items shared in the family
     * when the source is "family".
     */
    public ItemsIdsSet getTimelineItemsIds(String timelineSource, String timelineType, String origins) {
        // For "family" the timeline type is ignored.
        String name = "family".equals(timelineSource) ? "family/media" : "media/" + timelineType;
        Vector<String> params = new Vector<String>();
        // Asks for ids only, not full items.
        params.addElement("onlyid=true");
        addOrigins(params, origins);
        JSONObject reply = query(name, "get", params, null, "GET");
        JSONArray ids = getData(reply).optJSONArray("ids");
        ItemsIdsSet result = new ItemsIdsSet();
        result.ids = new Vector<String>();
        if (ids != null) {
            for (int i = 0; i < ids.length(); ++i) {
                result.ids.addElement(ids.optString(i));
            }
        }
        // A missing responsetime gives 0, which the sync manager never stores as an anchor.
        result.timeStamp = reply.optLong("responsetime", 0);
        return result;
    }

    /**
     * The ids added, updated and deleted since the given server time.
     *
     * @param changesType the remote URI, or "family"
     */
    public ChangesSet getIncrementalChanges(long since, String changesType, String origins,
                                            boolean includeExternalServices) {
        Vector<String> params = new Vector<String>();
        params.addElement("type=" + changesType);
        params.addElement("from=" + since);
        addOrigins(params, origins);
        params.addElement("externalservices=" + includeExternalServices);
        JSONObject reply = query("media", "get-changes", params, null, "GET");
        JSONObject data = getData(reply);
        ChangesSet result = new ChangesSet();
        // Any absent list stays null, so callers must check each one.
        result.added = data.optJSONArray("added");
        result.updated = data.optJSONArray("updated");
        result.deleted = data.optJSONArray("deleted");
        result.externalServices = data.optJSONArray("externalservices");
        result.timeStamp = reply.optLong("responsetime", 0);
        return result;
    }

    /**
     * Sends the metadata of the item; an item with a guid updates the server's item, one
     * without creates it (or gets the id of the identical item the server already has).
     */
    public SaveMetadataResult saveItemMetadata(SapiSyncItem item, String remoteUri) {
        try {
            JSONObject meta = new JSONObject();
            // Without an id the server creates the item, or answers with the id of an identical
            // one it already has.
            if (StringUtil.isNotNullNorEmpty(item.getGuid())) {
                meta.put("id", item.getGuid());
            }
            if (item instanceof MediaJSONSyncItem && ((MediaJSONSyncItem) item).getMediaJSONObject() != null) {
                MediaJSONObject mjo = ((MediaJSONSyncItem) item).getMediaJSONObject();
                meta.put("name", mjo.getName());
                // Null values are left out instead of sent as JSON nulls.
                putLong(meta, "size", mjo.getSize());
                putLong(meta, "creationdate", mjo.getCreationDate());
                putLong(meta, "modificationdate", mjo.getModificationDate());
                putLong(meta, "date", mjo.getLastModifiedDate());
                if (StringUtil.isNotNullNorEmpty(mjo.getMimetype())) {
                    meta.put("contenttype", mjo.getMimetype());
                }
                if (StringUtil.isNotNullNorEmpty(mjo.getFolder())) {
                    meta.put("folder", mjo.getFolder());
                }
            } else {
                // Items without a media object send only name and size.
                meta.put("name", item.getName());
                meta.put("size", item.getObjectSize());
            }
            JSONObject body = new JSONObject();
            // The metadata sits under the remote URI, e.g. {"data":{"picture":{...}}} after wrap.
            body.put(remoteUri, meta);
            JSONObject data = getData(query("media/" + remoteUri, "save", null, wrap(body), "POST"));
            SaveMetadataResult result = new SaveMetadataResult();
            // getString throws when the id is missing, so a returned result always has a remote
            // key.
            result.remoteKey = data.getString("id");
            result.lastUpdate = data.optLong("lastupdate", 0);
            // Null when absent; the sync manager compares it with "U" to spot twins.
            result.status = data.optString("status", null);
            return result;
        } catch (JSONException e) {
            throw unknown(e);
        }
    }

    /**
     * Deletes the items with the given guids from the server.
     */
    public void deleteItems(Vector<String> guids, String remoteUri, String dataTag) {
        try {
            JSONArray ids = new JSONArray();
            for (String guid : guids) {
                ids.put(guid);
            }
            JSONObject body = new JSONObject();
            // The ids sit under the data tag, e.g. {"data":{"pictures":["a","b"]}}.
            body.put(dataTag, ids);
            // The reply is only checked for a data object; a missing one fails the whole delete.
            getData(query("media/" + remoteUri, "delete", null, wrap(body), "POST"));
        } catch (JSONException e) {
            throw unknown(e);
        }
    }

    // ------------------------------------------------------------------ internals

    private JSONObject query(String name, String action, Vector<String> params, JSONObject body, String method) {
        try {
            JSONObject reply = sapiHandler.query(name, action, params, null, body, method);
            // A call that returns no reply at all is an unknown error.
            if (reply == null) {
                throw new SapiException.Unknown();
            }
            // The error envelope is checked first, so a reply with both an error and data fails.
            if (SapiResultError.hasError(reply)) {
                SapiResultError error = SapiResultError.extractFromSapiResponse(reply);
                Log.error(TAG_LOG, "Server error " + error.code + " on " + name + " " + action);
                throw error.toSapiException();
            }
            return reply;
        } catch (NotSupportedCallException e) {
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException e) {
            throw new SapiException.PaymentRequired();
        } catch (NotAuthorizedCallException e) {
            // Keeps the exception's message; the sync treats "HTTP-401" as fatal.
            throw new SapiException("HTTP-401", e.getMessage());
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot reach the server for " + name + " " + action, e);
            throw new SapiException.NoConnection(e);
        } catch (JSONException e) {
            throw unknown(e);
        }
    }

    /**
     * Every successful reply must carry a data object, even when its content is not used.
     */
    private static JSONObject getData(JSONObject reply) {
        JSONObject data = reply.optJSONObject("data");
        if (data == null) {
            throw new SapiException.Unknown();
        }
        return data;
    }

    private FullSet fullSet(JSONArray items, JSONObject reply) {
        FullSet result = new FullSet();
        result.items = items != null ? items : new JSONArray();
        // The base address that relative URLs in the items start from.
        result.serverUrl = sapiHandler.getServerAddress();
        result.timeStamp = reply.optLong("responsetime", 0);
        return result;
    }

    /**
     * Every request body is sent as {"data": body}.
     */
    private static JSONObject wrap(JSONObject body) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("data", body);
        return request;
    }

    private static void addOrigins(Vector<String> params, String origins) {
        // A null or empty value adds no origin parameter.
        if (StringUtil.isNotNullNorEmpty(origins)) {
            params.addElement("origin=" + origins);
        }
    }

    private static void putLong(JSONObject json, String key, Long value) throws JSONException {
        if (value != null) {
            json.put(key, value.longValue());
        }
    }

    /**
     * Returns rather than throws, so callers write "throw unknown(e)" and the compiler sees the
     * branch end.
     */
    private static SapiException unknown(JSONException e) {
        Log.error(TAG_LOG, "Malformed server reply", e);
        return new SapiException.Unknown();
    }
}
