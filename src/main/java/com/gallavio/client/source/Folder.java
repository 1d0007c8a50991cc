/*
 * Holds one folder's description; only the local id and name are fixed when the folder is built.
 * All other fields are set afterwards and start from the defaults declared below: no last update
 * (0), a normal type, and no parent.
 */
package com.gallavio.client.source;

/**
 * A folder of the user's cloud: its local id, name, the device it comes from, the media types it
 * holds, its status, server guid, last update time, type (Folders.FOLDER_TYPE_NORMAL, _MAGIC or
 * _OFFLINE) and the local id of its parent (Folders.FOLDER_ID_NONE for a root folder,
 * Folders.FOLDER_ID_UNKNOWN when the parent is not known yet). A folder parsed from the server
 * also carries the guid of its parent.
 */
public class Folder {

    private final long id;
    private final String name;
    private String deviceName;
    /**
     * The array is stored and returned as the same reference, so changes a caller makes to it are
     * seen by the folder.
     */
    private String[] mediaTypes;
    private String status;
    private String guid;
    private String parentGuid;
    /**
     * 0 stands for "never updated" until setLastUpdate is called.
     */
    private long lastUpdate = 0;
    private long type = Folders.FOLDER_TYPE_NORMAL;
    /**
     * Until setParentId is called, a folder counts as a root folder.
     */
    private long parentId = Folders.FOLDER_ID_NONE;

    public Folder(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String[] getMediaTypes() {
        return mediaTypes;
    }

    public void setMediaTypes(String[] mediaTypes) {
        this.mediaTypes = mediaTypes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getParentGuid() {
        return parentGuid;
    }

    public void setParentGuid(String parentGuid) {
        this.parentGuid = parentGuid;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * Only the type field decides this. A folder is magic only after setType has been given
     * Folders.FOLDER_TYPE_MAGIC.
     */
    public boolean isMagicFolder() {
        return type == Folders.FOLDER_TYPE_MAGIC;
    }

    @Override
    public String toString() {
        // Device name, media types, status, parent guid and last update are left out of this text.
        return "Folder[id=" + id + ", name=" + name + ", guid=" + guid + ", type=" + type
                + ", parentId=" + parentId + "]";
    }
}
