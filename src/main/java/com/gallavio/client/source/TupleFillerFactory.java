/*
 * Maps a source identifier to the TupleFiller that populates its metadata tuples.
 */
package com.gallavio.client.source;

public interface TupleFillerFactory {

    TupleFiller createTupleFiller(String sourceId);
}
