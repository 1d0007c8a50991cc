/*
 * Keeps a local table of external sharing services and their settings, and refreshes it from the
 * server. Server data arrives through an ExternalServiceHandler, passes through updateService, and
 * ends in saveToTable, which inserts a new row or overwrites the row with the same service name.
 * Each table operation opens the shared table and closes it in a finally block, so no method
 * leaves it open. Refreshes can run on their own thread or on the caller's thread, and a
 * RefreshListener hears when they start and end. An optional SaveExternalServiceListener is told
 * about every save on a separate thread and gets both the new and the previous service.
 */
package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Vector;

public class ExternalServices {

    private static final String TAG_LOG = ExternalServices.class.getSimpleName();

    private Controller controller;
    private Table servicesTable;
    private SaveExternalServiceListener saveServiceListener;

    public static final String SERVICE_ID = "_id";
    public static final String SERVICE_NAME = "name";
    public static final String SERVICE_DISPLAY_NAME = "display_name";
    public static final String SERVICE_ACCOUNT_NAME = "account_name";
    public static final String SERVICE_AUTH_URL = "authUrl";
    public static final String SERVICE_AUTH_TYPE = "authType";
    public static final String SERVICE_LAST_USED_ALBUM_ID = "last_used_album_id";
    public static final String SERVICE_LAST_USED_ALBUM_NAME = "last_used_album_name";
    public static final String SERVICE_LAST_USED_ALBUM_PRIVACY = "last_used_album_privacy";
    public static final String SERVICE_HAS_ALBUMS = "has_albums";
    public static final String SERVICE_HAS_PRIVACY = "has_privacy";
    public static final String SERVICE_SUPPORTS_RECIPIENTS = "supports_recipients";
    public static final String SERVICE_SUPPORTS_EXPORT_MULTIPLE = "supports_export_multiple";
    // The serialized vector of fields attributes returned by the server to describe
    // additional attributes for items fields
    public static final String SERVICE_ITEM_ATTRIBUTES = "item_attributes";
    public static final String SERVICE_ITEM_PRIVACY_TYPES = "item_privacy_types";
    // Last used item privacy type for internal use only. This is not a
    // property returned by the server
    public static final String SERVICE_LAST_USED_ITEM_PRIVACY_TYPE = "last_used_item_privacy_type";
    // The service authorized status
    public static final String SERVICE_AUTHORIZED = "authorized";
    // The source for each item (typically, upload or import)
    public static final String SERVICE_SOURCES = "item_sources";
    // The attribute stored in the client to determine if the connection
    // with the server failed beacause of an error
    public static final String SERVICE_CONNECTION_ERROR = "connection_error";
    // The service-specific apikey
    public static final String SERVICE_API_KEY = "api_key";
    // storage used while performing import
    public static final String SERVICE_IMPORTED_SOURCES = "import_sources";
    public static final String SERVICE_IMPORT_STATUS = "import_status";
    public static final String SERVICE_ALBUM_PRIVACY = "album_privacy";
    public static final String SERVICE_ALBUM_ATTRIBUTES = "album_attributes";
    
    // Values for the import status
    public static final String SERVICE_IMPORT_STATUS_IMPORTING = "importing";
    public static final String SERVICE_IMPORT_STATUS_UPDATING = "updating";
    public static final String SERVICE_IMPORT_STATUS_DELETING = "deleting";

    public static final String SERVICE_NAME_FACEBOOK = "facebook";
    public static final String SERVICE_NAME_PICASA = "picasa";
    public static final String SERVICE_NAME_TWITTER = "twitter";
    public static final String SERVICE_NAME_FLICKR = "flickr";
    public static final String SERVICE_NAME_YOUTUBE = "youtube";
    public static final String SERVICE_NAME_MAIL = "mail";
    public static final String SERVICE_NAME_MMS = "mms";
    public static final String SERVICE_NAME_DROPBOX = "dropbox";
    public static final String SERVICE_NAME_INSTAGRAM = "instagram";

    // The separator to use to build the array value
    private static final char SEP = (char) 31;

    /**
     * Column order here must match SERVICE_COL_TYPES position by position, because both arrays are
     * passed together to createTable. A new column needs an entry at the same index in both
     * arrays.
     */
    private static final String[] SERVICE_COL_NAMES = new String[]{
            SERVICE_ID,
            SERVICE_NAME,
            SERVICE_DISPLAY_NAME,
            SERVICE_ACCOUNT_NAME,
            SERVICE_AUTH_URL,
            SERVICE_AUTH_TYPE,
            SERVICE_LAST_USED_ALBUM_ID,
            SERVICE_LAST_USED_ALBUM_NAME,
            SERVICE_LAST_USED_ALBUM_PRIVACY,
            SERVICE_HAS_ALBUMS,
            SERVICE_HAS_PRIVACY,
            SERVICE_SUPPORTS_RECIPIENTS,
            SERVICE_SUPPORTS_EXPORT_MULTIPLE,
            SERVICE_AUTHORIZED,
            SERVICE_ITEM_ATTRIBUTES,
            SERVICE_ITEM_PRIVACY_TYPES,
            SERVICE_LAST_USED_ITEM_PRIVACY_TYPE,
            SERVICE_SOURCES,
            SERVICE_API_KEY,
            SERVICE_CONNECTION_ERROR,
            SERVICE_IMPORTED_SOURCES,
            SERVICE_IMPORT_STATUS,
            SERVICE_ALBUM_PRIVACY,
            SERVICE_ALBUM_ATTRIBUTES            
    };

    // Column types: 1 = int column, 0 = string column
    private static final int[] SERVICE_COL_TYPES = {
        1, // _id
        0, // name
        0, // display_name
        0, // account_name
        0, // authUrl
        0, // authType
        0, // last_used_album_id
        0, // last_used_album_name
        0, // last_used_album_privacy
        1, // has_albums
        1, // has_privacy
        1, // supports_recipients
        1, // supports_export_multiple
        1, // authorized
        0, // item_attributes
        0, // item_privacy_types
        0, // last_used_item_privacy_type
        0, // item_sources
        0, // api_key
        1, // connection_error
        0, // import_sources
        0, // import_status
        0, // album_privacy
        0  // album_attributes
    };


    /**
     * Callbacks run on whichever thread performs the refresh. For the asynchronous refresh methods
     * that is a newly started thread, not the caller's.
     */
    public interface RefreshListener {
        public void onRefreshStarted();
        public void onRefreshCompleted(boolean success);
    }

    public ExternalServices(Controller controller) {
        this.controller = controller;
        // The table is built from the two parallel column arrays above, so its layout is set
        // entirely by this class's constants.
        servicesTable = PlatformFactory.createTable("external_services4", SERVICE_COL_NAMES,
                SERVICE_COL_TYPES, 0, true);
    }

    /**
     * Every server call in this class gets a fresh handler from here, so a subclass can override
     * this method to supply a different handler.
     */
    protected ExternalServiceHandler createExternalServiceHandler() {
        return new ExternalServiceHandler(controller, controller.getNetworkTaskExecutor(), -1, -1);
    }

    /**
     * Reads every cached row and turns each one into a Service, passing the display-name column
     * index to the query. If the read fails, the error is logged and whatever was collected so far
     * is returned, so the caller gets an empty vector rather than an exception.
     */
    public Vector<Service> getAllServices() {

        Vector<Service> services = new Vector<Service>();
        QueryResult qr = null;
        try {
            servicesTable.open();
            int index = servicesTable.getColIndexOrThrow(SERVICE_DISPLAY_NAME);
            qr = servicesTable.query(null, index, true);
            // A null query result is treated like an empty table.
            if (qr != null) {
                while (qr.hasMoreElements()){
                    Tuple tuple = qr.nextElement();
                    Service service = ExternalServiceUtils.createServiceFromTuple(tuple);
                    services.add(service);
                }
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to load services", ex);
        } finally {
            // Close errors are swallowed so they cannot replace the result being returned. The
            // table is closed before the query result.
            try {
                servicesTable.close();
            } catch (Exception e) {
                // Ignore
            }
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        }
        return services;
    }

    /**
     * Returns null both when no row has this name and when the lookup failed, since
     * getServiceTuple logs and hides I/O errors.
     */
    public Service getService(String serviceName) {
        Tuple tuple = getServiceTuple(serviceName);
        if (tuple != null) {
            return ExternalServiceUtils.createServiceFromTuple(tuple);
        }
        return null;
    }

    /**
     * Clears the whole cache. A failure is only logged, so callers cannot tell whether the table
     * was actually reset.
     */
    public void reset() {
        try {
            servicesTable.open();
            servicesTable.reset();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to load services cache", ex);
        } finally {
            try {
                servicesTable.close();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Finds the row whose name column equals serviceName and returns only the first match. The
     * return inside try still runs the finally block, so the table and query result are closed
     * before the caller receives the tuple.
     */
    private Tuple getServiceTuple(String serviceName) {
        QueryResult qr = null;
        try {
            servicesTable.open();
            QueryFilter qf = servicesTable.createQueryFilter();
            int nameIndex = servicesTable.getColIndexOrThrow(SERVICE_NAME);
            qf.setValueFilter(nameIndex,true,QueryFilter.EQUAL,serviceName);
            qr = servicesTable.query(qf);
            if (qr != null) {
                if (qr.hasMoreElements()) {
                    return qr.nextElement();
                }
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to load service", ex);
        } finally {
            try {
                servicesTable.close();
            } catch (Exception e) {
                // Ignore
            }
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        }

        return null;
    }

    /**
     * Runs the whole refresh on a new thread and returns at once. onRefreshStarted fires before
     * any server call, and onRefreshCompleted(true) fires only after every returned service has
     * gone through updateService. An IOException from the handler or from any updateService stops
     * the remaining updates and reports false. Only IOException is caught, so any other exception
     * ends the thread without onRefreshCompleted.
     */
    public void refreshAllServices(final RefreshListener refreshListener) {
        Runnable task = new Runnable() {
            public void run() {
                try{
                    if (refreshListener != null) {
                        refreshListener.onRefreshStarted();
                    }
                    ExternalServiceHandler serviceHandler = createExternalServiceHandler();
                    Vector<Service> services = serviceHandler.getAllServices();
                    for(Service service : services) {
                        Log.trace(TAG_LOG,"service refresh for: "+service.getDisplayName());
                        // Each service is merged and stored one at a time. Services already saved
                        // stay saved if a later one fails.
                        updateService(service);
                    }
                    if (refreshListener != null) {
                        refreshListener.onRefreshCompleted(true);
                    }
                } catch(IOException ex) {
                    Log.error(TAG_LOG, "Failed to refresh external service from server", ex);
                    if (refreshListener != null) {
                        refreshListener.onRefreshCompleted(false);
                    }
                }
            }
        };

        Thread refreshThread = new Thread(task);
        refreshThread.start();

    }

    /**
     * Same flow as getRefreshServiceRunnable, run on a newly started thread, so the caller returns
     * before the refresh finishes.
     */
    public void refreshService(String serviceName, final RefreshListener refreshListener) {
        Runnable task = getRefreshServiceRunnable(serviceName, refreshListener);
        Thread refreshThread = new Thread(task);
        refreshThread.start();
    }
    
    /**
     * Refresh service info, but perform the retrieval in the calling thread
     */
    public void refreshServiceSync(String serviceName) {
        Runnable task = getRefreshServiceRunnable(serviceName, null);
        Thread refreshThread = new Thread(task);
        // Calling run() instead of start() executes the task on the current thread, so this method
        // returns only after the refresh is done. With a null listener, no callbacks fire.
        refreshThread.run();    
    }

    /**
     * Wraps a single-service refresh in a Runnable so the synchronous and asynchronous entry
     * points share one body. Listener callbacks follow the same started, then completed(true or
     * false) order as refreshAllServices.
     */
    private Runnable getRefreshServiceRunnable(final String serviceName, final RefreshListener refreshListener) {
        Runnable task = new Runnable() {
            public void run() {
                try{
                    if (refreshListener != null) {
                        refreshListener.onRefreshStarted();
                    }
                    ExternalServiceHandler serviceHandler = createExternalServiceHandler();
                    Service service = serviceHandler.getService(serviceName);
                    updateService(service);
                    if (refreshListener != null) {
                        refreshListener.onRefreshCompleted(true);
                    }
                } catch(IOException ex) {
                    Log.error(TAG_LOG, "Failed to refresh external service from server", ex);
                    if (refreshListener != null) {
                        refreshListener.onRefreshCompleted(false);
                    }
                }
            }
        };
        
        return task;        
    }
    
    /**
     * Asks the server directly without touching the local table. Returns null if the request
     * throws an IOException.
     */
    public Service getRemoteService(String serviceName) {
        Service service;
        try {
            ExternalServiceHandler serviceHandler = createExternalServiceHandler();
            service = serviceHandler.getService(serviceName); 
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to refresh external service from server", ex);
            service = null;
        }
        
        return service;
    }

    /**
     * Merges a service fetched from the server with its cached row and then stores it. The
     * last-used-album fix-up runs only for services that are authorized and have albums. For
     * example, if the cached album id is "A1" and the server also reports "A1", the cached album
     * is reused and no request is made. If the server reports "B2", the album list is fetched and
     * the album with id "B2" replaces the bare one. If no fetched album matches, the server's
     * value is kept.
     */
    public void updateService(Service service) throws IOException {
        
        // To reduce the server load, we use the same lastUsedAlbum previously
        // used by the client (if it still exists!)
        Tuple existingTuple = getServiceTuple(service.getServiceName());
        Service cachedService = null;
        if (existingTuple != null) { 
            cachedService = ExternalServiceUtils.createServiceFromTuple(existingTuple);            
        }
        
        // Unauthorized or album-less services skip all album handling and are saved exactly as
        // received.
        if (service.getIsAuthorized() && service.getHasAlbums()) {
            Album newServiceLUA = service.getLastUsedAlbum();
            Album cachedServiceLUA;
            if (cachedService != null) {
                cachedServiceLUA = cachedService.getLastUsedAlbum();
            } else {
                // No old data, make a server request
                cachedServiceLUA = null;                    
            }
            if (cachedServiceLUA != null && newServiceLUA != null && 
                    newServiceLUA.getId().equals(cachedServiceLUA.getId())) {
                service.setLastUsedAlbum(cachedServiceLUA);
            } else {
                if (newServiceLUA != null) {
                    // We have a last used album field but it doesn't match
                    // the one cached. We must get the server side album data
                    ExternalServiceHandler serviceHandler = createExternalServiceHandler();
                    // This is the only server call in updateService and the only source of its
                    // IOException. A null list leaves the last-used album unchanged.
                    Vector<Album> albums = serviceHandler.getServiceAlbums(service);
                    if (albums != null) {                
                        for(Album album : albums) {
                            // The loop does not stop at the first hit, so if several albums share
                            // the id, the last one wins.
                            if (album.getId().equals(newServiceLUA.getId())) {
                                service.setLastUsedAlbum(album);
                            }
                        }
                    }
                }
            }
        }
        // existingTuple was read before any album work, so an existing row is updated in place
        // under its key rather than duplicated.
        saveToTable(service, existingTuple);
    }
    
    /**
     * Stores the service as given, with no album reconciliation and no server call. It still
     * updates an existing row with the same name or inserts a new one.
     */
    public void saveService(Service service) {
        Tuple existingTuple = getServiceTuple(service.getServiceName());
        saveToTable(service, existingTuple);
    }

    /**
     * Writes the service under the existing row's key when one is given, otherwise inserts a fresh
     * row. Any exception during the write is logged and not rethrown. The save listener, if set,
     * is notified in the finally block, so it is called whether or not the write succeeded.
     */
    private void saveToTable(final Service service, Tuple existingTuple) {
        try{
            servicesTable.open();
            if (existingTuple != null) {
                Tuple tuple = servicesTable.createNewRow(existingTuple.getKey());
                ExternalServiceUtils.populateTupleFromService(tuple, service);
                servicesTable.update(tuple);
            } else {
                Tuple tuple = servicesTable.createNewRow();
                ExternalServiceUtils.populateTupleFromService(tuple, service);
                servicesTable.insert(tuple);
            }
        } catch (Exception ex) {
           Log.error(TAG_LOG, "Failed to update service data", ex);
        } finally {
            try {
                servicesTable.close();
                if (saveServiceListener != null) {
                    // The previous service is rebuilt from the tuple read before the write, so the
                    // listener sees the old values next to the new ones.
                    final Service previous = (existingTuple != null) ? ExternalServiceUtils.createServiceFromTuple(existingTuple) : null;
                    // Notifying on a separate thread keeps a slow listener from holding up the
                    // save. Exceptions thrown by the listener stay on that thread.
                    final Thread notifyingThread = new Thread(new Runnable() {
                        public void run() {
                            saveServiceListener.serviceSaved(service, previous);                            
                        }
                    });
                    notifyingThread.start();
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * This is the same table instance this class opens and closes around each of its own
     * operations.
     */
    public Table getTable() {
        return servicesTable;
    }

    /**
     * Only one listener is kept. Setting a new one replaces the old, and null turns notification
     * off.
     */
    public void setSaveServiceListener(SaveExternalServiceListener saveServiceListener) {
        this.saveServiceListener = saveServiceListener;
    }

    public SaveExternalServiceListener getSaveServiceListener() {
        return saveServiceListener;
    }
}
