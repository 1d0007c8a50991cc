package com.gallavio.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the content of an input stream; instances come from
 * StreamReaderFactory.
 */
public interface StreamReader {

    /**
     * Reads the stream up to its end.
     *
     * @return the bytes read
     */
    byte[] readStream(InputStream is) throws IOException;
}
