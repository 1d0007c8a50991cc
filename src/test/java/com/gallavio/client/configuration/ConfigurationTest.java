/*
 * Checks that Configuration writes its settings to a SQLite key-value store and that a new
 * instance reads them back. It also checks that some setters and save(plugin) announce changes on
 * the shared bus. Every instance is built over a proxy Customization and the same store file, then
 * loaded. Because both instances in a test share that file, the reloaded one sees what the first
 * saved, provided save was called first.
 */
package com.gallavio.client.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.platform.storage.StringKeyValueSQLiteStore;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /** A customization giving the server default and zero/false/null for everything else. */
    private static Customization customization() {
        // Each method not matched by name gets the zero of its primitive return type, since a null
        // returned for a primitive would throw when the proxy call unboxes it.
        return (Customization) Proxy.newProxyInstance(Customization.class.getClassLoader(),
                new Class[]{Customization.class}, (proxy, m, args) -> {
                    if (m.getName().equals("getServerUriDefault")) return "http://127.0.0.1:1/sapi";
                    if (m.getName().equals("getBandwidthSaverStatus")) return 1;
                    Class<?> t = m.getReturnType();
                    if (t == int.class) return 0;
                    if (t == long.class) return 0L;
                    if (t == boolean.class) return false;
                    return null;
                });
    }

    private static Configuration newConfiguration() {
        Configuration c = new Configuration(customization(),
                new StringKeyValueSQLiteStore(RuntimeEnvironment.getApplication(), "conf.db", "config")) {
            public String getUserAgent() {
                return "test";
            }
        };
        // load runs before the instance is handed out, so getters give stored values or the
        // customization defaults.
        c.load();
        return c;
    }

    @Test
    public void settingsAreSavedAndLoadedBack() {
        Configuration c = newConfiguration();
        // Before any setter runs, the server URI and bandwidth saver value come from the proxy, a
        // credentials check is pending and the SAPI version is unknown.
        assertEquals("http://127.0.0.1:1/sapi", c.getSyncUrl());
        assertEquals(1, c.getBandwidthSaverStatus());
        assertTrue(c.getCredentialsCheckPending());
        assertEquals(Configuration.SAPI_VERSION_UNKNOWN, c.getSapiVersion());

        c.setSyncUrl("http://127.0.0.1:2/sapi");
        c.setUsername("ann");
        c.setBandwidthSaverStatus(2);
        c.setCredentialsCheckPending(false);
        c.setLastItemModificationDate(1234L);
        c.setUserPicture(new byte[]{0, -1, 17});
        // An int key saved through the same store: loadIntKey gives back 159 here, and the default
        // 128 for a key that was never saved.
        c.saveIntKey("SOURCE_STATUS-16", 159);
        c.setEmail(null);
        // The device id is read before save so the reload can show it is kept rather than made
        // anew.
        String deviceId = c.getDeviceId();
        c.save();

        // Same store file, so this instance loads what c saved.
        Configuration reloaded = newConfiguration();
        assertEquals("http://127.0.0.1:2/sapi", reloaded.getSyncUrl());
        assertEquals("ann", reloaded.getUsername());
        assertEquals(2, reloaded.getBandwidthSaverStatus());
        assertFalse(reloaded.getCredentialsCheckPending());
        assertEquals(1234L, reloaded.getLastItemModificationDate());
        assertArrayEquals(new byte[]{0, -1, 17}, reloaded.getUserPicture());
        assertEquals(159, reloaded.loadIntKey("SOURCE_STATUS-16", 128));
        assertEquals(128, reloaded.loadIntKey("SOURCE_STATUS-1", 128));
        assertNull(reloaded.getEmail());
        assertEquals(deviceId, reloaded.getDeviceId());

        // Updating credentials through the provider also changes the username the configuration
        // reports.
        reloaded.getCredentialsProvider().updateBasicCredentials(
                new com.gallavio.sync.BasicCredentials("bob", "secret", null));
        assertEquals("bob", reloaded.getUsername());
        assertEquals("secret", reloaded.getCredentialsProvider().getBasicCredentials().getPassword());
    }

    @Test
    public void changesOfAccountRoamingAndPluginsAreSentOnTheBus() {
        // The handler declines a separate thread, and the asserts read the list with no wait, so
        // they rely on delivery on the sending thread.
        final List<Configuration.ConfigurationChangeMessage> received =
                new ArrayList<Configuration.ConfigurationChangeMessage>();
        BusMessageHandler handler = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                received.add((Configuration.ConfigurationChangeMessage) message);
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        };
        // The bus is a process-wide singleton, so the handler is removed in finally to keep it
        // from other tests' messages.
        Bus.getInstance().registerMessageHandler(Configuration.ConfigurationChangeMessage.class, handler);
        try {
            Configuration c = newConfiguration();
            // Four change calls, one of them repeating the same user id, are expected to give
            // three messages.
            c.setUserId("u1");
            c.setUserId("u1");
            c.setRoamingSaverStatus(2);
            // A proxy whose methods all return null is enough here; the last message must carry
            // this same instance.
            RefreshablePlugin plugin = (RefreshablePlugin) Proxy.newProxyInstance(
                    RefreshablePlugin.class.getClassLoader(), new Class[]{RefreshablePlugin.class},
                    (proxy, m, args) -> null);
            c.save(plugin);

            assertEquals(3, received.size());
            assertEquals(0, received.get(0).getType());
            assertEquals(5, received.get(1).getType());
            assertEquals(4, received.get(2).getType());
            assertSame(plugin, received.get(2).getPlugin());
        } finally {
            Bus.getInstance().unregisterMessageHandler(Configuration.ConfigurationChangeMessage.class, handler);
        }
    }
}
