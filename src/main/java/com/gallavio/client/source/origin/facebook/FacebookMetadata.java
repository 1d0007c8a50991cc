/*
 * Stores the Facebook origin details of each media item (publisher, album, link, posting date,
 * width, height and tagged flag) in an SQL table whose name depends on the owning source plugin.
 * The constructor builds the table from parallel column name and type arrays.
 * fillTupleWithJSONOrigin copies a JSON origin into a tuple keyed by the media item id, and later
 * lookups go back through that metadata_item_id column. The album/publisher search first calls
 * doesTableHaveResources, which opens and closes the table itself, and then opens the table again
 * for the LIKE query and closes it in a finally block.
 */
package com.gallavio.client.source.origin.facebook;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Tuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FacebookMetadata implements OriginMetadata {

    public static final String FACEBOOK_PUBLISHER = "facebook_publisher";
    public static final String FACEBOOK_ALBUM = "facebook_album";
    public static final String FACEBOOK_LINK = "facebook_link";
    public static final String FACEBOOK_POSTING_DATE = "facebook_posting_date";
    public static final String FACEBOOK_WIDTH = "facebook_width";
    public static final String FACEBOOK_HEIGHT = "facebook_height";
    public static final String FACEBOOK_TAGGED = "facebook_tagged";


    /**
     * Order matters: each name must sit at the same index as its type in METADATA_COL_TYPES, and
     * fillTupleWithJSONOrigin and the query code find columns by these names.
     */
    private static final String[] METADATA_COL_NAMES = {"_id",
                                                        "metadata_item_id",
                                                        FACEBOOK_PUBLISHER,
                                                        FACEBOOK_ALBUM,
                                                        FACEBOOK_LINK,
                                                        FACEBOOK_POSTING_DATE,
                                                        FACEBOOK_WIDTH,
                                                        FACEBOOK_HEIGHT,
                                                        FACEBOOK_TAGGED
                                                        };

    // 1 = long column, 0 = text column
    private static final int[] METADATA_COL_TYPES = {1,
                                                     1,
                                                     0,
                                                     0,
                                                     0,
                                                     1,
                                                     1,
                                                     1,
                                                     1
                                                     };

    private SQLTable table;

    public FacebookMetadata(SourcePlugin sourcePlugin) {
         // The table is only created here, never left open; every method that reads it opens it
         // and closes it again itself.
         table = (SQLTable) PlatformFactory.createTable(
                        getTableName(sourcePlugin), METADATA_COL_NAMES, METADATA_COL_TYPES, 0, true);
    }

    /**
     * The pictures source gets "facebook_metadata", while any other source, for example one tagged
     * "videos", gets "videos_facebook_metadata", so each source has a separate table.
     */
    private String getTableName(SourcePlugin sourcePlugin) {
        // The source with id 16 uses the plain table name, the others prefix it with their tag
        return sourcePlugin.getId() == SourcePluginManager.PICTURES_ID ? "facebook_metadata" :
                sourcePlugin.getTag() + "_facebook_metadata";
    }

    @Override
    public SQLTable getTable() {
        return table;
    }

    @Override
    public void fillTupleWithJSONOrigin(Tuple item, MediaJSONObject.JSONOrigin jsonOrigin, Long itemId) {
        // A null origin leaves the tuple untouched, including its metadata_item_id.
        if (jsonOrigin != null) {
            item.setField(item.getColIndexOrThrow("metadata_item_id"), itemId);
            item.setField(item.getColIndexOrThrow(FACEBOOK_PUBLISHER), jsonOrigin.getPublisher());
            item.setField(item.getColIndexOrThrow(FACEBOOK_ALBUM), jsonOrigin.getAlbum());
            item.setField(item.getColIndexOrThrow(FACEBOOK_LINK), jsonOrigin.getLink());
            item.setField(item.getColIndexOrThrow(FACEBOOK_POSTING_DATE), jsonOrigin.getPostingDate());
            // Width and height go through intValue and are then boxed as Long to match the long
            // column type.
            item.setField(item.getColIndexOrThrow(FACEBOOK_WIDTH), Long.valueOf(jsonOrigin.getWidth().intValue()));
            item.setField(item.getColIndexOrThrow(FACEBOOK_HEIGHT), Long.valueOf(jsonOrigin.getHeight().intValue()));
            // The tagged column is written only when the origin carries a flag, otherwise it keeps
            // whatever the tuple held. True is stored as 1 and false as 0, since the column is a
            // long.
            if(jsonOrigin.getTagged() != null) {
                boolean tagged = (jsonOrigin.getTagged() != null && jsonOrigin.getTagged().booleanValue() ? true : false);
                item.setField(item.getColIndexOrThrow(FACEBOOK_TAGGED), tagged ? 1L:0L);
            }
        }
    }

    @Override
    public Tuple getItemWithMetadataId(Long key) {
        // Matches on metadata_item_id, the media item's id, not on this table's own _id.
        return MediaMetadataUtils.findItemWithValue("metadata_item_id", key,
                getTable());
    }

    /**
     * Returns true only when an unfiltered query yields at least one row; a null table or an
     * IOException gives false. The table is closed whatever happens, so callers must open it again
     * before using it.
     */
    public boolean doesTableHaveResources() {
        boolean result = false;
        if (table != null) {
            try {
                table.open();
                QueryFilter qf = table.createQueryFilter();
                QueryResult qr = table.query(qf);
                result = qr.hasMoreElements();
            } catch (IOException ex) {
            } finally {
                try {
                    table.close();
                } catch (IOException ex) {
                    // NOOP
                }
            }
        }
        return result;
    }

    public List<Long> getMetadataIdsFromList(final String constrain) {
        List<Long> mediaItemIds = new ArrayList<Long>();
        // A null or empty table skips the search and returns an empty list.
        if (table != null && doesTableHaveResources() ) {
            // Wildcards on both sides match the text anywhere, so "beach" becomes "%beach%" and
            // matches an album named "Summer beach trip".
            String match = "%" + constrain + "%";
            QueryResult result = null;
            try {
                table.open();

                // WHERE facebook_album LIKE ? ESCAPE '\' OR facebook_publisher LIKE ? ESCAPE '\'
                final String selection = FACEBOOK_ALBUM + " LIKE ? ESCAPE '\\' " +
                                         "OR " + FACEBOOK_PUBLISHER + " LIKE ? ESCAPE '\\' ";

                // The same pattern fills both placeholders, so a row matches when either its album
                // or its publisher contains the text.
                final String [] selectionArgs = new String[] {match, match};

                result = table.query(
                        new String[] {"metadata_item_id"},
                        null, selection, selectionArgs, null, null, null, null, null, true);

                // Each matching row adds its media item id to the list, in the order the query
                // returns them.
                while(result.hasMoreElements()) {
                    Tuple tuple = result.nextElement();
                    mediaItemIds.add(tuple.getLongField(tuple.getColIndexOrThrow("metadata_item_id")));
                }
            } catch (IOException ex) {
            } finally {
                // The result is closed before the table. If an IOException occurs, the ids
                // gathered so far are still returned.
                if (result != null) {
                    result.close();
                }
                try {
                    table.close();
                } catch (IOException ex) {
                    // NOOP
                }
            }
        }
        return mediaItemIds;
    }
}
