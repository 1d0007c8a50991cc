package com.microsoft.azure.engagement.service;

import org.json.JSONObject;

/**
 * Stand-in for the analytics SDK's country lookup (the SDK is not served by any package
 * registry). The real one asks the SDK's server which country the device is in; the stand-in
 * asks nobody, so a lookup never answers.
 */
public final class CountryLookup
{
    /** Receives the answer of a lookup. */
    public interface LookupListener
    {
        void onResponse(LookupResponse response);
    }

    /** The answer of a lookup: the JSON object the server returned. */
    public static final class LookupResponse
    {
        public final JSONObject json;

        public LookupResponse(final JSONObject json)
        {
            this.json = json;
        }
    }

    private String deviceId;
    private boolean enabled = true;

    public void setDeviceId(final String deviceId)
    {
        this.deviceId = deviceId;
    }

    public void setEnabled(final boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Drops the request: there is no server to ask, so the listener is never called.
     */
    public void lookup(final LookupListener listener)
    {
    }
}
