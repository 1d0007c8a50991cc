/*
 * Base for background tasks that send one family media action to the server for a set of item
 * guids and then report the outcome. run() builds a JSON body of the form
 * {"data":{"fdoids":[...]}} from the subclass's guids and POSTs it to "family/media" with the
 * subclass's action name, recording whether the call failed and with which error code.
 * onTaskCompleted() then reads that recorded state to pick a success or failure notification and
 * to decide whether the success callback fires, so it relies on run() having finished first.
 * getNextSuggestedRescheduleTime() also reads the recorded code, so only network failures get a
 * retry time.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.DefaultRescheduleStrategyProvider;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Vector;

public abstract class BasicFamilyActionTask extends BasicTask {
    /**
     * Values kept in lastErrorCode; ERROR_CODE_NONE marks a run without failure, and only
     * ERROR_CODE_NETWORK leads to a reschedule time.
     */
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_NETWORK = 1001;

    private static final String TAG_LOG = BasicFamilyActionTask.class.getSimpleName();

    /**
     * Optional; when set, it runs only after a completed run that had no errors.
     */
    private Runnable taskSucceededCallback;

    protected final RescheduleStrategyProvider rescheduleStrategyProvider;

    private final Configuration configuration;

    /**
     * Written by run() and read by getNextSuggestedRescheduleTime() and by subclasses through
     * getLastErrorCode().
     */
    protected int lastErrorCode;

    protected final Localization localization;

    private boolean hadErrors;

    public BasicFamilyActionTask(Configuration configuration, 
                                 Localization localization) {
        this.configuration = configuration;
        this.localization = localization;
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
    }

    public void setTaskSucceededCallback(Runnable callback) {
        taskSucceededCallback = callback;
    }

    public void run() {
        // Both status fields are reset before any work so a task instance that runs again reports
        // only this run's outcome.
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;
        try {
            JSONObject request = new JSONObject();
            JSONObject dataObj = new JSONObject();

            JSONArray items = new JSONArray();

            // Each guid is added as a plain string; an empty vector still sends a request with an
            // empty "fdoids" array.
            Vector<String> guids = getItemsGuids();
            for (String guid : guids) {
                items.put(guid);
            }

            dataObj.put("fdoids", items);

            request.put("data", dataObj);

            SapiHandler sapiHandler = createSapiHandler();

            // Example: guids "a" and "b" give the POST body {"data":{"fdoids":["a","b"]}}; a null
            // reply is not treated as an error.
            JSONObject e = sapiHandler.query("family/media", getSapiAction(), null, null, request, "POST");

            // A server reply with an "error" field sets an error code and marks the run as failed,
            // so the failure notification is sent and the callback does not fire.
            if ((e != null) && e.has("error")) {
                hadErrors = true;
                lastErrorCode = ERROR_CODE_GENERIC;
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to perform family action", ex);
            hadErrors = true;
            // An IOException is classed as a network error so a retry time can be computed; any
            // other exception becomes a generic error, for which no reschedule is suggested.
            if (ex instanceof IOException) {
                lastErrorCode = BasicFamilyActionTask.ERROR_CODE_NETWORK;
            } else {
                lastErrorCode = ERROR_CODE_GENERIC;
            }
        }

    }

    /**
     * Action name passed to the "family/media" query, chosen by each subclass.
     */
    protected abstract String getSapiAction();

    protected abstract Vector<String> getItemsGuids();

    /**
     * Returns -1 unless the last run failed with ERROR_CODE_NETWORK, in which case the delay for
     * the given attempt comes from the default strategy; the Throwable is not consulted. Example:
     * a generic error gives -1 for any attempt.
     */
    public long getNextSuggestedRescheduleTime(int attempt, Throwable ex) {
        long res = -1L;
        if (rescheduleStrategyProvider != null) {
            if (lastErrorCode == ERROR_CODE_NETWORK) {
                res = rescheduleStrategyProvider.computeNextRescheduleTime(attempt);
            }
        }
        return res;
    }

    /**
     * A new handler is built on each run from the stored configuration and its credentials
     * provider; subclasses may override it.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    protected int getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * The notification is sent before the success callback, and the callback runs only when run()
     * had no errors.
     */
    public void onTaskCompleted() {
        super.onTaskCompleted();

        sendNotificationMessage();

        if (!hadErrors) {
            if (taskSucceededCallback != null) {
               taskSucceededCallback.run();
            }
        }
    }

    private void sendNotificationMessage() {

        if (!hadErrors) {
            sendSuccessNotification();
        } else {
            sendFailureNotification();
        }
    }

    private void sendSuccessNotification() {
        // Success and failure notifications differ in the first constructor value (0 versus 2) and
        // the final flag (false versus true); both are permanent and go out through the bus.
        Notification n = new Notification(0,
                getSuccessNotificationAction(),
                getSuccessNotificationShortMessage(),
                getSuccessNotificationDetailsMessage(),
                Notification.PersistencyType.PERMANENT.getValue(),
                false
                );

        BusService.sendMessage(new NotificationMessage(n));
    }

    private void sendFailureNotification() {
        Notification n = new Notification(2,
                getFailureNotificationAction(),
                getFailureNotificationShortMessage(),
                getFailureNotificationDetailsMessage(),
                Notification.PersistencyType.PERMANENT.getValue(),
                true
                );

        BusService.sendMessage(new NotificationMessage(n));
    }

    /**
     * ERROR_CODE_NETWORK maps to "status_network_error"; every other code, ERROR_CODE_NONE
     * included, maps to "status_generic_error".
     */
    protected String getDetailedMessageFromErrorCode(int error) {
        if (error == ERROR_CODE_NETWORK) {
            return localization.getLanguage("status_network_error");
        }

        return localization.getLanguage("status_generic_error");
    }

    protected abstract String getSuccessNotificationAction();

    protected abstract String getSuccessNotificationDetailsMessage();

    protected abstract String getSuccessNotificationShortMessage();
    
    protected abstract String getFailureNotificationDetailsMessage();

    protected abstract String getFailureNotificationShortMessage();

    protected abstract String getFailureNotificationAction();
}
