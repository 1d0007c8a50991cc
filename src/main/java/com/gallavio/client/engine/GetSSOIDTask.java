/*
 * Fetches the single sign-on identifier from the server through a SapiHandler GET query and
 * reports the outcome to an SSOIDListener. On a well-formed reply the listener receives
 * setResult(0), then the expiration time, then the identifier. Each failure path goes through
 * failedResult, which sends setResult(1) followed by a null identifier. The handler is built from
 * the configuration in the constructor and can be replaced through setSapiHandler before run is
 * called.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.SSOIDListener;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * Queries the server to get the Single Sign On identifier (SSOID).
 */
public class GetSSOIDTask extends BasicTask {

    private static final String TAG_LOG = GetSSOIDTask.class.getSimpleName();

    private SSOIDListener listener;

    private SapiHandler sapiHandler;

    public GetSSOIDTask(SSOIDListener listener, Configuration configuration) {
        this.listener = listener;
        setSapiHandler(new SapiHandler(configuration,
                configuration.getCredentialsProvider()));
    }

    public void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    public void run() {
        try {
            // Make the request
            JSONObject resp = sapiHandler.query(
                    "profile/ssoid", "get", null, null, null, "GET");
            // A null reply is handled like any other failure, so the listener still receives a
            // null identifier.
            if (resp == null) {
                Log.error(TAG_LOG, "Failed to get SSOID: null response");
                failedResult();
            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "SSOID response: " + resp);
                }
                // An error object takes precedence over data. If the error lacks code or message,
                // getString throws JSONException, and the catch below still ends in failedResult.
                if (resp.has("error")) {
                    JSONObject error = resp.getJSONObject("error");
                    if (Log.isLoggable(Log.ERROR)) {
                        Log.error(TAG_LOG, "Failed to get SSOID " +
                            error.getString("code") + ":" +
                            error.getString("message"));
                    }
                    failedResult();
                } else if (resp.has("data")) {
                    // The expected shape is data.sso.ssoid, and a missing level at either step is
                    // reported as a formatting failure.
                    if (!resp.getJSONObject("data").has("sso")) {
                        if (Log.isLoggable(Log.ERROR)) {
                            Log.error(TAG_LOG, "Failed to get SSOID: " +
                                "response not formatted according rules");
                        }
                        failedResult();
                    } else {    
                        JSONObject sso =
                                resp.getJSONObject("data").getJSONObject("sso");
                        if (!sso.has("ssoid")) {
                            if (Log.isLoggable(Log.ERROR)) {
                                Log.error(TAG_LOG, "Failed to get SSOID: " +
                                    "response not formatted according rules");
                            }
                            failedResult();
                        } else {
                            // setResult(0) is sent before expirationtime and ssoid are read. If
                            // either read throws, the JSONException handler calls failedResult,
                            // which overwrites the result with 1 and sends a null identifier.
                            listener.setResult(0);
                            listener.setTimestamp(sso.getLong("expirationtime"));
                            listener.getSSOID(sso.getString("ssoid"));
                        }
                    }
                } else {
                    if (Log.isLoggable(Log.ERROR)) {
                        Log.error(TAG_LOG, "Failed to get SSOID: " +
                            "response not handled");
                    }
                    failedResult();
                }
            }
        } catch(IOException e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Failed to get SSOID", e);
            }
            failedResult();
        } catch(JSONException e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Failed to parsing JSON while getting SSOID", e);
            }
            failedResult();
        } catch(Exception ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Failed to get SSOID", ex);
            }
            failedResult();
        }
    }
    
    /**
     * Result code 1 together with a null identifier signals failure to the listener.
     */
    private void failedResult() {
        listener.setResult(1);
        listener.getSSOID(null);
    }

    /**
     * The id is only the simple class name, so every instance of this task reports the same id.
     */
    public String getId() {
        StringBuffer res = new StringBuffer();
        res.append(GetSSOIDTask.class.getSimpleName());
        return res.toString();
    }
}
