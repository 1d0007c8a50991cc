package com.gallavio.client.localization;

import com.gallavio.sapisync.SapiException;

import java.io.IOException;

/**
 * Turns errors into texts for the user.
 */
public class LocalizationUtils {

    private static final String NO_CONNECTION_CODE = "NO_CONNECTION";

    private LocalizationUtils() {
    }

    /**
     * A server error gives the text of its error code, a network error the text of the missing
     * connection, anything else the generic error text.
     */
    public static String getMessageFromException(Exception e, Localization localization) {
        // A SapiException without a code is not looked up by code. It gets the no-connection or
        // the generic text like any other exception.
        if (e instanceof SapiException && ((SapiException) e).getCode() != null) {
            return localization.getLanguageWithErrorCode(((SapiException) e).getCode());
        } else if (e instanceof IOException) {
            return localization.getLanguageWithErrorCode(NO_CONNECTION_CODE);
        } else {
            return localization.getLanguageGenericErrorWithContext(null);
        }
    }
}
