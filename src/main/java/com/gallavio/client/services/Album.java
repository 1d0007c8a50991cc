/*
 * Holds an album's id, name and privacy, fixed at construction; equality and hashing use all three
 * fields, any of which may be null.
 */
package com.gallavio.client.services;

public class Album {

    private String id;
    private String name;
    private String privacy;

    public Album(String id, String name, String privacy) {
        this.id = id;
        this.name = name;
        this.privacy = privacy;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrivacy() {
        return privacy;
    }

    @Override
    public String toString() {
        // Shows only the name, which can be null, e.g. for an Album built from JSON with just an
        // id.
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when all three fields match, nulls matching nulls; hashCode combines the same
        // fields so the two stay consistent.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Album album = (Album) o;

        if (id != null ? !id.equals(album.id) : album.id != null) return false;
        if (name != null ? !name.equals(album.name) : album.name != null) return false;
        if (privacy != null ? !privacy.equals(album.privacy) : album.privacy != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (privacy != null ? privacy.hashCode() : 0);
        return result;
    }
}
