package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * This interface allows to retrieve the items from the media content resolver.
 *
 */
public interface MediaContentResolver {

    /**
     * Returns the items matching the given selection.
     * Every item contains couples: field name and field value.<br>
     *
     * @param selection the selection string that identifies the items to retrieve
     * @return the list of items with their metadata
     */
    public List<MediaStoreItem> getItems(SourcePlugin plugin, String[] projections, String selection, String[] args);

    public String getRemoteStatus(SourcePlugin plugin, String[] columns, String selection, String[] selectionArgs, String sortOrder);

    /**
     * Updates the plugin's metadata table with the new and deleted items
     * @param sourcePluginManager the manager of the plugins in which the tables are stored
     * @param controller the controller
     * @return the status of the operation
     */
    public boolean getModifiedAndDeletedItems(SourcePluginManager sourcePluginManager, Controller controller);

    /**
     * Returns the file of the given path as it was before being renamed.
     */
    public File getFileBeforeRename(SourcePlugin plugin, String filePath);

    /**
     * One media store row held as field name to value pairs; adding a name twice keeps only the
     * last value.
     */
    public static class MediaStoreItem {
        private HashMap<String, String> item;

        public MediaStoreItem() {
            item = new HashMap<String, String>();
        }

        public void add(String label, String value) {
            item.put(label, value);
        }

        /**
         * Returns the live map, so changes made by callers are seen by this item.
         */
        public HashMap<String, String> getItem() {
            return item;
        }

    }
}
