package com.gallavio.storage;

import java.io.IOException;
import java.util.Enumeration;

/**
 * A persistent map from String keys to String values. Changes are kept in memory until save().
 */
public interface StringKeyValueStore {

    /**
     * Adds a new pair. Same as put for an absent key.
     */
    void add(String key, String value);

    /**
     * Changes the value of a key. Same as put for a present key.
     */
    void update(String key, String value);

    /**
     * Sets the value of a key, adding the key if it is absent.
     */
    void put(String key, String value);

    /**
     * Returns the value of a key, or null if the key is absent.
     */
    String get(String key);

    /**
     * Removes a key; returns the value it had, or null.
     */
    String remove(String key);

    /**
     * Reflects the pairs in memory, so a put not yet saved already counts.
     */
    boolean contains(String key);

    /**
     * Enumerates the keys as Strings.
     */
    Enumeration<String> keys();

    /**
     * Replaces the content in memory with the stored one.
     */
    void load() throws IOException;

    /**
     * Writes the content in memory to the store.
     */
    void save() throws IOException;

    /**
     * Removes every pair, in memory and in the store.
     */
    void reset() throws IOException;
}
