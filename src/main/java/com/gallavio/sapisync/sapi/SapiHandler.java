/*
 * Builds server API URLs, sends requests through the ConnectionManager, and turns each reply into
 * bytes, JSON or an exception. A call goes query → call → sendGated → send, and check maps the
 * status. On a 401, when credentials exist, relogin opens a new session and the request is sent
 * once more. The process-wide SapiStore singleton is shared by all handlers: it holds the
 * semaphore that separates normal calls from logins, the session generation counter, and the clock
 * difference that toJSON updates. The optional listener hears about each request as send runs it.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.sapisync.NotAuthorizedCallException;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.sync.ServerUrlProvider;
import com.gallavio.util.Base64;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client of the server API ("SAPI"). A call is {@code <scheme://host:port>/sapi/<name>?action=
 * <action>&<params>}, a GET or a POST with a JSON body, sent through the ConnectionManager (so it
 * carries the device headers and the session cookie). The session is opened by login, with
 * Basic credentials or the OAuth2 token; a call refused with 401 logs in again once and is
 * repeated. HTTP statuses become exceptions: 401 NotAuthorizedCallException, 402
 * PaymentRequiredException, 404 and 501 NotSupportedCallException, 400 and 403 SapiException
 * "HTTP-400"/"HTTP-403", any other failure an IOException. A reply with an error envelope is
 * returned as it is: callers look for its "error" key.
 */
public class SapiHandler {

    private static final String TAG_LOG = SapiHandler.class.getSimpleName();

    /**
     * Told about the progress of each call.
     */
    public interface SapiQueryListener {
        void queryStarted(long totalLength);

        void queryProgress(long uploaded);

        void queryEnded();
    }

    /**
     * The constructors set exactly one of urlProvider and syncUrl; getServerAddress prefers the
     * provider and reads it again on every URL built.
     */
    private final ServerUrlProvider urlProvider;
    private final String syncUrl;
    private final CredentialsProvider credentialsProvider;
    /**
     * Not final and may be set at any time; send checks it for null before each notification.
     */
    private SapiQueryListener listener;

    /**
     * @param credentialsProvider null for calls made without an account
     */
    public SapiHandler(ServerUrlProvider urlProvider, CredentialsProvider credentialsProvider) {
        this.urlProvider = urlProvider;
        this.syncUrl = null;
        this.credentialsProvider = credentialsProvider;
    }

    public SapiHandler(String syncUrl, CredentialsProvider credentialsProvider) {
        this.urlProvider = null;
        this.syncUrl = syncUrl;
        this.credentialsProvider = credentialsProvider;
    }

    public void setSapiRequestListener(SapiQueryListener listener) {
        this.listener = listener;
    }

    /**
     * Server clock minus device clock in ms, learnt from the replies, or Integer.MAX_VALUE when
     * unknown.
     */
    public static long getDeltaTime() {
        // Static because the value lives in the SapiStore singleton, so every handler in the
        // process sees the same delta.
        return SapiStore.getInstance().getDeltaTime();
    }

    /**
     * The scheme, host and port of the server; relative URLs in the replies start from here.
     */
    public String getServerAddress() {
        String url = urlProvider != null ? urlProvider.getSyncUrl() : syncUrl;
        return StringUtil.extractAddressFromUrl(url);
    }

    /**
     * Makes a JSON call and returns the whole reply, or null for an empty reply.
     *
     * @param params "key=value" strings (values are URL-encoded here), or null
     * @param headers extra request headers, or null
     * @param body sent as the JSON body of a POST, or null
     */
    public JSONObject query(String name, String action, Vector params, Hashtable headers,
                            JSONObject body, String method)
            throws NotSupportedCallException, IOException, JSONException {
        // The body travels as UTF-8 bytes; with a null body and no file, send issues the request
        // without any payload.
        byte[] data = body != null ? body.toString().getBytes("UTF-8") : null;
        Request req = new Request(buildUrl(name, action, params), method, headers, data, null, null, null);
        // toJSON returns null for an empty reply and also records the server clock when the reply
        // carries "responsetime".
        return toJSON(call(req));
    }

    /**
     * Makes a call without body and returns the raw reply (e.g. an image).
     */
    public byte[] query(String name, String action, String method)
            throws NotSupportedCallException, IOException {
        return query(name, action, null, method);
    }

    public byte[] query(String name, String action, Vector params, String method)
            throws NotSupportedCallException, IOException {
        // The raw bytes are never parsed, so these calls do not update the clock difference.
        return call(new Request(buildUrl(name, action, params), method, null, null, null, null, null));
    }

    /**
     * Sends the file as the single part of a multipart/form-data body.
     */
    public JSONObject queryUploadPictureProfile(String name, String action, File file, String fieldName,
                                                String contentType, String method)
            throws NotSupportedCallException, IOException, JSONException {
        // The file is set and the body is null, so send takes the multipart branch and reports the
        // file length to the listener.
        Request req = new Request(buildUrl(name, action, null), method, null, null, file, fieldName, contentType);
        return toJSON(call(req));
    }

    /**
     * Opens a new session with the credentials. A refusal is a SapiException: "HTTP-401" for
     * wrong credentials, "HTTP-402" when payment is required, "HTTP-403" for a disabled user,
     * or the code of the error envelope.
     */
    public void login() throws IOException, JSONException {
        SapiSemaphore semaphore = SapiStore.getInstance().getSemaphore();
        // Unlike relogin, this does not compare session generations, so an explicit login always
        // opens a new session; the auth permit is released in finally even when doLogin throws.
        acquireAuth(semaphore);
        try {
            doLogin();
        } finally {
            semaphore.releaseSapiAuth();
        }
    }

    // ------------------------------------------------------------------ internals

    private void doLogin() throws IOException, JSONException {
        // Without a provider there is nothing to log in with, and no request is sent.
        if (credentialsProvider == null) {
            throw new NotAuthorizedCallException("No credentials to log in with");
        }
        Request req;
        if (credentialsProvider.isOAuth2Credentials()) {
            // The token object is wrapped under "data", serialized, Base64-encoded and sent as the
            // "key" parameter. buildUrl URL-encodes everything after the first '=', so a value
            // such as "ab+c=" becomes "key=ab%2Bc%3D" and keeps its '+' and padding.
            JSONObject token = new JSONObject();
            token.put("accesstoken", credentialsProvider.getOAuth2AccessToken());
            token.put("valid", "true");
            token.put("platform", "android");
            token.put("refreshtoken", credentialsProvider.getOAuth2RefreshToken());
            JSONObject key = new JSONObject();
            key.put("data", token);
            Vector<String> params = new Vector<String>();
            params.addElement("platform=android");
            params.addElement("keytype=accesstoken");
            params.addElement("key=" + Base64.encodeToString(key.toString().getBytes("UTF-8"), false));
            req = new Request(buildUrl("login/oauth", "login", params), HttpConnectionAdapter.POST,
                    null, null, null, null, null);
        } else {
            BasicCredentials creds = credentialsProvider.getBasicCredentials();
            // Basic scheme: "user:password" is encoded as UTF-8 and then Base64, and goes in the
            // Authorization header of a POST that has no body.
            String userPass = creds.getUsername() + ":" + creds.getPassword();
            Hashtable<String, String> headers = new Hashtable<String, String>();
            headers.put("Authorization", "Basic " + Base64.encodeToString(userPass.getBytes("UTF-8"), false));
            req = new Request(buildUrl("login", "login", null), HttpConnectionAdapter.POST,
                    headers, null, null, null, null);
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Logging in");
        }
        // Uses send directly rather than sendGated, so the call permit is not taken while the auth
        // permit is held.
        Reply reply = send(req);
        int status = reply.status;
        if (status >= 200 && status < 300) {
            JSONObject json = toJSON(reply.body);
            // A 2xx reply can still carry an error envelope; only a reply without one counts as an
            // opened session.
            if (SapiResultError.hasError(json)) {
                throw SapiResultError.extractFromSapiResponse(json).toSapiException();
            }
            // Bumps the session generation, which lets calls waiting in relogin see that a new
            // session exists.
            SapiStore.getInstance().sessionOpened();
        } else if (status == HttpConnectionAdapter.HTTP_PAYMENT_REQUIRED) {
            throw new SapiException.PaymentRequired();
        } else if (status == HttpConnectionAdapter.HTTP_UNAUTHORIZED || status == HttpConnectionAdapter.HTTP_FORBIDDEN) {
            throw httpError(reply);
        } else if (status == HttpConnectionAdapter.HTTP_NOT_FOUND || status == HttpConnectionAdapter.HTTP_NOT_IMPLEMENTED) {
            throw new NotSupportedCallException("Login not supported");
        } else {
            throw new IOException("Login failed with HTTP status " + status);
        }
    }

    /**
     * Sends the request; if the session is refused, logs in again (unless another thread has
     * already done it meanwhile) and sends it once more.
     */
    private byte[] call(Request req) throws IOException {
        SapiStore store = SapiStore.getInstance();
        // Read before the first send. If thread A reads generation 5 and gets a 401 while thread B
        // logs in and raises it to 6, A's relogin sees 6 and resends without a second login.
        int generation = store.getSessionGeneration();
        Reply reply = sendGated(req);
        // Retried only once; a second 401 reaches check and becomes NotAuthorizedCallException.
        // Without credentials, a 401 goes straight to check.
        if (reply.status == HttpConnectionAdapter.HTTP_UNAUTHORIZED && credentialsProvider != null) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Session refused, logging in again");
            }
            relogin(generation);
            reply = sendGated(req);
        }
        return check(reply);
    }

    private void relogin(int generation) throws IOException {
        SapiStore store = SapiStore.getInstance();
        SapiSemaphore semaphore = store.getSemaphore();
        acquireAuth(semaphore);
        try {
            // Checked while holding the auth permit, so only the first thread to be refused logs
            // in again and the others reuse its session.
            if (store.getSessionGeneration() != generation) {
                // Another thread has logged in since this call was sent
                return;
            }
            doLogin();
        } catch (SapiException se) {
            Log.error(TAG_LOG, "Login again failed: " + se.getCode());
            // Only these codes get their own exceptions; any other code, such as one taken from an
            // error envelope, becomes a plain IOException.
            if ("HTTP-402".equals(se.getCode())) {
                throw new PaymentRequiredException(se.getMessage());
            } else if ("HTTP-401".equals(se.getCode()) || "HTTP-403".equals(se.getCode())) {
                // substring(5) drops the "HTTP-" prefix, so "HTTP-403" posts
                // InvalidCredentialsMessage with 403 before the call fails.
                Bus.getInstance().sendMessage(new InvalidCredentialsMessage(Integer.parseInt(se.getCode().substring(5))));
                throw new NotAuthorizedCallException(se.getMessage());
            }
            throw new IOException("Login failed: " + se.getCode());
        } catch (JSONException je) {
            // call declares only IOException, so a login reply that is not valid JSON is wrapped.
            throw new IOException("Malformed login reply: " + je.getMessage());
        } finally {
            semaphore.releaseSapiAuth();
        }
    }

    private byte[] check(Reply reply) throws IOException {
        int status = reply.status;
        if (status >= 200 && status < 300) {
            // The body is never null here: readAll returns an empty array at worst, which toJSON
            // turns into null.
            return reply.body;
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Server answered HTTP " + status);
        }
        switch (status) {
            case HttpConnectionAdapter.HTTP_UNAUTHORIZED:
                throw new NotAuthorizedCallException("Not authorized");
            case HttpConnectionAdapter.HTTP_PAYMENT_REQUIRED:
                throw new PaymentRequiredException("Payment required");
            case HttpConnectionAdapter.HTTP_NOT_FOUND:
            case HttpConnectionAdapter.HTTP_NOT_IMPLEMENTED:
                throw new NotSupportedCallException("Call not supported: HTTP " + status);
            // 400 and 403 go through httpError so the caller gets the server's message and cause
            // and not just the status.
            case 400:
            case HttpConnectionAdapter.HTTP_FORBIDDEN:
                throw httpError(reply);
            default:
                throw new IOException("HTTP error " + status);
        }
    }

    /**
     * SapiException "HTTP-<status>" with the message and cause of the error envelope, if any.
     */
    private SapiException httpError(Reply reply) {
        // The HTTP status message is the fallback when the body is empty, is not JSON, or has no
        // error envelope.
        String message = reply.message;
        String cause = null;
        try {
            JSONObject json = toJSON(reply.body);
            if (SapiResultError.hasError(json)) {
                SapiResultError error = SapiResultError.extractFromSapiResponse(json);
                message = error.message;
                cause = error.cause;
            }
        } catch (Exception e) {
            // Not a JSON body: the HTTP message is kept
        }
        // The code is always "HTTP-" plus the numeric status, e.g. "HTTP-403"; relogin relies on
        // this form.
        return new SapiException("HTTP-" + reply.status, message, cause);
    }

    private JSONObject toJSON(byte[] body) throws JSONException, IOException {
        if (body == null || body.length == 0) {
            return null;
        }
        JSONObject json = new JSONObject(new String(body, "UTF-8"));
        long serverTime = json.optLong("responsetime", 0);
        // Only positive times count. With a server time of 1,000,500 and a device clock of
        // 1,000,000, the delta becomes 500 ms.
        if (serverTime > 0) {
            SapiStore.getInstance().setServerTime(serverTime);
        }
        return json;
    }

    private Reply sendGated(Request req) throws IOException {
        SapiSemaphore semaphore = SapiStore.getInstance().getSemaphore();
        try {
            // Every normal call holds the call permit while it is on the wire and releases it in
            // finally, even when send throws.
            semaphore.acquireSapi();
        } catch (InterruptedException ie) {
            // An interrupt while waiting becomes an IOException, so callers that declare only
            // IOException still see it.
            throw new InterruptedIOException("Interrupted waiting for the server API");
        }
        try {
            return send(req);
        } finally {
            semaphore.releaseSapi();
        }
    }

    private Reply send(Request req) throws IOException {
        if (Log.isLoggable(Log.DEBUG)) {
            // The URL passes through hideSensitiveDataInUrl because the OAuth login puts the
            // encoded token in the query string.
            Log.debug(TAG_LOG, req.method + " " + StringUtil.hideSensitiveDataInUrl(req.url));
        }
        HttpConnectionAdapter conn = ConnectionManager.getInstance().openHttpConnection(req.url);
        InputStream is = null;
        try {
            conn.setRequestMethod(req.method);
            if (req.headers != null) {
                // Caller headers go on before the JSON Content-Type, which send sets afterwards.
                for (Enumeration e = req.headers.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    conn.setRequestHeader(key, (String) req.headers.get(key));
                }
            }
            // The file length takes precedence, then the JSON body length, then 0 for requests
            // without a payload.
            long length = req.file != null ? req.file.length() : (req.body != null ? req.body.length : 0);
            if (listener != null) {
                // queryStarted, then one queryProgress with the full length once the request is
                // sent, then queryEnded after the body is read; if anything throws, queryEnded is
                // never called.
                listener.queryStarted(length);
            }
            if (req.file != null) {
                conn.execute(req.file, 0, req.fieldName, req.contentType);
            } else if (req.body != null) {
                conn.setRequestHeader("Content-Type", "application/json");
                conn.execute(new ByteArrayInputStream(req.body), req.body.length);
            } else {
                conn.execute();
            }
            if (listener != null) {
                listener.queryProgress(length);
            }
            Reply reply = new Reply();
            // Status and message are read first, and the body is read for every status, so
            // httpError and doLogin can parse an error envelope.
            reply.status = conn.getResponseCode();
            reply.message = conn.getResponseMessage();
            is = conn.openInputStream();
            reply.body = readAll(is);
            if (listener != null) {
                listener.queryEnded();
            }
            return reply;
        } finally {
            // The stream is closed before the connection, and a failure to close it is ignored so
            // that conn.close still runs.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Nothing more to read
                }
            }
            conn.close();
        }
    }

    private String buildUrl(String name, String action, Vector params) throws IOException {
        StringBuffer url = new StringBuffer(getServerAddress());
        // The name is appended as given, so it may contain path segments such as "login/oauth";
        // only the action and the parameter values are encoded.
        url.append("/sapi/").append(name).append("?action=").append(URLEncoder.encode(action, "UTF-8"));
        if (params != null) {
            for (int i = 0; i < params.size(); ++i) {
                String param = (String) params.elementAt(i);
                int eq = param.indexOf('=');
                url.append('&');
                // A parameter with no '=' is encoded whole; otherwise the key stays raw and only
                // the text after the first '=' is encoded.
                if (eq < 0) {
                    url.append(URLEncoder.encode(param, "UTF-8"));
                } else {
                    url.append(param.substring(0, eq)).append('=')
                       .append(URLEncoder.encode(param.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return url.toString();
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (is != null) {
            byte[] buf = new byte[8192];
            int n;
            // Stops when read returns -1 at the end of the stream; a null stream gives an empty
            // array.
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static void acquireAuth(SapiSemaphore semaphore) throws IOException {
        try {
            semaphore.acquireSapiAuth();
        } catch (InterruptedException ie) {
            throw new InterruptedIOException("Interrupted waiting to log in");
        }
    }

    /**
     * An immutable description of one request. When both body and file are set, send uses the
     * file.
     */
    private static class Request {
        final String url;
        final String method;
        final Hashtable headers;
        final byte[] body;
        final File file;
        final String fieldName;
        final String contentType;

        Request(String url, String method, Hashtable headers, byte[] body, File file, String fieldName,
                String contentType) {
            this.url = url;
            this.method = method;
            this.headers = headers;
            this.body = body;
            this.file = file;
            this.fieldName = fieldName;
            this.contentType = contentType;
        }
    }

    /**
     * Filled by send, with status and message read before the body.
     */
    private static class Reply {
        int status;
        String message;
        byte[] body;
    }
}
