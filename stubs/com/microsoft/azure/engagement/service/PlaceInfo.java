package com.microsoft.azure.engagement.service;

/**
 * Stand-in for the analytics SDK's place (the SDK is not served by any package registry): the
 * country code, region and locality that reverse geocoding or a country lookup found.
 */
public final class PlaceInfo
{
    private String countryCode;
    private String region;
    private String locality;

    public String getCountryCode()
    {
        return countryCode;
    }

    public void setCountryCode(final String countryCode)
    {
        this.countryCode = countryCode;
    }

    public String getRegion()
    {
        return region;
    }

    public void setRegion(final String region)
    {
        this.region = region;
    }

    public String getLocality()
    {
        return locality;
    }

    public void setLocality(final String locality)
    {
        this.locality = locality;
    }

    /**
     * The three values joined by "/", a missing one as empty text; equal places give equal text.
     */
    public String serialize()
    {
        return valueOf(countryCode) + "/" + valueOf(region) + "/" + valueOf(locality);
    }

    private static String valueOf(final String value)
    {
        return value == null ? "" : value;
    }
}
