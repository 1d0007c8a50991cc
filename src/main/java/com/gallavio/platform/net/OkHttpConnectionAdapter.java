/*
 * Adapts the platform HTTP connection interface onto an OkHttp client that is static and shared by
 * every instance, along with its cookie store, timeouts, logging interceptor and any custom SSL
 * socket factory. Each instance holds one request's state. The caller sets the url with open and
 * may set the method, headers and user agent, then calls one of the execute methods, which build a
 * Request and pass it to performRequest. performRequest runs the call synchronously and stores
 * code, message, headers, body stream and length for the getters and openInputStream. close clears
 * headers, the cancel flag, the call and the stream so the instance can be reused.
 */
package com.gallavio.platform.net;

import android.content.Context;
import android.content.res.Resources;

import com.digicel.space.R;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.HttpConnectionForbiddenWhileRoamingException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class OkHttpConnectionAdapter implements HttpConnectionAdapter {

    private static final String TAG_LOG = OkHttpConnectionAdapter.class.getSimpleName();

    // Custom ssl socket factory
    private static SSLSocketFactory customSSLSocketFactory;

    // Http stuff
    private String url;
    /**
     * Only POST with input data, or the multipart execute, sends a body; any request built without
     * a body goes out as GET whatever this field holds.
     */
    private String requestMethod = "GET";
    /**
     * Created lazily by setRequestHeader and dropped by close; its entries are copied onto each
     * request except Content-Length.
     */
    private Map<String, String> requestHeaders;
    private String userAgent;
	private Headers responseHeaders;
    private int responseCode;
	private String responseMessage;
    private InputStream respInputStream;
    
	/**
	 * Stays -1 until a response body reports its length, and OkHttp itself reports -1 when the
	 * length is unknown.
	 */
	private long reponseLenght = -1;
    /**
     * volatile so that a cancel set from another thread is seen by performRequest; it is cleared
     * after each call and by close.
     */
    private volatile boolean cancelRequest = false;
	/**
	 * When true, performRequest refuses to send and throws
	 * HttpConnectionForbiddenWhileRoamingException; only setConnectionForbidden changes it.
	 */
	private boolean connectionForbidden = false;
    
    /**
     * One client and one cookie manager serve all instances, so cookies received through one
     * adapter are sent by the others, and resetCookies clears them for all.
     */
    private static OkHttpClient client ;
	private static CookieManager cookieManager = new CookieManager();
    
    private static Interceptor loggingInterceptor;

	private final Context appContext;

    /**
     * The first call adds a new interceptor to the shared client's network interceptors and
     * returns it; the next call removes it and returns null. toggleNetworkLogging therefore
     * reports whether logging is now on.
     */
    private static Interceptor _toggleNetworkLogging() {
        if (loggingInterceptor == null) {
            loggingInterceptor = new LoggingInterceptor();
            client.networkInterceptors().add(loggingInterceptor);
            return loggingInterceptor;
        } else { // remove it if already exists
            client.networkInterceptors().remove(loggingInterceptor);
            loggingInterceptor = null;
            return null;
        }
    }
    
    public static boolean toggleNetworkLogging() {
		return (_toggleNetworkLogging() != null);
	}
    
	static {
		// Static set-up: cookies are accepted from any server, and connect, read and write each
		// time out after one minute.
		client = new OkHttpClient();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		client.setCookieHandler(cookieManager);
		client.setConnectTimeout(1, TimeUnit.MINUTES);
		client.setReadTimeout(1, TimeUnit.MINUTES);
		client.setWriteTimeout(1, TimeUnit.MINUTES);
	}

    /**
     * Current OkHttp call, kept so cancelOperation can cancel it while execute blocks.
     */
    private Call call;

	public OkHttpConnectionAdapter(Context appContext) {
		this.appContext = appContext;
	}
	
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
    public void resetCookies() {
        cookieManager.getCookieStore().removeAll();
    }
	
    /**
     * Only stores the url; nothing is sent until an execute method runs.
     */
    public void open(String url) throws IOException {
    	this.url = url;
    }

    /**
     * Leaves the shared client and its cookies untouched, so a new open can reuse this adapter.
     */
    public void close() throws IOException {
    	if (requestHeaders != null) {
    		requestHeaders.clear();
    		requestHeaders = null;
    	}
    	cancelRequest = false;
        call = null;
    	respInputStream = null;
    }
    
    /**
     * Acts only once until the flag is cleared. A running call is cancelled, which makes its
     * execute fail with IOException. If no call has started yet, the next performRequest throws
     * SocketException instead.
     */
    public void cancelOperation() {
    	if (!cancelRequest) {
	    	cancelRequest = true;
	    	if (call != null) {
	    		call.cancel();
	    	}
    	}
    }

    /**
     * Returns the body stream of the last response, or null before any response and after close;
     * reading it is left to the caller.
     */
    public InputStream openInputStream() throws IOException {
        return respInputStream;
    }
    
    /**
     * Performs the request without a request body.
     */
	@Override
	public void execute() throws IOException {
		execute(/*inputData=*/ null, 0L);
	}

	/**
	 * Performs the request; the given data is sent as body only for a POST request.
	 */
	@Override
	public void execute(InputStream inputData, long contentLength) throws IOException {

	    if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Opening url: " + StringUtil.hideSensitiveDataInUrl(url));
	        Log.debug(TAG_LOG, "Opening with method " + requestMethod);
	    }

		// A Content-Type header, if set, also gives the body its media type; otherwise
		// binary/octet-stream is used.
		String contentType = null;
		if (requestHeaders != null) {
			contentType = requestHeaders.get("Content-Type");
		}
		if (contentType == null) {
			contentType = "binary/octet-stream";
		}
		
		Request.Builder requestBuilder;
		// For example, PUT with data, or POST with null data, is built as a plain GET and the
		// stream is not read.
		if ("POST".equals(requestMethod) && inputData != null) {
			RequestBody requestBody = create(MediaType.parse(contentType), inputData, contentLength);
			requestBuilder = new Request.Builder().url(url).post(requestBody);
		} else {
			requestBuilder = new Request.Builder().url(url);
		}
		
		performRequest(requestBuilder);
	}
	
	private void performRequest(Request.Builder builder) throws IOException {
        // A cancel requested before the call starts aborts here. The flag stays set until close,
        // because the finally below is not reached.
        if (cancelRequest) {
            throw new SocketException("Download cancelled by outside");
        }
		if (isConnectionForbidden()) {
			throw new HttpConnectionForbiddenWhileRoamingException();
		}
        this.responseHeaders = null;
        if (requestHeaders != null) {
			for (String key : requestHeaders.keySet()) {
				String value = requestHeaders.get(key);
                /* Since okhttp will automatically add Content-Length */
                if (!"Content-Length".equals(key)) {
                    builder.addHeader(key, value);
                }
			}
		}
		// header() replaces any User-Agent copied from requestHeaders, so setUserAgent wins over
		// setRequestHeader for that key.
		if (StringUtil.isNotNullNorEmpty(userAgent)) {
			builder.header("User-Agent", userAgent);
		}
		try {
			if (Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "Executing request");
			}
			// Stored before executing so cancelOperation can reach it; execute blocks this thread
			// until the response arrives.
			call = client.newCall(builder.build());
			Response response = call.execute();
			if (response != null) {
				this.responseHeaders = response.headers();
	            this.responseCode = response.code();
	            this.responseMessage = response.message();
	            ResponseBody body = response.body();
	            if (body != null) {
	            	// The body stream stays open for the caller through openInputStream.
	            	this.respInputStream = body.byteStream();
	            	this.reponseLenght = body.contentLength();
	            }
			}
		} catch (Exception e) {
			// Any failure in this block, including a cancelled call, is logged and rethrown as an
			// IOException carrying only the original's toString text.
			Log.error(TAG_LOG, "Exception while executing request", e);
			throw new IOException(e.toString());
		} finally {
			// Clears the cancel flag whether the call succeeded or failed, so a cancel that hit
			// this call does not abort the next one.
			cancelRequest = false;
		}
	}
	
	/**
	 * Streams inputStream as the body without buffering it in memory.
	 */
	private static RequestBody create(final MediaType mediaType, final InputStream inputStream, final long length) {
		return new RequestBody() {

			@Override
			public MediaType contentType() {
				return mediaType;
			}

			@Override
			public long contentLength() {
				// A length of zero or more is used as given. A negative one falls back to
				// available(): with length -1 and 512 bytes available it reports 512. It reports
				// -1 if available() throws.
				long size = -1;
				if (length >= 0) {
					size = length;
				} else {
					try {
						size = inputStream.available();
					} catch (IOException e) {
					}
				}
				return size;
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				// Closing the source also closes inputStream, so this body can be written only
				// once.
				Source source = null;
				try {
					source = Okio.source(inputStream);
					sink.writeAll(source);
				} finally {
					Util.closeQuietly(source);
				}
			}
		};
	}

    public void setRequestMethod(String method) throws IOException {
        this.requestMethod = method;
    }

    /**
     * Setting a key again replaces its value; HashMap iteration gives no fixed order when the
     * headers are copied onto the request.
     */
    public void setRequestHeader(String key, String value) throws IOException {
		if (requestHeaders == null) {
			requestHeaders = new HashMap<String, String>();
		}
		requestHeaders.put(key, value);
    }
    
    public int getResponseCode() throws IOException {
        return this.responseCode;
    }

    public String getResponseMessage() throws IOException {
        return this.responseMessage;
    }

    public long getResponseLength() throws IOException {
        return this.reponseLenght;
    }

    /**
     * null before any response, after a failed call, or when the header is absent.
     */
    public String getResponseHeader(String key) throws IOException {
    	String header = null;
    	if (responseHeaders != null) {
    		header = responseHeaders.get(key);
    	}
        return header;
    }

	public boolean isConnectionForbidden() {
		return connectionForbidden;
	}

	public void setConnectionForbidden(boolean connectionForbidden) {
		this.connectionForbidden = connectionForbidden;
	}
	
	/**
	 * Sends file as one form-data part named fieldName, always as POST whatever requestMethod
	 * holds. With a null file nothing is sent and the earlier response state stays.
	 */
	public void execute(File file, long reportSize, String fieldName, String contentType) throws IOException {
		if (file != null) {
	        Headers headers = Headers.of(
	    			"Content-Disposition", 
					"form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() +"\"");
	        
	        RequestBody body = RequestBody.create(MediaType.parse(contentType), file);
	        RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM).addPart(headers, body).build();

			performRequest(new Request.Builder().url(url).post(requestBody));
		}
	}
	
    /**
     * Builds an SSL context from the platform's default trust managers and installs it on the
     * shared client. It runs only when skipSSL is true and no custom factory exists yet, so once
     * either setter has installed one, both do nothing. Failures are only logged, and the client
     * keeps its previous factory.
     */
    public void setSkipSSL(final boolean skipSSL) {
        if (skipSSL && customSSLSocketFactory == null){
            Log.info(TAG_LOG, "Setting up custom ssl socket factory for skipping ssl");
            try {
                // Use the platform's default trust managers to validate certificate chains
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // Create an ssl socket factory with the default trust managers
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, new SecureRandom());
                customSSLSocketFactory = sslContext.getSocketFactory();
                client.setSslSocketFactory(customSSLSocketFactory);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to setup custom ssl socket factory");
            }
        }
    }

    public void setUseCustomSSLCertificate(boolean useCustomSSLCertificate) {
        // Loads the client-certificate key store and the trust store from raw resources, each
        // unlocked by a password from a string resource, then installs the resulting factory on
        // the shared client. A missing resource or any other failure is only logged.
        if (useCustomSSLCertificate && customSSLSocketFactory == null) {
            Log.info(TAG_LOG, "Setting up custom ssl socket factory for custom key/trust stores");
            try {
                // Load the custom key store that contains the client certificate
                KeyStore keyStore = prepareKeyStore("Unable to prepare key store");
                String keyStorePassword = loadFileInKeyStore(
                        R.raw.customkeystore, R.string.custom_key_store_password, keyStore,
                        "Unable to load key store. If you switch the custom SSL certification on, overwrite @raw/customkeystore with your custom key store and @string/custom_key_store_password with your key store's password.");

                // Load the trust key store that contains the certificates that authorize the connection
                // to the server.
                KeyStore trustStore = prepareKeyStore("Unable to prepare trust store");
                loadFileInKeyStore(
                        R.raw.customtruststore, R.string.custom_trust_store_password, trustStore,
                        "Unable to load trust store. If you switch the custom SSL certification on, overwrite @raw/customtruststore with your custom trust store and @string/custom_trust_store_password with your trust store's password.");
                
                KeyManagerFactory keyManagerFactory = 
                        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The store password is reused to unlock the private keys, so both must be the
                // same.
                keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());
                
                TrustManagerFactory trustManagerFactory = 
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(trustStore);
                
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(
                        keyManagerFactory.getKeyManagers(), 
                        trustManagerFactory.getTrustManagers(), 
                        new SecureRandom()
                    );
                
                customSSLSocketFactory = sslContext.getSocketFactory();
                
                client.setSslSocketFactory(customSSLSocketFactory);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to setup custom ssl");
            }
        }
    }

    /**
     * Creates an instance of KeyStore, failure handling included.
     *
     * @param failureMessage the message to log in case of failure
     * @return a KeyStore object
     * @throws SSLException in case of failure
     */
    private KeyStore prepareKeyStore(String failureMessage) throws SSLException {
        try {
            return KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException kse) {
            Log.error(TAG_LOG, failureMessage, kse);
            throw new SSLException(kse);
        }
    }

    /**
     * Loads a raw resource's file into a KeyStore, failure handling included.
     *
     * @param rawResId the ID of the raw resource containing the file to load
     * @param keyStorePasswordId the ID of the string resource containing the key store password
     * @param keyStore the KeyStore the raw resource should be loaded into
     * @param failureMessage the message to log in case of failure
     * @return the password to use to load the data in the key store.
     * @throws Resources.NotFoundException in case of file not found
     * @throws SSLException in case of failure
     */
    private String loadFileInKeyStore(int rawResId, int keyStorePasswordId, KeyStore keyStore, String failureMessage) throws Resources.NotFoundException, SSLException {
        // Resources.NotFoundException from these lookups propagates unwrapped; it is thrown before
        // the stream is opened or the try is reached.
        InputStream instream = appContext.getResources().openRawResource(rawResId);
        String keyStorePassword = appContext.getResources().getString(keyStorePasswordId);

        try {
            keyStore.load(instream, keyStorePassword.toCharArray());
        } catch (Exception e) {
            Log.error(TAG_LOG, failureMessage, e);
            throw new SSLException(e);
        } finally {
            // The stream is closed whether loading succeeded or failed; an error while closing is
            // ignored.
            try {
                instream.close();
            } catch (IOException e) {
            }
        }

        return keyStorePassword;
    }

    /**
     * A network interceptor that logs request and response information for socket connections,
     * such as request and response headers, the effective url etc.
     */
    static class LoggingInterceptor implements Interceptor {

        static final String TAG_LOG = "NetworkInterceptor";

        @Override
        public Response intercept(Chain chain) throws IOException {

            Request request = chain.request();

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, String.format("Request url: %s", request.url()));
                Log.trace(TAG_LOG, String.format("Request connection: %s", chain.connection()));
                Log.trace(TAG_LOG, String.format("Request headers: %n%s", request.headers()));
            }

            // Passes the request on; output appears only when TRACE logging is enabled, both
            // before and after the response arrives.
            Response response = chain.proceed(request);

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, String.format("Response url: %s", response.request().url()));
                Log.trace(TAG_LOG, String.format("Response headers: %n%s", response.headers()));
            }

            return response;
        }
    }
}
