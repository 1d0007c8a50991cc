/*
 * Checks HttpDownloader against a local SapiServer: a full download, a resume from a byte offset
 * that must rebuild the same text, and a 403 for both calls when the link token is spoiled. setUp
 * logs in, stores CONTENT as a picture's bytes and turns the item's relative url into an absolute
 * link.
 */
package com.gallavio.sapisync.source.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiTestServer;
import com.gallavio.sapisync.sapi.SapiHandler;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {

    /**
     * ASCII only, so 27 characters are 27 bytes; that lets CONTENT.length() stand for the byte
     * size in the listener checks and makes a 10-byte split fall on a character.
     */
    private static final String CONTENT = "{\"text\":\"0123456789abcdef\"}";

    private SapiTestServer ts;
    private String url;

    @Before
    public void setUp() throws Exception {
        ts = new SapiTestServer();
        SapiHandler sapi = new SapiHandler(ts.url(), SapiTestServer.credentials("alice", "secret"));
        JSONObject item = ts.addPicture(sapi, "c.jpg", CONTENT);
        // The item's url is a server path carrying the link token as t=<hex>, which the second
        // test spoils.
        url = ts.server.getBaseUrl() + item.getString("url");
    }

    @After
    public void tearDown() {
        ts.server.stop();
    }

    @Test
    public void downloadAndResumeWithRange() throws Exception {
        ByteArrayOutputStream full = new ByteArrayOutputStream();
        new HttpDownloader().download(url, full);
        assertEquals(CONTENT, full.toString("UTF-8"));

        final long[] progress = new long[2];
        HttpDownloader downloader = new HttpDownloader();
        downloader.setDownloadListener(new HttpDownloader.DownloadListener() {
            public void downloadStarted(long totalSize) { progress[0] = totalSize; }
            public void downloadProgress(long soFar) { }
            public void downloadEnded(long size) { progress[1] = size; }
        });
        ByteArrayOutputStream partial = new ByteArrayOutputStream();
        // The first 10 bytes are already in the stream, as after a download that stopped early;
        // resume asks from offset 10 and appends the remaining 17.
        partial.write(CONTENT.getBytes("UTF-8"), 0, 10);
        downloader.resume(url, partial, 10);
        assertEquals(CONTENT, partial.toString("UTF-8"));
        // Both callbacks report the whole size, 27, not the 17 bytes fetched by the resume.
        assertEquals(CONTENT.length(), progress[0]);
        assertEquals(CONTENT.length(), progress[1]);
    }

    @Test
    public void forbiddenLinkFailsDownloadAndResume() throws Exception {
        // Without the session cookie only the token could grant access, and "t=bad" does not.
        SapiTestServer.dropSession();
        String bad = url.replaceAll("t=[0-9a-f]+", "t=bad");
        try {
            new HttpDownloader().download(bad, new ByteArrayOutputStream());
            fail("forbidden download accepted");
        } catch (DownloadException e) {
            // download reports the status through DownloadException.getCode, resume through
            // ResumeException.getHttpError.
            assertEquals(403, e.getCode());
        }
        try {
            new HttpDownloader().resume(bad, new ByteArrayOutputStream(), 5);
            fail("forbidden resume accepted");
        } catch (ResumeException e) {
            assertEquals(403, e.getHttpError());
        }
    }
}
