/*
 * Converts Service objects to and from two forms: a JSON object parsed by createServiceFromJSON,
 * and a storage Tuple read by createServiceFromTuple and written by populateTupleFromService.
 * Tuple columns are looked up by name, using ExternalServiceCache's constants plus literal names
 * for the extra columns, so the tuple's table must define all of them. List-valued fields are
 * stored as one string joined with SEP and split back on read, and booleans as 1L or 0L. The other
 * helpers decide per-service features from the service name, where only "facebook" is treated
 * specially, and look up attribute names in maps.
 */
package com.gallavio.client.services;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Utility class that needs to be used to retrieve some parameters from the
 * Service object
 *
 */
public class ExternalServiceUtils {

    /**
     * Has the same value as the separator in ExternalServiceCache; both split the same stored list
     * columns, so the two have to agree.
     */
    private static final char SEP = 31;

    /**
     * Keys accepted by getSAPINamesFromAttributes.
     */
    private static String[] names = {"title"};

    /**
     * Exact, case-sensitive match; a null name gives false because the literal is the receiver.
     */
    public static boolean isFacebook(String serviceName) {
        return "facebook".equals(serviceName);
    }

    /**
     * String fields use optString, so a missing key yields an empty string rather than null; other
     * fields are set only when their key is present, otherwise the new Service keeps its own
     * values. A present key of the wrong type, e.g. "hasalbums": "yes", makes the get call throw
     * JSONException out to the caller.
     */
    public static Service createServiceFromJSON(JSONObject json) throws JSONException {
        Service service = new Service();
        service.setServiceName(json.optString("servicename"));
        service.setDisplayName(json.optString("displayname"));
        service.setAccountName(json.optString("accountname"));
        service.setAuthUrl(json.optString("authurl"));
        service.setAuthType(json.optString("authtype"));
        service.setLastUsedItemPrivacyType(json.optString("lastuseditemprivacy"));
        service.setApikey(json.optString("apikey"));

        // JSON supplies only the album id; name and privacy stay null.
        if (json.has("lastusedalbum")) {
            Album lastUsedAlbum = new Album(json.getString("lastusedalbum"), null, null);
            service.setLastUsedAlbum(lastUsedAlbum);
        }

        if (json.has("hasalbums")) {
            service.setHasAlbums(json.getBoolean("hasalbums"));
        }

       if (json.has("hasprivacy")) {
           service.setHasPrivacy(json.getBoolean("hasprivacy"));
       }

        if (json.has("supportrecipients")) {
            service.setSupportsRecipients(json.getBoolean("supportrecipients"));
        }

        if (json.has("authorized")) {
            service.setIsAuthorized(json.getBoolean("authorized"));
        }

        // Array entries are appended one by one, in array order, through the add methods.
        if (json.has("itemattributes")) {
            JSONArray itemAttrs = json.getJSONArray("itemattributes");
            for (int i = 0; i < itemAttrs.length(); i++) {
                service.addSupportedItemAttribute(itemAttrs.getString(i));
            }
        }
        if (json.has("sources")) {
            JSONArray sources = json.getJSONArray("sources");
            for (int i = 0; i < sources.length(); i++) {
                 service.addSupportedSource(sources.getString(i));
            }
        }
        if (json.has("enabledimportsources")) {
            JSONArray importSources = json.getJSONArray("enabledimportsources");
            for (int i = 0; i < importSources.length(); i++) {
                 service.addImportedSource(importSources.getString(i));
            }
        }
        if (json.has("itemprivacy")) {
            JSONArray privacys = json.getJSONArray("itemprivacy");
            for (int i = 0; i < privacys.length(); i++) {
                 service.addItemPrivacyType(privacys.getString(i));
            }
        }
        // exportmultiple and connectionerror follow the same present-only rule as the other flags.
        if (json.has("exportmultiple")) {
            boolean value = json.getBoolean("exportmultiple");
            service.setSupportExportMultiple(value);
        }
        if (json.has("connectionerror")) {
            boolean value = json.getBoolean("connectionerror");
            service.setHasConnectionError(value);
        }
        // Set unconditionally: an absent key leaves the import status as an empty string.
        String importStatus = json.optString("importstatus");
        service.setImportStatus(importStatus);

        if (json.has("albumattributes")) {
            JSONArray albumAttributesData = json.getJSONArray("albumattributes");
            for (int i = 0; i < albumAttributesData.length(); i++) {
                 service.addAlbumAttributes(albumAttributesData.getString(i));
            }
        }

        if (json.has("albumprivacy")) {
            JSONArray albumPrivacyAttributesData = json.getJSONArray("albumprivacy");
            for (int i = 0; i < albumPrivacyAttributesData.length(); i++) {
                 service.addAlbumPrivacy(albumPrivacyAttributesData.getString(i));
            }
        }

        return service;
    }

    /**
     * Mirrors ExternalServiceCache.createServiceFromTuple but also reads export-multiple,
     * connection-error, import-status, import-source and album list columns by literal name,
     * looking indexes up on the tuple itself, so the tuple's table must contain those columns.
     */
    public static Service createServiceFromTuple(Tuple tuple) {
        Service service = new Service();
        service.setServiceName(readStringField(tuple, ExternalServiceCache.SERVICE_NAME));
        service.setDisplayName(readStringField(tuple, ExternalServiceCache.SERVICE_DISPLAY_NAME));
        service.setAccountName(readStringField(tuple, ExternalServiceCache.SERVICE_ACCOUNT_NAME));
        service.setAuthUrl(readStringField(tuple, ExternalServiceCache.SERVICE_AUTH_URL));
        service.setAuthType(readStringField(tuple, ExternalServiceCache.SERVICE_AUTH_TYPE));
        
        service.setApikey(readStringField(tuple, ExternalServiceCache.SERVICE_API_KEY));
        
        // An Album is always built, so a row written with no album (three empty strings, see
        // populateTupleFromService) reads back as Album("", "", "") rather than null.
        Album lastUsedAlbum = new Album(readStringField(tuple, ExternalServiceCache.SERVICE_LAST_USED_ALBUM_ID),
                readStringField(tuple, ExternalServiceCache.SERVICE_LAST_USED_ALBUM_NAME),
                readStringField(tuple, ExternalServiceCache.SERVICE_LAST_USED_ALBUM_PRIVACY));
        service.setLastUsedAlbum(lastUsedAlbum);
        service.setLastUsedItemPrivacyType(readStringField(tuple, ExternalServiceCache.SERVICE_LAST_USED_ITEM_PRIVACY_TYPE));

        // readBooleanField treats only 1 as true, matching the 1L/0L written by
        // populateTupleFromService; undefined columns read as false.
        service.setHasAlbums(readBooleanField(tuple, ExternalServiceCache.SERVICE_HAS_ALBUMS));
        service.setHasPrivacy(readBooleanField(tuple, ExternalServiceCache.SERVICE_HAS_PRIVACY));
        service.setSupportsRecipients(readBooleanField(tuple, ExternalServiceCache.SERVICE_SUPPORTS_RECIPIENTS));
        service.setSupportExportMultiple(readBooleanField(tuple, "supports_export_multiple"));
        service.setIsAuthorized(readBooleanField(tuple, ExternalServiceCache.SERVICE_AUTHORIZED));
        service.setHasConnectionError(readBooleanField(tuple, "connection_error"));

        String importStatus = readStringField(tuple, "import_status");
        service.setImportStatus(importStatus);

        // An empty or undefined list column yields null, not an empty Vector.
        Vector<String> attributes = splitValues(readStringField(tuple, ExternalServiceCache.SERVICE_ITEM_ATTRIBUTES));
        service.setSupportedItemAttributes(attributes);
        Vector<String> sources = splitValues(readStringField(tuple, ExternalServiceCache.SERVICE_SOURCES));
        service.setSupportedSources(sources);
        Vector<String> importSources = splitValues(readStringField(tuple, "import_sources"));
        service.setImportedSources(importSources);
        Vector<String> privacies = splitValues(readStringField(tuple, ExternalServiceCache.SERVICE_ITEM_PRIVACY_TYPES));
        service.setItemPrivacyTypes(privacies);

        Vector<String> albumPrivacies = splitValues(readStringField(tuple, "album_privacy"));
        service.setAlbumPrivacy(albumPrivacies);

        Vector<String> albumAttributes = splitValues(readStringField(tuple, "album_attributes"));
        service.setAlbumAttributes(albumAttributes);

        return service;
    }

    /**
     * Writes the service's fields into the tuple by column name; the _id and icon columns are not
     * touched, so they keep whatever the tuple already held.
     */
    public static void populateTupleFromService(Tuple tuple, Service service) {
        tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_NAME), service.getServiceName());
        tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_DISPLAY_NAME), service.getDisplayName());
        tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_ACCOUNT_NAME), service.getAccountName());
        tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_AUTH_URL), service.getAuthUrl());
        tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_AUTH_TYPE), service.getAuthType());
        
        tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_API_KEY), service.getApikey());
        
        Album lastUsedAlbum = service.getLastUsedAlbum();
        // With no album, all three album columns get empty strings rather than being left as they
        // were.
        if (lastUsedAlbum != null) {
            tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_LAST_USED_ALBUM_ID), service.getLastUsedAlbum().getId());
            tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_LAST_USED_ALBUM_NAME), service.getLastUsedAlbum().getName());
            tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_LAST_USED_ALBUM_PRIVACY), service.getLastUsedAlbum().getPrivacy());
        } else {
            tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_LAST_USED_ALBUM_ID), "");
            tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_LAST_USED_ALBUM_NAME), "");
            tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_LAST_USED_ALBUM_PRIVACY), "");
        }
        tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_LAST_USED_ITEM_PRIVACY_TYPE), service.getLastUsedItemPrivacyType());
        
        // Booleans become 1L or 0L so that readBooleanField can map them back.
        tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_HAS_ALBUMS), service.getHasAlbums() ? 1L : 0L);
        tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_HAS_PRIVACY), service.getHasPrivacy() ? 1L : 0L);
        tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_SUPPORTS_RECIPIENTS), service.getSupportsRecipients() ? 1L : 0L);
        tuple.setField(tuple.getColIndexOrThrow("supports_export_multiple"), service.getSupportExportMultiple() ? 1L : 0L);
        tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_AUTHORIZED), service.getIsAuthorized() ? 1L : 0L);
        tuple.setField(tuple.getColIndexOrThrow("connection_error"), service.getHasConnectionError() ? 1L : 0L);

        tuple.setField(tuple.getColIndexOrThrow("import_status"), service.getImportStatus());

        // Each list is joined with SEP; a null or empty list becomes "", which splitValues reads
        // back as null, so an empty list does not come back as empty after a round trip.
        String joined = joinValues(service.getSupportedItemAttributes());
        tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_ITEM_ATTRIBUTES), joined);
        joined = joinValues(service.getSupportedSources());
        tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_SOURCES), joined);
        joined = joinValues(service.getImportedSources());
        tuple.setField(tuple.getColIndexOrThrow("import_sources"), joined);
        joined = joinValues(service.getItemPrivacyTypes());
        tuple.setField(tuple.getColIndexOrThrow(ExternalServiceCache.SERVICE_ITEM_PRIVACY_TYPES), joined);

        joined = joinValues(service.getAlbumPrivacy());
        tuple.setField(tuple.getColIndexOrThrow("album_privacy"), joined);

        joined = joinValues(service.getAlbumAttributes());
        tuple.setField(tuple.getColIndexOrThrow("album_attributes"), joined);
    }

    /**
     * Returns null for an undefined column.
     */
    private static String readStringField(Tuple tuple, String fieldName) {
        String fieldValue = null;
        int colIndex = tuple.getColIndexOrThrow(fieldName);
        if (!tuple.isUndefined(colIndex)) {
            fieldValue = tuple.getStringField(colIndex);
        }
        return fieldValue;
    }

    /**
     * Anything other than a defined value of exactly 1 gives false, e.g. 0, 2 or undefined.
     */
    private static boolean readBooleanField(Tuple tuple, String fieldName) {
        boolean fieldValue = false;
        int colIndex = tuple.getColIndexOrThrow(fieldName);
        if (!tuple.isUndefined(colIndex)) {
            long fieldL = tuple.getLongField(colIndex);
            if (fieldL == 1) {
                fieldValue = true;
            }
        }
        return fieldValue;
    }


    /**
     * Example: [a, b, c] becomes a, SEP, b, SEP, c, with no separator before the first or after
     * the last item; null or empty gives "".
     */
    private static String joinValues(Vector<String> values) {
        String out = "";
        if (values != null && !values.isEmpty()) {
            StringBuffer buff = new StringBuffer();
            for (int i = 0; i < values.size(); ++i) {
                if (i > 0) {
                    buff.append(SEP);
                }
                buff.append(values.get(i));
            }
            out = buff.toString();
        }
        return out;
    }

    /**
     * Null and empty input both return null; otherwise each piece from StringUtil.split is copied
     * in order into a new Vector.
     */
    private static Vector<String> splitValues(String values) {
        Vector<String> out = null;
        if (values != null && !values.isEmpty()) {
            String [] strings = StringUtil.split(values, String.valueOf(SEP));
            out = new Vector<String>();
            for (int i = 0; i < strings.length; ++i) {
                out.addElement(strings[i]);
            }
        }
        return out;
    }

    /**
     * True only for "facebook"; a null service name makes the String switch throw
     * NullPointerException.
     */
    public static boolean isAlbumCreationPossible(Service service) {
        boolean result = false;
        switch (service.getServiceName()) {
            case "facebook":
                result = true;
                break;
        }
        return result;
    }

    /**
     * @param service
     * @return Return hashmap with key -> value
     * key: name of attribute (title - it's only one for now without counting description which is a prerequisite)
     * value: boolean -> false stands for optional attribute, true - mandatory attribute
     *
     */
    public static HashMap<String, Boolean> getImportantFieldsFromService(Service service) {
        // Only "facebook" gets an entry (title mapped to true, i.e. mandatory); every other
        // service gets an empty map.
        HashMap<String, Boolean> attributes = new HashMap<String, Boolean>();
        switch (service.getServiceName()) {
            case "facebook":
                attributes.put("title", true);
                break;
        }
        return attributes;
    }

    /**
     * Specifies if the given attribute is required
     * @param attributes
     * @param attribute
     * @return true if the attribute is present in the given map
     */
    public static boolean isFieldRequired(HashMap<String, Boolean> attributes, String attribute) {
        // Only the presence of a non-null value is checked, not whether it is true or false, so an
        // optional attribute mapped to false also returns true; a null or empty map returns false.
        if (attributes != null && !attributes.isEmpty()) {
            if (attributes.get(attribute) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converting attribute type to SAPI attribute type (f.e. title, description)
     *
     * @param attributes
     *
     * @return proper SAPI attribute or null
     */
    public static String getSAPINamesFromAttributes(HashMap<String, String> attributes) {
        // Returns the value of the first entry whose key is listed in names; with names holding
        // only "title", at most one entry can match, so HashMap's unspecified order does not
        // change the result. No match returns null.
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            if (Arrays.asList(names).contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null; //default value
    }
}
