package com.gallavio.sync;

/**
 * Error that stops a synchronization. The code tells callers what went wrong: 5 cancelled,
 * 6 not supported, 7 SD card missing, 9 local storage error, 10 metadata table error,
 * 400 generic, 402 payment required, 403 forbidden, 406 network, 418 server full,
 * 419 item still waiting. The sync report tells its listener the status of the same case
 * (SyncReport.setError).
 */
public class SyncException extends RuntimeException {

    private final int code;

    /**
     * Unchecked, so callers are not forced to catch it. The code, not the type, tells the cases
     * apart.
     */
    public SyncException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public SyncException(int code, String msg, Throwable cause) {
        this(code, msg);
        // super(msg) leaves the cause unset, so initCause can set it once here.
        initCause(cause);
    }

    public int getCode() {
        return code;
    }

    public String toString() {
        return "SyncException (" + code + "): " + getMessage();
    }
}
