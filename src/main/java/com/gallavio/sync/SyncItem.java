package com.gallavio.sync;

/**
 * One item exchanged during a sync: its local key, mime type, state ('N' new, 'U' updated,
 * 'D' deleted), parent and the status it got when it was applied.
 */
public class SyncItem {

    private String key;
    private String type;
    private char state;
    private String parent;
    /**
     * -1 until a status is set.
     */
    private int syncStatus = -1;

    /**
     * A new item ('N') with no type or parent.
     */
    public SyncItem(String key) {
        this(key, null, 'N', null);
    }

    public SyncItem(String key, String type, char state, String parent) {
        this.key = key;
        this.type = type;
        this.state = state;
        this.parent = parent;
    }

    /**
     * Copies every field, sync status included.
     */
    public SyncItem(SyncItem copy) {
        this(copy.key, copy.type, copy.state, copy.parent);
        this.syncStatus = copy.syncStatus;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public char getState() {
        return state;
    }

    public void setState(char state) {
        this.state = state;
    }

    public String getParent() {
        return parent;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * Size of the item content; plain items carry no content.
     */
    public long getObjectSize() {
        // Subclasses that carry content override this and getName.
        return 0;
    }

    /**
     * Display name of the item; plain items have only their key.
     */
    public String getName() {
        return key;
    }

    public String toString() {
        return "SyncItem[" + key + "," + state + "]";
    }
}
