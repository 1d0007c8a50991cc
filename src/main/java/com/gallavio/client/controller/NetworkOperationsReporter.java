/*
 * Reports the state of uploads and downloads for a list of source plugins by combining three
 * inputs: the task executor's running tasks, the download monitor's operation count and queries on
 * each media source's metadata table. init must run before any method that uses the controller,
 * monitor or executor. Download and upload figures come back empty when a full-storage scan finds
 * matching rows: getDownloadItemsSize checks searchForDeviceFullError, and getUploadItems checks
 * searchForServerFullError. Each metadata query opens the table, filters it, and closes the table
 * and the result again; an IOException is logged and that source is skipped.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class NetworkOperationsReporter {
        
    private static final String TAG_LOG = NetworkOperationsReporter.class.getSimpleName();

    private Controller controller;
    /**
     * Names of items gathered for upload. The same vector is reused across calls, so
     * getUploadItems returns this one object every time, and isUploadSchedule can append to it.
     */
    private Vector uploadItems;
    private DownloadMonitor downloadMonitor;
    private TaskExecutor taskExecutor;
    
    /**
     * Only the upload vector is created here; the controller, monitor and executor stay null until
     * init is called.
     */
    public NetworkOperationsReporter() {
        uploadItems = new Vector();
    }

    public void init(Controller controller, DownloadMonitor downloadMonitor, TaskExecutor taskExecutor) {
        this.controller = controller;
        this.downloadMonitor = downloadMonitor;
        this.taskExecutor = taskExecutor;
    }

    /**
     * Returns 0 when any media source has a metadata row with sync_status 4, otherwise the
     * monitor's total operation count. A null list makes searchForDeviceFullError fall back to the
     * registered sources.
     */
    public int getDownloadItemsSize(List<SourcePlugin> sourceLists) {
        int downloadItems = 0;

        if (!searchForDeviceFullError(sourceLists)) {
            downloadItems = downloadMonitor.getTotalNumberOfOperations();
        }

        return downloadItems;
    }

    /**
     * True when the monitor holds at least one operation, whether or not any of them is running at
     * the moment.
     */
    public boolean isDownloadSchedule() {
        return downloadMonitor.getTotalNumberOfOperations() != 0;
    }

    /**
     * Scans the executor's tasks and stops at the first ItemDownloadToGalleryTask that the
     * executor reports as running; other task types and download tasks that are not running do not
     * count.
     */
    public boolean isDownloadOccurring() {
        boolean downloadOccurring = false;

        Vector<Task> tasks = taskExecutor.getTasks();
        for (Task task : tasks) {
            if (!(task instanceof ItemDownloadToGalleryTask)) {
                continue;
            }

            ItemDownloadToGalleryTask downloadTask =
                    (ItemDownloadToGalleryTask) task;

            if (taskExecutor.isRunning(downloadTask)) {
                downloadOccurring = true;
                break;
            }
        }

        return downloadOccurring;
    }

    public Vector getUploadItems(List<SourcePlugin> sourceLists) {

        // The shared vector is emptied first, so the result holds only this call's items, and a
        // caller still holding an earlier result sees it change.
        uploadItems.clear();

        // When any media source has a metadata row with sync_status 2, nothing is collected and
        // the returned vector stays empty.
        if (!searchForServerFullError(sourceLists)) {
            Vector items = getUploadItemsFromDB(sourceLists);
            uploadItems.addAll(items);
        }

        return uploadItems;
    }

    /**
     * Same scan as isDownloadOccurring, but for ItemUploadTask instances.
     */
    public boolean isUploadsOccurring() {
        boolean uploadsOccurring = false;

        Vector<Task> tasks = taskExecutor.getTasks();
        for (Task task : tasks) {
            if (!(task instanceof ItemUploadTask)) {
                continue;
            }

            ItemUploadTask uploadTask =
                    (ItemUploadTask) task;

            if (taskExecutor.isRunning(uploadTask)) {
                uploadsOccurring = true;
                break;
            }
        }

        return uploadsOccurring;
    }

    /**
     * Returns true as soon as one media source has a matching metadata row, and false if none
     * matches, if no source is a media source or if every query fails. With uploadStatus -1, rows
     * come from the same raw selection used by getUploadItemsFromDB. Any other value filters for
     * that exact upload_content_status with deleted not equal to 1, and also appends each matching
     * name to the shared uploadItems vector.
     */
    public boolean isUploadSchedule(long uploadStatus, List<SourcePlugin> sourceLists) {
        for (SourcePlugin sourcePlugin : sourceLists) {
            /// Skip all non media sources
            if (!sourcePlugin.isMedia()) {
                continue;
            }

            Table metadata = sourcePlugin.getMetadataTable();
            QueryResult qr = null;
            try {
                metadata.open();
                QueryFilter filter = metadata.createQueryFilter();

                if (uploadStatus != -1) {
                    int metadataUploadStatusIdx = metadata.getColIndexOrThrow(
                            "upload_content_status");

                    int metadataDeletedStatusIdx = metadata.getColIndexOrThrow(
                             "deleted");

                    filter.setValueFilter(
                            metadataUploadStatusIdx,
                            true,
                            QueryFilter.EQUAL,
                            uploadStatus
                    );
                    filter.setValueFilter(
                            metadataDeletedStatusIdx,
                            true,
                            QueryFilter.NOT_EQUAL,
                            1L
                    );

                    qr = metadata.query(filter);

                    // Names are appended while the result is walked; a name already in the vector
                    // is skipped, so a name found in several sources appears once.
                    while (qr.hasMoreElements()) {
                        Tuple item = qr.nextElement();
                        String name = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("name"));

                        if (!uploadItems.contains(name)) {
                            uploadItems.addElement(name);
                        }
                    }
                } else {
                    // Get only the items that are in a state eligible for the upload
                    String selection = "deleted != 1 AND upload_content_status IN (0, 3, 1)";
                    qr = metadata.queryWithRawSelection(filter, selection);
                }

                int count = qr.getCount();
                if (count != 0) {
                    // Returning from inside the try still runs the finally block, so the table and
                    // the result are closed before the method exits.
                    return true;
                }
            } catch (IOException e) {
                if (Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, "Error querying refreshablePlugin metadata", e);
                }
            } finally {
                // The table is closed before the result, and a failure to close it is swallowed so
                // the result is still closed.
                try {
                    metadata.close();
                } catch (IOException e) {
                    // Do nothing
                }
                if (qr != null) {
                    qr.close();
                }
            }
        }

        return false;
    }


    /**
     * Collects distinct item names from every media source whose metadata rows satisfy the raw
     * selection; sources that are not media sources are skipped.
     */
    private Vector getUploadItemsFromDB(List<SourcePlugin> sourceLists) {
        // A local vector, separate from the uploadItems field; getUploadItems copies its contents
        // into the field.
        Vector uploadItems = new Vector();

        for (SourcePlugin sourcePlugin : sourceLists) {
            /// Skip all non media sources
            if (!sourcePlugin.isMedia()) {
                continue;
            }

            Table metadata = sourcePlugin.getMetadataTable();
            QueryResult qr = null;

            int metadataUploadStatusColIndex = metadata.getColIndexOrThrow(
                    "upload_content_status");
            int metadataDeletedColWithValueDeleted = metadata.getColIndexOrThrow(
                    "deleted");
            try {
                metadata.open();
                QueryFilter filter = metadata.createQueryFilter();
        
                // Get only the items that are in a state eligible for the upload
                String selection = "deleted != 1 AND upload_content_status IN (0, 3, 1)";
                qr = metadata.queryWithRawSelection(filter, selection);

                while (qr.hasMoreElements()) {
                    Tuple item = qr.nextElement();
                    String name = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("name"));
                    // Vector.contains compares with equals, so a name present in two sources is
                    // kept once, and a null name can be added once.
                    if (!uploadItems.contains(name)) {
                        uploadItems.addElement(name);
                    }
                }
            } catch (IOException e) {
                if (Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, "Error querying refreshablePlugin metadata", e);
                }
            } finally {
                try {
                    metadata.close();
                } catch (IOException e) {
                    // Do nothing
                }
                if (qr != null) {
                    qr.close();
                }
            }
        }
        return uploadItems;
    }

    /**
     * Returns true at the first media source whose metadata has a row with sync_status equal to 2,
     * which ends the scan; an IOException on one source is logged and the next source is checked.
     */
    public boolean searchForServerFullError(List<SourcePlugin> sourceLists){
        boolean returnValue = false;
        for (SourcePlugin sourcePlugin : sourceLists) {
            /// Skip all non media sources
            if (!sourcePlugin.isMedia()) {
                continue;
            }
            Table metadata = sourcePlugin.getMetadataTable();
            int metadataSyncStatusIdx = metadata.getColIndexOrThrow("sync_status");
            try {
                metadata.open();
                QueryFilter queryFilterMetadata = metadata.createQueryFilter();
                queryFilterMetadata.setValueFilter(
                        metadataSyncStatusIdx,
                        true,
                        QueryFilter.EQUAL,
                        2
                );

                QueryResult qrMetadata = metadata.query(queryFilterMetadata);
                // Only the existence of a row matters, so no element is read.
                if (qrMetadata.hasMoreElements()) {
                    // Both the table and the result are closed here before the break, because this
                    // method has no finally block.
                    metadata.close();
                    qrMetadata.close();
                    returnValue = true;
                    break;
                }
                metadata.close();
                qrMetadata.close();
            } catch (IOException e) {
                if (Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, "Error querying refreshablePlugin metadata", e);
                }
            }
        }
        return returnValue;
    }

    /**
     * Same scan as searchForServerFullError but for sync_status 4; a null list is replaced by
     * every source registered with the controller.
     */
    public boolean searchForDeviceFullError(List<SourcePlugin> sourceLists) {

        if (sourceLists == null) {
            sourceLists = createSourceLists();
        }
        
        boolean returnValue = false;
        for (SourcePlugin sourcePlugin : sourceLists) {
            /// Skip all non media sources
            if (!sourcePlugin.isMedia()) {
                continue;
            }
            Table metadata = sourcePlugin.getMetadataTable();
            int metadataSyncStatusIdx = metadata.getColIndexOrThrow("sync_status");
            try {
                metadata.open();
                QueryFilter queryFilterMetadata = metadata.createQueryFilter();
                queryFilterMetadata.setValueFilter(
                        metadataSyncStatusIdx,
                        true,
                        QueryFilter.EQUAL,
                        4
                );

                QueryResult qrMetadata = metadata.query(queryFilterMetadata);
                if (qrMetadata.hasMoreElements()) {
                    metadata.close();
                    qrMetadata.close();
                    returnValue = true;
                    break;
                }
                metadata.close();
                qrMetadata.close();
            } catch (IOException e) {
                if (Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, "Error querying refreshablePlugin metadata", e);
                }
            }
        }
        return returnValue;
    }

    /**
     * Create the list of the registered source plugins.
     *
     * @return the source list
     */
    protected List<SourcePlugin> createSourceLists() {
        // Collections.list copies the enumeration into a new ArrayList, so later registrations do
        // not change the returned list.
        return Collections.list(controller.getSourcePluginManager().getRegisteredSources());
    }
}
