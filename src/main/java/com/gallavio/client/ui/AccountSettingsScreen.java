package com.gallavio.client.ui;

import com.gallavio.client.account.AccountQuota;

public interface AccountSettingsScreen extends Screen {

    /*
     * Initialize the quota bar and start thread to read quota user information
     *
     */
    void startLoadingQuota();

    /**
     * Called when the quota read started by startLoadingQuota completes.
     */
    void endLoadingQuota(AccountQuota loadedQuota);

    /**
     * All values arrive preformatted as strings; when unlimited is true the total and free values
     * may not be meaningful to show.
     */
    void setQuota(String total, String used, String free, String percentageUsed, boolean unlimited);

    /*
     * Disable Quota bar while loading user quota information
     */
    void disableQuota();

    /*
     * Set user name
     *
     */
    void setUsername(String username);

    void performExit();

    void setPictureProfile(String username);

    void loadCachedPictureProfile();

    void notifyAccountChange();

    void disconnectCast();

    /**
     * Enables the proper views to allow the update of the user information currently in the server
     * Takes into account if this operation will update the server account, or will cache it
     * to be uploaded in the future
     */
    void updateUserProfileChanges();

    void endUpdateUserProfile();

    void setFirstName(String firstName);

    void setLastName(String lastName);

    void setPhoneNumber(String phoneNumber);

    void setEmailAddress(String value);

    String getUserName();

    void setAccountName(String name);

    String getAccountName();

    String getFirstName();

    String getLastName();

    String getPhoneNumber();

    String getEmailAddress();

    /**
     * Receives the raw picture bytes once the profile picture load finishes.
     */
    void endPictureProfileThread(byte[] imageData);

    /**
     * Reports the values that were saved, so the screen can refresh its fields to match.
     */
    void profileUpdated(String firstName, String lastName, String phoneNumber, String email);

    void profileFailedToUpdate();

    void changeUsernameWithAccountOwner(String username);

    /**
     * Each trash callback receives the number of items deleted by its background task.
     */
    void endTrashPictureThread(int deletedItems);

    void endTrashTracksThread(int deletedItems);
    void endTrashVideoThread(int deletedItems);
    void endTrashFileThread(int deletedItems);
}
