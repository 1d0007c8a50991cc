package com.gallavio.util;

/**
 * Simple factory class to manage the instantiation of StreamReader objects.
 * Code should use this class to get the StreamReader instance optionally
 * specifying the streamtype by parameter (currently not used).
 * The underlying implementation of this version of the class creates one
 * simple stream reader, and everytime it is requested to instantiate a new
 * reader, it returns always the same one.
 */
public class StreamReaderFactory {

    /**
     * Created lazily on first request and shared by every caller afterwards.
     */
    private static SimpleStreamReader simpleStreamReader = null;

    /**
     * Private so the class is used only through its static factory method.
     */
    private StreamReaderFactory() {}

    /**
     * Returns the reference to the StreamReader of the specified streamtype.
     * In this version of the implementation, if the factory method is called
     * more than once, it will return always the same reference to the
     * simple stream reader.
     *
     * @param streamType the requested stream type, currently ignored
     * @return the StreamReader instance
     */
    public static StreamReader getStreamReader(String streamType) {

        // This check-then-assign is not synchronized, so two threads racing on the first call may
        // each create a reader. Only the last one assigned stays cached.
        if (simpleStreamReader == null) {
            simpleStreamReader = new SimpleStreamReader();
        }
        return simpleStreamReader;
    }

}
