package com.microsoft.azure.engagement.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's outgoing message (the SDK is not served by any package
 * registry): a kind with named attributes, an optional place and an optional payload. The
 * stand-in network handler never sends one.
 */
public final class EventMessage
{
    private final String kind;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    private String payload;
    private boolean payloadIsExtras;

    public EventMessage(final String kind)
    {
        this.kind = kind;
    }

    /** Sets an attribute; a null value removes it. */
    public void put(final String name, final Object value)
    {
        if(value == null)
        {
            attributes.remove(name);
        }
        else
        {
            attributes.put(name, value);
        }
    }

    /**
     * Sets the payload: JSON text, or a crash stack. extras tells whether it holds the caller's
     * extras rather than the message body.
     */
    public void putJson(final String payload, final boolean extras)
    {
        this.payload = payload;
        this.payloadIsExtras = extras;
    }

    /** Adds the place's non-null parts as attributes. */
    public void addPlace(final PlaceInfo place)
    {
        put("countrycode", place.getCountryCode());
        put("region", place.getRegion());
        put("locality", place.getLocality());
    }

    @Override
    public String toString()
    {
        return kind + attributes + (payload == null ? "" : (payloadIsExtras ? " extras=" : " body=") + payload);
    }
}
