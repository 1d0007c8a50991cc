package com.microsoft.azure.engagement.service;

/**
 * Stand-in for the analytics SDK's base binder state (the SDK is not served by any package
 * registry): every event leaves the binder in the same state unless a state overrides it.
 */
public abstract class BaseBinderState implements BinderState
{
    @Override
    public BinderState onIntentRegistered()
    {
        return this;
    }

    @Override
    public BinderState onIntentUnregistered()
    {
        return this;
    }

    @Override
    public BinderState onKill()
    {
        return this;
    }

    @Override
    public BinderState onChannelFlushed()
    {
        return this;
    }

    @Override
    public BinderState onNetworkStateUpdated()
    {
        return this;
    }

    @Override
    public BinderState onLocationChanged(final PlaceInfo place, final String id)
    {
        return this;
    }
}
