package com.gallavio.client.source.scanner;

/**
 * Tracks pending operations per item id, so the same operation is not scheduled twice for an item.
 */
public interface OperationsMonitor {
    
    /**
     * Tells whether the operation on item is already added
     */
    public boolean isItemScheduleToPreformOperation(String operation, Long id);

    /**
     * Adds an item operation. It must be thread-safe.
     */
    public void addToOperationList(String operation, Long id);
    
    /**
     * Removes an item operation. It must be thread-safe.
     */
    public void removeFromOperationList(String operation, Long id);

    /**
     * Returne the number of added operations. It must be thread-safe.
     */
    public int getTotalNumberOfOperations();
}
