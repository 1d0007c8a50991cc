package com.gallavio.client.controller;

import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.TupleUtils;

/**
 * ItemLocation can be used to store all the required information to describe
 * the item which is being shown in the Open Item Screen.
 * Every instance of ItemLocation is specific for only one item, and only holds
 * informations about one item.
 * If the item's fields change, or the item is deleted, ItemLocation should be
 * cleaned.
 * This class is not responsible of the management of item locations, it's just
 * a container.
 *
 */
public class ItemLocation {

    /**
     * A shared sentinel with a null id and plugin. refreshTupleFromDB checks for it by identity so
     * it never queries a table.
     */
    public static final ItemLocation NO_ITEM_LOCATION = new ItemLocation(null,null);

    private static final String TAG_LOG = ItemLocation.class.getSimpleName();

    private RefreshablePlugin plugin;

    private Table metadata;
    /**
     * The id identifying the item in the metadata table.
     */
    private Long id;

    /**
     * These per-instance sentinels mark a location as not yet loaded. The getters compare against
     * them by identity to trigger a lazy load from the tuple.
     */
    public final FullItemLocation NO_FULLITEM_LOCATION = new FullItemLocation(null,null,-1L);
    public final PreviewLocation NO_PREVIEW_LOCATION = new PreviewLocation(null,null,-1L);
    public final ThumbnailLocation NO_THUMBNAIL_LOCATION = new ThumbnailLocation(null,null,-1L);

    private Tuple tuple = null;
    /**
     * This is the full item, it might be an original or transcoded version.
     */
    private FileLocation fullItem = NO_FULLITEM_LOCATION;
    private FileLocation preview = NO_PREVIEW_LOCATION;
    private FileLocation thumbnail = NO_THUMBNAIL_LOCATION;

    private TranscodedVersion xcoded = null;

    private final ItemMetadataRefresher refresher;


    public ItemLocation(Long id, RefreshablePlugin plugin) {
        this.id = id;
        this.plugin = plugin;
        if (plugin !=null && plugin.getSyncSource() instanceof ItemMetadataRefresher) {
            refresher = (ItemMetadataRefresher) plugin.getSyncSource();
        } else {
            refresher = null;
        }
    }

    /**
     * A location whose tuple is read from the given table (an item of the family hub) instead of
     * the plugin's own; a null table keeps the plugin's.
     */
    public ItemLocation(Long id, RefreshablePlugin plugin, Table metadata) {
        this(id, plugin);
        this.metadata = metadata;
    }

    public ItemLocation(Long id, RefreshablePlugin plugin, ItemMetadataRefresher refresher) {
        this.id = id;
        this.plugin = plugin;
        this.refresher = refresher;
    }

    /**
     * @return the id associated with this item.
     */
    public Long getId() {
        return id;
    }

    /**
     * Note: if possible, PREFER constructing url and path at the moment when you
     * get it from metadata table, and set them together.
     * @param fullItem the fullItem to set
     */
    public void setFullItem(FileLocation fullItem) {
        this.fullItem = fullItem;
    }

    /**
     * @return the fullItem FileLocation
     */
    public FileLocation getFullItem() {
        // Loading rebuilds all three locations together. If the tuple is null, the sentinel is
        // returned unchanged.
        if (fullItem == NO_FULLITEM_LOCATION) {
            // uninitialized, let's take the metadata from tuple
            refreshLocationsFromTuple(null);
        }
        return fullItem;
    }

    /**
     * @return the preview FileLocation
     */
    public FileLocation getPreview() {
        if (preview == NO_PREVIEW_LOCATION) {
            // uninitialized, let's take the metadata from tuple
            refreshLocationsFromTuple(null);
        }
        return preview;
    }

    /**
     * @return the thumbnail FileLocation
     */
    public FileLocation getThumbnail() {
        if (thumbnail == NO_THUMBNAIL_LOCATION) {
            // uninitialized, let's take the metadata from tuple
            refreshLocationsFromTuple(null);
        }
        return thumbnail;
    }

    /**
     * Note: if possible, PREFER constructing url and path at the moment when you
     * get it from metadata table, and set them together.
     * @param preview the preview to set
     */
    public void setPreview(FileLocation preview) {
        this.preview = preview;
    }

    /**
     * Note: if possible, PREFER constructing url and path at the moment when you
     * get it from metadata table, and set them together.
     * @param thumbnail the thumbnail to set
     */
    public void setThumbnail(FileLocation thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * For example when deleting the item it makes sense to remove the informations
     * related to the preview and thumbnail.
     */
    public void forgetPreviewAndThumbnail() {
        setPreview(NO_PREVIEW_LOCATION);
        setThumbnail(NO_THUMBNAIL_LOCATION);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(" id:        ").append(getId()).append('\n');
        sb.append(" full item: ").append(fullItem).append('\n');
        sb.append(" preview:   ").append(preview).append('\n');
        sb.append(" thumbnail: ").append(thumbnail).append('\n');
        return sb.toString();
    }

    public boolean isPlayable() {
        if (plugin instanceof SourcePlugin) {
            // The null checks here can never be true, because instanceof already fails on null.
            // Non-SourcePlugin plugins are always playable.
            return plugin != null ? ((SourcePlugin) plugin).isItemPlayable(getFullItem()) : false;
        } else {
            return plugin != null ? true : false;
        }
    }


    /**
     * Obtains from the server the temporary metadata of the full item,
     * and updates this ItemLocation instance accordingly.
     */
    public void refreshLocationsFromServer() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Refreshing urls from server for item "+this.toString());
        }
        if (refresher != null) {
            // Only items that are not deleted and have a server guid are refreshed. Other items
            // are skipped without logging.
            if (!TupleUtils.isDeleted(getTuple()) && isOnCloud(getTuple())) {
                xcoded = refresher.refreshItemTemporaryMetadata(getTuple());
                Log.debug(TAG_LOG, "xcoded is "+xcoded);
                // The tuple is reloaded before the locations are rebuilt, so the server refresh's
                // database changes are picked up.
                refreshTupleFromDB();
                refreshLocationsFromTuple(xcoded);
            }
        } else {
            Log.error(TAG_LOG,"null itemmetadatarefreher, unable to refresh metadata");
        }
    }

    private boolean isOnCloud(Tuple item) {
        // Uses the metadata field, which is set only by getMetadata(). getTuple() calls it for
        // items other than NO_ITEM_LOCATION.
        return !item.isUndefined(metadata.getColIndexOrThrow("guid"));
    }

    /**
     * Updates all the informations in this ItemLocation getting them from the DB
     * tuple.
     * Existing xcoded version is kept.
     */
    public void refreshLocationsFromDB() {
        refreshTupleFromDB();
        refreshLocationsFromTuple(null);
    }

    /**
     * Reloads the tuple from DB if this isn't the default ItemLocation
     * NO_ITEM_LOCATION. If the default item is detected, sets the tuple to null.
     */
    protected void refreshTupleFromDB() {
        if (this == ItemLocation.NO_ITEM_LOCATION) {
            tuple = null;
        } else {
            // A null plugin would throw inside getMetadata(). Only NO_ITEM_LOCATION is guarded
            // against that.
            tuple = MediaMetadataUtils.retrieveItemTuple(id, getMetadata());
        }
    }

    /**
     * @return the current metadata Tuple for this item.
     */
    public Tuple getTuple() {
        if (tuple == null) {
            refreshTupleFromDB();
        }
        return tuple;
    }

    private Table getMetadata() {
        if (metadata == null) {
            metadata = plugin.getMetadataTable();
        }
        return metadata;
    }

    /**
     * Rebuilds the full item, preview and thumbnail locations from the item tuple.
     * The TranscodedVersion is passed in because it cannot be read out of the
     * item tuple; if it is null the current one is kept.
     * @param xcoded
     */
    protected void refreshLocationsFromTuple(TranscodedVersion xcoded) {
        if (getTuple()!=null) {
            if (xcoded == null) {
                // Keeps the current transcoded version, because it cannot be rebuilt from the
                // tuple.
                xcoded = fullItem.xcoded;
                Log.debug(TAG_LOG,"Keeping current xcoded");
            }
            if(Log.isLoggable(Log.DEBUG)) {
                // Logs the previous xcoded, not necessarily the one being applied.
                Log.debug(TAG_LOG,"refreshLocationsFromTuple with xcoded = "+fullItem.xcoded);
            }
            int mimeIdx = getTuple().getColIndexOrThrow("mime");
            String mime = getTuple().getStringFieldOrNullIfUndefined(mimeIdx);
            FileLocation itemLocation = FileLocation.createItemLocationFromTuple(getTuple()).withTranscodedVersion(xcoded).withMimeType(mime).withSourcePlugin(plugin);
            FileLocation previewLocation = FileLocation.createPreviewLocationFromTuple(getTuple()).withSourcePlugin(plugin);
            FileLocation thumbnailLocation = FileLocation.createThumbnailLocationFromTuple(getTuple()).withSourcePlugin(plugin);
            setFullItem(itemLocation);
            setPreview(previewLocation);
            setThumbnail(thumbnailLocation);
        }
    }

    public RefreshablePlugin getPlugin() {
        return plugin;
    }

    protected class FullItemLocation extends FileLocationInsideItemLocation {

        public FullItemLocation(String path, String url, Long itemId) {
            super(path, url, itemId);
        }

    }

    protected class ThumbnailLocation extends FileLocationInsideItemLocation {

        public ThumbnailLocation(String path, String url, long itemId) {
            super(path, url, itemId);
        }

    }

    protected class PreviewLocation extends FileLocationInsideItemLocation {

        public PreviewLocation(String path, String url, long itemId) {
            super(path, url, itemId);
        }

    }

    public abstract class FileLocationInsideItemLocation extends FileLocation {

        public FileLocationInsideItemLocation(String path, String url, long itemId) {
            super(path, url, itemId);
            // Uses the enclosing ItemLocation's plugin. While the sentinel fields are initialized
            // this is still null, because field initializers run before the constructor body.
            withSourcePlugin(ItemLocation.this.plugin);
        }

    }

}
