package com.microsoft.azure.engagement.service;

/**
 * Stand-in for the analytics SDK's binder callback (the SDK is not served by any package
 * registry): what the network handler tells the binder registered with it.
 */
public interface ServiceBinder
{
    /** The channel was stopped and holds no more messages. */
    void channelFlushed();
}
