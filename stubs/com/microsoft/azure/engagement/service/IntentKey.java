package com.microsoft.azure.engagement.service;

import android.content.Intent;

/**
 * Stand-in for the analytics SDK's intent key (the SDK is not served by any package registry):
 * wraps an intent so that intents matching the same filter (action, data, type, component and
 * categories; extras are ignored) are equal.
 */
public final class IntentKey
{
    private final Intent intent;

    public IntentKey(final Intent intent)
    {
        this.intent = intent;
    }

    @Override
    public boolean equals(final Object obj)
    {
        return obj instanceof IntentKey && intent.filterEquals(((IntentKey) obj).intent);
    }

    @Override
    public int hashCode()
    {
        return intent.filterHashCode();
    }
}
