package com.gallavio.android.source.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class AndroidMediaContentResolver implements MediaContentResolver {

    private static final String TAG_LOG = AndroidMediaContentResolver.class.getSimpleName();

    private Context context;
    private ContentResolver contentResolver;

    /**
     * Creates a resolver that queries the media store through the given context.
     *
     * @param context the context
     */
    public AndroidMediaContentResolver(Context context) {
        this.context = context;
        contentResolver = context.getContentResolver();
    }

    /**
     * Fetches the remote status associated with a given item
     *
     * @param columnName the column whose value is returned
     * @param selectionArgs the arguments of the selection
     * @param selection the constraint of the query
     * @param projection the fields to be considered in the query
     * @return the value of the first matching row, or null if none matches
     */
    @Override
    public String getRemoteStatus(SourcePlugin sourcePlugin, String [] projection,
                                  String selection,
                                  String[] selectionArgs,
                                  String columnName) {
        Uri[] uris = getURIBySourcePlugin(sourcePlugin);

        for (Uri uri : uris) {
            Cursor cur = contentResolver.query(uri, projection, selection, selectionArgs, null);

            // Only the first row of the first uri with a match is used; later uris are not
            // queried.
            if (cur.moveToFirst()) {
                // getColumnIndex returns -1 when columnName is absent from the projection, so it
                // must be among the projected fields.
                String value = cur.getString(cur.getColumnIndex(columnName));
                cur.close();
                return value;
            }

            cur.close();
        }

        return null;
    }

    /**
     * Returns a list of MediaStoreItems corresponding to the given source plugin, the related project fields 
     * and the given constraints, like
     * 
     * Ex: getItems(photoSourcePlugin, new String[] { MediaStore.Images.Media.DATA }, MediaStore.Images.Media.DATA + " LIKE ?", new String[] { A_PATH });
     * 
     * @param sourcePlugin the related source plugin
     * @param projection the project fields to be considered in the query
     * @param initialSelection the constraint field to be considered in the query 
     * @param initalSelectionArguments the constraint argument to be considered in the query
     * @return the items of the first uri that has matching rows, or null if none has
     */
    @Override
    public List<MediaStoreItem> getItems(SourcePlugin sourcePlugin, final String [] projection,
                                                  final String initialSelection,
                                                  final String[] initalSelectionArguments) {
        List<MediaStoreItem> items = new ArrayList<MediaStoreItem>();
        Uri[] uris = getURIBySourcePlugin(sourcePlugin);

        for (Uri uri : uris) {
            Cursor cur = contentResolver.query(uri, projection, initialSelection, initalSelectionArguments, null);

            // Uris without rows are skipped; only the first uri with rows contributes, so results
            // are never merged across storages.
            if (!cur.moveToFirst()) {
                cur.close();
                continue;
            }

            do {
                items.add(composeItem(projection,cur));
            } while (cur.moveToNext());

            cur.close();
            return items;
        }

        // Returns null rather than an empty list when nothing matches, so callers must check for
        // null.
        return null;
    }
    
    @Override
    public File getFileBeforeRename(SourcePlugin plugin, String originalLuid) {
        File oldFile = null;

        Table mediaTable = plugin.getMetadataTable();
        try {
            mediaTable.open();
            
            String fields[] = new String[] {"item_path"};
            // originalLuid is passed as the key argument of the query, so only tuples for that
            // item are scanned.
            QueryResult trueResult = mediaTable.query(fields, null, originalLuid,
                                                      null, null, null, null,
                                                      null, null, true);
        
            while (trueResult.hasMoreElements()) {
                Tuple tuple = trueResult.nextElement();
                int column = tuple.getColIndexOrThrow("item_path");
                
                String oldFilePath = tuple.getStringFieldOrNullIfUndefined(column);
                
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Path of file before rename: " + oldFilePath);
                }
                
                if (oldFilePath != null) {
                    if (oldFilePath.startsWith("file://")) {
                        oldFilePath = oldFilePath.substring("file://".length());
                    }

                    File file = new File(oldFilePath);

                    // The first recorded path that no longer exists on disk is taken as the name
                    // before the rename; paths that still exist are skipped.
                    if(!file.exists()) {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Path of file before rename: " + oldFilePath + ", doesn't exist, should be this one!");
                        }

                        oldFile = file;
                        break;
                    }
                }
            }
            
            // On an exception the result is not closed here; only the table is closed in finally.
            trueResult.close();
        } catch (IllegalArgumentException e) {
            Log.error(TAG_LOG, "Error getting file", e);
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Error getting file", ioe);
        } finally {
            try {
                // close the table
                mediaTable.close();
            } catch (IOException ex) {
            }
        }
        
        return oldFile;
    }

    private Uri [] getURIBySourcePlugin(SourcePlugin sourcePlugin) {
        Uri[] uri;

        // Plugin ids map to media collections: 16 images, 128 video, 512 audio, 256 files. Unknown
        // ids give an empty array, so callers return null.
        switch (sourcePlugin.getId()) {
            case SourcePluginManager.PICTURES_ID:
                uri = new Uri[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media.INTERNAL_CONTENT_URI };
                break;
            case SourcePluginManager.VIDEOS_ID:
                uri = new Uri[] { MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Video.Media.INTERNAL_CONTENT_URI };
                break;
            case SourcePluginManager.MUSIC_ID:
                uri = new Uri[] { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Audio.Media.INTERNAL_CONTENT_URI };
                break;
            case SourcePluginManager.FILES_ID:
                // MediaStore.Files exists only from API 11, so older devices query nothing for
                // this source.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    // External storage is queried before internal, so external matches win in
                    // callers that stop at the first hit.
                    uri = new Uri[] { MediaStore.Files.getContentUri("external"),
                            MediaStore.Files.getContentUri("internal") };
                } else {
                    uri = new Uri[0];
                }
                break;
            default:
                uri = new Uri[0];
                break;
        }

        return uri;
    }

    /**
     * Given a projection with the list of needed fields and a cursor, the method compose a new item
     * @param fields the list of needed fields
     * @param cur the result cursor
     * @return the composed item
     */
    public static MediaStoreItem composeItem(String fields[], Cursor cur) {
        MediaStoreItem item = new MediaStoreItem();
        for (String field : fields) {
            // before API 11 Cursor has no getType, so the types are read from the window of the wrapped cursor
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // Assumes the cursor is a CursorWrapper; any other cursor throws
                // ClassCastException here, which is not caught.
                CursorWrapper cw = (CursorWrapper) cur;
                Class<CursorWrapper> cwClazz = CursorWrapper.class;
                try {
                    Field aField = cwClazz.getDeclaredField("mCursor");
                    aField.setAccessible(true);
                    AbstractWindowedCursor abstractCur = (AbstractWindowedCursor) aField.get(cw);
                    CursorWindow window = abstractCur.getWindow();
                    int position = abstractCur.getPosition();

                    // Every column of the row is probed while only the current field's value is
                    // added, so one field may be added once per column of a matching type.
                    for (int i=0; i<cur.getColumnCount();i++) {
                        if (window.isLong(position, i)) {
                            item.add(field, String.valueOf(cur.getLong(cur.getColumnIndex(field))));
                        } else if (window.isFloat(position, i)) {
                            item.add(field, String.valueOf(cur.getFloat(cur.getColumnIndex(field))));
                        } else if (window.isString(position, i)) {
                            item.add(field, cur.getString(cur.getColumnIndex(field)));
                        }
                    }
                } catch (NoSuchFieldException nsfe) {
                    Log.error(TAG_LOG, "Error extrating field", nsfe);
                } catch (IllegalAccessException ilae) {
                    Log.error(TAG_LOG, "Error extrating field", ilae);
                }
            } else {
                // Column types come from the current row, so the cursor must already be
                // positioned; NULL and BLOB values are skipped and leave the field absent from the
                // item.
                switch (cur.getType(cur.getColumnIndex(field))) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        item.add(field, String.valueOf(cur.getLong(cur.getColumnIndex(field))));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        item.add(field, String.valueOf(cur.getFloat(cur.getColumnIndex(field))));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        item.add(field, cur.getString(cur.getColumnIndex(field)));
                        break;
                    default:
                        break;
                }
            }
        }
        return item;
    }

    /**
     * Scans the enabled media sources for modified and deleted items and
     * fires a push sync when there are changes and auto sync is enabled.
     *
     * @param sourcePluginManager the manager of the sources to scan
     * @param controller the controller
     * @return true if any source has local changes
     */
    @Override
    public boolean getModifiedAndDeletedItems(SourcePluginManager sourcePluginManager,
                                           Controller controller) {
        
        // Scan local items, new items and updates
        Configuration configuration = controller.getConfiguration();
        Customization customization = controller.getCustomization();

        // Only media sources with a content resolver are scanned; the flag becomes true once any
        // source reports items to sync and stays true.
        Enumeration<SourcePlugin> sources = sourcePluginManager.getEnabledAndWorkingSources();
        boolean modifiedOrDeletedAndC2SPushEnabled = false;
        while(sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();

            if (!source.isMedia()) {
                continue;
            }

            com.gallavio.client.source.ContentResolver cr = source.getContentResolver();
            if (cr == null) {
                continue;
            }

            LocalOperationsHandler localOperationsHandler = new LocalOperationsHandler(
                    source.getMediaMetadata(),
                    (MediaSourcePlugin) source,
                    new SourceDigitalLifeConstraint(source, controller.getBandwidthSaverController(), false),
                    new SourceExcludedItemsConstraint(source)
            );
            boolean itemsToSync = cr.getAndUpdateModifiedItems(localOperationsHandler);

            if (!modifiedOrDeletedAndC2SPushEnabled && itemsToSync) {
                modifiedOrDeletedAndC2SPushEnabled = true;
            }

            // Local deletes are processed for every scanned source, even when no modified items
            // were found.
            cr.updateLocalDeletes(source);
        }

        // While credentials are still being checked no sync is started, but the detected changes
        // are still returned.
        if(configuration.getCredentialsCheckPending()) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Ignoring change because user is not logged in");
            }
        } else {
            if (modifiedOrDeletedAndC2SPushEnabled && isAutoSyncEnabled(configuration)) {
                triggerC2SPushSynchronization(sourcePluginManager, customization);
            } else {
                if(Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Do not fire a refresh because sync mode is manual or source disabled");
                }
            }
        }

        return modifiedOrDeletedAndC2SPushEnabled;
    }

    /**
     * Decide if a C2S push sync should occur according to the sync preferences
     *
     * @param configuration the configuration holding the sync mode
     * @return true if the sync mode is automatic
     */
    protected boolean isAutoSyncEnabled(Configuration configuration) {
        // Sync mode 0 is treated as automatic; any other value disables push.
        return configuration.getSyncMode() == 0;
    }

    /**
     * Starts the synchronization process.
     *
     * @param customization the customization providing the push delay
     */
    protected void triggerC2SPushSynchronization(SourcePluginManager sourcePluginManager,
                                               Customization customization) {

        Vector<RefreshablePlugin> refreshablePluginsToSync = new Vector<RefreshablePlugin>();
        Enumeration<SourcePlugin> sources = sourcePluginManager.getEnabledAndWorkingSources();
        while(sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            // Every enabled and working source is included, not only the ones that had changes.
            refreshablePluginsToSync.add(source);
        }

        // The push is started after the customization's delay so that bursts of changes can be
        // collected.
        int delay = customization.getC2SPushDelay();

        AutoSyncServiceHandler autoSyncHandler = new AutoSyncServiceHandler(this.context);
        autoSyncHandler.startSync("push", refreshablePluginsToSync, delay);
    }

}
