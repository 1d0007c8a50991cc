package com.gallavio.client.account;

import com.gallavio.org.json.me.JSONObject;

/**
 * A role of the user account as given by the server ("profile/role"), for example the
 * "noquota" role of accounts without storage quota. Two roles are equal when their names are.
 */
public class UserRole {

    public static final UserRole NOQUOTA = new UserRole("noquota");

    private final String name;

    public UserRole(String name) {
        this.name = name;
    }

    /**
     * Reads one entry of the server's roles list: an object with the role "name".
     */
    public static UserRole from(JSONObject json) {
        return new UserRole(json.optString("name"));
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserRole)) {
            return false;
        }
        String other = ((UserRole) o).name;
        // Names are compared ignoring case, so "NoQuota" equals NOQUOTA. A null name equals only
        // another null name.
        return name == null ? other == null : name.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        // The name is lowercased so that roles equal ignoring case give the same hash; keep this
        // in step with equals.
        return name == null ? 0 : name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return "UserRole(" + name + ")";
    }
}
