package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.SystemInformationHandler;
import com.gallavio.client.configuration.SystemInformationModel;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.util.Log;

import java.util.Vector;

public class ServerCapsHandler {

    private static final String TAG_LOG = ServerCapsHandler.class.getSimpleName();

    private Controller controller;
    private Configuration configuration;

    public ServerCapsHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }

    /**
     * Start checking the capabilities of the server.
     * This method checks the SAPI version and get information from the
     * system info servlet
     *
     * @param checkCredentialPending skip the subscriptions check while a
     * credentials check is pending
     * @param runOnThread run the check on a new thread
     */
    public void startServerCapsCheck(final boolean checkCredentialPending, boolean runOnThread) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "startServerCapsCheck");
        }
        // Retrieval does network I/O, so callers on a UI thread should pass true.
        if (runOnThread) {
            // Check the I/O on a thread
            new Thread(new Runnable() {
                public void run() {
                    retrieveServerCapabilities(checkCredentialPending);
                }
            }).start();
        } else {
            retrieveServerCapabilities(checkCredentialPending);
        }
    }

    /**
     * Check if there are plans about subscriptions on the server
     */
    private void checkAvailableSubscriptions(boolean checkCredentialPending) {
        // The subscription check is skipped only when the caller asks for it and a credential
        // check is still pending.
        if (checkCredentialPending &&  configuration.getCredentialsCheckPending()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Credentials are not ready to check server caps");
            }
        } else {
            checkAvailableSubscriptions();
        }
    }

    private void checkAvailableSubscriptions() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "checkAvailableSubscriptions");
        }

        try {
            Vector plans = new SubscriptionHandler(configuration).getAvailableSubscriptionPlans(false);
            // Subscriptions are enabled only when the server returns at least one plan; null or
            // empty disables them.
            setSubscriptionsEnabled((plans != null && plans.size() > 0));
        } catch (NotSupportedCallException e) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Subscriptions are not supported by the server");
            }
            setSubscriptionsEnabled(false);
        } catch (Exception ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot check subscriptions", ex);
            }
        }
    }

    /**
     * Check the capabilities of the server using the system information servlet
     * This method checks the SAPI version and get information from the
     * system info servlet
     * Called from a thread
     *
     * @param checkCredentialPending Check server ready only if credentials are not
     * obsolete or not yet ready.
     *
     */
    private void retrieveServerCapabilities(boolean checkCredentialPending) {

        Log.trace(TAG_LOG, "retrieveServerCapabilities");

        try {
            SystemInformationHandler systemInformationHandler = new SystemInformationHandler(configuration);
            // Starts as an empty object so parsing below still runs when retrieval fails or
            // returns null.
            JSONObject systemInformationJson = new JSONObject();
            try {
                // first try to retrieve system info and store them in configuration
                systemInformationJson = systemInformationHandler.retrieveSystemInformation();
                if (systemInformationJson != null) {
                    // Only a non-null response is stored; a failed retrieval keeps the previously
                    // saved information.
                    controller.getConfiguration().saveStringKey("SYSTEM_INFORMATION_JSON", systemInformationJson.toString());
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "unable to get system information or store them in configuration", e);
            }

            // try to determine sapi version
            SystemInformationModel model = SystemInformationModel.fromJSON(systemInformationJson);
            String sapiv = model.getSapiVersion();
            // Drops the text after the last dash, e.g. "15.0.1-SNAPSHOT" becomes "15.0.1", so
            // Version comparisons work.
            if (sapiv.contains("-")) {
                sapiv = sapiv.substring(0, sapiv.lastIndexOf("-"));
            }

            // update configuration if necessary
            if (! sapiv.equals(configuration.getSapiVersion())) {
                Log.debug(TAG_LOG, "updating sapi version in configuration: " + configuration.getSapiVersion() + " -> " + sapiv);
                configuration.setSapiVersion(sapiv);
                configuration.save();
            } else {
                Log.debug(TAG_LOG, "sapi version from server is the same as the one we have in configuration: " + sapiv + " <-> " + configuration.getSapiVersion());
            }
        } catch (Exception ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot check sapi version, not changing configuration", ex);
            }
        }
        // Runs even if the version check failed, so subscriptions are always checked after an
        // attempt.
        checkAvailableSubscriptions(checkCredentialPending);
    }

    private void setSubscriptionsEnabled(boolean enabled) {
        configuration.setSubscriptionsEnabled(enabled);
        configuration.save();
    }

}
