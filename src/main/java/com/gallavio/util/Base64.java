package com.gallavio.util;

/**
 * Standard Base64 encoding (RFC 4648 alphabet, with padding), as used for HTTP
 * Basic credentials and header values.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * @return the encoded bytes, on a single line
     */
    public static byte[] encode(byte[] data) {
        // NO_WRAP leaves out line breaks and the trailing new line, so the result fits in one HTTP
        // header value.
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }

    /**
     * @param data the bytes to encode
     * @param multiline true to break the output in lines of 76 characters,
     *                  false for a single line (as HTTP headers need)
     * @return the encoded text
     */
    public static String encodeToString(byte[] data, boolean multiline) {
        // DEFAULT breaks the output in lines of 76 characters; NO_WRAP keeps it on one line.
        return android.util.Base64.encodeToString(data,
                multiline ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP);
    }
}
