/*
 * Builds an EngagementConfiguration from the private "engagement.conf" shared preferences of the
 * context held by AppRuntime, so AppRuntime must have a context set before load() is called. When
 * a key is absent, the connection string defaults to null and each location-report flag defaults
 * to false.
 */
package com.microsoft.azure.engagement.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.azure.engagement.EngagementConfiguration;

public final class ConfigLoader
{
    public static EngagementConfiguration load()
    {
        final SharedPreferences preferences = AppRuntime.getContext().getSharedPreferences("engagement.conf", Context.MODE_PRIVATE);
        // Each call reads the preferences again and returns a new configuration object. Nothing is
        // cached between calls.
        final EngagementConfiguration engagementConfig = new EngagementConfiguration();
        engagementConfig.setConnectionString(preferences.getString("connectionString", null));
        engagementConfig.setLazyAreaLocationReport(preferences.getBoolean("engagement:locationReport:lazyArea", false));
        engagementConfig.setRealtimeLocationReport(preferences.getBoolean("engagement:locationReport:realTime", false));
        engagementConfig.setFineRealtimeLocationReport(preferences.getBoolean("engagement:locationReport:realTime:fine", false));
        engagementConfig.setBackgroundRealtimeLocationReport(preferences.getBoolean("engagement:locationReport:realTime:background", false));
        return engagementConfig;
    }
}
