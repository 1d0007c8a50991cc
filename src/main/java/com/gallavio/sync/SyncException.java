package com.gallavio.sync;

/**
 * Error that stops a synchronization. The code tells callers what went wrong: 5 cancelled,
 * 6 not supported, 7 SD card missing, 9 local storage error, 10 metadata table error,
 * 400 generic, 402 payment required, 403 forbidden, 406 network, 418 server full,
 * 419 item still waiting.
 */
public class SyncException extends RuntimeException {

    private final int code;

    public SyncException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String toString() {
        return "SyncException (" + code + "): " + getMessage();
    }
}
