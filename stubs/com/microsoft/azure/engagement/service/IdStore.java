package com.microsoft.azure.engagement.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the analytics SDK's id store (the SDK is not served by any package registry): it
 * remembers, per application id and kind of id, which ids were already reserved, in the
 * preferences file it is given.
 */
public final class IdStore
{
    private final SharedPreferences preferences;

    public IdStore(final Context context, final String name)
    {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Records the id and returns true the first time it is given for this app and kind; returns
     * false for an id already recorded.
     */
    public synchronized boolean reserve(final String appId, final String key, final String id)
    {
        final String storeKey = appId + ":" + key;
        final Set<String> ids = new HashSet<String>(preferences.getStringSet(storeKey, new HashSet<String>()));
        if(!ids.add(id))
        {
            return false;
        }
        preferences.edit().putStringSet(storeKey, ids).commit();
        return true;
    }
}
