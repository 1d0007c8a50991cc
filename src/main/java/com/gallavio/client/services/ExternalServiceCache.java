/*
 * Keeps an in-memory Vector of Service objects mirroring the rows of a platform storage table,
 * rebuilt from the table on construction and on each reload. load opens the table, turns each
 * Tuple into a Service via createServiceFromTuple, and closes table and result set; reset empties
 * both the Vector and the table. Every access to the Vector field inside this class goes through
 * servicesCacheLock, but getCachedServices hands back the held Vector itself, so a later reset
 * clears what callers hold while a reload swaps in a new Vector. Columns are read by name through
 * SERVICE_COL_NAMES, whose positions SERVICE_COL_TYPES must match.
 */
package com.gallavio.client.services;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

@Deprecated
public class ExternalServiceCache {

    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    /**
     * Evaluates to 1001, one above the generic code.
     */
    public static final int ERROR_CODE_NETWORK = ERROR_CODE_GENERIC + 1;

    /**
     * Separator placed between list items stored inside a single string column; splitValues cuts
     * on it.
     */
    private static final char SEP = 31;

    private static final String TAG_LOG = ExternalServiceCache.class.getSimpleName();

    // Available Services Database columns
    public static final String SERVICE_ID = "_id";
    public static final String SERVICE_NAME = "name";
    public static final String SERVICE_DISPLAY_NAME = "display_name";
    public static final String SERVICE_ACCOUNT_NAME = "account_name";
    public static final String SERVICE_ICON_PATH = "icon";
    public static final String SERVICE_AUTH_TYPE = "authType";
    public static final String SERVICE_LAST_USED_ALBUM_ID = "last_used_album_id";
    public static final String SERVICE_LAST_USED_ALBUM_NAME = "last_used_album_name";
    public static final String SERVICE_HAS_ALBUMS = "has_albums";
    public static final String SERVICE_HAS_PRIVACY = "has_privacy";
    public static final String SERVICE_SUPPORTS_RECIPIENTS = "supports_recipients";
    public static final String SERVICE_AUTHORIZED = "authorized";
    public static final String SERVICE_ITEM_ATTRIBUTES = "item_attributes";
    public static final String SERVICE_SOURCES = "item_sources";
    public static final String SERVICE_API_KEY = "api_key";
    public static final String SERVICE_AUTH_URL = "authUrl";
    public static final String SERVICE_LAST_USED_ALBUM_PRIVACY = "last_used_album_privacy";
    public static final String SERVICE_ITEM_PRIVACY_TYPES = "item_privacy_types";
    public static final String SERVICE_LAST_USED_ITEM_PRIVACY_TYPE = "last_used_item_privacy_type";

    /**
     * Positions pair with SERVICE_COL_TYPES, e.g. has_albums at index 10 lines up with type 1
     * (long), so a new column needs an entry at the same position in both arrays.
     */
    private static final String[] SERVICE_COL_NAMES = new String [] { SERVICE_ID,  SERVICE_NAME, SERVICE_DISPLAY_NAME,
        SERVICE_ACCOUNT_NAME, SERVICE_ICON_PATH, SERVICE_AUTH_URL, SERVICE_AUTH_TYPE,
        SERVICE_LAST_USED_ALBUM_ID, SERVICE_LAST_USED_ALBUM_NAME, SERVICE_LAST_USED_ALBUM_PRIVACY,
        SERVICE_HAS_ALBUMS, SERVICE_HAS_PRIVACY,
        SERVICE_SUPPORTS_RECIPIENTS,SERVICE_AUTHORIZED,
        SERVICE_ITEM_ATTRIBUTES, SERVICE_ITEM_PRIVACY_TYPES, SERVICE_LAST_USED_ITEM_PRIVACY_TYPE,
        SERVICE_SOURCES, SERVICE_API_KEY};

    // Column types: 1 for long columns, 0 for string columns
    private static final int[] SERVICE_COL_TYPES = new int [] {1, 0, 0,
        0, 0, 0, 0, 0, 0,
        0, 1, 1, 1, 1, 0, 0,
        0, 0, 0};
    private Table servicesTable;

    private static final long REFRESH_DELAY_DEFAULT = 10 * 1000; // 10 seconds

    private Vector<Service> servicesCache;
    private final Object servicesCacheLock = new Object();

    public ExternalServiceCache() {
        // The cache is loaded before the constructor returns, so getCachedServices is non-null
        // afterwards unless opening the table threw.
        servicesTable = PlatformFactory.createTable("external_services3", SERVICE_COL_NAMES, SERVICE_COL_TYPES, 0, true);

        load();
    }


    private void load() {
        QueryResult servicesResults = null;        
        synchronized (servicesCacheLock) {
            try {
                // If open throws, servicesCache keeps its previous value (null on the first load);
                // past it, a fresh Vector replaces the old one, so a later query failure leaves
                // the cache empty or partly filled.
                servicesTable.open();

                servicesCache = new Vector<Service>();
                servicesResults = servicesTable.query();
                if (servicesResults != null) {
                    while (servicesResults.hasMoreElements()) {
                        Tuple c = servicesResults.nextElement();
                        Service service = createServiceFromTuple(c);
                        servicesCache.add(service);
                    }
                }

            } catch (IOException io) {
                Log.error(TAG_LOG, "Failed to load services cache", io);
            } finally {
                // Closing errors are ignored, and the table is closed even when the query failed.
                try{
                    servicesTable.close();
                } catch (Exception e) {
                    // ok
                }
                if (servicesResults != null) {
                    try{
                        servicesResults.close();
                    } catch (Exception e) {
                        // ok
                    }
                }
            }
        }
    }

    public void reset() {
        synchronized (servicesCacheLock) {
            // Clears the existing Vector in place rather than replacing it, so references already
            // obtained from getCachedServices become empty too; the table itself is reset next.
            if (servicesCache != null) {
                servicesCache.clear();
            }
            try {
                servicesTable.open();
                servicesTable.reset();
            } catch (IOException io) {
                Log.error(TAG_LOG, "Failed to load services cache", io);
            } finally {
                try{
                    servicesTable.close();
                } catch (Exception e) {
                    // ok
                }
            }
        }
    }

    public Table getTable() {
        return servicesTable;
    }


    /**
     * Returns the held Vector, not a copy; the lock guards only reading the field, not the
     * caller's later iteration.
     */
    public Vector<Service> getCachedServices() {
        synchronized (servicesCacheLock) {
            return servicesCache;
        }
    }

    /**
     * Rebuilds from the table, assigning a new Vector instead of mutating the old one.
     */
    public void reload() {
        load();
    }

    /**
     * Linear search returning the first service whose name equals the argument, or null when none
     * matches or nothing was loaded; calling getCachedServices inside the block re-enters the same
     * lock, which Java monitors allow.
     */
    public Service getCachedService(String name) {
        synchronized (servicesCacheLock) {
            if (getCachedServices() != null) {
                for (Service s : getCachedServices()) {
                    if (s.getServiceName().equals(name)) {
                        return s;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Every service gets an Album, even when all three album columns are undefined, in which case
     * its fields are null.
     */
    private Service createServiceFromTuple(Tuple tuple) {
        Service service = new Service();
        service.setServiceName(readStringField(tuple, SERVICE_NAME));
        service.setDisplayName(readStringField(tuple, SERVICE_DISPLAY_NAME));
        service.setAccountName(readStringField(tuple, SERVICE_ACCOUNT_NAME));
        service.setAuthUrl(readStringField(tuple, SERVICE_AUTH_URL));
        service.setAuthType(readStringField(tuple, SERVICE_AUTH_TYPE));
        
        service.setApikey(readStringField(tuple, SERVICE_API_KEY));
        
        Album lastUsedAlbum = new Album(readStringField(tuple, SERVICE_LAST_USED_ALBUM_ID),
                readStringField(tuple, SERVICE_LAST_USED_ALBUM_NAME),
                readStringField(tuple, SERVICE_LAST_USED_ALBUM_PRIVACY));
        service.setLastUsedAlbum(lastUsedAlbum);
        service.setLastUsedItemPrivacyType(readStringField(tuple, SERVICE_LAST_USED_ITEM_PRIVACY_TYPE));

        // A flag is true only when the stored long is exactly 1; an undefined column defaults to
        // 0, and a value such as 2 also reads as false.
        service.setHasAlbums(readLongField(tuple, SERVICE_HAS_ALBUMS, 0) == 1);
        service.setHasPrivacy(readLongField(tuple, SERVICE_HAS_PRIVACY, 0) == 1);
        service.setSupportsRecipients(readLongField(tuple, SERVICE_SUPPORTS_RECIPIENTS, 0) == 1);
        service.setIsAuthorized(readLongField(tuple, SERVICE_AUTHORIZED, 0) == 1);

        // An undefined list column gives null rather than an empty Vector.
        Vector attributes = splitValues(readStringField(tuple, SERVICE_ITEM_ATTRIBUTES));
        service.setSupportedItemAttributes(attributes);
        Vector sources = splitValues(readStringField(tuple, SERVICE_SOURCES));
        service.setSupportedSources(sources);
        Vector privacies = splitValues(readStringField(tuple, SERVICE_ITEM_PRIVACY_TYPES));
        service.setItemPrivacyTypes(privacies);

        return service;
    }

    /**
     * An undefined column returns null without calling getStringField.
     */
    private String readStringField(Tuple tuple, String fieldName) {
        String fieldValue = null;
        int colIndex = servicesTable.getColIndexOrThrow(fieldName);
        if (!tuple.isUndefined(colIndex)) {
            fieldValue = tuple.getStringField(colIndex);
        }
        return fieldValue;
    }

    /**
     * defaultValue is returned when the column is undefined.
     */
    private long readLongField(Tuple tuple, String fieldName, long defaultValue) {
        long fieldValue = defaultValue;
        int colIndex = servicesTable.getColIndexOrThrow(fieldName);
        if (!tuple.isUndefined(colIndex)) {
            fieldValue = tuple.getLongField(colIndex);
        }
        return fieldValue;
    }

    /**
     * Null input returns null; any other string, even an empty one, is passed to StringUtil.split
     * and each piece is copied in order into a new Vector, unlike the ExternalServiceUtils
     * version, which returns null for an empty string.
     */
    public static Vector splitValues(String values) {
        Vector<String> out = null;
        if (values != null) {
            String [] strings = StringUtil.split(values, String.valueOf(SEP));
            out = new Vector<String>();
            for (int i = 0; i < strings.length; ++i) {
                out.addElement(strings[i]);
            }
        }
        return out;
    }
}
