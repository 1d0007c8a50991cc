package com.gallavio.android.source.pim.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact as the contact managers write it into the address book: its name, phone numbers
 * and email addresses. The types are those of ContactsContract.CommonDataKinds.Phone and Email.
 */
public class Contact {

    private String displayName;
    private String firstName;
    private String lastName;
    /**
     * Each entry is {value, type}, with the type kept as decimal text; ContactManager reads it
     * back with Integer.valueOf, so entries should only be made through addPhone and addEmail.
     */
    private final List<String[]> phones = new ArrayList<String[]>();
    private final List<String[]> emails = new ArrayList<String[]>();

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void addPhone(String number, int type) {
        phones.add(new String[] {number, String.valueOf(type)});
    }

    /**
     * @return the phone numbers, each as {number, type}
     */
    public List<String[]> getPhones() {
        // This returns the live list, not a copy, so changes made through it change the contact.
        return phones;
    }

    public void addEmail(String address, int type) {
        emails.add(new String[] {address, String.valueOf(type)});
    }

    /**
     * @return the email addresses, each as {address, type}
     */
    public List<String[]> getEmails() {
        return emails;
    }
}
