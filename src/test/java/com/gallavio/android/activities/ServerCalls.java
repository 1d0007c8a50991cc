package com.gallavio.android.activities;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.SapiServer;

/**
 * SAPI calls to the stand-in server as another client of a user makes them (Basic credentials):
 * what the job tests use to set up or look at the server's side.
 */
public final class ServerCalls {

    private final SapiServer server;
    private final String user;
    private final String password;
    /** When set, the id and name of the device the calls come from. */
    public String[] device;

    public ServerCalls(SapiServer server, String user, String password) {
        this.server = server;
        this.user = user;
        this.password = password;
    }

    /** Posts the body to the path; returns the reply body. */
    public byte[] call(String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        // Basic credentials: "user:password" in UTF-8, Base64-encoded.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        if (device != null) {
            // The id is sent as is and the name Base64-encoded; device must hold at least two
            // entries.
            c.setRequestProperty("X-deviceid", device[0]);
            c.setRequestProperty("X-devicename", Base64.getEncoder().encodeToString(
                    device[1].getBytes(StandardCharsets.UTF_8)));
        }
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(body);
        out.close();
        // For statuses of 400 and up, the error body is read and returned instead of an exception
        // being thrown.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            reply.write(b, 0, n);
        }
        in.close();
        return reply.toByteArray();
    }

    public String text(String path, String body) throws Exception {
        return new String(call(path, body.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /** Puts an item of the given date on the server (metadata, then content); returns its id. */
    public String put(String type, String name, String mime, byte[] content, long date) throws Exception {
        // The one date fills all three date fields.
        String reply = text("/sapi/media/" + type + "?action=save", "{\"data\":{\"name\":\"" + name + "\",\"size\":"
                + content.length + ",\"date\":" + date + ",\"creationdate\":" + date + ",\"modificationdate\":" + date
                + ",\"contenttype\":\"" + mime + "\"}}");
        // The id may be a JSON string or a number: "id":"42" and "id":42 both give 42.
        Matcher m = Pattern.compile("\"id\":\"?(\\d+)").matcher(reply);
        if (!m.find()) {
            fail("no id in " + reply);
        }
        // The content is uploaded second, to the id the save returned.
        call("/sapi/upload/" + type + "?id=" + m.group(1), content);
        return m.group(1);
    }
}
