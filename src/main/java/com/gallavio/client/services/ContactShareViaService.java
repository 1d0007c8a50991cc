package com.gallavio.client.services;

/**
 * A recipient picked from the address book to share items with: a name and an attribute, the
 * e-mail address or phone number the share goes to. Two recipients are equal when both name and
 * attribute are, so the same recipient is not added twice.
 */
public class ContactShareViaService {

    private String name;
    private String attribute;

    public ContactShareViaService(String name, String attribute) {
        this.name = name;
        this.attribute = attribute;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactShareViaService)) {
            return false;
        }
        ContactShareViaService other = (ContactShareViaService) o;
        // Null-safe comparison: two recipients whose name (or attribute) is null on both sides are
        // equal.
        return (name == null ? other.name == null : name.equals(other.name))
                && (attribute == null ? other.attribute == null : attribute.equals(other.attribute));
    }

    @Override
    public int hashCode() {
        // Matches equals: a null field hashes as 0, e.g. a null name and an attribute hashing to 7
        // give 0 * 31 + 7 = 7.
        return (name == null ? 0 : name.hashCode()) * 31 + (attribute == null ? 0 : attribute.hashCode());
    }

    @Override
    public String toString() {
        // Null fields print as "null".
        return name + " <" + attribute + ">";
    }
}
