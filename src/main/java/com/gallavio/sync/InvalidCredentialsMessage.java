package com.gallavio.sync;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the server refuses the account: 403 means the user is disabled, any other code
 * means the stored credentials are no longer valid and the user must log in again.
 */
public class InvalidCredentialsMessage extends BusMessage {

    private final int error;

    /**
     * Keeps the HTTP code as is, so receivers can tell 403 (user disabled) from expired
     * credentials.
     */
    public InvalidCredentialsMessage(int httpCode) {
        this.error = httpCode;
    }

    public int getError() {
        return error;
    }

    public String toString() {
        return "InvalidCredentialsMessage(" + error + ")";
    }
}
