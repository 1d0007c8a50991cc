package com.microsoft.azure.engagement.service;

/**
 * Stand-in for the analytics SDK's service callback (the SDK is not served by any package
 * registry): what the binder tells its service.
 */
public interface ServiceCallback
{
    /** A configuration with this connection string was applied. */
    void onConfigChanged(ConnectionString config);

    /** The binder has closed: the service may stop. */
    void stopService();
}
