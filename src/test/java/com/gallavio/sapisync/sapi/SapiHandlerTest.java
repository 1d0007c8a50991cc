/*
 * Runs SapiHandler against a local SapiServer that SapiTestServer starts afresh for each test,
 * with user alice/secret, and stops afterwards. The first test follows a login through its life: a
 * refused password, a good login, a silent second login after the session cookie is dropped, and a
 * refusal once the server's password has changed, which also posts an InvalidCredentialsMessage on
 * the shared Bus. The second test maps HTTP statuses to exception types or codes, and checks that
 * an error inside a 200 reply is returned, not thrown.
 */
package com.gallavio.sapisync.sapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotAuthorizedCallException;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.SapiTestServer;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SapiHandlerTest {

    /**
     * Holds the running server; its constructor also points ConnectionManager at OkHttp
     * connections and clears any cookie left by an earlier test.
     */
    private SapiTestServer ts;

    @Before
    public void setUp() throws Exception {
        ts = new SapiTestServer();
    }

    @After
    public void tearDown() {
        ts.server.stop();
    }

    @Test
    public void loginWrongPasswordAndLoginAgainWhenSessionDropped() throws Exception {
        try {
            // The refusal comes from login() itself, with the HTTP status folded into the code
            // string "HTTP-401".
            new SapiHandler(ts.url(), SapiTestServer.credentials("alice", "wrong")).login();
            fail("wrong password accepted");
        } catch (SapiException e) {
            assertEquals("HTTP-401", e.getCode());
        }

        SapiHandler sapi = new SapiHandler(ts.url(), SapiTestServer.credentials("alice", "secret"));
        sapi.login();
        // After login the profile call answers as alice, under data.user.generic.userid.
        assertEquals("alice", sapi.query("profile", "get", null, null, null, "GET")
                .getJSONObject("data").getJSONObject("user").getJSONObject("generic").getString("userid"));
        // getDeltaTime is static, so it reflects the most recent login; here it must have moved
        // off Integer.MAX_VALUE.
        assertTrue(SapiHandler.getDeltaTime() != Integer.MAX_VALUE);

        // Session gone: the call logs in again once and goes through
        SapiTestServer.dropSession();
        // The handler still holds the good password, so the 401 from the missing session leads to
        // one more login and the call is retried.
        assertTrue(sapi.query("profile", "get", null, null, null, "GET").has("data"));

        // Session gone and password changed: refused, and the app is told to log out
        final List<BusMessage> received = new ArrayList<BusMessage>();
        // Returning false keeps delivery on the sending thread, so received is filled before the
        // failed query returns.
        BusMessageHandler handler = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) { received.add(message); }
            public boolean runOnSeparateThread() { return false; }
        };
        Bus.getInstance().registerMessageHandler(InvalidCredentialsMessage.class, handler);
        try {
            // Adding alice again with another password makes the handler's stored secret fail on
            // its second login.
            ts.server.addUser("alice", "changed");
            SapiTestServer.dropSession();
            sapi.query("profile", "get", null, null, null, "GET");
            fail("stale credentials accepted");
        } catch (NotAuthorizedCallException e) {
            // Exactly one message, carrying error 401, is posted for the refused login.
            assertEquals(1, received.size());
            assertEquals(401, ((InvalidCredentialsMessage) received.get(0)).getError());
        } finally {
            // Bus.getInstance() is shared by later tests, so the handler must come off even when
            // an assertion fails.
            Bus.getInstance().unregisterMessageHandler(InvalidCredentialsMessage.class, handler);
        }
    }

    @Test
    public void statusesAndErrorEnvelope() throws Exception {
        SapiHandler sapi = new SapiHandler(ts.url(), SapiTestServer.credentials("alice", "secret"));
        try {
            // With null credentials the 401 becomes NotAuthorizedCallException at once, with no
            // login attempt.
            new SapiHandler(ts.url(), null).query("profile", "get", null, null, null, "GET");
            fail("401 not reported");
        } catch (NotAuthorizedCallException e) {
            // no credentials: no login attempt
        }
        try {
            // A 402 reply becomes PaymentRequiredException.
            sapi.query("subscription", "save", null, null, new JSONObject("{\"data\":{}}"), "POST");
            fail("402 not reported");
        } catch (PaymentRequiredException e) {
            // expected
        }
        try {
            // An unknown resource answers 404, which becomes NotSupportedCallException.
            sapi.query("nosuchthing", "get", null, null, null, "GET");
            fail("404 not reported");
        } catch (NotSupportedCallException e) {
            // expected
        }
        // Gives an existing item whose content download can be refused below.
        String id = ts.addPicture(sapi, "a.jpg", "{\"k\":1}").getString("id");
        try {
            // The item's content asked without session and without its link token
            SapiTestServer.dropSession();
            // The session is dropped and the link token is missing, so the content request is
            // refused; the 403 has no exception type of its own and shows up as code "HTTP-403".
            new SapiHandler(ts.url(), null).query("download/" + id, "get", "GET");
            fail("403 not reported");
        } catch (SapiException e) {
            assertEquals("HTTP-403", e.getCode());
        }

        // A refusal inside a 200 reply is handed back for the caller to read
        JSONObject body = new JSONObject("{\"data\":{\"picture\":{\"id\":\"999\"}}}");
        // No picture with id 999 exists; the server still answers 200, with an error envelope that
        // query hands back.
        JSONObject reply = sapi.query("media/picture", "save", null, null, body, "POST");
        assertTrue(SapiResultError.hasError(reply));
        assertEquals("MED-1002", SapiResultError.extractFromSapiResponse(reply).code);
        // hasError accepts null and reports no error.
        assertFalse(SapiResultError.hasError((JSONObject) null));
    }
}
