/*
 * Uploads a set of items and, once the upload completes, shares them on an external service,
 * reporting the outcome through callbacks and notifications. The start method builds a
 * DelayedDispatchToExternalService holding the share parameters, hands it to the inherited upload
 * machinery, and saves the chosen album as the service's last used one. When the upload finishes,
 * the action's commit resolves each item's guid from the source's metadata table and passes
 * everything to the ExternalServiceHandler. The handler then reports back to
 * sendToServiceCompleted. On success that method stamps media items with fresh modification times;
 * on error code 1005 it clears the saved album. If the upload is aborted, a permanent failure
 * notification is posted on the bus instead.
 */
package com.gallavio.client.controller;

import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.services.Album;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Vector;

/**
 * The UploadAndShareTrigger uploads items and, once the upload is completed,
 * sends them to an external service.
 */
public class UploadAndShareTrigger extends UploadAndNotifyTrigger implements ExternalServiceHandler.SendToServiceListener {

    private final static String TAG_LOG = UploadAndShareTrigger.class.getSimpleName();

    private final ExternalServiceHandler serviceHandler;
    /**
     * Set to true in the constructor and not changed anywhere in this class, so every commit asks
     * the handler to retry the share on network errors.
     */
    private boolean retryShareOnNetworkErrors;

    public UploadAndShareTrigger(Controller controller,
                                 ExternalServiceHandler serviceHandler) {
        super(controller, true);
        this.serviceHandler = serviceHandler;
        retryShareOnNetworkErrors = true;
    }

    /**
     * Passes this trigger as the listener, so the handler's completion callbacks arrive at
     * sendToServiceCompleted below. The service's last used album is saved and persisted whether
     * or not an action was started. The return value is the scheduled action, or null if the
     * factory produced none.
     */
    public final DelayedDispatchToExternalService start(Vector<Long> itemsIds,
                            Service service,
                            Album album,
                            Vector itemattributes,
                            String privacy,
                            Vector recipients,
                            int retryAttempt,
                            SourcePlugin sourcePlugin,
                            Label label) {

        DelayedDispatchToExternalService action = 
                createDelayedDispatchToExternalService(itemsIds,
                                                       service,
                                                       album,
                                                       itemattributes,
                                                       privacy,
                                                       recipients,
                                                       retryAttempt,
                                                       sourcePlugin,
                                                       this,
                                                       label);

        // The factory is protected and can be overridden; a null result skips scheduling, but the
        // album is still recorded below.
        if (action != null) {
            start(action);
        }

        // Saving the latest applied setting
        service.setLastUsedAlbum(album);

        // The album change is persisted immediately. A write failure is only logged, and the
        // action is still returned to the caller.
        ExternalServices externalServices = new ExternalServices(controller);
        try {
            externalServices.updateService(service);
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Error updating service", ex);
        }
        return action;
    }

    /**
     * Create the DelayedDispatchToExternalService that can be used to create 
     * the ActionToPerformAfterUpload to send the item to the ExternalService.
     */
    protected DelayedDispatchToExternalService
            createDelayedDispatchToExternalService(Vector<Long> itemsIds, 
                                                   Service service, 
                                                   Album album, 
                                                   Vector  itemattributes, 
                                                   String privacy, 
                                                   Vector recipients,
                                                   int retryAttempt,
                                                   SourcePlugin sourcePlugin,
                                                   ExternalServiceHandler.SendToServiceListener listener,
                                                   Label label) {
        // The returned action keeps every share parameter until the upload finishes and commit
        // runs.
        return new DelayedDispatchToExternalService(itemsIds,
                                                    service,
                                                    album,
                                                    itemattributes,
                                                    privacy,
                                                    recipients,
                                                    sourcePlugin,
                                                    listener,
                                                    label);
    }

    /**
     * Only traces; no state is changed when sending begins.
     */
    public void sendToServiceStarted(SourcePlugin sourcePlugin, Vector<Long> ids) {
        Log.trace(TAG_LOG, "sendToServiceStarted");
    }

    /**
     * Callback to receive one ore more items have been published on the
     * external service.
     * 
     * For media items sent successfully the last modified time in the
     * metadata table is updated. If the album could not be used, the last
     * used album of the service is reset.
     * 
     * @param sourcePlugin
     * @param ids
     * @param hadErrors
     * @param lastErrorCode
     * @param cancelled
     * @param willBeRetried
     * @param service 
     */
    public void sendToServiceCompleted(SourcePlugin sourcePlugin,
                                       Vector<Long> ids,
                                       boolean hadErrors,
                                       int lastErrorCode,
                                       boolean cancelled,
                                       boolean willBeRetried,
                                       Service service) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "sendToServiceCompleted (ids = " + ids.toString() + ")");
        }
        
        // There are three outcomes. A clean success updates media metadata. A cancellation without
        // errors does nothing. An error only acts when the last error code is 1005.
        if(!hadErrors && !cancelled) {
            // If we are sharing media items, we update the metadata
            // of the shared items
            if (sourcePlugin.isMedia()) {
                Vector<Table.BulkOperation> bopList = new Vector<Table.BulkOperation>();

                Table metadataTable = sourcePlugin.getMetadataTable();
                try {
                    metadataTable.open();

                    // Each id gets a distinct, increasing timestamp because now grows by one per
                    // item. For example, ids [7, 9, 12] with now = 1000 get 1000, 1001 and 1002 in
                    // vector order.
                    long now = System.currentTimeMillis();
                    // The column index is resolved once, outside the loop, and reused for every
                    // tuple.
                    int colIndex = metadataTable.getColIndexOrThrow("last_modified");
                    for(Long id : ids) {
                        // The row holds only the id and the last_modified field, and is applied as
                        // an UPDATE of that id's record.
                        Tuple tuple = metadataTable.createNewRow(id);
                        tuple.setField(colIndex, now);
                        // Update last mod date
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Updating shared item #" + id + " with last modified time = " + (now + 1));
                        }
                        Table.BulkOperation bop = metadataTable.new BulkOperation(Table.BulkOperation.UPDATE, tuple);
                        bopList.addElement(bop);
                        
                        now++;
                    }

                    // All updates are applied in a single bulk call after the loop. If a read or
                    // bulk error occurs, it is logged and no retry is made.
                    metadataTable.bulkOperations(bopList);

                } catch (IOException e) {
                    Log.error(TAG_LOG, "Error accessing the metadata to update the records of shared items");
                } catch (Table.BulkOperationException e) {
                    Log.error(TAG_LOG, "Error during bulk update of metadata of shared items");
                } finally {
                    // The table is closed on every path, including after a failure. A failure
                    // while closing is ignored, so it cannot hide the earlier outcome.
                    try {
                        metadataTable.close();
                    } catch (IOException ex) {
                        // Nothing to do
                    }
                }
            }
        } else if(hadErrors) {
            if(lastErrorCode == 1005) {
                // In this case the selected album is no more good. Let's reset it
                service.setLastUsedAlbum(null);
                // The cleared album is persisted so the next share does not offer the rejected
                // album again. A persistence failure is only logged.
                ExternalServices externalServices = new ExternalServices(controller);
                try {
                    externalServices.updateService(service);
                } catch (IOException ex) {
                    Log.error(TAG_LOG, "Error while updating last used album", ex);
                }
            }
        }
    }

    /**
     * This is the class that will be executed once the upload
     * action is finished. 
     *
     * Here we can combine other logic, such as share actions, etc...
     */
    public class DelayedDispatchToExternalService extends ActionToPerformAfterUpload {

        private final String TAG_LOG = DelayedDispatchToExternalService.class.getSimpleName();

        /**
         * These fields capture the share request when the action is created, and they are read
         * unchanged when commit runs after the upload.
         */
        private Service service;
        private Album album;
        private Vector itemattributes;
        private String privacy;
        private Vector recipients;
        protected ExternalServiceHandler.SendToServiceListener listener;
        private Label label;

        public DelayedDispatchToExternalService(Vector<Long> itemsIds,
                                                Service service,
                                                Album album,
                                                Vector  itemattributes,
                                                String privacy,
                                                Vector recipients,
                                                SourcePlugin sourcePlugin,
                                                ExternalServiceHandler.SendToServiceListener listener,
                                                Label label) {
            
            // The superclass keeps the source plugin and item ids; commit and getGuidsFromItems
            // read them as sourcePlugin and itemsIds.
            super(sourcePlugin, itemsIds);
            this.service = service;
            this.album = album;
            this.itemattributes = itemattributes;
            this.privacy = privacy;
            this.recipients = recipients;
            this.listener = listener;
            this.label = label;
        }

        /**
         * Sends the uploaded items to the external service.
         */
        protected void commit() {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "commitToService");
            }
            // serviceHandler and retryShareOnNetworkErrors belong to the enclosing trigger, so the
            // action can only exist tied to that trigger instance. The guids are resolved at
            // commit time, one per id and in the same order.
            serviceHandler.sendToService(itemsIds,
                                         getGuidsFromItems(),
                                         service,
                                         album,
                                         itemattributes,
                                         privacy,
                                         recipients,
                                         retryShareOnNetworkErrors,
                                         sourcePlugin,
                                         listener,
                                         label);
        }

        protected void commitAborted(boolean uploadFailed, 
                boolean uploadPending) {
            // The inherited abort handling runs first, then a share failure notification is added.
            super.commitAborted(uploadFailed, uploadPending);
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Commit aborted");
            }
            generateShareAbortedMessage(uploadFailed, uploadPending);
        }

        private void generateShareAbortedMessage(boolean uploadFailed, 
                boolean uploadPending) {


            String summaryCode;
            String shortMessageCode;
            // The key prefix depends on the service name. For example, "mail" yields keys such as
            // "share_via_failed_notification_message", and any other service yields
            // "send_item_failed_notification_message".
            if (service.getServiceName().equals("mail")) {
                summaryCode = "share_via_";
            } else {
                summaryCode = "send_item_";
            }
            // FIXME: use specific strings if any
            shortMessageCode = "failed_notification_message";

            String shortMessage = localization.getLanguage(summaryCode + shortMessageCode);
            String detailedMessage = localization.getLanguage(summaryCode + "failed_notification_detailed_message");
            String notificationType = localization.getLanguage("notification_action_external_service");

            // The detail text is chosen only by uploadFailed: when it is false, the pending text
            // is used whatever uploadPending says.
            String detailedMessageDetail = localization.getLanguage(uploadFailed ?
                "send_item_failed_notification_detail_upload_failed" : "send_item_failed_notification_detail_upload_pending");

            // Each ${SERVICE_NAME} placeholder becomes the service's display name. The error
            // detail is then inserted into the detailed message only.
            shortMessage = StringUtil.replaceAll(shortMessage, "${SERVICE_NAME}", service.getDisplayName());
            detailedMessage = StringUtil.replaceAll(detailedMessage, "${SERVICE_NAME}", service.getDisplayName());
            notificationType = StringUtil.replaceAll(notificationType, "${SERVICE_NAME}", service.getDisplayName());

            detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", detailedMessageDetail);

            // The notification is marked permanent and delivered asynchronously through the bus
            // rather than shown directly.
            Notification notification = new Notification(2,
                                                         notificationType,
                                                         shortMessage,
                                                         detailedMessage,
                                                         Notification.PersistencyType.PERMANENT.getValue());
            BusService.sendMessage(new NotificationMessage(notification));
        }

        private Vector<String> getGuidsFromItems() {
            int size = itemsIds.size();
            Vector<String> guids = new Vector<String>(size);
            // The guid column index is resolved once for all items.
            int guidIndex = sourcePlugin.getMetadataTable().
                    getColIndexOrThrow("guid");
    
            // For each item in the vector, retrieve its tuple
            // and read the guid.
            for(Long itemId : itemsIds) {
                // Each id is read back from the metadata table individually, so n items cost n
                // lookups.
                Tuple item = 
                    MediaMetadataUtils.retrieveItemTuple(itemId, sourcePlugin.getMetadataTable());
                String guid = item.getStringField(guidIndex);
                guids.add(guid);
            }
            return guids;
        }
    }


}
