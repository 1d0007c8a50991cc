package com.microsoft.azure.engagement.service;

/**
 * Stand-in for the analytics SDK's binder state (the SDK is not served by any package registry):
 * each event handler returns the state the binder moves to.
 */
public interface BinderState
{
    BinderState onIntentRegistered();

    BinderState onIntentUnregistered();

    BinderState onKill();

    BinderState onChannelFlushed();

    BinderState onNetworkStateUpdated();

    BinderState onLocationChanged(PlaceInfo place, String id);
}
