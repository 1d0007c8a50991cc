/*
 * Screen contract for sending items: the controller fills in account info, thumbnails, recipients,
 * subject, description, privacy and album selectors, and reads the user's choices back through the
 * getters.
 */
package com.gallavio.client.ui;

import com.gallavio.client.services.Album;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Tuple;

import java.util.Vector;

public interface SendItemScreen extends Screen {

    String getToRecipients();

    String getSubject();

    String getDescription();

    String getSelectedPrivacy();

    Album getSelectedAlbum();

    void setTitle(String title);

    void setAccountInfo(String accountName, String emailAddress);

    void addItemsThumbnails(Vector<Tuple> items, int height);

    void addToRecipient(String emailAddress);

    void addSubject(SourcePlugin sourcePlugin, int count);

    void addDescription();

    /**
     * privacyList is a raw Vector, so its element type is unchecked.
     */
    void addPrivacySelector(Vector privacyList, String defaultPrivacy);

    void addAlbumSelector();

    void updateAlbums(Vector albums, Album selectedAlbum);

    void addAlbumAndMarkAsDefault(Album album);

    void addChips();

    void setTermsInfo(String labelText, String linkText, String linkUrl);
}
