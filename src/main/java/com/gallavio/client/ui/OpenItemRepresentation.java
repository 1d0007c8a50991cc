/*
 * Holds the forms in which an item can be shown: a suggested version, an optional neater version
 * and an optional remote neater version fetched on demand. Each local version is either a path
 * String or a Box, so callers can tell the two apart. The with methods return this instance for
 * chaining.
 */
package com.gallavio.client.ui;

/**
 * This class represents the view of an item.
 */
public class OpenItemRepresentation {

    private Object suggestedVersion = null;
    private Object neaterVersion = null;
    private RemoteNeaterVersion remoteNeaterVersion = null;

    public OpenItemRepresentation(Box resource) {
        this.suggestedVersion = resource;
    }

    public OpenItemRepresentation(String resource) {
        this.suggestedVersion = resource;
    }

    public OpenItemRepresentation withNeaterVersion(Box resource) {
        this.neaterVersion = resource;
        return this;
    }

    public OpenItemRepresentation withNeaterVersion(String resource) {
        this.neaterVersion = resource;
        return this;
    }

    public OpenItemRepresentation withRemoteNeaterVersion(RemoteNeaterVersion remote) {
        this.remoteNeaterVersion = remote;
        return this;
    }

    public Object getSuggestedVersion() {
        return suggestedVersion;
    }

    public RemoteNeaterVersion getRemoteNeaterVersion(){
        return remoteNeaterVersion;
    }

    /**
     * True when the argument equals the suggested or the neater version; the remote version is
     * never compared. Box equality compares contents, so a new Box around an equal object matches.
     */
    public boolean isTheSameOrBetterThan(Object version) {
        return  (this.suggestedVersion != null && this.suggestedVersion.equals(version)) || (this.neaterVersion != null && this.neaterVersion.equals(version));
    }

    /**
     * A String must also be non-empty, while any Box counts as valid, even one with null content.
     */
    public boolean isValid() {
        if(this.suggestedVersion == null) return false;
        if(this.suggestedVersion instanceof String) {
            String stringRes = (String)suggestedVersion;
            return stringRes.length() != 0;
        }
        else{
            return true;
        }
    }

    @Override
    public String toString() {
        return "suggestedversion: " + this.suggestedVersion + " neaterversion: " + this.neaterVersion;
    }

    /**
     * Yields the remote version only when get is called.
     */
    public interface RemoteNeaterVersion {
        public Object get();
    }
}
