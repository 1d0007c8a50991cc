/*
 * Turns a server folder's JSON into a Folder and wraps it as a sync item whose guid is the
 * folder's "id". The constructor must parse before setGuid, since the guid is read from the parsed
 * folder.
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.source.SapiSyncItem;

/**
 * A folder received from the server. The folder is parsed from the folder JSON object
 * ({"id", "parentid", "name", "devicename", "mediatypes", "status", "lastupdate", "type"}).
 */
public class FolderSyncItem extends SapiSyncItem {

    private final Folder folder;

    public FolderSyncItem(String key, String type, char state, String parent,
                          JSONObject json, String serverUrl) throws JSONException {
        super(key, type, state, parent);
        // A missing "name" or "id" makes getString throw, so the constructor fails with
        // JSONException and no item is built.
        folder = parseFolder(json);
        setGuid(folder.getGuid());
    }

    public Folder getFolder() {
        return folder;
    }

    private static Folder parseFolder(JSONObject json) throws JSONException {
        // The local id stays unknown until the folder is stored; only "name" and "id" are
        // required.
        Folder folder = new Folder(Folders.FOLDER_ID_UNKNOWN, json.getString("name"));
        folder.setGuid(json.getString("id"));
        String parentGuid = json.optString("parentid");
        // Optional strings that are null or empty leave the folder's field unset, rather than
        // storing "".
        if (parentGuid != null && parentGuid.length() > 0) {
            folder.setParentGuid(parentGuid);
        }
        String deviceName = json.optString("devicename");
        if (deviceName != null && deviceName.length() > 0) {
            folder.setDeviceName(deviceName);
        }
        JSONArray mediaTypes = json.optJSONArray("mediatypes");
        if (mediaTypes != null) {
            // For example, ["picture","video"] gives a two-element array. An absent key leaves the
            // media types unset.
            String[] types = new String[mediaTypes.length()];
            for (int i = 0; i < types.length; ++i) {
                types[i] = mediaTypes.getString(i);
            }
            folder.setMediaTypes(types);
        }
        String status = json.optString("status");
        if (status != null && status.length() > 0) {
            folder.setStatus(status);
        }
        // has() guards getLong, which would throw on a missing key.
        if (json.has("lastupdate")) {
            folder.setLastUpdate(json.getLong("lastupdate"));
        }
        if (json.has("type")) {
            folder.setType(json.getLong("type"));
        }
        return folder;
    }
}
