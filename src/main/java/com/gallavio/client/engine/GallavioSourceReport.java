/*
 * Accumulates the outcome of one source's synchronization. Callers record each downloaded,
 * uploaded and deleted item as a descriptor in its own Vector, add one or more metadata sync
 * reports that are merged into a single MultipleSyncReport, and set the success and device-storage
 * flags. The count getters rescan the descriptor vectors on every call. Downloads are sorted by
 * the column name they were recorded with, and uploads by a status fixed when they were added.
 * toString combines these counts with either the merged metadata report or a fallback header into
 * a boxed text summary.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.sync.MultipleSyncReport;
import com.gallavio.sync.SyncReport;

import java.util.Vector;

/**
 * Report about the synchronization of a sync source.
 */
public class GallavioSourceReport {

    /**
     * Each download is stored with the metadata column it filled. The counters recognise only
     * three column names, so an entry recorded under any other name is kept but never counted.
     */
    private Vector<DownloadedItemDescriptor> downloadedItems = new Vector<DownloadedItemDescriptor>();
    /**
     * Upload entries hold one of three statuses chosen by addUploadResult, so the upload counters
     * only need to compare integers.
     */
    private Vector<UploadedItemDescriptor> uploadedItems = new Vector<UploadedItemDescriptor>();
    private Vector<DeletedItemDescriptor> deletedItems = new Vector<DeletedItemDescriptor>();
    /**
     * Stays null until the first addMetadataReport call, and toString uses that null to choose the
     * fallback header.
     */
    private MultipleSyncReport multipleMetadataReport;
    private boolean success;
    private boolean deviceFull = false;
    private boolean deviceStorageError = false;
    /**
     * May be null; toString then leaves out the local and remote URI lines.
     */
    private RefreshablePlugin refreshablePlugin;

    public GallavioSourceReport(RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    /**
     * The first report seeds a new MultipleSyncReport and later ones are appended to it, so
     * getMetadataReport returns one combined report however many were added.
     */
    public void addMetadataReport(SyncReport metadataReport) {
        if (multipleMetadataReport == null) {
            multipleMetadataReport = new MultipleSyncReport(metadataReport);
        } else {
            multipleMetadataReport.addSyncReport(metadataReport);
        }
    }

    /**
     * Returns the report for metadata sync.
     * @return the report or null if no metadata report was added.
     */
    public SyncReport getMetadataReport() {
        return multipleMetadataReport;
    }

    /**
     * The columnName becomes the descriptor's type, which later decides whether the entry counts
     * as a thumbnail, a preview or an actual item.
     */
    public void addDownloadResult(String id, String columnName, boolean success) {
        DownloadedItemDescriptor desc = new DownloadedItemDescriptor(id,
                columnName, success);
        downloadedItems.addElement(desc);
    }

    /**
     * The failed flag wins over everything else. Otherwise only an uploadStatus equal to
     * MediaMetadata.ITEM_COMPLETELY_UPLOADED counts as success, and every other value is recorded
     * as pending. For example, failed=false with any other status yields STATUS_PENDING.
     */
    public void addUploadResult(String id, long uploadStatus, boolean failed) {
        UploadedItemDescriptor desc = null;
        if(failed) {
            desc = new UploadedItemDescriptor(id, 
                    UploadedItemDescriptor.STATUS_FAILED);
        } else if(uploadStatus == MediaMetadata.ITEM_COMPLETELY_UPLOADED) { //TODO remove constant
            desc = new UploadedItemDescriptor(id, 
                    UploadedItemDescriptor.STATUS_SUCCESS);
        } else {
            desc = new UploadedItemDescriptor(id, 
                    UploadedItemDescriptor.STATUS_PENDING);
        }
        uploadedItems.addElement(desc);
    }

    public void addDeleteResult(String id, boolean success) {
        DeletedItemDescriptor desc = new DeletedItemDescriptor(id, success);
        deletedItems.addElement(desc);
    }

    /**
     * Counts thumbnail downloads whatever their outcome, so it equals the sum of the two results
     * of the filtered overload.
     */
    public int getDownloadedThumbnailsCount() {
        int count = 0;
        for(DownloadedItemDescriptor desc : downloadedItems) {
            if(isThumbnail(desc)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * With success=true only successful thumbnail downloads are counted, and with false only
     * failed ones. For example, three thumbnails of which one failed give 2 and 1.
     */
    public int getDownloadedThumbnailsCount(boolean success) {
        int count = 0;
        for(DownloadedItemDescriptor desc : downloadedItems) {
            if(isThumbnail(desc)) {
                if(success && desc.getSuccess()) {
                    ++count;
                } else if(!success && !desc.getSuccess()) {
                    ++count;
                }
            }
        }
        return count;
    }

    public int getDownloadedPreviewsCount() {
        int count = 0;
        for(DownloadedItemDescriptor desc : downloadedItems) {
            if(isPreview(desc)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Filters preview downloads by outcome in the same way as the thumbnail overload: true counts
     * successes and false counts failures.
     */
    public int getDownloadedPreviewsCount(boolean success) {
        int count = 0;
        for(DownloadedItemDescriptor desc : downloadedItems) {
            if(isPreview(desc)) {
                if(success && desc.getSuccess()) {
                    ++count;
                } else if(!success && !desc.getSuccess()) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Counts downloads recorded against the item_path column, whatever their outcome.
     */
    public int getDownloadedActualsCount() {
        int count = 0;
        for(DownloadedItemDescriptor desc : downloadedItems) {
            if(isActualItem(desc)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Same outcome filter as the other overloads, applied to item_path entries.
     */
    public int getDownloadedActualsCount(boolean success) {
        int count = 0;
        for(DownloadedItemDescriptor desc : downloadedItems) {
            if(isActualItem(desc)) {
                if(success && desc.getSuccess()) {
                    ++count;
                } else if(!success && !desc.getSuccess()) {
                    ++count;
                }
            }
        }
        return count;
    }

    public int getUploadedItemsCount() {
        return getUploadedItemsCountWithStatus(
                UploadedItemDescriptor.STATUS_SUCCESS);
    }

    public int getFailedUploadsCount() {
        return getUploadedItemsCountWithStatus(
                UploadedItemDescriptor.STATUS_FAILED);
    }

    public int getPendingUploadsCount() {
        return getUploadedItemsCountWithStatus(
                UploadedItemDescriptor.STATUS_PENDING);
    }

    /**
     * Scans every upload entry. A status other than the three descriptor constants matches nothing
     * and returns 0.
     */
    public int getUploadedItemsCountWithStatus(int status) {
        int count = 0;
        for(UploadedItemDescriptor desc : uploadedItems) {
            if(desc.getStatus() == status) {
                ++count;
            }
        }
        return count;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }

    /**
     * The constant is the receiver of equals, so a descriptor recorded with a null column name
     * simply does not match instead of throwing.
     */
    private boolean isThumbnail(DownloadedItemDescriptor desc) {
        String type = desc.getType();
        return "thumbnail_path".equals(type);
    }

    private boolean isPreview(DownloadedItemDescriptor desc) {
        String type = desc.getType();
        return "preview_path".equals(type);
    }

    private boolean isActualItem(DownloadedItemDescriptor desc) {
        String type = desc.getType();
        return "item_path".equals(type);
    }

    /**
     * When a metadata report exists, its text replaces the header, the URI lines and the success
     * line, so the success flag is printed only in the fallback branch. The download and upload
     * counts are appended in both cases, and the error lines use the false overloads.
     */
    public String toString() {
        StringBuffer res = new StringBuffer();
        if(multipleMetadataReport != null) {
            res.append(multipleMetadataReport.toString());            
        } else {
            res.append("\n==================================================================\n");
            if(refreshablePlugin != null) {
                res.append("| Synchronization report for\n");
                res.append("| Local URI: ").append(refreshablePlugin.getSyncSource().getConfig().getName());
                res.append(" - Remote URI:").append(refreshablePlugin.getSyncSource().getConfig().getRemoteUri()).append("\n");
            }
            res.append("| Success: ").append(success).append("\n");
            res.append("| Metadata sync was skipped because not necessary\n");
        }
        res.append("| Number of downloaded thumbnails: ").append(getDownloadedThumbnailsCount()).append("\n");
        res.append("| Number of downloaded thumbnails with error: ").append(getDownloadedThumbnailsCount(false)).append("\n");
        res.append("| Number of downloaded previews: ").append(getDownloadedPreviewsCount()).append("\n");
        res.append("| Number of downloaded previews with error: ").append(getDownloadedPreviewsCount(false)).append("\n");
        res.append("| Number of downloaded items: ").append(getDownloadedActualsCount()).append("\n");
        res.append("| Number of downloaded items with error: ").append(getDownloadedActualsCount(false)).append("\n");
        res.append("| Number of uploaded items: ").append(getUploadedItemsCount()).append("\n");
        res.append("| Number of uploaded items with error: ").append(getFailedUploadsCount()).append("\n");
        res.append("| Number of pending item uploads: ").append(getPendingUploadsCount()).append("\n");
        res.append("==================================================================\n");
        return res.toString();
    }

    /**
     * Private inner class, so descriptors are created only through the add methods of the report.
     */
    private class DownloadedItemDescriptor {

        private String id;
        private String itemType;
        private boolean success;

        public DownloadedItemDescriptor(String id, String itemType, boolean success) {
            this.id = id;
            this.itemType = itemType;
            this.success = success;
        }

        public String getId() {
            return id;
        }

        public String getType() {
            return itemType;
        }

        public boolean getSuccess() {
            return success;
        }
    }

    private class UploadedItemDescriptor {

        /**
         * These are compile-time constants, which is what allows them as statics inside this
         * non-static inner class. addUploadResult picks among them and
         * getUploadedItemsCountWithStatus compares against them.
         */
        public static final int STATUS_SUCCESS = 0;
        public static final int STATUS_FAILED = 1;
        public static final int STATUS_PENDING = 2;

        private String id;
        private int status;
        
        public UploadedItemDescriptor(String id, int status) {
            this.id = id;
            this.status = status;
        }

        public String getId() {
            return id;
        }

        public int getStatus() {
            return status;
        }
    }

    private class DeletedItemDescriptor {

        private String id;
        private boolean success;

        public DeletedItemDescriptor(String id, boolean success) {
            this.id = id;
            this.success = success;
        }

        public String getId() {
            return id;
        }

        public boolean getSuccess() {
            return success;
        }
    }
    
    /**
     * The storage flags are independent of the success flag, change only through their setters,
     * and are not printed by toString.
     */
    public boolean isDeviceFull() {
        return deviceFull;
    }

    public void setDeviceFull(boolean deviceFull) {
        this.deviceFull = deviceFull;
    }

    public boolean isDeviceStorageError() {
        return deviceStorageError;
    }

    public void setDeviceStorageError(boolean value) {
        this.deviceStorageError = value;
    }
}
