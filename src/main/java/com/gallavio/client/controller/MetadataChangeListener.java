package com.gallavio.client.controller;

/**
 * Interface to define a listener to changes in the metadata tables.
 */
public interface MetadataChangeListener {

    /**
     * Called (possibly on the calling thread) when some changes occurred in a
     * metadata table.
     */
    public void metadataChanged();
}
