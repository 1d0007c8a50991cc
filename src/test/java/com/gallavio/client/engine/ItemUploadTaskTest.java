/*
 * Puts a loopback proxy between the app and the upload test server to break one upload connection
 * midway. setUp opens the proxy, starts a daemon thread that accepts connections, and saves a sync
 * URL pointing at the proxy. relay opens a server connection for each app connection and starts
 * one pipe thread per direction, recording the upload direction into sent. The first time more
 * than 300 KB have been recorded, a pipe drops its connection. The test then waits for the whole
 * 600 KB file to reach the server and counts the requests whose range starts at byte 0.
 */
package com.gallavio.client.engine;


import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.client.configuration.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An upload that the network breaks in the middle resumes where the server stands: the chunk the
 * server acknowledged is not sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemUploadTaskTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(0);
    private ServerSocket proxy;
    /**
     * Holds every byte the app sent up, across all connections; upload pipes run on separate
     * threads, so they write to it only while holding its lock.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    /**
     * Written by pipe threads and read by the test thread, hence volatile.
     */
    private volatile boolean cut;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back with getLocalPort; the socket listens
        // on loopback only.
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread() {
            public void run() {
                try {
                    // The loop ends only when accept throws, which closing the proxy in tearDown
                    // causes.
                    while (true) {
                        relay(proxy.accept());
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        Configuration configuration = AppInitializer.i(support.app).getConfiguration();
        configuration.setSyncUrl("http://127.0.0.1:" + proxy.getLocalPort() + "/sync");
        configuration.save();
    }

    /** Forwards one connection to the server; the first time 300 KB went up, cuts it. */
    private void relay(final Socket client) throws Exception {
        final Socket server = new Socket(InetAddress.getLoopbackAddress(), support.server.getPort());
        // Server-to-app bytes are forwarded without recording (null record); app-to-server bytes
        // are recorded in sent.
        pipe(server.getInputStream(), client.getOutputStream(), null, client, server);
        pipe(client.getInputStream(), server.getOutputStream(), sent, client, server);
    }

    private void pipe(final InputStream in, final OutputStream out, final ByteArrayOutputStream record,
                      final Socket a, final Socket b) {
        Thread t = new Thread() {
            public void run() {
                byte[] buf = new byte[8192];
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (record != null) {
                            synchronized (record) {
                                record.write(buf, 0, n);
                                // Reads come in blocks of up to 8192 bytes, so the cut happens on
                                // the first block that brings the total past 307200 bytes. That
                                // block is recorded but not forwarded. Testing and setting cut
                                // inside the lock means only one connection is ever cut.
                                if (!cut && record.size() > 300 * 1024) {
                                    cut = true;
                                    throw new Exception("network lost");
                                }
                            }
                        }
                        out.write(buf, 0, n);
                        out.flush();
                    }
                } catch (Exception e) {
                    // the connection ends
                }
                // Closing both sockets also ends the pipe running the other direction, whose
                // blocked read then fails or reaches end of stream.
                try {
                    a.close();
                    b.close();
                } catch (Exception e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    @After
    public void tearDown() throws Exception {
        proxy.close();
    }

    @Test
    public void anInterruptedUploadResumesFromWhatTheServerHas() throws Exception {
        byte[] content = new byte[600 * 1024];
        new Random(7).nextBytes(content);
        support.deviceFile("DCIM/Camera", "large.jpg", content);
        AndroidSelectiveUploadScreen screen = support.selectAllPictures();
        screen.findViewById(R.id.selectiveupload_btnupload).performClick();
        support.waitForContent(content);

        assertTrue(cut);
        // ISO-8859-1 maps each byte to exactly one char, so binary file content cannot break the
        // decoding.
        String requests = new String(sent.toByteArray(), StandardCharsets.ISO_8859_1);
        // With limit -1, split keeps trailing empty parts, so the count of parts minus one is the
        // number of occurrences; one occurrence means the resumed request did not start again at
        // byte 0.
        assertEquals(1, requests.split("Content-Range: bytes 0-", -1).length - 1);
    }
}
