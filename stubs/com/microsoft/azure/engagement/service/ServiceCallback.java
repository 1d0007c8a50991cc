package com.microsoft.azure.engagement.service;

/**
 * Stand-in for the analytics SDK's service callback (the SDK is not served by any package
 * registry): what the binder tells its service. The binder calls bind and release; the service
 * implements them as onConfigChanged and stopService, which the two defaults forward to.
 */
public interface ServiceCallback
{
    /** A configuration with this connection string was applied. */
    void onConfigChanged(ConnectionString config);

    /** The binder has closed: the service may stop. */
    void stopService();

    default void bind(final ConnectionString config)
    {
        onConfigChanged(config);
    }

    default void release()
    {
        stopService();
    }
}
