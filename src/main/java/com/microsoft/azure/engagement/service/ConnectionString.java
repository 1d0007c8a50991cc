/*
 * Parses a semicolon-separated list of key=value pairs into endpoint, app ID and SDK key fields,
 * and keeps the raw string for toString(). Equality and hashing use only the three parsed fields.
 * Two raw strings that differ in pair order or in unrecognised keys therefore still compare equal.
 * The fields are set only in the constructor.
 */
package com.microsoft.azure.engagement.service;

import android.text.TextUtils.SimpleStringSplitter;

public final class ConnectionString
{
    private final String connectionString;
    private String endpoint;
    private String appId;
    private String sdkKey;

    public ConnectionString(final String connectionString)
    {
        this.connectionString = connectionString;
        
        if(connectionString != null)
        {
            final SimpleStringSplitter portionSplitter = new SimpleStringSplitter(';');
            final SimpleStringSplitter keyValueSplitter = new SimpleStringSplitter('=');
            portionSplitter.setString(connectionString);
            // For example "Endpoint=a;AppId=b" yields the portions "Endpoint=a" and "AppId=b", and
            // the second splitter then gives each key and value. A value that itself contains '='
            // is cut at that character, so "SdkKey=x=y" stores "x".
            for(final String portion : portionSplitter)
            {
                keyValueSplitter.setString(portion);
                final String key = keyValueSplitter.next();
                // A portion with no '=' has no value and is skipped, which leaves that field null.
                // A key that appears twice keeps the later value, because each match overwrites
                // the field.
                if(!keyValueSplitter.hasNext()) continue;
                final String value = keyValueSplitter.next();
                if("Endpoint".equals(key))
                {
                    this.endpoint = value;
                }
                else if("AppId".equals(key))
                {
                    this.appId = value;
                }
                else if("SdkKey".equals(key))
                {
                    this.sdkKey = value;
                }
            }
        }
    }
    
    public String getEndpoint()
    {
        return endpoint;
    }
    
    public String getAppId()
    {
        return appId;
    }
    
    public String getSdkKey()
    {
        return sdkKey;
    }
    
    /**
     * A null field contributes 0, which matches equals treating two null fields as equal.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((appId == null) ? 0 : appId.hashCode());
        result = prime * result + ((endpoint == null) ? 0 : endpoint.hashCode());
        result = prime * result + ((sdkKey == null) ? 0 : sdkKey.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(final Object obj)
    {
        if(this == obj) return true;
        if(obj == null) return false;
        if(getClass() != obj.getClass()) return false;
        final ConnectionString other = (ConnectionString) obj;
        if(appId == null)
        {
            if(other.appId != null) return false;
        }
        else if(!appId.equals(other.appId)) return false;
        if(endpoint == null)
        {
            if(other.endpoint != null) return false;
        }
        else if(!endpoint.equals(other.endpoint)) return false;
        if(sdkKey == null)
        {
            if(other.sdkKey != null) return false;
        }
        else if(!sdkKey.equals(other.sdkKey)) return false;
        return true;
    }
    
    @Override
    public String toString()
    {
        // String.valueOf gives "null" when the raw string was null, rather than throwing.
        return String.valueOf(connectionString);
    }
}
