package com.microsoft.azure.engagement.service;

import android.location.Location;

import com.microsoft.azure.engagement.EngagementConfiguration;

/**
 * Stand-in for the analytics SDK's real-time location tracker (the SDK is not served by any
 * package registry). It keeps the device id, the configuration, whether a session is open and
 * the last location, and reports none of them anywhere.
 */
public final class LocationTracker
{
    private static final LocationTracker instance = new LocationTracker();

    private String deviceId;
    private EngagementConfiguration configuration;
    private ConnectionString connectionString;
    private boolean sessionStarted;
    private Location lastLocation;

    private LocationTracker()
    {
    }

    public static LocationTracker getInstance()
    {
        return instance;
    }

    public void setDeviceId(final String deviceId)
    {
        this.deviceId = deviceId;
    }

    public void configure(final EngagementConfiguration configuration, final ConnectionString connectionString)
    {
        this.configuration = configuration;
        this.connectionString = connectionString;
    }

    public void onSessionStart()
    {
        sessionStarted = true;
    }

    public void onSessionEnd()
    {
        sessionStarted = false;
    }

    public void updateLocation(final Location location)
    {
        lastLocation = location;
    }
}
