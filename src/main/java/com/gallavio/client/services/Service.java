package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * Plain holder for one external service's configuration and state. List fields may be null until
 * set or first added to; importedSources starts as an empty list, but setImportedSources can
 * replace it with null.
 */
public class Service {
    private String serviceName = null;
    private String displayName = null;
    private String accountName = null;
    private String authUrl = null;
    private String authType = null;
    
    private Album lastUsedAlbum = null;
    private String lastUsedItemPrivacyType = null;
    
    /** Whether the service provides new albums for exporting items or not */
    private boolean hasAlbums;
    /** Whether the service provides the privacy setting or not */
    private boolean hasPrivacy;
    /** Whether the service supports recipients or not */
    private boolean supportsRecipients;
    /** Whether the exported account is authorized or not */
    private boolean authorized;
    /** Whether the service has connection error or not */
    private boolean connectionError;
    /** The import status of the service */
    private String importStatus;
    
    /** 
     * List of item details or on other special attributes that are supported
     * for exporting items of this service.
     */
    private Vector<String> itemAttributes;
    
    /** List of other sources that are allowed to export to the service */
    private Vector<String> supportedSources;
    /**
     * Starts non-null so that getImportedSources and the add/remove helpers work before any setter
     * is called. setImportedSources(null) is still allowed, which is why every accessor re-checks
     * for null.
     */
    private Vector<String> importedSources = new Vector<String>();
    
    /** 
     * List of the album details or on other special attributes that are
     * supported for creating new albums for exporting items of this service
     */
    private Vector<String> albumAttributes;
    /** List of privacy settings that this service supports */
    private Vector<String> albumPrivacy;
    private Vector<String> itemPrivacyTypes;
    private boolean exportMultiple;
    private String apikey;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
    
    public String getServiceName() {
        return serviceName;
    }
    
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Prefers a localized name keyed by the service name and falls back to the stored displayName.
     * It also falls back when there is no Controller instance, so this can run before the
     * controller exists.
     */
    public String getDisplayName() {

        Controller c = Controller.getInstance();
        String result;

        if (c != null) {
            result = c.getLocalization().getLanguageWithService("service_display_name", serviceName);
            // An empty result, or one equal to the key itself ("service_display_name" or
            // "service_display_name__" plus serviceName), means no translation was found. For
            // serviceName "dropbox" the rejected echo is "service_display_name__dropbox".
            if (StringUtil.isNotNullNorEmpty(result) && !result.equals(("service_display_name__" + serviceName)) && !result.equals("service_display_name")) {
                return result;
            }
        }

        result = displayName;
        return result;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }
    
    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }
    
    public String getAuthUrl() {
        return authUrl;
    }
    
    public void setAuthType(String authType) {
        this.authType = authType;
    }
    
    public String getAuthType() {
        return authType;
    }

    /**
     * Set the last album the user used for uploading to this service.
     *
     * @param lastUsedAlbum the album
     */
    public void setLastUsedAlbum(Album lastUsedAlbum) {
        this.lastUsedAlbum = lastUsedAlbum;
    }

    /**
     * Get the last album the user used for uploading to this service.
     *
     * @return the album
     */
    public Album getLastUsedAlbum() {
        return lastUsedAlbum;
    }

    public void setHasAlbums(boolean hasAlbums) {
        this.hasAlbums = hasAlbums;
    }
    
    /**
     * Check if the service supports albums or not.
     *
     * @return true if this service supports albums. false otherwise.
     */
    public boolean getHasAlbums() {
        return hasAlbums;
    }

    public void setHasPrivacy(boolean hasPrivacy) {
        this.hasPrivacy = hasPrivacy;
    }
    
    /**
     * Check if the service supports privacy settings or not.
     *
     * @return true if this service supports privacy settings. false otherwise.
     */
    public boolean getHasPrivacy() {
        return hasPrivacy;
    }
    
    /**
     * Set if the service supports recipients or not.
     *
     * @param supportsRecipients whether this service supports recipients or not.
     */
    public void setSupportsRecipients(boolean supportsRecipients) {
        this.supportsRecipients = supportsRecipients;
    }
    
    /**
     * Get if the service supports recipients or not.
     *
     * @return true if this service supports recipients. false otherwise.
     */
    public boolean getSupportsRecipients() {
        return supportsRecipients;
    }
    
    /**
     * Set whether the service is authorized or not.
     *
     * @param authorized whether the service is authorized or not.
     */
    public void setIsAuthorized(boolean authorized) {
        this.authorized = authorized;
    }
    
    /**
     * Check if the service is authorized or not.
     *
     * @return true if the service is authorized. false otherwise.
     */
    public boolean getIsAuthorized() {
        return authorized;
    }

    /**
     * Set whether the service has connection error or not.
     *
     * @param connectionError whether the service has connection error or not.
     */
    public void setHasConnectionError(boolean connectionError) {
        this.connectionError = connectionError;
    }

    /**
     * Check if the service has a connection error or not.
     *
     * @return true if the service has a connection error. false otherwise.
     */
    public boolean getHasConnectionError() {
        return this.connectionError;
    }
    
    /**
     * Set the status of the service import task.
     *
     * @param status the status of the import task.
     */
    public void setImportStatus(String status) {
        this.importStatus = status;
    }
    
    /**
     * Get the status of the service.
     *
     * @return the status of the service.
     */
    public String getImportStatus() {
        return importStatus;
    }
    
    /**
     * Returns true if the import status is importing or false otherwise.
     *
     * @return true if the import is in progress, false otherwise.
     */
    public boolean isImporting() {
        // Returns false for a null status, so no status is treated as not importing. The match is
        // exact and case-sensitive on "importing".
        if (importStatus != null) {
            return importStatus.equals("importing");
        }
        return false;
    }
    
    /**
     * Set the list of item details and other special attributes that can
     * be used when exporting items of this service.
     *
     * @param itemAttribues vector of string containing the list of item
     * attributes.
     */
    public void setSupportedItemAttributes(Vector<String> itemAttribues) {
        // Stores the given vector without copying it, so later changes by the caller show up here.
        // Passing null clears the list and makes the getter return null again.
        this.itemAttributes = itemAttribues;
    }
    
    /**
     * Append an item attribute to the current list of item attributes. If
     * {@code itemAttributes} is {@code null}, a new empty list of attributes is
     * created and {@code itemAttribute} is put inside.
     *
     * @param itemAttribute the new attribute to be added.
     */
    public void addSupportedItemAttribute(String itemAttribute) {
        // Creates the list lazily on first add. The contains check keeps the list free of
        // duplicates.
        if (itemAttributes == null) {
            itemAttributes = new Vector<String>();
        }
        if (!itemAttributes.contains(itemAttribute)) {
            itemAttributes.add(itemAttribute);
        }
    }
    
    /**
     * Returns the list of item attribuetes supported by this service.
     *
     * @return a vector of string containing the list of attributes.
     */
    public Vector<String> getSupportedItemAttributes() {
        // Unlike getAlbumAttributes and getAlbumPrivacy, this returns null when nothing was set or
        // added.
        return itemAttributes;
    }
    
    /**
     * Set the list of other sources that are allowed to export to this service.
     *
     * @param supportedSources vector of string containing the list of other
     * sources that are allowed to export to this service.
     */
    public void setSupportedSources(Vector<String> supportedSources) {
        this.supportedSources = supportedSources;
    }
    
    /**
     * Append a source to the current list of supported sources. If
     * {@code supportedSources} is {@code null}, a new empty list of attributes
     * is created and the new source is put inside.
     *
     * @param source the new source to be added.
     */
    public void addSupportedSource(String source) {
        if (supportedSources == null) {
            supportedSources = new Vector<String>();
        }
        if (!supportedSources.contains(source)) {
            supportedSources.add(source);
        }
    }
    
    /**
     * Returns false when no sources were ever set or added, instead of failing on a null list.
     */
    public boolean supportSource(String source) {
        return supportedSources != null && supportedSources.contains(source);
    }
    
    /**
     * Returns the list of other sources that are allowed to export to this
     * service.
     *
     * @return a vector of string containing the list of other sources that
     * are allowed to export to this service.
     */
    public Vector<String> getSupportedSources() {
        // May be null; supportSource does the null check for callers that only need to test
        // membership.
        return supportedSources;
    }

    /**
     * The parameter is stored directly as importedSources, and null is accepted.
     */
    public void setImportedSources(Vector<String> supportedSources) {
        this.importedSources = supportedSources;
    }

    /**
     * Adding is idempotent: a source already present is not added a second time.
     */
    public void addImportedSource(String source) {
        if (importedSources == null) {
            importedSources = new Vector<String>();
        }
        if (!importedSources.contains(source)) {
            importedSources.add(source);
        }
    }

    /**
     * Vector.remove drops only the first equal element. The add helpers prevent duplicates, but a
     * vector passed to setImportedSources may still contain them.
     */
    public void removeImportedSource(String source) {
        if (importedSources != null) {
            importedSources.remove(source);
        }
    }

    public boolean getIsSourceImported(String source) {
        return importedSources != null && importedSources.contains(source);
    }

    /**
     * Never returns null. A null list is replaced with a stored empty vector, so the returned list
     * is the live field, and changes to it change this service.
     */
    public Vector<String> getImportedSources() {
        if (importedSources == null) {
            importedSources = new Vector<String>();
        }
        return importedSources;
    }
    
    /**
     * Set the list of the album details or other special attributes that the
     * service knows, such as the description, local path, etc. Use this
     * strings in {@code albumAttributes} to set up the UI accordingly.
     *
     * @param albumAttributes vector of string containing the list of album
     * attributes.
     */
    public void setAlbumAttributes(Vector<String> albumAttributes) {
        this.albumAttributes = albumAttributes;
    }

    /**
     * Append an album attribute to the current list of album attributes. If
     * {@code albumAttributes} is {@code null}, a new empty list of attributes is
     * created and {@code albumAttribute} is put inside.
     *
     * @param albumAttribute the new attribute to be added.
     */
    public void addAlbumAttributes(String albumAttribute) {
        if (albumAttributes == null) {
            albumAttributes = new Vector<String>();
        }
        if (!albumAttributes.contains(albumAttribute)) {
            albumAttributes.add(albumAttribute);
        }
    }

    /**
     * Returns the list of album attribuetes supported by this service.
     *
     * @return a vector of string containing the list of album attributes.
     */
    public Vector<String> getAlbumAttributes() {
        // Lazily creates and stores an empty list, so callers can iterate without a null check.
        if (albumAttributes == null) {
            albumAttributes = new Vector<String>();
        }
        return albumAttributes;
    }

    /**
     * Set the list of privacy settings that the service supports. Use these
     * strings in {@code albumPrivacy} to set up the UI accordingly, for
     * example this list may be used to display a popup menu to let the user
     * select the right privacy setting.
     *
     * @param albumPrivacy vector of strings containing the list of privacy
     * settings that are supported.
     */
    public void setAlbumPrivacy(Vector<String> albumPrivacy) {
        this.albumPrivacy = albumPrivacy;
    }

    /**
     * Append a privacy setting to the current list of supported privacy
     * settings. If the current list is {@code null}, a new empty list
     * of settings is created and {@code albumPrivacy} is put inside.
     *
     * @param albumPrivacy the new privacy setting to be added.
     */
    public void addAlbumPrivacy(String albumPrivacy) {
        if (this.albumPrivacy == null) {
            this.albumPrivacy = new Vector<String>();
        }
        if (!this.albumPrivacy.contains(albumPrivacy)) {
            this.albumPrivacy.add(albumPrivacy);
        }
    }

    /**
     * Returns the list of the album privacy settings supported by this service.
     *
     * @return a vector of string containing the list of privacy settings.
     */
    public Vector<String> getAlbumPrivacy() {
        // Like getAlbumAttributes, this never returns null.
        if (albumPrivacy == null) {
            albumPrivacy = new Vector<String>();
        }
        return albumPrivacy;
    }

    public void setItemPrivacyTypes(Vector<String> itemPrivacyTypes) {
        this.itemPrivacyTypes = itemPrivacyTypes;
    }

    public void addItemPrivacyType(String itemPrivacyType) {
        if (itemPrivacyTypes == null) {
            itemPrivacyTypes = new Vector<String>();
        }
        if (!itemPrivacyTypes.contains(itemPrivacyType)) {
            itemPrivacyTypes.add(itemPrivacyType);
        }
    }

    /**
     * May return null when no privacy types were set or added.
     */
    public Vector<String> getItemPrivacyTypes() {
        return itemPrivacyTypes;
    }

    /**
     * Set the last item privacy type the user used for uploading to this service.
     *
     * @param lastUsedItemPrivacyType the item privacy type
     */
    public void setLastUsedItemPrivacyType(String lastUsedItemPrivacyType) {
        this.lastUsedItemPrivacyType = lastUsedItemPrivacyType;
    }

    /**
     * Get the last item privacy type the user used for uploading to this service.
     *
     * @return the item privacy type
     */
    public String getLastUsedItemPrivacyType() {
        return lastUsedItemPrivacyType;
    }

    public void setSupportExportMultiple(boolean exportMultiple) {
        this.exportMultiple = exportMultiple;
    }

    public boolean getSupportExportMultiple() {
        return exportMultiple;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public String getApikey() {
        return apikey;
    }
}
