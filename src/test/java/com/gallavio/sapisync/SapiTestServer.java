package com.gallavio.sapisync;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.net.OkHttpConnectionAdapter;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.ConnectionManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import stubs.server.SapiServer;

/**
 * Test support: the stand-in server on a free loopback port with user alice/secret, plain
 * OkHttp connections, and an item whose content is uploaded.
 */
public class SapiTestServer {

    public final SapiServer server;

    public SapiTestServer() throws Exception {
        File dir = Files.createTempDirectory("sapi").toFile();
        // Port 0 lets the server take any free port.
        server = SapiServer.start(0, dir);
        server.addUser("alice", "secret");
        // Every connection made through ConnectionManager is now a plain OkHttp adapter.
        ConnectionManager.getInstance().setHttpConnectionFactory(() -> new OkHttpConnectionAdapter(null));
        // Clears any session cookie left by the login of an earlier test.
        dropSession();
    }

    public String url() {
        // The sync service lives under /sync below the server root.
        return server.getBaseUrl() + "/sync";
    }

    /** Forgets the session cookie, as after a restart of the app. */
    public static void dropSession() {
        new OkHttpConnectionAdapter(null).resetCookies();
    }

    /**
     * Basic credentials only; updateBasicCredentials ignores refreshes, so user and password never
     * change.
     */
    public static CredentialsProvider credentials(final String user, final String password) {
        return new CredentialsProvider() {
            public boolean isBasicCredentials() { return true; }
            public boolean isOAuth2Credentials() { return false; }
            public int getCredType() { return CRED_TYPE_BASIC; }
            public BasicCredentials getBasicCredentials() { return new BasicCredentials(user, password, null); }
            public void updateBasicCredentials(BasicCredentials c) { }
        };
    }

    /** Uploads content (a JSON text) as the bytes of picture id. */
    public static void upload(SapiHandler sapi, String id, String content) throws Exception {
        Vector<String> params = new Vector<String>();
        params.add("id=" + id);
        // The JSON text of this body is the content the server stores
        sapi.query("upload/picture", "save", params, null, new JSONObject(content), "POST");
    }

    /** Saves a picture named name and uploads content as its bytes; returns the item JSON. */
    public JSONObject addPicture(SapiHandler sapi, String name, String content) throws Exception {
        JSONObject meta = new JSONObject();
        meta.put("name", name);
        // length() counts chars, which matches the uploaded bytes only for single-byte text.
        meta.put("size", (long) content.length());
        meta.put("date", 1000L);
        JSONObject body = new JSONObject();
        body.put("data", new JSONObject().put("picture", meta));
        // The save answer carries the new item id under data.id.
        String id = sapi.query("media/picture", "save", null, null, body, "POST")
                .getJSONObject("data").getString("id");
        upload(sapi, id, content);
        JSONObject get = new JSONObject();
        get.put("data", new JSONObject().put("ids", new JSONArray().put(id)));
        // The get answer lists items under data.media; the one requested id gives element 0.
        return sapi.query("media", "get", null, null, get, "POST")
                .getJSONObject("data").getJSONArray("media").getJSONObject(0);
    }
}
