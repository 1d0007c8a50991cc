package com.gallavio.platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This interface causes an HttpConnection to be seen as a file in which the 
 * operations are: open, output write and the readed.
 *
 */
public interface HttpConnectionAdapter {

    /**
     * Request method names accepted by setRequestMethod.
     */
    public static final String GET = "GET";
    public static final String POST = "POST";
    
    public static final int HTTP_OK = 200;
    /**
     * Status returned when the server serves only a range of the content, as for chunked
     * transfers.
     */
    public static final int HTTP_PARTIAL = 206;

    public static final int HTTP_FORBIDDEN = 403;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_UNAUTHORIZED = 401;
    public static final int HTTP_PAYMENT_REQUIRED = 402;

    public static final int HTTP_INTERNAL_ERROR = 500;
    public static final int HTTP_NOT_IMPLEMENTED = 501;

    /**
     * This flag forces the httpConnectionAdapter to disconnect until a not 200 OK server
     * response is received
     * @param isConnectionForbidden
     */
    void setConnectionForbidden(boolean isConnectionForbidden);

    /**
     * Reports the flag last set through setConnectionForbidden.
     */
    boolean isConnectionForbidden();

    /**
     * 
     * @param url
     * @throws java.io.IOException
     */
    void open(String url) throws IOException ;

    /**
     *
     * @throws java.io.IOException
     */
    void close() throws IOException;

    /**
     * 
     * @param name
     * @param value
     * @throws java.io.IOException
     */
    void setRequestHeader(String name, String value) throws IOException ;

    /**
     * 
     * @param requestMethod
     * Se ne servono altri lo cambiamo
     * @throws java.io.IOException
     */
    void setRequestMethod(String requestMethod) throws IOException ;

    /**
     *
     * @param is
     * @param contentLength
     * @throws java.io.IOException
     */
    void execute(InputStream is, long contentLength) throws IOException ;

    /**
     *
     * @param file
     * @param chunkStart
     * @param albumData
     * @param photoName
     * @throws java.io.IOException
     */
    void execute(File file, long chunkStart, String albumData, String photoName)
    throws IOException;

    /**
     *
     * @throws java.io.IOException
     */
    void execute() throws IOException;

    /**
     * Compare against the HTTP_ status constants declared in this interface.
     */
    int getResponseCode() throws IOException;

    /**
     *
     * @throws java.io.IOException
     */
    String getResponseMessage() throws IOException;

    /**
     * 
     * @param headerName
     * @throws java.io.IOException
     */
    String getResponseHeader(String headerName) throws IOException;


    /**
     * 
     * @param skip
     */
    void setSkipSSL(boolean skip);
    /**
     * 
     * @param use
     */
    void setUseCustomSSLCertificate(boolean use);

    /**
     * 
     * @param userAgent
     */
    void setUserAgent(String userAgent);

    /**
     *
     * @return inputStream contents of the http response
     * @throws java.io.IOException
     */
    InputStream openInputStream() throws IOException;
    /**
     * 
     * @return the lenght of the response
     */
    long getResponseLength() throws IOException;
    
    /**
     * cancel the current requested operation
     */
    void cancelOperation();

    /**
     * Reset cookies that were possibly saved after contacting the server
     */
    void resetCookies();

}
