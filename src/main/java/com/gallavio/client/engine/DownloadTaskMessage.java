/*
 * Bus message about an item download task, adding the target column name and full name to the
 * inherited task message data and telling whether the task failed because the device was full.
 */
package com.gallavio.client.engine;

public class DownloadTaskMessage extends ItemTaskMessage {

    private String columnName; // For downloads
    private String fullName;   // For downloads

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    public DownloadTaskMessage(int code, RefreshChildTask request) {
        super(code, request);
    }

    /**
     * True only when the inherited errorCode equals ItemTask.ERROR_CODE_DEVICE_FULL.
     */
    public boolean isDeviceFull() {
        return errorCode == ItemTask.ERROR_CODE_DEVICE_FULL;
    }

    @Override
    public String toString() {
        return super.toString() + " fullname " + fullName + " columnname " + columnName;
    }
    
}
