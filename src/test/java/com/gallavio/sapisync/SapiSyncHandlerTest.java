/*
 * Runs SapiSyncHandler against a local SapiTestServer with a Configuration built from two dynamic
 * proxies: Customization answers its default getters from a map keyed by method name, and
 * StringKeyValueStore keeps get and put in a HashMap. After logging in, the test saves picture
 * metadata, uploads content and checks twin detection and the error for an unknown id. It then
 * lists timeline ids and full items, and follows incremental changes for an add, an update and a
 * delete, each read from the anchor of the previous call.
 */
package com.gallavio.sapisync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.StringKeyValueStore;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SapiSyncHandlerTest {

    private SapiTestServer ts;
    private Configuration configuration;

    @Before
    public void setUp() throws Exception {
        ts = new SapiTestServer();
        final Map<String, Object> defaults = new HashMap<String, Object>();
        defaults.put("getServerUriDefault", ts.url());
        defaults.put("getUserDefault", "alice");
        defaults.put("getPasswordDefault", "secret");
        defaults.put("getAuthTypeDefault", 0);
        Customization customization = (Customization) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {Customization.class}, (p, m, a) -> defaults.get(m.getName()));
        final Map<String, String> values = new HashMap<String, String>();
        StringKeyValueStore store = (StringKeyValueStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {StringKeyValueStore.class}, (p, m, a) -> {
                    if (m.getName().equals("get")) {
                        return values.get(a[0]);
                    } else if (m.getName().equals("put")) {
                        values.put((String) a[0], (String) a[1]);
                    }
                    return m.getReturnType() == boolean.class ? false : null;
                });
        // getUserAgent is fixed to "test".
        configuration = new Configuration(customization, store) {
            public String getUserAgent() {
                return "test";
            }
        };
    }

    @After
    public void tearDown() {
        ts.server.stop();
    }

    private static MediaSyncItem picture(String guid) {
        MediaJSONObject mjo = new MediaJSONObject();
        mjo.setName("b.jpg");
        mjo.setSize(7L);
        mjo.setLastModifiedDate(1000L);
        mjo.setMimetype("image/jpeg");
        // With no guid the item has state 'N' and is new; with a guid it has state 'U' and names
        // that server id. Every other field is the same on each call, which makes a second save
        // match the first.
        MediaSyncItem item = new MediaSyncItem("1", "image/jpeg", guid == null ? 'N' : 'U', null, mjo);
        item.setGuid(guid);
        return item;
    }

    @Test
    public void listingChangesAndMetadataSave() throws Exception {
        SapiSyncHandler handler = new SapiSyncHandler(configuration);
        handler.login();
        // One millisecond earlier, so the first changes query includes the item saved right after.
        long start = System.currentTimeMillis() - 1;

        // New item, then its content; saving the same item again gives the same id as a twin
        SapiSyncHandler.SaveMetadataResult saved = handler.saveItemMetadata(picture(null), "picture");
        assertEquals("", saved.status);
        String id = saved.remoteKey;
        // Content goes up through a separate SapiHandler built on the same configuration and
        // credentials provider.
        SapiTestServer.upload(new SapiHandler(configuration, configuration.getCredentialsProvider()), id, "{\"b\":1}");
        SapiSyncHandler.SaveMetadataResult twin = handler.saveItemMetadata(picture(null), "picture");
        assertEquals(id, twin.remoteKey);
        assertEquals("U", twin.status);
        try {
            // No item has id 999 on the test server, so the save fails with code MED-1002.
            handler.saveItemMetadata(picture("999"), "picture");
            fail("save of unknown item accepted");
        } catch (SapiException e) {
            assertEquals("MED-1002", e.getCode());
        }

        SapiSyncHandler.ItemsIdsSet ids = handler.getTimelineItemsIds("media", "picture", "omh");
        assertTrue(ids.ids.contains(id));
        SapiSyncHandler.FullSet set = handler.getItems(new JSONArray().put(id), new JSONArray().put("url"), "omh");
        assertEquals(id, set.items.getJSONObject(0).getString("id"));
        // The FullSet carries the server URL, which must equal the test server's base URL.
        assertEquals(ts.server.getBaseUrl(), set.serverUrl);

        SapiSyncHandler.ChangesSet changes = handler.getIncrementalChanges(start, "picture", "omh", false);
        assertEquals(id, changes.added.getString(0));
        long anchor = changes.timeStamp;
        // Waiting 5 ms gives the next change a time later than the anchor just taken.
        Thread.sleep(5);
        handler.saveItemMetadata(picture(id), "picture");
        changes = handler.getIncrementalChanges(anchor, "picture", "omh", false);
        // Saving with the existing id shows up as an update, not an addition.
        assertEquals(0, changes.added.length());
        assertEquals(id, changes.updated.getString(0));
        anchor = changes.timeStamp;
        Thread.sleep(5);
        Vector<String> gone = new Vector<String>();
        gone.add(id);
        // The deleted id is reported under deleted in the next changes read from the anchor.
        handler.deleteItems(gone, "picture", "pictures");
        changes = handler.getIncrementalChanges(anchor, "picture", "omh", false);
        assertEquals(id, changes.deleted.getString(0));
    }
}
