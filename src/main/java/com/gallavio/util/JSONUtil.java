/*
 * Maps JSON profile field names to edit-screen Property values through a static lookup table
 * filled once at class load.
 */
package com.gallavio.util;

import com.gallavio.client.controller.EditPersonalInfoController.Property;

import java.util.HashMap;
import java.util.Map;

public class JSONUtil {
    private static final Map<String,Property> stringPropertyMap = new HashMap<String, Property>();

    static {
        stringPropertyMap.put("useremail", Property.EMAIL);
        stringPropertyMap.put("firstname", Property.FIRSTNAME);
        stringPropertyMap.put("lastname", Property.LASTNAME);
        stringPropertyMap.put("phonenumber", Property.PHONENUMBER);
    }

    public static Property getProfilePropertyFromString(String jsonProperty){
        // Matching is exact and case-sensitive, so "UserEmail", null or any unlisted name returns
        // null.
        return stringPropertyMap.get(jsonProperty);
    }
}
