/*
 * Shares local items with external services through the server API, and also lists services and
 * albums, removes label shares and manages service authorization and import. Sending and
 * label-share removal run as tasks on the TaskExecutor; the other public methods call the server
 * directly and turn failures into IOException or SapiException subtypes. SendTask builds a JSON
 * "export" request, maps server error strings to the ERROR_CODE constants and, after a failed
 * pass, refreshes the service list and sends once more from the refresh callback. Results go to
 * the optional listener and to the bus as a Notification, plus a LabelChangeMessage when a label
 * is involved. Every server call goes through handleSapiQuery, which creates a fresh SapiHandler
 * from the configuration.
 */
package com.gallavio.client.services;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.DefaultRescheduleStrategyProvider;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ExternalServiceHandler {

	/**
	 * TAG used to log class operations
	 */
	private static final String TAG_LOG = ExternalServiceHandler.class.getSimpleName();

	/**
	 * -1 means no specific failure has been recorded; the other codes are set from server error
	 * strings or from an IOException.
	 */
	public static final int ERROR_CODE_NONE = -1;
	public static final int ERROR_CODE_GENERIC = 1000;
	public static final int ERROR_CODE_NETWORK = 1001;
	public static final int ERROR_CODE_SERVICE_NOT_AVAILABLE = 1002;
	public static final int ERROR_CODE_NOT_AUTHORIZED = 1003;
	public static final int ERROR_CODE_UPLOAD_LIMIT_REACHED = 1004;
	/**
	 * Only SendTask sets this code, from the server string "EXT-SRV-1010"; RemoveLabelShareTask
	 * never maps to it.
	 */
	public static final int ERROR_CODE_ALBUM_DOES_NOT_EXIST = 1005;  
	
	/**
	 * Controller
	 */
	private Controller controller;

	/**
	 * Localization
	 */
	private Localization localization;

	/**
	 * Configuration
	 */
	private Configuration configuration;

	/**
	 * Task executor
	 */
	private TaskExecutor taskExecutor;

	/**
	 * The priority of the sync tasks. 
	 */
	private int sendToTaskPriority;

	/**
	 * Passed with sendToTaskPriority to scheduleTaskWithPriority for both task kinds, so sends and
	 * label-share removals are queued under the same type and priority.
	 */
	private final int sendToTaskType;

    /**
     * Configuration and localization are read from the controller once, here; the controller
     * itself is kept so SendTask can reach getExternalServices when it needs a refresh.
     */
    public ExternalServiceHandler(Controller controller, TaskExecutor taskExecutor,
                                  int sendToTaskPriority, int sendToTaskType) {
    	this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.taskExecutor = taskExecutor;
        this.sendToTaskPriority = sendToTaskPriority;
        this.sendToTaskType = sendToTaskType;
    }

	/**
	 * Only queues a SendTask and returns before anything is sent. ids and guids are paired by
	 * index, and the task keeps the caller's Vector objects, so in per-item mode sent entries are
	 * removed from the caller's vectors.
	 */
	public void sendToService(Vector<Long> ids, Vector<String> guids, Service service, Album album, Vector itemattributes, String privacy, Vector recipients, boolean retryOnNetworkErrors, SourcePlugin sourcePlugin, SendToServiceListener listener, Label label) {
        // With no provider, getNextSuggestedRescheduleTime takes its fail branch, so a network or
        // service-unavailable error is not retried.
        RescheduleStrategyProvider rsp = retryOnNetworkErrors ? new DefaultRescheduleStrategyProvider() : null;
        SendTask t = new SendTask(ids, guids, service, album, itemattributes, privacy, recipients, rsp, sourcePlugin, listener, label);
		taskExecutor.scheduleTaskWithPriority(t, sendToTaskPriority, sendToTaskType);
	}

	/**
	 * Queued like a send, with the same priority and task type; the outcome is reported later in
	 * RemoveLabelShareTask.onTaskCompleted.
	 */
	public void removeLabelFromShare(Label label, SourcePlugin sourcePlugin) {
        RemoveLabelShareTask t = new RemoveLabelShareTask(label, sourcePlugin);
		taskExecutor.scheduleTaskWithPriority(t, sendToTaskPriority, sendToTaskType);
	}

    /**
     * run, both sendItems methods, the refresh callback and getNextSuggestedRescheduleTime all
     * read and write hadErrors, lastErrorCode and sentItemsIds. run resets them, so each execution
     * of the task starts clean.
     */
    private class SendTask extends BasicTask {

        private Vector<Long> ids;
        private Vector<String> guids;
        private Service service;
        private Album album; // can be null
        private Vector itemattributes;
        private String privacy;
        private Vector recipients;
        private SourcePlugin sourcePlugin;
        private SendToServiceListener listener;
        private final RescheduleStrategyProvider rescheduleStrategyProvider;
        /**
         * Ids confirmed sent during the current run. They are handed to the listener and counted
         * in the success message.
         */
        private Vector<Long> sentItemsIds;
        private boolean hadErrors;
        /**
         * Keeps the last code any failure mapped to. A failure the code cannot map leaves it
         * unchanged, and run then turns ERROR_CODE_NONE into ERROR_CODE_GENERIC.
         */
        private int lastErrorCode;
        private Label label;
 
        public SendTask(Vector<Long> ids, Vector<String> guids, Service service, Album album,
                        Vector itemattributes, String privacy, Vector recipients,
                        RescheduleStrategyProvider rescheduleStrategyProvider,
                        SourcePlugin sourcePlugin, SendToServiceListener listener, Label label) {
        	this.ids = ids;
            this.guids = guids;
        	this.service = service;
            this.album = album;
            this.itemattributes = itemattributes;
            this.privacy = privacy;
            this.recipients = recipients;
            this.sourcePlugin = sourcePlugin;
            this.listener = listener;
            this.rescheduleStrategyProvider = rescheduleStrategyProvider;
            this.label = label;
        }

        public void run() {
            hadErrors = false;
            lastErrorCode = ERROR_CODE_NONE;

            sentItemsIds = new Vector<Long>();
            Log.debug(TAG_LOG, "Reset list of sent items");

            // Set once a refresh has been started, so the completion notice is left to the refresh
            // callback instead of being sent at the end of run.
            boolean isRefreshing = false;
            
            // If the user is not logged in there is nothing we can do
            if(configuration.getCredentialsCheckPending()) {
                // In this branch nothing is sent and neither the listener nor the bus hears of it.
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "User is not logged in, giving up");
                }
            } else {
            	
                // First pass. In per-item mode, items that succeed are already removed from guids
                // and ids when it returns.
                sendItems();
                
                if(hadErrors) {
                	// We start a refresh of the services and then retry the sending
                	
                	isRefreshing = true;
                	
                	// The callback ignores its success flag and always sends again. sentItemsIds
                	// is kept from the first pass, so ids sent in either pass are reported
                	// together. In per-item mode only the items still left in guids are retried;
                	// in batch mode the whole batch is resent.
                	ExternalServices.RefreshListener refreshListener = new ExternalServices.RefreshListener() {
	                    public void onRefreshStarted() {
	                    }
	                    public void onRefreshCompleted(boolean success) {
	                        // Cleared so the second pass is judged on its own; lastErrorCode is
	                        // not cleared and may still carry the first pass's code.
	                        hadErrors = false;
	                        sendItems();
	                        if(hadErrors) {
	                            // A sticky error is already in store
	                            if (lastErrorCode == ERROR_CODE_NONE) {
	                                // Same fallback as below; on failure nothing is notified from
	                                // this callback.
	                                lastErrorCode = ERROR_CODE_GENERIC;
	                            }
	                        } else {
	                            Log.debug(TAG_LOG, "Notifying good completion after refresh of service cache");
	                            notifyCompletion();                            
	                        }
	                    }                		
                	};
                	
                	ExternalServices services = controller.getExternalServices();
                	// The retry and its completion notice happen inside
                	// refreshListener.onRefreshCompleted, not in this method.
                	services.refreshAllServices(refreshListener);
                }
                
                if(!isRefreshing) {
	                if(hadErrors) {
	                    // A sticky error is already in store
	                    if (lastErrorCode == ERROR_CODE_NONE) {
	                        // For example, a response with neither "success" nor "error" sets
	                        // hadErrors but maps no code, so lastErrorCode goes from -1 to 1000
	                        // here. No notification is sent on failure from run.
	                        lastErrorCode = ERROR_CODE_GENERIC;
	                    }
	                } else {
	                    Log.debug(TAG_LOG, "Notifying good completion");
	                    notifyCompletion();
	                }
                }
            }

        }
        
        /**
         * A non-null label selects batch sending in sendItems and the label-specific texts and bus
         * message in notifyCompletion.
         */
        private boolean isLabelSharing() {
            return label != null;
        }
        
        // Send the set of items "guids"
        private void sendItems() {
            // Called on every pass, so after a refresh the listener is told of a start a second
            // time.
            notifyStart();
            // Per-item mode applies only when the service cannot export several items and no label
            // is being shared; each guid then gets its own request.
            if (!service.getSupportExportMultiple() && !isLabelSharing()) {
            	// go backward since we might remove undesired elements
            	for(int i = guids.size(); i > 0; --i) {
            	    String id = guids.get(i-1);
            		Vector<String> guidList = new Vector<String>();
            		guidList.addElement(id);            			            			
            		boolean hadPreviousErrors = hadErrors;
            		hadErrors = false;
            		sendItems(guidList);
            		// Each item is judged on its own result, while hadErrors keeps any earlier
            		// failure in the pass.
            		boolean itemFailed = hadErrors;
            		hadErrors = hadErrors || hadPreviousErrors;
            		if(!itemFailed) {
            			guids.remove(i-1);
            			// ids.remove returns the removed id, so ids must hold at least as many
            			// entries as guids, in the same order, for the right id to be recorded.
            			sentItemsIds.add(ids.remove(i-1));
            		}            		
            	}
            } else {
	            // In batch mode, which is used when the service accepts several items or a label
	            // is being shared, the ids are added to sentItemsIds only when the call
	            // succeeded.
	            sendItems(guids);
	            if(!hadErrors) {
	                sentItemsIds.addAll(ids);
	            }
            }

        }
        
        /**
         * Fills hadErrors and lastErrorCode instead of throwing: every Exception is caught at the
         * end, and an IOException is mapped to ERROR_CODE_NETWORK.
         */
        private void sendItems(Vector<String> items) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Sending " + items + " items to " +
                    "service: " + service.getServiceName());
            }

            try {
                MessageBody body = null;
                MessageBody.LandingPageResponse landingPageResponse = null;
                boolean isMail = false;
                // For the mail service a MessageBody is built unless the label was already shared.
                // Its landing page response supplies a new set id, and the body later supplies the
                // description text.
                if (service.getServiceName().equals("mail")) {
                    if (label == null || !label.haveBeenShared()) {
                        body = new MessageBody(sourcePlugin, controller);
                        landingPageResponse = body.getLandingPageResponse(items, label);
                    }
                    isMail = true;
                }
                
                JSONObject request = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("servicename", service.getServiceName());

                // When mail lists "set_id" among its supported attributes, the item list, album id
                // and privacy are left out of the request.
                if (!isMail || !service.getSupportedItemAttributes().contains("set_id")) {
                    if (album != null) {
                        data.put("albumid", album.getId());
                    }
                    JSONArray itemsArray = new JSONArray();
                    String localId = null;
                    for (Iterator<String> it = items.iterator(); it.hasNext();) {
                        localId = it.next();
                        try {
                            // Guids are sent as ints. A guid that does not parse is logged and
                            // skipped, so the array may hold fewer items than given, or none.
                            itemsArray.put(Integer.parseInt(localId));
                        } catch (Exception e) {
                            Log.error(TAG_LOG, "Invalid item id during sharing " + localId, e);
                        }
                    }
                    data.put("items", itemsArray);
                    if (service.getHasPrivacy()) {
                        data.put("itemprivacy", privacy);
                    }
                }

                JSONArray itemAttributesArray = new JSONArray();
                JSONObject tempObject = new JSONObject();
                JSONArray tempArray = null;
                String curItemAttrib;
                // itemattributes is read by index against service.getSupportedItemAttributes(), so
                // value i is sent under attribute name i. An empty string skips that attribute,
                // and itemattributes must not be longer than the supported list.
                for (int i = 0; i < itemattributes.size(); i++) {
                    curItemAttrib = (String)itemattributes.get(i);
                    if ("".equals(curItemAttrib)) {
                        continue;
                    }

                    String supportedItemAttribute = service.getSupportedItemAttributes().get(i);
                    // The set_id branch: no tag splitting or description generation happens here,
                    // and only the "set_id" attribute gets a computed value.
                    if ((isMail && service.getSupportedItemAttributes().contains("set_id"))
                            || (label != null && label.haveBeenShared())) {
                        if (supportedItemAttribute.equals("set_id")) {
                            String setId;
                            //If the label has a stored setId, it has to be used in every send action
                            if (label != null && label.haveBeenShared()) {
                                setId = String.valueOf(label.getSetId());
                                
                            //In the other case, if it is a new set, the setId returned from the server has to be used
                            } else {
                                // Reached only for mail with no shared label, which is the case
                                // where landingPageResponse was built above. The new id is stored
                                // on the label so that updateLabelSetId saves it on success;
                                // Long.valueOf needs a numeric string.
                                setId = landingPageResponse.getSetId();
                                if (label != null) {
                                    label.setSetId(Long.valueOf(setId));
                                }
                            }
                            tempObject.put(supportedItemAttribute, setId);
                        } else {
                            tempObject.put(supportedItemAttribute, curItemAttrib);
                        }

                    } else {
                        // For mail, the caller's description value is replaced by the message
                        // MessageBody builds for these items.
                        if (isMail && supportedItemAttribute.equals("description")) {
                            String message = null;
                            if (body != null) {
                                message = body.makeMessageForItems(items, label);
                            }
                            tempObject.put(supportedItemAttribute, message);
                        } else if (supportedItemAttribute.equals("tags")) {
                            // Splits on each single space or comma, so "sea, sun" gives "sea", ""
                            // and "sun", and the empty tag is added too.
                            String[] tagsList = curItemAttrib.split("[ ,]");
                            tempArray = new JSONArray();
                            if (tagsList != null) {
                                for (int j = 0; j < tagsList.length; j++) {
                                    String curTag = tagsList[j];
                                    tempArray.put(curTag);
                                }
                            }
                            if (tempArray.length() > 0) {
                                tempObject.put("tags", tempArray);
                            }
                        } else { 
                            tempObject.put(supportedItemAttribute, curItemAttrib);
                        }
                    }
                }
                // tempObject is always appended, so the array length is at least 1 and
                // "itemattributes" is always sent, possibly holding an empty object.
                itemAttributesArray.put(tempObject);
                if (itemAttributesArray.length() > 0) {
                    data.put("itemattributes", itemAttributesArray);
                }

                JSONArray recipientsArray = new JSONArray();
                if (recipients != null) {
                    String recipient = null;
                    for (int i = 0; i < recipients.size(); i++) {
                        recipient = (String)recipients.get(i);
                        recipientsArray.put(recipient);
                    }
                }
                // The "recipients" key is omitted when recipients is null or empty.
                if (recipientsArray.length() > 0) {
                    data.put("recipients", recipientsArray);
                }

                request.put("data", data);

                // The export is posted to "media/" plus the remote URI configured on the plugin's
                // sync source.
                JSONObject response = handleSapiQuery("media/" + sourcePlugin.getSyncSource().getConfig().getRemoteUri(),
                                                      "export", null, null, request, "POST");

                // Success is judged only by the presence of a "success" key. An "error" code not
                // listed below leaves lastErrorCode at its previous value.
                if(!response.has("success")) {
                    Log.error(TAG_LOG, "Failed to send items to service: " +
                        service.getServiceName());
                    hadErrors = true;
                    
                    if(response.has("error")) {                    	                        
                        JSONObject error = response.getJSONObject("error");
                        // getString throws a JSONException if "code" is missing; the catch below
                        // records that as a failure without a specific code.
                        String errorCode = error.getString("code");
                        if(errorCode != null) {
                            if(errorCode.equals("EXT-SRV-1009")) {
                                lastErrorCode = ERROR_CODE_UPLOAD_LIMIT_REACHED;
                            } else if (errorCode.equals("EXT-SRV-1004")) {
                                lastErrorCode = ERROR_CODE_NOT_AUTHORIZED;
                            } else if (errorCode.equals("EXT-SRV-1003")) {
                                lastErrorCode = ERROR_CODE_SERVICE_NOT_AVAILABLE;
                            } else if (errorCode.equals("EXT-SRV-1010")) { 
                                lastErrorCode = ERROR_CODE_ALBUM_DOES_NOT_EXIST;
                            }
                        }
                    }                    
                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Items "+ items +" successfully sent to " +
                            "service: " + service.getServiceName());
                    }
                    //sending action was successful, update the label
                    if (label != null) {
                        // Saves the label's set id, which may be the one just taken from the
                        // landing page response.
                        sourcePlugin.getSyncSource().updateLabelSetId(label);
                    }
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to send items "+ items +" to social service: " +
                    service.getServiceName(), e);
                hadErrors = true;
                // Any other exception, JSONException included, leaves lastErrorCode as it was.
                if (e instanceof IOException) {
                    lastErrorCode = ERROR_CODE_NETWORK;
                }
            }
        }

        private void notifyStart() {
            if (listener != null) {
                // In per-item mode ids shrinks as items succeed, so a second pass reports only the
                // items still pending.
                listener.sendToServiceStarted(sourcePlugin, ids);
            }
        }

        /**
         * The listener is told first, then a localized text pair is chosen from three cases: mail
         * with a label, mail without one, and any other service. Placeholders are then replaced,
         * and the notification goes on the bus.
         */
        private void notifyCompletion() {

            if (listener != null) {
                listener.sendToServiceCompleted(sourcePlugin, sentItemsIds, hadErrors, lastErrorCode, false, false, service);
            }

            String shortMessage;
            String detailedMessage;

            if(service.getServiceName().equals("mail")) {
                if (isLabelSharing()) {
                    shortMessage =
                        hadErrors ?
                        localization.getLanguageWithSource("share_via_label_failed_notification_message", sourcePlugin.getTag()) :
                        localization.getLanguageWithSource("share_via_label_success_notification_message", sourcePlugin.getTag());

                    if(hadErrors) {
                        detailedMessage =
                            localization.getLanguageWithSource("share_via_label_failed_notification_detailed_message", sourcePlugin.getTag());
                    } else {
                        detailedMessage =
                            localization.getLanguageWithSource("share_via_label_success_notification_detailed_message", sourcePlugin.getTag());
                        // Only the success text names the label; the failure text gets no album
                        // name.
                        detailedMessage = StringUtil.replaceAll(detailedMessage, "${ALBUM_NAME}", label.getName());
                    }

                } else {
                    shortMessage =
                        hadErrors ?
                        localization.getLanguage("share_via_failed_notification_message") :
                        localization.getLanguage("share_via_success_notification_message");

                    if(hadErrors) {
                        detailedMessage = localization.getLanguage("share_via_failed_notification_detailed_message");
                    } else {
                        // The count comes from sentItemsIds. With 3 of 5 items sent, hadErrors is
                        // true and the failure text is used instead, although the listener still
                        // receives the 3 ids.
                        detailedMessage = localization.getLanguageWithNumber("share_via_success_notification_detailed_message", sourcePlugin.getTag(), sentItemsIds.size());
                    }
                }

            } else {
                shortMessage =
                    hadErrors ?
                    localization.getLanguage("share_to_item_failed_notification_message") :
                    localization.getLanguage("share_to_item_success_notification_message");

                if(hadErrors) {
                    detailedMessage = localization.getLanguage("send_item_failed_notification_detailed_message");
                } else {
                    detailedMessage = localization.getLanguageWithNumber("send_item_success_notification_detailed_message", sourcePlugin.getTag(), sentItemsIds.size());
                }
            }

            shortMessage = StringUtil.replaceAll(shortMessage, "${SERVICE_NAME}", service.getDisplayName());

            detailedMessage = StringUtil.replaceAll(detailedMessage, "${SERVICE_NAME}", service.getDisplayName());
            // Replaced on success too. With ERROR_CODE_NONE the generic error detail is used,
            // which shows only if the template has the placeholder.
            detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));

            // 2 marks a failed send and 0 a good one.
            int severity = hadErrors ? 2 : 0;

            String action;
            if (isLabelSharing()) {
                action = localization.getLanguageWithSource("notification_action_external_service_label", sourcePlugin.getTag());
                action = StringUtil.replaceAll(action, "${SERVICE_NAME}", service.getDisplayName());
                // Sent before the notification, only when a label was shared, carrying the outcome
                // and the last error code.
                BusService.sendMessage(new LabelChangeMessage(!hadErrors, lastErrorCode));
            } else {
                action = localization.getLanguage("notification_action_external_service");
                action = StringUtil.replaceAll(action, "${SERVICE_NAME}", service.getDisplayName());
            }

            Notification notification = new Notification(severity, action, shortMessage, detailedMessage, Notification.PersistencyType.PERMANENT.getValue());

            /*
             * Notify the result
             */
            BusService.sendMessage(new NotificationMessage(notification));

        }

        /**
         * Built from the service name, each remaining guid followed by a comma, and the album id.
         * For service "mail", guids [12,15] and album "a1" it gives
         * "ExternalServiceHandler.SendTask mail 12,15, a1". In per-item mode it changes as items
         * are removed.
         */
        public String getId() {
            StringBuffer res = new StringBuffer();
            res.append("ExternalServiceHandler.SendTask ").append(service.getServiceName()).append(' ');
            for(int i=0;i<guids.size();++i) {
                res.append(guids.elementAt(i)).append(',');
            }
            if(album != null) {
                res.append(' ').append(album.getId());
            }
            return res.toString();
        }


        /**
         * A retry is suggested only for network or service-unavailable errors, and only when a
         * provider was given. A result of -1 means no retry, and in that case completion is
         * notified here, because run sends no notice after a failure.
         */
        public long getNextSuggestedRescheduleTime(int attempt, Throwable t) {
            long res = -1;
            if(rescheduleStrategyProvider != null && (lastErrorCode == ERROR_CODE_NETWORK || lastErrorCode == ERROR_CODE_SERVICE_NOT_AVAILABLE) ) {
                // Retry according to the reschedule strategy
                res = rescheduleStrategyProvider.computeNextRescheduleTime(attempt);
                if(res == -1) {
                    notifyCompletion();
                }
            } else {
                // In any other case simply fail
                res = -1;
                // After a failed run the code is already GENERIC or more specific, so NONE here
                // means no failure was recorded and nothing is announced.
                if (lastErrorCode != ERROR_CODE_NONE) {
                    notifyCompletion();
                }
            }
            return res;
        }

        /**
         * Both ERROR_CODE_GENERIC and ERROR_CODE_NONE fall through to the generic detail text.
         */
        private String getDetailedMessageFromErrorCode(int errorCode) {
            if (errorCode == ERROR_CODE_NETWORK) {
                return localization.getLanguage("send_item_failed_notification_detail_network_error");
            } else if (errorCode == ERROR_CODE_SERVICE_NOT_AVAILABLE) {
                return localization.getLanguage("send_item_failed_notification_detail_service_not_available");
            } else if (errorCode == ERROR_CODE_NOT_AUTHORIZED) {
                return localization.getLanguage("send_item_failed_notification_detail_not_authorized");
            } else if (errorCode == ERROR_CODE_UPLOAD_LIMIT_REACHED) {
                return localization.getLanguage("send_item_failed_notification_detail_limit_reached");
            } else if (errorCode == ERROR_CODE_ALBUM_DOES_NOT_EXIST) {
                return localization.getLanguage("send_item_failed_notification_detail_album_doesnt_exist");
            } else {
                return localization.getLanguage("send_item_failed_notification_detail_generic_error");
            }
        }

    }
    
    /**
     * Bus message reporting the outcome of a label share or its removal. As a non-static inner
     * class, each instance holds a reference to its handler.
     */
    public class LabelChangeMessage extends BusMessage {

        private int code;
        private boolean success;

        public LabelChangeMessage(boolean success, int code) {
            this.code = code;
            this.success = success;
        }
        
        public int getCode() {
            return code;
        }
        
        public boolean isSuccess() {
            return success;
        }

    }

    /**
     * Asks the server to detach a label from its shares. run only records hadErrors and
     * lastErrorCode; the user-visible outcome is built in onTaskCompleted. These fields are never
     * reset, so they start from the Java defaults.
     */
    private class RemoveLabelShareTask extends BasicTask {

        private boolean hadErrors;
        private int lastErrorCode;
        private Label label;
        private SourcePlugin sourcePlugin;

        public RemoveLabelShareTask(Label label, SourcePlugin sourcePlugin) {
            this.label = label;
            this.sourcePlugin = sourcePlugin;
        }

        public void run() {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Removing label " + label.getName() + " from shares");
            }
            try {
                JSONObject request = new JSONObject();
                JSONObject data = new JSONObject();
                // The guid must be numeric; otherwise NumberFormatException is caught below as a
                // failure with no specific code.
                data.put("labelid", Long.valueOf(label.getGuid()));
                request.put("data", data);
                
                JSONObject response = handleSapiQuery("label", "remove-from-sets", null, null, request, "POST");
                // Failure is detected only by an "error" key; any other response takes the success
                // path.
                if (response != null && response.has("error")) {
                    Log.error(TAG_LOG, "Failed to remove label: " + label.getName());

                    if (response.has("error")) {
                        hadErrors = true;

                        // Codes not listed leave lastErrorCode unchanged; "EXT-SRV-1010" is not
                        // mapped here.
                        String errorCode = response.getJSONObject("error").getString("code");
                        if (errorCode != null) {
                            if (errorCode.equals("EXT-SRV-1009")) {
                                lastErrorCode = ERROR_CODE_UPLOAD_LIMIT_REACHED;

                            } else if (errorCode.equals("EXT-SRV-1004")) {
                                lastErrorCode = ERROR_CODE_NOT_AUTHORIZED;

                            } else if (errorCode.equals("EXT-SRV-1003")) {
                                lastErrorCode = ERROR_CODE_SERVICE_NOT_AVAILABLE;
                            }
                        }
                    }

                } else {
                    if (label != null) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Label " + label.getName() + " share successfully removed");
                        }
                        
                        // Label has no more share, set the related setId to -1
                        label.setSetId(-1L);
                        // Saves the cleared set id through the sync source so the label no longer
                        // reads as shared.
                        sourcePlugin.getSyncSource().updateLabelSetId(label);
                    }
                }

            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to remove share from label " + label.getName(), e);
                hadErrors = true;
                if (e instanceof IOException) {
                    lastErrorCode = ERROR_CODE_NETWORK;
                }
            }
        }

        /**
         * A shorter mapping than SendTask's: service-not-available and upload-limit fall through
         * to the generic removal text.
         */
        private String getDetailedMessageFromErrorCode(int errorCode) {
            if (errorCode == ERROR_CODE_NETWORK) {
                return localization.getLanguage("send_item_failed_notification_detail_network_error");
            } else if (errorCode == ERROR_CODE_NOT_AUTHORIZED) {
                return localization.getLanguage("send_item_failed_notification_detail_not_authorized");
            } else {
                return localization.getLanguage("share_remove_failed_notification_detail_generic_error");
            }
        }

        /**
         * The outcome is published from here. LabelChangeMessage goes out before the notification,
         * and super.onTaskCompleted runs last, after both messages are sent.
         */
        @Override
        public void onTaskCompleted() {
            String shortMessage;
            String detailedMessage;

            if (hadErrors) {
                shortMessage = localization.getLanguageWithSource("share_remove_label_failed_notification_message",
                                                                  sourcePlugin.getTag());
                detailedMessage = localization.getLanguageWithSource("share_remove_label_failed_notification_detailed_message",
                                                                     sourcePlugin.getTag());
                detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}",
                                                        getDetailedMessageFromErrorCode(lastErrorCode));
            } else {
                shortMessage = localization.getLanguageWithSource("share_remove_label_success_notification_message",
                                                                  sourcePlugin.getTag());
                detailedMessage = localization.getLanguageWithSource("share_remove_label_success_notification_detailed_message",
                                                                     sourcePlugin.getTag());
                // Only the success text names the label.
                detailedMessage = StringUtil.replaceAll(detailedMessage, "${ALBUM_NAME}", label.getName());
            }
                        
            BusService.sendMessage(new LabelChangeMessage(!hadErrors, lastErrorCode));
                
            int severity = hadErrors ? 2 : 0;
            String action = localization.getLanguageWithSource("notification_action_external_service_remove_label",
                                                               sourcePlugin.getTag());
            Notification notification = new Notification(severity, action, shortMessage,
                                                         detailedMessage,
                                                         Notification.PersistencyType.PERMANENT.getValue());

            BusService.sendMessage(new NotificationMessage(notification));
            
            super.onTaskCompleted();
        }

        /**
         * Built from the label name and guid, e.g. label "Trip" with guid 42 gives
         * "ExternalServiceHandler.RemoveLabelShare Trip 42".
         */
        public String getId() {
            StringBuffer res = new StringBuffer();
            res.append("ExternalServiceHandler.RemoveLabelShare ").append(label.getName()).append(' ').append(label.getGuid());
            return res.toString();
        }

    }

    /**
	 * Return the albums of the given service
	 *
	 * @param service
	 * @throws IOException
	 * @return a Vector of Album, or null if the service doesn't support them.
	 */
	public Vector<Album> getServiceAlbums(Service service) throws IOException {
		// Replaced by null when the response carries no album data, so callers must tell null (no
		// album support) from an empty list.
		Vector<Album> res = new Vector<Album>();
		try {
            Vector params = new Vector();
            params.addElement("servicename="+service.getServiceName());
			JSONObject response = handleSapiQuery("externalservice/album", "get-albums", params, null, null, "GET");
			// The check searches the whole serialized response text. If the word appears but there
			// is no "data" key, getJSONObject throws, and the failure is reported as an
			// IOException below.
			if (response.toString().contains("data")) {
				JSONObject data = response.getJSONObject("data");
				//It could be that the service does not support albums!
				if (data != null) {
					// A missing "albums" key throws here and also ends as an IOException.
					JSONArray albums = data.getJSONArray("albums");
					for(int i = 0; i < albums.length(); ++i) {
						JSONObject obj = albums.getJSONObject(i);
						String albumId = null;
						String name = null;
						String privacy = null;
						// Missing fields stay null and are passed to the Album constructor as
						// null.
						if(obj.has("albumid"))
							albumId = obj.getString("albumid");
						if(obj.has("name"))
							name = obj.getString("name");
						if(obj.has("privacy"))
							privacy = obj.getString("privacy");

						if(Log.isLoggable(Log.DEBUG)) {
							Log.debug(TAG_LOG, "Found album: "+name+" with provacy: "+privacy );
						}

						Album album = new Album(albumId, name, privacy);
						res.add(album);
					}
				} else {
                    if(Log.isLoggable(Log.DEBUG)) {
					    Log.debug(TAG_LOG, "Service doesn't suppport albums: " + service.getServiceName() );
                    }
					res = null;
				}
			} else {
                if(Log.isLoggable(Log.DEBUG)) {
				    Log.debug(TAG_LOG, "Service doesn't suppport albums: " + service.getServiceName() );
                }
				res = null;
			}
		} catch (Throwable t) {
			String error = "Failed to get albums for service: "+service.getServiceName();
			Log.error(TAG_LOG, error, t);
			// These are fatal errors which we can't recover from.
			throw new IOException(error);
		}
		return res;
	}
	/**
	 * Get all the services
	 *
	 * @throws IOException
	 * @return a Vector of Service.
	 */
	public Vector<Service> getAllServices() throws IOException {
		Vector<Service> res = new Vector<Service>();
		try {
            Vector params = new Vector();
            // Tablets ask for the "desktop" service set, and all other devices ask for "mobile".
            String deviceType = "mobile";
            if (configuration.getDeviceInfo().isTablet()) {
                deviceType = "desktop";
            }
            params.addElement("devicetype="+deviceType);
			JSONObject response = handleSapiQuery("externalservice", "get", params, null, null, "GET");
			// A missing "data" key throws a JSONException, which becomes an IOException below.
			JSONObject data = response.getJSONObject("data");
			if (data != null) {
				JSONArray services = data.getJSONArray("services");
	
				for(int i = 0; i < services.length(); ++i) {
					JSONObject obj = services.getJSONObject(i);
					// Each entry is converted by ExternalServiceUtils; a conversion failure aborts
					// the whole list with an IOException.
					Service s = ExternalServiceUtils.createServiceFromJSON(obj);
					res.add(s);
				}                
			}
		} catch (Throwable t) {
			String error = "Failed to retrieve services";
			Log.error(TAG_LOG, error, t);
			// These are fatal errors which we can't recover from.
			throw new IOException(error);
		}

		return res;
	}

    public Service getService(String name) throws IOException {
    	if(StringUtil.isNullOrEmpty(name)) {
    		// Thrown before the try block, so it reaches the caller as IllegalArgumentException
    		// and is not wrapped.
    		throw new IllegalArgumentException("Service name mus tno be null nor empty");
    	}

        try {      
    		Vector params = new Vector();
    		String deviceType = "mobile";
            if (configuration.getDeviceInfo().isTablet()) {
                deviceType = "desktop";
            }            
    		params.addElement("servicename="+name);
    		params.addElement("devicetype="+deviceType);
    		JSONObject response = handleSapiQuery("externalservice", "get", params, null, null, "GET");
    		JSONObject data = response.getJSONObject("data");
    		if (data != null) {
    			// For a named service, "data" holds the service object itself rather than a
    			// "services" array.
    			Service s = ExternalServiceUtils.createServiceFromJSON(data);                
    			return s;
    		} else {
    			String error = "Failed to retrieve service";
    			Log.error(TAG_LOG, error);
    			// These are fatal errors which we can't recover from.
    			throw new IOException(error);
    		}
    	} catch (Throwable t) {
    		// The IOException thrown in the else branch is caught here too, so that failure is
    		// logged twice and rethrown as a new IOException.
    		String error = "Failed to retrieve service";
    		Log.error(TAG_LOG, error, t);
    		// These are fatal errors which we can't recover from.
    		throw new IOException(error);
    	}

    }

	protected JSONObject handleSapiQuery(String entity, String action, Vector params, Hashtable headers, JSONObject requestData, String httpMethod) throws NotSupportedCallException, JSONException, IOException {
        // Each call builds its own handler through createSapiHandler; overriding either method
        // changes how every call in this class reaches the server.
        return createSapiHandler().query(entity, action, params, headers, requestData, httpMethod);
	}

    /**
     * Creates a new SapiHandler.
     * @return a new SapiHandler instance
     */
    protected SapiHandler createSapiHandler() {
        // No handler is cached; each query gets a new one built from the current configuration and
        // credentials provider.
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

	/**
	 * Update the token of a service item
	 * 
	 * @param item
	 * @throws SapiException 
	 */
	public void updateServiceToken(JSONObject item) throws SapiException {
		// The item is posted wrapped under "data". An error in the result becomes a SapiException
		// with the server's code, while call failures map to CallNotSupported, PaymentRequired,
		// NoConnection or Unknown.
		if(Log.isLoggable(Log.INFO)) {
			Log.info(TAG_LOG, "Updating service token");
		}
		try {
            JSONObject request = new JSONObject();
            request.put("data", item);
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Update request: " + request.toString());
            }

            JSONObject sapiResult = handleSapiQuery("externalservice/authorization",
                    "save", null, null, request, "POST");

            if(SapiResultError.hasError(sapiResult)) {
                SapiResultError sapiResultError = SapiResultError.extractFromSapiResponse(sapiResult);
                throw new SapiException(sapiResultError.code, sapiResultError.message, sapiResultError.cause);
            }

        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
		} catch (PaymentRequiredException ex) {
			throw new SapiException.PaymentRequired();
        } catch(IOException ioe) {
            Log.error(TAG_LOG, "Failed update item name", ioe);
            throw new SapiException.NoConnection();
		} catch (JSONException ex) {
            Log.error(TAG_LOG, "Failed update item name", ex);
            throw new SapiException.Unknown();
        }
	}

    public void revokeServiceAuthorization(Service service) throws SapiException {
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Revoking service authorization");
        }
        
        try {
            StringBuffer sapiEntity = new StringBuffer();
            // The service name becomes part of the entity path, e.g. "externalservice/mail", and
            // the call is a POST with no body.
            sapiEntity.append("externalservice/").append(service.getServiceName());
            JSONObject sapiResult = handleSapiQuery(sapiEntity.toString(), "revoke", null, null, null, "POST");

            if(SapiResultError.hasError(sapiResult)) {
                SapiResultError sapiResultError = SapiResultError.extractFromSapiResponse(sapiResult);
                throw new SapiException(sapiResultError.code, sapiResultError.message, sapiResultError.cause);
            }

        } catch(NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException ex) {
            Log.error(TAG_LOG, "Failed to revoke service authorization", ex);
            throw new SapiException.PaymentRequired();
        } catch(IOException ex) {
            Log.error(TAG_LOG, "Failed to revoke service authorization", ex);
            throw new SapiException.NoConnection();
        } catch (JSONException ex) {
            Log.error(TAG_LOG, "Failed to revoke service authorization", ex);
            throw new SapiException.Unknown();
        }
    }

    public void activateImport(Service service) throws SapiException {
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Activating import for service "+service.getServiceName());
        }

        try {
            StringBuffer sapiEntity = new StringBuffer();
            // Import is addressed as a sub-entity, e.g. "externalservice/mail/import", with action
            // "activate".
            sapiEntity.append("externalservice/").append(service.getServiceName()).append("/import");
            JSONObject sapiResult = handleSapiQuery(sapiEntity.toString(), "activate", null, null, null, "POST");

            if(SapiResultError.hasError(sapiResult)) {
                SapiResultError sapiResultError = SapiResultError.extractFromSapiResponse(sapiResult);
                throw new SapiException(sapiResultError.code, sapiResultError.message, sapiResultError.cause);
            }

        } catch(NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException ex) {
			Log.error(TAG_LOG, "Failed to activate import for service "+service.getServiceName(), ex);
			throw new SapiException.PaymentRequired();
        } catch(IOException ex) {
			Log.error(TAG_LOG, "Failed to activate import for service "+service.getServiceName(), ex);
			throw new SapiException.NoConnection();
        } catch (JSONException ex) {
			Log.error(TAG_LOG, "Failed to activate import for service "+service.getServiceName(), ex);
			throw new SapiException.Unknown();
        }
    }

    public void deactivateImport(Service service) throws SapiException {
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Deactivating import for service "+service.getServiceName());
        }

        try {
        	StringBuffer sapiEntity = new StringBuffer();
        	sapiEntity.append("externalservice/").append(service.getServiceName()).append("/import");
            // Same entity as activateImport, with the "deactivate" action.
            JSONObject sapiResult = handleSapiQuery(sapiEntity.toString(), "deactivate", null, null, null, "POST");

            if(SapiResultError.hasError(sapiResult)) {
                SapiResultError sapiResultError = SapiResultError.extractFromSapiResponse(sapiResult);
                throw new SapiException(sapiResultError.code, sapiResultError.message, sapiResultError.cause);
            }

        } catch(NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException ex) {
			Log.error(TAG_LOG, "Failed to deactivate import for service "+service.getServiceName(), ex);
			throw new SapiException.PaymentRequired();
        } catch(IOException ex) {
			Log.error(TAG_LOG, "Failed to deactivate import for service "+service.getServiceName(), ex);
			throw new SapiException.NoConnection();
        } catch (JSONException ex) {
			Log.error(TAG_LOG, "Failed to deactivate import for service "+service.getServiceName(), ex);
			throw new SapiException.Unknown();
        }   	   
    }
    
    /**
     * The listener is called on the executor's thread. Start may be called once per pass, and
     * completion once per finished outcome; SendTask always passes false for auth and merge.
     */
    public interface SendToServiceListener {
        public void sendToServiceStarted(SourcePlugin sourcePlugin, Vector<Long> sentItemsIds);
        public void sendToServiceCompleted(SourcePlugin sourcePlugin, Vector<Long> sentItemsIds, boolean hasErrors, int errorCode, boolean auth, boolean merge, Service service);
    }

}

// vim: autoindent tabstop=4 shiftwidth=4 expandtab softtabstop=4 filetype=java
