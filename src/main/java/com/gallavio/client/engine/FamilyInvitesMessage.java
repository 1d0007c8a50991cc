/*
 * A bus message that carries a result code (SUCCESS or FAILURE), a description text and an
 * optional array of address strings.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

public class FamilyInvitesMessage extends BusMessage {

    /**
     * The code is stored as given and not checked against these two values.
     */
    public final static int SUCCESS = 0;
    public final static int FAILURE = 1;

    private String description;
    private int code;

    /**
     * Stays null unless setAddresses is called. The array is stored and returned without copying.
     */
    private String[] addresses;
    
    public FamilyInvitesMessage(int code, String description) {
        this.description = description;
        this.code = code;
    }

    public FamilyInvitesMessage(int code) {
        // A message built with only a code gets an empty description rather than null.
        this(code, "");
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public void setAddresses(String[] addresses) {
        this.addresses = addresses;
    }

    public String[] getAddresses() {
        return addresses;
    }
}
