package com.microsoft.azure.engagement.service;

import com.microsoft.azure.engagement.EngagementNativePushToken;

/**
 * Stand-in for the analytics SDK's network channel (the SDK is not served by any package
 * registry). It keeps the channel's state, but opens no connection: each message handed to it is
 * dropped (only written to the debug log), and stopping the channel reports it flushed at once,
 * so the binder can finish closing.
 */
public final class NetworkStateHandler
{
    private final Logger logger = new Logger();
    private ServiceBinder binder;
    private ConnectionString connectionString;
    private boolean connected;
    private boolean started;
    private long burstThreshold;

    /**
     * The country lookup the real channel shares its connection with; the stand-in has no
     * connection to share.
     */
    public NetworkStateHandler(final CountryLookup countryLookup)
    {
    }

    public void register(final ServiceBinder binder)
    {
        this.binder = binder;
    }

    public void configure(final ConnectionString connectionString)
    {
        this.connectionString = connectionString;
    }

    public void setConnected(final boolean connected)
    {
        this.connected = connected;
    }

    public void setBurstThreshold(final long burstThreshold)
    {
        this.burstThreshold = burstThreshold;
    }

    public void start()
    {
        started = true;
    }

    /**
     * Nothing is ever queued, so the channel is flushed as soon as it stops.
     */
    public void stop()
    {
        started = false;
        if(binder != null) binder.channelFlushed();
    }

    /**
     * Ends the channel for good, without telling the binder: the service is going away.
     */
    public void close()
    {
        started = false;
        binder = null;
    }

    public void send(final EventMessage message)
    {
        logger.debug("Dropped (no channel, started=" + started + ", connected=" + connected + ", to=" + connectionString
                + ", burst=" + burstThreshold + "): " + message);
    }

    public void requestMessage(final String id)
    {
        logger.debug("Dropped message request " + id);
    }

    public void registerNativePush(final EngagementNativePushToken token)
    {
        logger.debug("Dropped push token of type " + token.getType());
    }
}
