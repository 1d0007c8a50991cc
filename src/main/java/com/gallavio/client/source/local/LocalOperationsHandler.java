package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;

import java.io.File;

/**
 * This class is used to handle all local operations. It does not
 * manage filesystem access nor does it notify anything to the
 * observers of an item being changed.
 */
public class LocalOperationsHandler {
        
    /**
     * Negative codes mean nothing was written (untouched) or the operation failed. Positive codes
     * mean the tables changed. Callers can rely on this sign split.
     */
    public static final int OPERATION_RESULT_EXCLUDED_ITEM_UNTOUCHED = -1;

    public static final int OPERATION_RESULT_FAILED_NOT_ALLOWED = -3;

    public static final int OPERATION_RESULT_FAILED_ITEM_NOT_FOUND = -4;

    public static final int OPERATION_RESULT_DIGITAL_LIFE_ITEM_UNTOUCHED = -2;

    public static final int OPERATION_RESULT_ADDED_TO_DIGITAL_LIFE = 1;

    public static final int OPERATION_RESULT_UPDATED_TO_DIGITAL_LIFE = 2;

    public static final int OPERATION_RESULT_REMOVED_FROM_DIGITAL_LIFE = 3;

    public static final int OPERATION_RESULT_SOFT_REMOVED_FROM_DIGITAL_LIFE = 4;

    public static final int OPERATION_RESULT_IMPORTED_TO_DIGITAL_LIFE = 5;

    public static final int OPERATION_RESULT_ADDED_TO_EXCLUDED_ITEMS = 6;

    public static final int OPERATION_RESULT_UPDATED_TO_EXCLUDED_ITEMS = 7;

    public static final int OPERATION_RESULT_REMOVED_FROM_EXCLUDED_ITEMS = 8;

    /**
     * We use this mediaMetadata object for all the metadata related operations
     * (add, find, ...)
     */
    private MediaMetadata mediaMetadata = null;

    /**
     * This class takes care to fill in a item with the metadata fetched from
     * the file
     */
    private LocalItemMetadataFiller localItemMetadataFiller = null;

    /**
     * The policy to be used to detect if a file is a twin of an existing item.
     */
    private LocalTwinDetectionPolicy localTwinDetectionPolicy = null;

    /**
     * The policy to be used to detect if a file is updated.
     */
    private LocalUpdateDetectionPolicy localUpdateDetectionPolicy = null;

    /**
     * The digital life constraint
     */
    private DigitalLifeConstraint digitalLifeConstraint = null;

    /**
     * The excluded items constraint
     */
    private ExcludedItemsConstraint excludedItemsConstraint = null;

    /**
     * Constructs a new LocalOperationsHandler with the given settings.
     *
     * @param mediaMetadata
     * @param localItemMetadataFiller   the object to be used to
     * fill dl items
     * @param localTwinDetectionPolicy
     * @param localUpdateDetectionPolicy
     * @param digitalLifeConstraint
     * @param excludedItemsConstraint
     */
    public LocalOperationsHandler(MediaMetadata mediaMetadata,
                                  LocalItemMetadataFiller localItemMetadataFiller,
                                  LocalTwinDetectionPolicy localTwinDetectionPolicy,
                                  LocalUpdateDetectionPolicy localUpdateDetectionPolicy,
                                  DigitalLifeConstraint digitalLifeConstraint,
                                  ExcludedItemsConstraint excludedItemsConstraint) {
        this.mediaMetadata = mediaMetadata;
        this.localItemMetadataFiller = localItemMetadataFiller;
        this.localTwinDetectionPolicy = localTwinDetectionPolicy;
        this.localUpdateDetectionPolicy = localUpdateDetectionPolicy;
        this.digitalLifeConstraint = digitalLifeConstraint;
        this.excludedItemsConstraint = excludedItemsConstraint;
    }

    /**
     * Constructs a new LocalOperationsHandler with the given settings and default policies.
     *
     * @param mediaMetadata
     * @param localItemMetadataFiller   the object to be used to
     * fill dl items
     * @param digitalLifeConstraint
     * @param excludedItemsConstraint
     */
    public LocalOperationsHandler(MediaMetadata mediaMetadata,
                                  LocalItemMetadataFiller localItemMetadataFiller,
                                  DigitalLifeConstraint digitalLifeConstraint,
                                  ExcludedItemsConstraint excludedItemsConstraint) {
        // Default twin and update policies are used here, so twin detection and change detection
        // stay active. Passing null policies through the other constructor turns both of them off.
        this(mediaMetadata, localItemMetadataFiller,
                new DefaultLocalTwinDetectionPolicy(), new DefaultLocalUpdateDetectionPolicy(),
                digitalLifeConstraint, excludedItemsConstraint);       
    }


    // ------------------------------------------------------- Public methods

    /**
     * Handles a delete operation of a local file. The operation is handled
     * only when the corresponding item is found in the digital life or in
     * the excluded items.
     *
     * @param deletedFile (Eg. C:\Users\Media Hub\Pictures\image001.png)
     * @return the result of the operation 
     */
    public int handleDeleteOperation(File deletedFile) {
        // A fresh handler is built on each call. Handlers hold no state beyond the shared
        // collaborators, so calls do not affect one another.
        DeleteOperationHandler handler = 
                new DeleteOperationHandler(mediaMetadata, localTwinDetectionPolicy);
        return handler.handleOperation(deletedFile);
    }

    /**
     * Handles an Add (new file added to the folder) or Update (already present
     * file saved again) of a local file. 
     *
     * @param file
     * @return the result of the operation 
     */
    public int handleAddOrUpdateOperation(File file) {
        AddOrUpdateOperationHandler handler = 
                new AddOrUpdateOperationHandler(mediaMetadata, localItemMetadataFiller,
                                                localTwinDetectionPolicy,
                                                localUpdateDetectionPolicy,
                                                digitalLifeConstraint, excludedItemsConstraint);
        return handler.handleOperation(file);
    }

    /**
     * Handles a rename of a local file. 
     *
     * @param fromFile the previous file object
     * @param toFile the current file object
     * @return the result of the operation 
     */
    public int handleRenameOperation(File fromFile, File toFile) {
        RenameOperationHandler handler = 
                new RenameOperationHandler(mediaMetadata, localItemMetadataFiller,
                                           localTwinDetectionPolicy,
                                           localUpdateDetectionPolicy,
                                           digitalLifeConstraint, excludedItemsConstraint);
        return handler.handleOperation(fromFile, toFile);
    }

    /**
     * Handles an import of a local file.
     *
     * @param file (Eg. C:\Users\Media Hub\Pictures\image009.png)
     * @return the result of the operation
     */
    public int handleImportOperation(File file) {
        // Import only receives the digital life constraint, so excluded items rules never apply to
        // imports.
        ImportOperationHandler handler = 
                new ImportOperationHandler(mediaMetadata, localTwinDetectionPolicy, digitalLifeConstraint);
        return handler.handleOperation(file);
    }

    /**
     * Handles an edit of a local file, updating the item previously
     * associated to the old file with the edited file.
     *
     * @param fromFile
     * @param toFile
     * @return the result of the operation 
     */
    public int handleEditOperation(File fromFile, File toFile) {
        EditOperationHandler handler = 
                new EditOperationHandler(mediaMetadata, localItemMetadataFiller,
                                         localTwinDetectionPolicy,
                                         localUpdateDetectionPolicy,
                                         digitalLifeConstraint, excludedItemsConstraint);
        return handler.handleOperation(fromFile, toFile);
    }
}
