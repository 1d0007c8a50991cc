/*
 * Holds the playback URL and MIME type of a transcoded media item, with two shared instances that
 * mark a version as never available or still in progress. Equality compares only the URL, so any
 * instance with an empty URL counts as N_A and any with a null URL counts as IN_PROGRESS. The from
 * factories build an instance from a media JSON object, either directly or via a sync item.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.util.StringUtil;

public class TranscodedVersion {
    /**
     * Used to signal that a transcoded_version is never going to be available.
     */
    static public final TranscodedVersion N_A = new TranscodedVersion("", null);
    /**
     * Used to signal that a transcoded_version is not yet available.
     */
    static public final TranscodedVersion IN_PROGRESS = new TranscodedVersion(null, null);

    /**
     * An empty string marks the version as never available and null marks it as in progress; both
     * states are detected through equals.
     */
    private String playbackUrl;
    private String mimeType;

    public TranscodedVersion(String playbackUrl, String playbackMimeType) {
        this.playbackUrl = playbackUrl;
        this.mimeType = playbackMimeType;
    }

    @Override
    public String toString() {
        return "playbackurl: " + playbackUrl + " mime type: " + mimeType;
    }

    /**
     * True for any instance whose URL is the empty string, not only for the N_A object itself,
     * because equals compares URLs.
     */
    public boolean isNeverAvailable() {
        return this.equals(N_A);
    }

    public boolean isInProgress() {
        return this.equals(IN_PROGRESS);
    }

    public boolean isAvailable() {
        return !isNeverAvailable() && !isInProgress();
    }

    public String getPlaybackUrl() { return playbackUrl; }

    public boolean isMimeTypeKnown() {
        return StringUtil.isNotNullNorEmpty(mimeType);
    }

    /**
     * Returns null for both a null and an empty MIME type, so callers need only a null check.
     */
    public String getMimeType() {
        return isMimeTypeKnown() ? mimeType : null;
    }

    /**
     * Ignores mimeType entirely; a null URL equals only another null URL, and a
     * non-TranscodedVersion argument is never equal.
     */
    @Override
    public boolean equals(Object other) {
        boolean equal = false;
        if(other instanceof TranscodedVersion) {
            String otherPlaybackUrl = ((TranscodedVersion)other).getPlaybackUrl();
            if(playbackUrl == null) {
                equal = otherPlaybackUrl == null;
            } else {
                equal = playbackUrl.equals(otherPlaybackUrl);
            }
        }
        return equal;
    }

    /**
     * Takes the media JSON object from the sync item and delegates to the other factory.
     */
    public static TranscodedVersion from(MediaSyncItem syncItem) {
        MediaJSONObject mjo = syncItem.getMediaJSONObject();
        return TranscodedVersion.from(mjo);
    }

    /**
     * If the composed URL comes back empty or null, the result reads as never available or as in
     * progress respectively.
     */
    public static TranscodedVersion from(MediaJSONObject mjo) {
        TranscodedVersion xcoded =
                new TranscodedVersion(
                        // playbackUrl is relative to the server_url, so compose it
                        // with the server_url to obtain a complete url
                        StringUtil.composeUrl(mjo.getServerUrl(), mjo.getPlaybackUrl()),
                        mjo.getPlaybackMimeType());
        return xcoded;
    }
}
