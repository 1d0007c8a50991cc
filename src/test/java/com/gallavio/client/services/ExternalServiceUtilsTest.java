/*
 * Checks that a service parsed from server JSON keeps hasprivacy true when no privacy types are
 * listed.
 */
package com.gallavio.client.services;

import static org.junit.Assert.assertTrue;

import com.gallavio.org.json.me.JSONObject;

import org.junit.Test;

/**
 * A service as the server describes it.
 */
public class ExternalServiceUtilsTest {

    @Test
    public void aServiceWithPrivacyButNoListedPrivacyTypesKeepsItsPrivacy() throws Exception {
        // The JSON holds only servicename and hasprivacy, with no privacy-type list.
        Service service = ExternalServiceUtils.createServiceFromJSON(
                new JSONObject("{\"servicename\":\"photos\",\"hasprivacy\":true}"));

        assertTrue(service.getHasPrivacy());
    }
}
