package com.gallavio.sapisync.source.util;

/**
 * The server did not resume a download from the requested byte; the HTTP status it answered
 * with tells the caller what to do (403: refresh the URL, anything else: start from zero).
 */
public class ResumeException extends Exception {

    private final int httpError;

    public ResumeException(String msg, int httpError) {
        super(msg);
        this.httpError = httpError;
    }

    public int getHttpError() {
        return httpError;
    }
}
