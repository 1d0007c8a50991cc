package com.gallavio.client.account;

/**
 * Represent the basic account information about the user which you want to
 * show within the account screen.
 *
 */
public class AccountInformation {
    /**
     * Records whether an upload succeeded; it is independent of whether picture bytes are present.
     */
    private boolean hasPictureProfile;
    /**
     * Holds the raw image bytes as given, without copying; null when no picture was fetched or
     * uploaded.
     */
    private byte[] picture;

    public void setPictureProfile(byte[] picture) {
        this.picture = picture;
    }

    public byte[] getPictureProfile() {
        return picture;
    }

    public void setUploadPictureProfile(boolean result) {
        this.hasPictureProfile = result;

    }

    public boolean isUploadPictureProfile() {
        return hasPictureProfile;
    }
}
