/*
 * Wraps a system information JSON object and reads two things from it on demand: the set of login
 * field names under logininfo.loginfields, and the server's API version with any trailing dash
 * suffix removed. A null object is accepted and yields an empty set and the unknown version
 * marker.
 */
package com.gallavio.client.configuration;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.StringUtil;

import java.util.Collection;
import java.util.HashSet;

/**
 * A Model Object that describes the system information JSON returned in calls
 * to the SAPI system/information endpoint.
 */
public class SystemInformationModel {
    
    private static final String LOGININFO = "logininfo";
    private static final String LOGINFIELDS = "loginfields";

    public static final String SAPI_VERSION_UNKNOWN = "SAPI_VERSION_UNKNOWN";

    private JSONObject jsonObject = null;


    private SystemInformationModel(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
    
    public static SystemInformationModel fromJSON(JSONObject jsonObject) {
        return new SystemInformationModel(jsonObject);
    }
    
    /**
     * Returns a HashSet, so duplicate names collapse and order is lost; a missing level anywhere
     * in the JSON gives an empty set rather than null.
     */
    public Collection<String> getLoginFields() {
        Collection<String> fields = new HashSet<String>();
        
        if (jsonObject != null) {
            JSONObject loginInfo = jsonObject.optJSONObject(LOGININFO);
            if (loginInfo != null) {

                JSONArray loginFields = loginInfo.optJSONArray(LOGINFIELDS);
                if (loginFields != null) {

                    for (int i = 0; i < loginFields.length(); i++) {
                        fields.add(loginFields.optString(i));
                    }
                }
            }
        }
        return fields;
    }

    public String getSapiVersion() {
        String version = SAPI_VERSION_UNKNOWN;
        if (jsonObject != null) {
            version = jsonObject.optString("sapiversion");
            if (StringUtil.isNullOrEmpty(version)) {
                version = SAPI_VERSION_UNKNOWN;
            } else {
                // drop the suffix after the last dash
                int dash = version.lastIndexOf("-");
                // The cut is at the last dash only: "2.1-build7" becomes "2.1", "1-2-3" becomes
                // "1-2", and a version with no dash is returned unchanged.
                if (dash >= 0) {
                    version = version.substring(0, dash);
                }
            }
        }
        return version;
    }
}
