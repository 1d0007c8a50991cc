package com.gallavio.client.source;

/**
 * A label (album) of the user: its local id, its server guid, its name, the id of the set it is
 * shared with (-1 when not shared) and its origin ("omh" or "geolocalized"). The columns it
 * mirrors are defined in Labels.
 */
public class Label {

    private Long id;
    private String guid;
    private String name;
    private String displayName;
    /**
     * -1 means the label is not shared (see haveBeenShared).
     */
    private Long setId = Long.valueOf(-1L);
    /**
     * The origin used when a label is built without one.
     */
    private String origin = "omh";

    /**
     * A label not yet known to the server (a new label has id -1).
     */
    public Label(long id, String name) {
        // Only guid stays null here. setId -1 and origin "omh" come from the field defaults.
        this.id = Long.valueOf(id);
        this.name = name;
    }

    /**
     * setId and origin are stored as given: a null setId reads as not shared, and a null origin
     * stays null.
     */
    public Label(long id, String guid, String name, Long setId, String origin) {
        this.id = Long.valueOf(id);
        this.guid = guid;
        this.name = name;
        this.setId = setId;
        this.origin = origin;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name to show, e.g. the name with its items count; the plain name when none was set.
     */
    public String getDisplayName() {
        // Falls back to the plain name while no display name is set, or after it is set to null.
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Long getSetId() {
        return setId;
    }

    public void setSetId(Long setId) {
        this.setId = setId;
    }

    public String getOrigin() {
        return origin;
    }

    /**
     * @return true if the label has been shared, i.e. it belongs to a set
     */
    public boolean haveBeenShared() {
        // A null setId, possible through the constructor or the setter, counts as not shared.
        return setId != null && setId.longValue() != -1L;
    }

    @Override
    public String toString() {
        return "Label[id=" + id + ", guid=" + guid + ", name=" + name + ", setId=" + setId
                + ", origin=" + origin + "]";
    }
}
