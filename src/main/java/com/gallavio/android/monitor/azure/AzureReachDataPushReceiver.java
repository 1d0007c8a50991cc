/*
 * Subclasses the Engagement reach data-push receiver without changing any of its behavior.
 */
package com.gallavio.android.monitor.azure;

import com.microsoft.azure.engagement.reach.EngagementReachDataPushReceiver;

public class AzureReachDataPushReceiver extends EngagementReachDataPushReceiver {
}
