package com.gallavio.concurrent;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide record of the operations in progress (e.g. the upload of an
 * item from a source), so that the same operation is not started twice.
 */
public class OperationsRegistry {

    /**
     * Created lazily inside synchronized getInstance, so only one instance ever exists.
     */
    private static OperationsRegistry instance = null;

    private final Set<String> operations = new HashSet<String>();

    private OperationsRegistry() {
    }

    public static synchronized OperationsRegistry getInstance() {
        if (instance == null) {
            instance = new OperationsRegistry();
        }
        return instance;
    }

    private static String key(String operation, String sourceName, Long itemId) {
        // Example: ("upload", "pictures", 42L) gives "upload|pictures|42"; a null id gives
        // "upload|pictures|null".
        return operation + "|" + sourceName + "|" + itemId;
    }

    /**
     * Registers the operation unless it already is.
     *
     * @return true if it was registered now, false if it was already present
     */
    public synchronized boolean registerOperationIfNotPresent(String operation, String sourceName, Long itemId) {
        // Check and insert happen under one lock, so only one caller gets true; that caller must
        // deregister, or later attempts keep getting false.
        return operations.add(key(operation, sourceName, itemId));
    }

    /**
     * Removes the operation; removing one that is not registered does nothing.
     */
    public synchronized void deregisterOperation(String operation, String sourceName, Long itemId) {
        operations.remove(key(operation, sourceName, itemId));
    }
}
