package com.gallavio.sapisync.source.util;

/**
 * A download that failed. The code is the HTTP status the server answered with, or 1 when the
 * download was cancelled, 2 when the local stream could not be written, 0 for anything else.
 */
public class DownloadException extends Exception {

    private final long partialLength;
    private final int code;

    public DownloadException(String msg, long partialLength, int code) {
        super(msg);
        this.partialLength = partialLength;
        this.code = code;
    }

    /**
     * Bytes written before the failure.
     */
    public long getPartialLength() {
        return partialLength;
    }

    public int getCode() {
        return code;
    }
}
