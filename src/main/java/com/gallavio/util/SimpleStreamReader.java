package com.gallavio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A StreamReader that reads the stream in chunks into memory. It keeps no
 * state, so one instance is shared (see StreamReaderFactory).
 */
public class SimpleStreamReader implements StreamReader {

    private static final int CHUNK_SIZE = 4096;

    public SimpleStreamReader() {
    }

    @Override
    public byte[] readStream(InputStream is) throws IOException {
        // The whole stream is kept in memory until its end. The stream is not closed here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[CHUNK_SIZE];
        int n;
        // Only -1 ends the loop; a read of zero bytes just reads again.
        while ((n = is.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }
}
