/*
 * Records and reads whether the user accepted the terms and conditions, stored as a property
 * through PropertiesHandler and mirrored into the local Configuration. Saving writes the current
 * GMT time in milliseconds under the terms key. Checking requests that key and treats any returned
 * entry as acceptance. Either operation runs inline or on a new thread, and the threaded path
 * skips the work entirely while a credentials check is pending. Exceptions are printed and
 * swallowed, so callers get no failure signal.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

public class TermsAndConditionsHandler {
    /**
     * Property key whose presence marks acceptance; its value holds the acceptance time.
     */
    private static final String TERMS_FIELD = "accepted-terms-and-conditions";

    private static final String TAG_LOG = TermsAndConditionsHandler.class.getSimpleName();

    private Controller controller;
    private Configuration configuration;

    public TermsAndConditionsHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }

    /**
     * With runOnThread true this returns at once and the flag is updated later, or never if
     * credentials are still pending; otherwise the lookup blocks the caller.
     */
    public void checkAcceptanceStatus(boolean runOnThread) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Checking Terms status");
        }

        if (runOnThread) {
            new GetTermsAndConditionsThread().start();
        } else {

            try {
                getAcceptanceStatus();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void saveAcceptanceStatus(boolean runOnThread) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Saving Terms status");
        }

        if (runOnThread) {
            new SetTermsAndConditionsThread().start();
        } else {
            try {
                setAcceptanceStatus();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setAcceptanceStatus() throws Exception {
        PropertiesHandler propertiesHandler = new PropertiesHandler(controller);
        HashMap<String, String> properties = new HashMap<String, String>();
        // Get current date as GMT
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The value is epoch milliseconds, but reading only checks that the key is present, not
        // what it holds.
        properties.put(TERMS_FIELD, String.valueOf(now.getTimeInMillis()));

        propertiesHandler.setProperties(properties);
    }

    /**
     * A non-empty result sets the flag to true; an empty or null result sets it to false, so a
     * missing property reads as not accepted.
     */
    private void getAcceptanceStatus() throws Exception {
        PropertiesHandler propertiesHandler = new PropertiesHandler(controller);

        Vector<String> property = new Vector<String>();
        property.add(TERMS_FIELD);
        if (propertiesHandler != null) {
            if (propertiesHandler.getProperties(property) != null) {
                if (propertiesHandler.getProperties(property).size() > 0) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Terms already accepted");
                    }
                    configuration.setTermsAndConditionsAccepted(true);
                } else {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Terms not accepted");
                    }
                    configuration.setTermsAndConditionsAccepted(false);
                }
            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Terms not accepted due response is null");
                }

                configuration.setTermsAndConditionsAccepted(false);
            }

        }

        // Saves the configuration whichever way the flag was set, so a previously stored true is
        // overwritten by false.
        configuration.save();
    }

    private class SetTermsAndConditionsThread extends Thread {
        public void run() {
            // While credentials are pending, nothing is saved and no retry is scheduled here.
            if (configuration.getCredentialsCheckPending()) {
                // Credentials are not ready, the status cannot be saved
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Credentials are not ready, unable to set terms and conditions to accepted");
                }
            } else {
                try {
                    setAcceptanceStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class GetTermsAndConditionsThread extends Thread {
        public void run() {
            // Same gate as saving: the configuration flag is left unchanged until a later check.
            if (configuration.getCredentialsCheckPending()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Credentials are not ready to check server caps");
                }
            } else {

                try {
                    getAcceptanceStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
