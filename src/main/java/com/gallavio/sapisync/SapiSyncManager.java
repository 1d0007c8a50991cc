/*
 * Drives one sync session of a SapiSyncSource: sync() calls beginSync, downloads and then uploads
 * according to the mode, and calls endSync exactly once. All server traffic goes through one
 * SapiSyncHandler per session, wrapped in the source's retriever for downloads. Every
 * SapiException that reaches sync() is turned into a SyncException, recorded in the report and
 * rethrown, and the listener gets the report whether the sync ends well or not. cancel() may run
 * while a sync is in progress: it sets a volatile flag that the loops poll between server calls
 * and forwards the cancel to the source being synced.
 */
package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncListener;
import com.gallavio.sync.SyncManagerI;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.TwinDetectionSource;
import com.gallavio.syncml.spds.DeviceConfig;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Syncs a SapiSyncSource over the server API. Download (two-way, slow, one-way and refresh from
 * the server): the whole listing page by page when the source has no download anchor (or for a
 * slow or refresh sync), otherwise the changes since the anchor; received items are matched to
 * local ones by guid or as twins and applied in batches. Upload (two-way, slow, one-way and
 * refresh from the client): the metadata of each new or updated item is saved and deleted items
 * are deleted; their outcome goes back to the source as SapiItemStatus. The anchor moves to the
 * server time of the exchange, and the source's listener gets the report.
 */
public class SapiSyncManager implements SyncManagerI {

    private static final String TAG_LOG = SapiSyncManager.class.getSimpleName();

    /**
     * Changed ids are fetched at most this many per getItems call; e.g. 230 ids give requests of
     * 100, 100 and 30.
     */
    private static final int GET_ITEMS_PAGE = 100;

    private final SyncConfig syncConfig;
    private final DeviceConfig deviceConfig;
    private final Configuration configuration;

    /**
     * sync() sets it back to false at the start, so only a cancel made during a sync stops it.
     */
    private volatile boolean cancelled = false;
    /**
     * The source of the running sync, null between syncs; cancel() forwards to it.
     */
    private SyncSource currentSource;

    public SapiSyncManager(SyncConfig syncConfig, DeviceConfig deviceConfig, Configuration configuration) {
        this.syncConfig = syncConfig;
        this.deviceConfig = deviceConfig;
        this.configuration = configuration;
    }

    public void cancel() {
        cancelled = true;
        // Read once into a local so the null check and the call see the same source even if sync()
        // clears the field meanwhile.
        SyncSource source = currentSource;
        if (source != null) {
            source.cancel();
        }
    }

    public void sync(SyncSource source, int syncMode, boolean askServerCaps, SyncContext context)
            throws SyncException {
        if (!(source instanceof SapiSyncSource)) {
            throw new SyncException(6, "Source " + source.getName() + " cannot be synced over the server API");
        }
        if (source.syncContextDeniesTheSync(context)) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Sync of " + source.getName() + " denied by its context");
            }
            // Returns before the try, so the source is not begun, the anchor is untouched and the
            // listener is not told.
            return;
        }
        cancelled = false;
        currentSource = source;
        SapiSyncSource sapiSource = (SapiSyncSource) source;
        // The source's anchor must be a SapiSyncAnchor; any other type fails with a
        // ClassCastException before beginSync.
        SapiSyncAnchor anchor = (SapiSyncAnchor) source.getConfig().getSyncAnchor();
        SyncReport report = new SyncReport(source.getConfig().getRemoteUri());
        SapiSyncHandler handler = createSapiSyncHandler();
        boolean began = false;
        try {
            source.beginSync(syncMode, false, context);
            // Set only after beginSync succeeds, so endSync is never owed for a source that did
            // not begin.
            began = true;
            // Modes 200, 201, 204 and 205 download; modes 200 and 201 also upload, and then the
            // download runs first.
            if (syncMode == 200 || syncMode == 201 || syncMode == 204 || syncMode == 205) {
                download(source, sapiSource, handler, anchor, syncMode, report);
            }
            if (syncMode == 200 || syncMode == 201 || syncMode == 202 || syncMode == 203) {
                upload(source, sapiSource, handler, anchor, syncMode, report);
            }
            // Cleared just before the normal endSync so that, if endSync itself throws, the
            // finally block does not call it again.
            began = false;
            source.endSync();
        } catch (SyncException se) {
            report.setError(se);
            throw se;
        } catch (SapiException sapie) {
            SyncException se = toSyncException(sapie);
            report.setError(se);
            throw se;
        } catch (RuntimeException e) {
            report.setError(e);
            throw e;
        } finally {
            // Only reached with began still true when download or upload failed; an endSync error
            // here is logged so the first exception is the one that propagates.
            if (began) {
                try {
                    source.endSync();
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot end the sync of " + source.getName(), e);
                }
            }
            currentSource = null;
            SyncListener listener = source.getListener();
            if (listener != null) {
                // Runs on success and on failure alike; on failure the report already holds the
                // error.
                listener.endSession(report);
            }
        }
    }

    /**
     * One handler per sync; overriding this gives the session a different handler.
     */
    protected SapiSyncHandler createSapiSyncHandler() {
        return new SapiSyncHandler(configuration);
    }

    // ------------------------------------------------------------------ download

    private void download(SyncSource source, SapiSyncSource sapiSource, SapiSyncHandler handler,
                          SapiSyncAnchor anchor, int syncMode, SyncReport report) {
        SapiRemoteItemsRetriever retriever = sapiSource.createSapiRemoteItemsRetriever(handler);
        long nextAnchor;
        // A download anchor of 0 means never synced, so the full listing is read; modes 201 and
        // 205 read it even when an anchor exists.
        if (syncMode == 201 || syncMode == 205 || anchor.getDownloadAnchor() <= 0) {
            SapiRemoteItemsRetriever.MoreToken token = null;
            nextAnchor = 0;
            do {
                checkCancelled();
                SapiRemoteItemsRetriever.RemoteItemsInfo info = retriever.getAllItems(token);
                // Keeps the time stamp of the first page that has one; a page reporting 0 leaves
                // the anchor to the next page.
                if (nextAnchor == 0) {
                    nextAnchor = info.timeStamp;
                }
                if (info.dataSet != null) {
                    applyReceived(source, sapiSource, info.dataSet, report);
                }
                // The loop ends at the first page without a token; a retriever that returns
                // everything at once ends it after one call.
                token = info.moreToken;
            } while (token != null);
        } else {
            // Incremental path: the added and updated ids are fetched in pages, then the deleted
            // ids are applied.
            SapiRemoteItemsRetriever.RemoteChangesInfo changes = retriever.getRemoteChanges(anchor.getDownloadAnchor());
            nextAnchor = changes.nextAnchor;
            if (changes.changesSet != null) {
                JSONArray ids = new JSONArray();
                append(ids, changes.changesSet.added);
                append(ids, changes.changesSet.updated);
                for (int start = 0; start < ids.length(); start += GET_ITEMS_PAGE) {
                    checkCancelled();
                    JSONArray page = new JSONArray();
                    // The inner bound stops at the end of the ids, so the last page may be short.
                    for (int i = start; i < ids.length() && i < start + GET_ITEMS_PAGE; ++i) {
                        page.put(ids.optString(i));
                    }
                    SapiRemoteItemsRetriever.RemoteItemsInfo info = retriever.getItems(page);
                    if (info.dataSet != null) {
                        applyReceived(source, sapiSource, info.dataSet, report);
                    }
                }
                // Deletions are applied after all received items, as one batch.
                applyDeleted(source, sapiSource, changes.changesSet.deleted, report);
            }
        }
        // A next anchor of 0 leaves the old one in place, so the following sync asks again from
        // the same point.
        if (nextAnchor > 0) {
            anchor.setDownloadAnchor(nextAnchor);
        }
    }

    private void applyReceived(SyncSource source, SapiSyncSource sapiSource, SapiSyncHandler.FullSet set,
                               SyncReport report) {
        Vector<SyncItem> items = new Vector<SyncItem>();
        for (int i = 0; i < set.items.length(); ++i) {
            JSONObject json = set.items.optJSONObject(i);
            if (json == null) {
                continue;
            }
            try {
                // getString throws when the item has no id; that item is reported as a failed new
                // item and the rest of the batch goes on.
                String guid = json.getString("id");
                String luid = sapiSource.getItemLuid(guid);
                // A guid already mapped to a local luid makes an update of that item, keyed by the
                // luid; an unknown guid makes a new item keyed by the guid.
                char state = luid != null ? 'U' : 'N';
                SapiSyncItem item = sapiSource.createSyncItem(luid != null ? luid : guid, source.getType(),
                        state, null, json, set.serverUrl);
                item.setGuid(guid);
                // A new item whose twin is found locally is applied as an update instead of
                // creating a duplicate.
                if (state == 'N' && source instanceof TwinDetectionSource
                        && ((TwinDetectionSource) source).findTwin(item) != null) {
                    // The twin's key is now set on the item
                    item.setState('U');
                }
                items.addElement(item);
            } catch (JSONException e) {
                Log.error(TAG_LOG, "Cannot read received item", e);
                report.addReceivedItem('N', null, false);
            }
        }
        if (!items.isEmpty()) {
            // The whole page goes to the source in one call; the report then reads each item's
            // status as applyChanges left it.
            source.applyChanges(items);
            addReceived(items, report);
        }
    }

    private void applyDeleted(SyncSource source, SapiSyncSource sapiSource, JSONArray deleted, SyncReport report) {
        if (deleted == null) {
            return;
        }
        Vector<SyncItem> items = new Vector<SyncItem>();
        for (int i = 0; i < deleted.length(); ++i) {
            // Guids with no local luid are skipped: there is nothing local to delete.
            String luid = sapiSource.getItemLuid(deleted.optString(i));
            if (luid != null) {
                items.addElement(new SyncItem(luid, source.getType(), 'D', null));
            }
        }
        if (!items.isEmpty()) {
            checkCancelled();
            source.applyChanges(items);
            addReceived(items, report);
        }
    }

    private static void addReceived(Vector<SyncItem> items, SyncReport report) {
        for (SyncItem item : items) {
            int status = item.getSyncStatus();
            // A status of 0 or -1 counts as success, any other as a failure.
            report.addReceivedItem(item.getState(), item.getKey(), status == 0 || status == -1);
        }
    }

    // ------------------------------------------------------------------ upload

    private void upload(SyncSource source, SapiSyncSource sapiSource, SapiSyncHandler handler,
                        SapiSyncAnchor anchor, int syncMode, SyncReport report) {
        String remoteUri = source.getConfig().getRemoteUri();
        // Modes 201 and 203 send every item through getNextItem; the other upload modes send new
        // items, then updated ones, then deletions.
        boolean allItems = syncMode == 201 || syncMode == 203;
        Vector statuses = new Vector();
        try {
            boolean serverFull = false;
            SyncItem item = allItems ? source.getNextItem() : source.getNextNewItem();
            // Once the server reports it is full, no further items are taken from the source.
            while (item != null && !serverFull) {
                serverFull = send(handler, (SapiSyncItem) item, remoteUri, statuses, report);
                item = serverFull ? null : (allItems ? source.getNextItem() : source.getNextNewItem());
            }
            if (!allItems) {
                item = serverFull ? null : source.getNextUpdatedItem();
                while (item != null && !serverFull) {
                    serverFull = send(handler, (SapiSyncItem) item, remoteUri, statuses, report);
                    item = serverFull ? null : source.getNextUpdatedItem();
                }
                // Deletions are still sent after the server became full, since they free space
                // rather than use it.
                deleteRemoved(source, sapiSource, handler, remoteUri, statuses, report);
            }
        } finally {
            // In a finally block, so the items already sent get their outcome even when a fatal
            // error or a cancel ends the upload early.
            if (!statuses.isEmpty()) {
                source.applyItemsStatus(statuses);
            }
        }
        long deltaTime = SapiHandler.getDeltaTime();
        long now = System.currentTimeMillis();
        // The server delta corrects the local clock; when getDeltaTime returns Integer.MAX_VALUE,
        // the local time is used as it is. This line is skipped if the upload threw.
        anchor.setUploadAnchor(deltaTime != Integer.MAX_VALUE ? now + deltaTime : now);
    }

    /**
     * Saves the item's metadata and records its status; returns true when the server is full.
     * A new item the server already has (it answers with its complete copy) is a twin.
     */
    private boolean send(SapiSyncHandler handler, SapiSyncItem item, String remoteUri, Vector statuses,
                         SyncReport report) {
        checkCancelled();
        try {
            // Read before setGuid overwrites the guid with the server's id.
            boolean isNew = item.getGuid() == null || item.getGuid().length() == 0;
            SapiSyncHandler.SaveMetadataResult result = handler.saveItemMetadata(item, remoteUri);
            item.setGuid(result.remoteKey);
            // Status 6 only when an item without a guid was sent as new and the server answered
            // "U", i.e. it already held that item; e.g. a first upload of a photo the server has
            // returns "U" and gives 6, otherwise 0.
            int status = isNew && item.getState() == 'N' && "U".equals(result.status) ? 6 : 0;
            statuses.addElement(new SapiItemStatus(item, status, result.remoteKey, String.valueOf(result.lastUpdate)));
            report.addSentItem(item.getState(), true);
            return false;
        } catch (SapiException se) {
            // A full server is not thrown: the item gets status 2 and the true result stops the
            // upload loops, so the sync can still end normally.
            if ("MED-1007".equals(se.getCode())) {
                statuses.addElement(new SapiItemStatus(item, 2, null, null));
                report.addSentItem(item.getState(), false);
                return true;
            }
            // Connection, support, authorization and payment errors abort the whole sync through
            // sync(), which maps them.
            if (isFatal(se)) {
                throw se;
            }
            Log.error(TAG_LOG, "Cannot send item " + item.getKey() + ": " + se.getCode());
            // Any other server error fails only this item with status 7, and the upload goes on
            // with the next item.
            statuses.addElement(new SapiItemStatus(item, 7, null, null));
            report.addSentItem(item.getState(), false);
            return false;
        }
    }

    private void deleteRemoved(SyncSource source, SapiSyncSource sapiSource, SapiSyncHandler handler,
                               String remoteUri, Vector statuses, SyncReport report) {
        Vector<SyncItem> items = new Vector<SyncItem>();
        Vector<String> guids = new Vector<String>();
        Vector<SyncItem> localOnly = new Vector<SyncItem>();
        SyncItem item = source.getNextDeletedItem();
        while (item != null) {
            String guid = item instanceof SapiSyncItem ? ((SapiSyncItem) item).getGuid() : null;
            // Only items with a server guid are deleted there; the others get status 0 locally and
            // are not counted in the report.
            if (guid != null && guid.length() > 0) {
                items.addElement(item);
                guids.addElement(guid);
            } else {
                // Never reached the server: nothing to delete there
                localOnly.addElement(item);
            }
            item = source.getNextDeletedItem();
        }
        for (SyncItem local : localOnly) {
            statuses.addElement(new SapiItemStatus(local, 0, null, null));
        }
        if (items.isEmpty()) {
            return;
        }
        checkCancelled();
        int status = 0;
        try {
            // One request deletes all the guids, so every item in it shares a single outcome: 0,
            // or 7 on a non-fatal error.
            handler.deleteItems(guids, remoteUri, sapiSource.getDataTag());
        } catch (SapiException se) {
            if (isFatal(se)) {
                throw se;
            }
            Log.error(TAG_LOG, "Cannot delete items: " + se.getCode());
            status = 7;
        }
        for (SyncItem deleted : items) {
            statuses.addElement(new SapiItemStatus(deleted, status, null, null));
            report.addSentItem('D', status == 0);
        }
    }

    // ------------------------------------------------------------------ helpers

    private void checkCancelled() {
        if (cancelled) {
            // Thrown as a SyncException, so sync() records it and rethrows it, and the upload's
            // finally block still applies the statuses already collected.
            throw new SyncException(5, "Sync cancelled");
        }
    }

    /**
     * Errors that end the whole sync rather than fail one item.
     */
    private static boolean isFatal(SapiException se) {
        String code = se.getCode();
        // Any other code, including the server's own error codes, fails only the current item or
        // delete batch.
        return "NO_CONNECTION".equals(code) || "NOT_SUPPORTED".equals(code) || "HTTP-401".equals(code)
                || "HTTP-402".equals(code) || "HTTP-403".equals(code);
    }

    private static SyncException toSyncException(SapiException se) {
        String code = se.getCode();
        // Maps the code to a SyncException; 401 and 403 both become 403, and any unlisted code
        // becomes 400 with the code in the message.
        if ("NO_CONNECTION".equals(code)) {
            // Keeps the cause: the report tells a connection the roaming saver refused
            return new SyncException(406, "No connection to the server", se);
        } else if ("NOT_SUPPORTED".equals(code)) {
            return new SyncException(6, "Not supported by the server");
        } else if ("HTTP-402".equals(code)) {
            return new SyncException(402, "Payment required");
        } else if ("HTTP-403".equals(code) || "HTTP-401".equals(code)) {
            return new SyncException(403, "Forbidden");
        } else if ("MED-1007".equals(code)) {
            return new SyncException(418, "Server is full");
        }
        return new SyncException(400, "Server error " + code);
    }

    private static void append(JSONArray target, JSONArray source) {
        // A null source adds nothing; every element is copied as a string.
        if (source != null) {
            for (int i = 0; i < source.length(); ++i) {
                target.put(source.optString(i));
            }
        }
    }
}
