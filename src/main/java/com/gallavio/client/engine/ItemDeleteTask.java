/*
 * Deletes on the server a media item that is already marked as deleted in the local metadata
 * table, then removes it from the local tables. run calls delete, which reads the item's guid,
 * name, deleted flag and upload status, then sends a delete request through the SapiHandler inside
 * a short retry loop. success is set only when both the remote and the local steps finish. A
 * success message is posted on the Bus from run. A failure message, carrying lastErrorCode, is
 * posted only when getNextSuggestedRescheduleTime gets -1 for an unsuccessful task.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotAuthorizedCallException;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

import java.io.IOException;
import java.util.Vector;

/**
 * This task deletes an item
 */
public class ItemDeleteTask extends BasicTask {
    
    private static final String TAG_LOG = ItemDeleteTask.class.getSimpleName();
    /**
     * Counts retries after the first attempt, so a request that keeps failing with DeleteException
     * is sent up to three times.
     */
    private static final int MAX_RETRIES = 2;
    
    protected Long   id          = null;
    protected String fileName    = null;
    protected GallavioMediaSyncSource source = null;

    protected Table metadata = null;
    protected Table excludedMetadata = null;
    protected String thumbSize = null;
    protected Controller controller = null;
    protected Configuration configuration = null;
    
    protected boolean success = false;
    
    private SapiHandler sapiHandler; 

    /**
     * Reset to the generic code at the start of each delete and narrowed only in the non-retrying
     * handler. The failure message reports it.
     */
    private int lastErrorCode = ItemTask.ERROR_CODE_GENERIC;

    /**
     * Final and assigned a DefaultRescheduleStrategyProvider in the constructor, so it cannot be
     * null afterwards.
     */
    private final RescheduleStrategyProvider rescheduleStrategyProvider;

    public ItemDeleteTask(Long id, GallavioMediaSyncSource source, Table metadata,
            Table excludedMetadata, Controller controller) {
       
        this.id         = id;
        this.source     = source;
        this.metadata   = metadata;
        this.excludedMetadata = excludedMetadata;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
        this.setSapiHandler(new SapiHandler(configuration,
                configuration.getCredentialsProvider()));
    }
    
    /**
     * A failed delete sends nothing here; its failure message is left to
     * getNextSuggestedRescheduleTime.
     */
    public void run() {
        try {
            delete();
        } finally {
            if(success) {
                generateSuccessEvent();
            }
        }
    }

    public void delete() {
        // attempts counts the retries already made, and delay is the number of seconds to wait
        // before the next retry, doubling after each wait.
        int attempts = 0;
        boolean done = false;
        int delay = 1;
        
        // Both are reset so that each call to delete starts from a clean outcome.
        success = false;
        lastErrorCode = ItemTask.ERROR_CODE_GENERIC;
        
        QueryResult res = null;
        String guid = null;
        
        // Starts at -1 and is overwritten from the row. It is used only after a row was found,
        // because every other path returns first.
        Long uploadStatus = new Long(-1);
        String sourceRemoteUri = null;
        // While the credentials check is pending, the task returns without trying and leaves
        // success false, so getNextSuggestedRescheduleTime will ask the provider for a time.
        if (configuration.getCredentialsCheckPending()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "User is not logged in, giving up");
            }
            return;
        }
        try {
            // The table is opened only for this lookup. The finally block closes the result and
            // the table on every exit, including the early returns.
            metadata.open();
            // We need the guid of the item to be deleted
            QueryFilter qf = metadata.createQueryFilter(id);
            res = metadata.query(qf);
            if (res.hasMoreElements()) {
                Tuple item = res.nextElement();
                // Get the guid, without it the item cannot be deleted
                int colIndex;
                try {
                    // Only the guid lookup has its own handler. A missing name, deleted or
                    // upload_content_status column throws IllegalArgumentException into the
                    // generic catch, which also ends the task.
                    colIndex = metadata.getColIndexOrThrow("guid");
                    guid = item.getStringField(colIndex);
                } catch(IllegalArgumentException iae) {
                    Log.error(TAG_LOG, "No GUID defined, deletion is impossible:" + iae.getMessage());
                    return;
                }
                colIndex = metadata.getColIndexOrThrow("name");
                fileName = item.getStringField(colIndex);

                // Check whether the item is deleted or not
                colIndex = metadata.getColIndexOrThrow("deleted");
                Long deleted = item.getLongField(colIndex);
                colIndex = metadata.getColIndexOrThrow("upload_content_status");
                uploadStatus = item.getLongField(colIndex);
                
                // This task makes sense only if the item has been marked
                // as deleted
                if(deleted != 1L) {
                    throw new DeleteException("Item " + id + " is not marked as deleted on the DB");
                }
                
                // Read while the row is at hand, and later passed to the server call to build the
                // media path.
                sourceRemoteUri = source.getSourceUri();
            } else {
                Log.error(TAG_LOG, "Cannot find item to delete " + id);
                return;
            }
        } catch(DeleteException de) {
            Log.error(TAG_LOG, "Invalid delete task", de);
            return;
        } catch(Exception e) {
            Log.error(TAG_LOG, "Cannot query metadata table", e);
            return;
        } finally {
            if(res != null) {
                res.close();
            }
            try {
                metadata.close();
            } catch(IOException ioe) { }
        }

        // A DeleteException on the first try waits 1 second and one on the second try waits 2
        // seconds. A third one gives up with attempts at 2. Any other exception leaves at once
        // after setting lastErrorCode.
        do {
            try {
                // With an upload status of 0 the delete is not sent to the
                // server and the item is only removed locally
                if(uploadStatus != MediaMetadata.ITEM_NOT_UPLOADED) {
                    deleteItem(guid, sourceRemoteUri, sapiHandler);
                }
                done = true;
            } catch(DeleteException ue) {
                Log.error(TAG_LOG, "Cannot delete item", ue);
                if(attempts >= MAX_RETRIES) {
                    Log.error(TAG_LOG, "Cannot delete item, giving up", ue);
                    return;
                }
                ++attempts;
                // Sleep a little before retrying
                try {
                    // An interruption or other failure while sleeping is ignored, and the retry
                    // goes ahead.
                    Thread.sleep(delay * 1000);
                } catch(Exception ee) {}
                delay = delay * 2;
            } catch(Exception e) {
                Log.error(TAG_LOG, "Cannot delete item, giving up", e);
                // PaymentRequiredException is tested first, so it gets code 1003 even if it also
                // matches a later check. SapiException codes other than NO_CONNECTION and HTTP-400
                // keep the generic code.
                if(e instanceof PaymentRequiredException) {
                    lastErrorCode = 1003;
                } else if(e instanceof IOException) {
                    lastErrorCode = ItemTask.ERROR_CODE_NETWORK;
                } else if(e instanceof SapiException) {
                    SapiException se = (SapiException)e;
                    if("NO_CONNECTION".equals(se.getCode()) ||
                            "HTTP-400".equals(se.getCode())) {
                        lastErrorCode = ItemTask.ERROR_CODE_NETWORK;
                    }
                }
                return;
            }
        } while(!done);
        
        // Now we need to remove it from any other table where it might be
        MediaMetadataUtils.removeFromDigitalLife(id, metadata, excludedMetadata);        
        
        // We were successful
        success = true;
    }
    
    protected void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    /**
     * The id for the task
     */
    public String getId() {
        // Includes the item id and the metadata table name, so tasks for different items or tables
        // have different ids.
        StringBuffer res = new StringBuffer();
        res.append("ItemDeleteTask for id ").append(id).append(" in ").
                append(metadata.getName());
        return res.toString();
    }

    /**
     * A successful task gets -1 and no failure event. An unsuccessful one asks the provider for a
     * time, and the failure message is posted only when the provider answers -1, so a failure is
     * announced once no further time is offered.
     */
    public long getNextSuggestedRescheduleTime(int attempt, Throwable t) {
        long res;
        if (rescheduleStrategyProvider != null && !success) {
            res = rescheduleStrategyProvider.computeNextRescheduleTime(attempt);
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "The delete task completed with a " +
                        "network error, reschedule it at " + res);

            }
        } else {
            res = -1;
        }
        if(res == -1 && !success) {
            generateFailureEvent();
        }
        return res;
    }

    private void deleteItem(String guid, String remoteUri, SapiHandler sapiHandler)
    throws DeleteException, IOException {
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Deleting item " + guid);                    
        }

        // Now we need to perform the delete on the server
        SapiDeleteSyncListener sapiListener = new SapiDeleteSyncListener();
        // Installed on the handler before the query; its callbacks ignore the progress they
        // receive.
        sapiHandler.setSapiRequestListener(sapiListener);
        try {
            Vector<String> params = new Vector<String>();
            // When the trash feature is supported, the server is asked for a soft delete through
            // softdelete=true; otherwise the parameter vector stays empty.
            if(ServerCaps.from(configuration).isSupported(ServerCaps.Feature.TRASH)){
                params.addElement("softdelete=true");
            }
            JSONObject deleteResponse = sapiHandler.query("media/" + remoteUri,
                    "delete", params, null, createDeleteRequest(guid), "POST");
            // A missing reply, or one that carries an error object, becomes a DeleteException,
            // which the loop in delete retries.
            if (deleteResponse == null || deleteResponse.has("error")) {
                throw new DeleteException("SAPI error while deleting item");
            }
            sapiHandler.setSapiRequestListener(null);
        } catch(NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            throw new DeleteException("Unsupported SAPI call");
        } catch (NotAuthorizedCallException nae) {
            Log.error(TAG_LOG, "Server authentication failure, try to login again", nae);
            throw nae;
        } catch (JSONException ex) {
            Log.error(TAG_LOG, "JSON error", ex);
            throw new DeleteException("JSON error");
        } catch (UnknownSapiVersionException e) {
            Log.error(TAG_LOG, "Unknown SAPI version", e);
            throw new DeleteException("Unknown SAPI version");
        }
    }

    /**
     * Composes the delete request. This looks like the following:
     *
        {
            "data" : {
                "image" : ["103343903"]
            }
        }
     * 
     * @param guid is the guid of the item to delete
     * @return the request to be sent.
     * @throws JSONException if an error occurs generating the JSONObject
     */
    private JSONObject createDeleteRequest(String guid) throws JSONException {
        // The array key comes from the source's data tag, so the request shape follows whichever
        // source the task was built with. For example, tag video and guid 7 give a data object
        // with video mapped to an array holding 7.
        JSONObject request = new JSONObject();
        
        JSONObject data = new JSONObject();
        
        JSONArray ids = new JSONArray();
        ids.put(guid);
        
        data.put(source.getDataTag(), ids);
        request.put("data", data);
        
        return request;
    }

    /**
     * Signals failures that delete retries in its loop, and, during the lookup, an item that is
     * not flagged as deleted.
     */
    private class DeleteException extends Exception {
        public DeleteException(String msg) {
            super(msg);
        }
    }

    /**
     * Gives the handler a listener for the query; all three callbacks are empty.
     */
    private class SapiDeleteSyncListener implements SapiHandler.SapiQueryListener {

        public SapiDeleteSyncListener() {
        }

        public void queryStarted(long totalLength) {

        }

        public void queryProgress(long uploaded) {

        }

        public void queryEnded() {

        }
    }

    /**
     * Carries the lastErrorCode left by the most recent delete call, together with the item id.
     */
    protected void generateFailureEvent() {
        DeleteTaskMessage um = new DeleteTaskMessage(DeleteTaskMessage.FAILURE);
        um.setId(id);
        um.setErrorCode(lastErrorCode);
        Bus.getInstance().sendMessage(um);
    }

    /**
     * Success messages carry only the item id, with no error code.
     */
    protected void generateSuccessEvent() {
        DeleteTaskMessage um = new DeleteTaskMessage(DeleteTaskMessage.SUCCESS);
        um.setId(id);
        Bus.getInstance().sendMessage(um);
    }
}
