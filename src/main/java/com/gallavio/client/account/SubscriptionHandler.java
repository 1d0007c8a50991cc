/*
 * Wraps the server's subscription calls. Each public method builds a request, sends it through
 * handleSapiQuery to the one SapiHandler made at construction, and turns the JSON reply into
 * SubscriptionPlan, SubscriptionInfo or SaveSubscriptionPlanResponse objects. Before reading any
 * data, every method checks the reply with SapiResultError.hasError and, on error, passes it to
 * checkForCommonSapiErrorCodesAndThrowSapiException, which ends the call with a SapiException.
 * Plans are read from "subscription/plan" and the current subscription from "subscription", while
 * saving and cancelling are POSTs to that same "subscription" resource.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class SubscriptionHandler {

    private static final String TAG_LOG = SubscriptionHandler.class.getSimpleName();
    /**
     * Created once in the constructor and reused by every query; the handler keeps no other state.
     */
    private SapiHandler sapiHandler;
    
    public SubscriptionHandler(Configuration configuration) {
        // The handler is obtained through the overridable createSapiHandler, so a subclass
        // override runs before that subclass's own field initializers have run.
        this.sapiHandler = createSapiHandler(configuration);
    }
    
    /**
     * Factory hook that uses the configuration both for connection settings and as the source of
     * credentials; a subclass can override it to supply a different handler.
     */
    protected SapiHandler createSapiHandler(Configuration configuration){
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }            
    
    /**
     * Fetches every plan the server offers as a Vector of SubscriptionPlan, either in server order
     * or sorted by ascending price; returns null if the query produced no response.
     */
    public Vector getAvailableSubscriptionPlans(final boolean orderByPrice) throws NotSupportedCallException,
            IOException, Exception {

        // These locals are declared outside the loop and reassigned for each plan, which is why
        // the optional fields below are reset to null explicitly.
        String name = null;
        String displayname = null;
        String description = null;
        String messageCode = null;
        double price;
        boolean activatable = false;
        String currency = null;
        String quota = null;
        String period = null;
        boolean defaultPlan = false;

        Vector result = new Vector();

        JSONObject response = handleSapiQuery("subscription/plan", "get", null,
                null, null, "GET");

        if (response == null) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot find available subscriptions");
            }
            result = null;
        } else {
            // The check method never returns normally, so the parsing below only runs on a reply
            // without an error.
            if (SapiResultError.hasError(response)) {
                checkForCommonSapiErrorCodesAndThrowSapiException(response);    
            }
            JSONObject data = response.getJSONObject("data");
            if (data != null) {
                JSONArray infos = data.getJSONArray("plans");
                for (int i = 0; i < infos.length(); ++i) {
                    JSONObject info = infos.getJSONObject(i);

                    name = info.getString("name");
                    displayname = info.getString("displayname");
                    description = info.getString("description");
                    // The reset to null on a missing key matters: these variables outlive one
                    // iteration, so without it the previous plan's value would be copied into this
                    // one.
                    if (info.has("messagecode")) {
                        messageCode = info.getString("messagecode");
                    } else {
                        messageCode = null;
                    }
                    activatable = info.getBoolean("activateable");
                    // The price arrives as a string; Double.parseDouble throws
                    // NumberFormatException if it is not numeric, which aborts the whole listing.
                    price = Double.parseDouble(info.getString("price"));
                    if (info.has("currency")) {
                        currency = info.getString("currency");
                    } else {
                        currency = null;
                    }
                    if (info.has("quota")) {
                        quota = info.getString("quota");
                    } else {
                        quota = null;
                    }
                    if (info.has("period")) {
                        period = info.getString("period");
                    } else {
                        period = null;
                    }
                    defaultPlan = info.getBoolean("default");

                    SubscriptionPlan plan = new SubscriptionPlan(name, displayname,
                            description, messageCode, price, activatable, currency,
                            quota, period, defaultPlan);

                    // Insertion sort. The new plan goes before the first already placed plan with
                    // a strictly higher price, so equal prices keep server order. With prices 5,
                    // 2, 5, 0 the list grows [5], then [2,5]; the second 5 is lower than none, so
                    // it is appended as [2,5,5]; finally 0 lands at index 0, giving [0,2,5,5].
                    if (orderByPrice) {

                        boolean added = false;
                        for (int j = 0; j < result.size(); ++j) {
                            SubscriptionPlan sp = (SubscriptionPlan) result.get(j);
                            if (price < sp.getPrice()) {
                                result.insertElementAt(plan, j);
                                added = true;
                                break;
                            }
                        }

                        // No higher-priced plan was found, so this plan is the most expensive so
                        // far, or the list was empty.
                        if (!added) {
                            result.addElement(plan);
                        }
                    } else {
                        result.addElement(plan);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Reads the user's current subscription: plan name, status, and optional renewal and deletion
     * dates. Returns null when the reply has no data object.
     */
    public SubscriptionInfo getCurrentSubscriptionInfo() 
    throws NotSupportedCallException, IOException, Exception {
        SubscriptionInfo info = null;

        JSONObject response = handleSapiQuery("subscription", "get", null, null, null, "GET");
        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);    
        }
        
        JSONObject data = response.getJSONObject("data");
        if (data != null) {
            JSONObject subscription = data.getJSONObject("subscription");
            String plan = subscription.getString("plan");
            String nextRenewal = null;
            // nextrenewal and deletedate are optional and stay null when absent, while plan and
            // status are required through getString.
            if (subscription.has("nextrenewal")) {
                nextRenewal = subscription.getString("nextrenewal");
            }
            
            String deleteDate = subscription.has("deletedate") ? subscription
                    .getString("deletedate") : null;
            String status = subscription.getString("status");

            info = new SubscriptionInfo(plan, nextRenewal, deleteDate, status);
        } else {
            Log.error(TAG_LOG, "Cannot find current subscription in server response");
        }

        return info;
    }
    
    /**
     * Wraps the plan name as {"data":{"subscription":{"plan":name}}} and POSTs it as a "save"
     * action; only the plan's name is sent, not its other fields.
     */
    public SaveSubscriptionPlanResponse saveSubscriptionPlan(SubscriptionPlan plan) 
    throws NotSupportedCallException, IOException, Exception {

        JSONObject subscription = new JSONObject();
        subscription.put("plan", plan.getName());

        JSONObject data = new JSONObject();
        data.put("subscription", subscription);

        JSONObject request = new JSONObject();
        request.put("data", data);

        JSONObject response = handleSapiQuery("subscription", "save", null, null, 
                request, "POST");
        
        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);    
        }
        
        // Parsing the reply throws JSONException if any field that from reads with getString is
        // missing.
        SaveSubscriptionPlanResponse sspr = SaveSubscriptionPlanResponse.from(response);

        return sspr;
    }
    
    /**
     * Retrieve a SubscriptionPlan based on its name.
     */
    public SubscriptionPlan getCurrentSubscriptionByPlan(String planName) 
    throws NotSupportedCallException, IOException, Exception {

        String name = null;
        String displayname = null;
        String description = null;
        String messageCode = null;
        double price;
        boolean activatable = false;
        String currency = null;
        String quota = null;
        String period = null;
        boolean defaultPlan = false;
        SubscriptionPlan plan = null;
        Vector params = new Vector();
        // The plan name travels as one "name=..." query parameter, asking the server for the plan
        // list filtered to that name.
        params.addElement("name=" + planName);
        JSONObject response = handleSapiQuery("subscription/plan", "get", params, null, null, "GET");
        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
        JSONObject data = response.getJSONObject("data");
        if (data != null) {
            JSONArray infos = data.getJSONArray("plans");
            // we are expecting only one plan
            JSONObject info = infos.getJSONObject(0);
            // Only the first element of the plans array is read; any further entries are ignored.
            name = info.getString("name");
            displayname = info.getString("displayname");
            description = info.getString("description");
            // Unlike the listing loop, no reset is needed here, because these locals start as null
            // and are assigned at most once.
            if (info.has("messagecode")) {
                messageCode = info.getString("messagecode");
            }
            activatable = info.getBoolean("activateable");
            price = Double.parseDouble(info.getString("price"));
            if (info.has("currency")) {
                currency = info.getString("currency");
            }
            if (info.has("quota")) {
                quota = info.getString("quota");
            }
            if (info.has("period")) {
                period = info.getString("period");
            }
            defaultPlan = info.getBoolean("default");
            plan = new SubscriptionPlan(name, displayname, description, messageCode, price, activatable,
                    currency, quota, period, defaultPlan);
        }
        return plan;
    }
    
    /**
     * Sends the "cancel" action for the current subscription and returns nothing on success; an
     * error reply becomes a SapiException.
     */
    public void cancelSubscriptionPlan() throws NotSupportedCallException, IOException, Exception {
        JSONObject response = handleSapiQuery("subscription", "cancel", null, null, null, "POST");
        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);    
        }
    }

    /**
     * Sends the same "cancel" POST as cancelSubscriptionPlan and treats errors the same way.
     */
    public void unsubscribe() throws NotSupportedCallException, IOException, Exception {
        JSONObject response = handleSapiQuery("subscription", "cancel", null, null, null, "POST");
        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);    
        }
    }
    
    /**
     * The single point where this class talks to SapiHandler; params, headers and body may each be
     * null, as the callers here pass them.
     */
    private JSONObject handleSapiQuery(String name, String action, Vector params,
                Hashtable headers, JSONObject object, String requestMethod)
                        throws Exception {

        JSONObject resp = sapiHandler.query(name, action, params, headers, object,
                requestMethod);
        return resp;
    }
    
    /**
     * Maps the reply's error code to an exception: "SUB-1002" becomes SubscriptionNotFound and any
     * other code becomes Unknown, so the method never returns normally.
     */
    private void checkForCommonSapiErrorCodesAndThrowSapiException(JSONObject sapiResponse)
            throws SapiException {
        SapiResultError resultError = SapiResultError.extractFromSapiResponse(sapiResponse);
        
        if (resultError.code.equals("SUB-1002")) {
            throw new SapiException.SubscriptionNotFound();
        }
        
        // if we reach this point we can throw a generic SapiException
        throw new SapiException.Unknown();
    }
    
    /**
     * Holds the subscription fields returned after saving a plan, each kept as the string the
     * server sent.
     */
    public static class SaveSubscriptionPlanResponse {
        private String activated;
        private String lastStatusChange;
        private String migrateToPlan;
        private String nextRenewal;
        private String plan;
        private String status;

        /**
         * Reads data.subscription from a save reply. migratetoplan is read with optString and may
         * be absent, while every other field uses getString and throws JSONException when missing.
         */
        public static SaveSubscriptionPlanResponse from(JSONObject json) throws JSONException {
            SaveSubscriptionPlanResponse sspr = new SaveSubscriptionPlanResponse();
            JSONObject data = json.getJSONObject("data");
            JSONObject subscription = data.getJSONObject("subscription");
            sspr.setLastStatusChange(subscription.getString("laststatuschange"));
            sspr.setMigrateToPlan(subscription.optString("migratetoplan"));
            sspr.setStatus(subscription.getString("status"));
            sspr.setNextRenewal(subscription.getString("nextrenewal"));
            sspr.setActivated(subscription.getString("activated"));
            sspr.setPlan(subscription.getString("plan"));

            return sspr;
        }

        public String getPlan() {
            return plan;
        }

        public void setPlan(String plan) {
            this.plan = plan;
        }

        public String getMigrateToPlan() {
            return migrateToPlan;
        }

        public void setMigrateToPlan(String migrateToPlan) {
            this.migrateToPlan = migrateToPlan;
        }

        public String getActivated() {
            return activated;
        }

        public void setActivated(String activated) {
            this.activated = activated;
        }

        public String getNextRenewal() {
            return nextRenewal;
        }

        public String getStatus() {
            return status;
        }

        public String getLastStatusChange() {
            return lastStatusChange;
        }

        public void setLastStatusChange(String lastStatusChange) {
            this.lastStatusChange = lastStatusChange;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setNextRenewal(String nextRenewal) {
            this.nextRenewal = nextRenewal;
        }
    }
}
