package com.gallavio.sapisync.source.util;

import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads the content at a URL into a stream with a GET, or goes on with a partial download
 * asking for the bytes from a given offset ("Range: bytes=N-", answered with 206). Connections
 * come from the ConnectionManager, so they carry the device headers and the session. A
 * download can be cancelled from another thread.
 */
public class HttpDownloader {

    private static final String TAG_LOG = HttpDownloader.class.getSimpleName();

    /**
     * Told about the progress of a download; sizes count from the start of the content, also
     * when resuming.
     */
    public interface DownloadListener {
        void downloadStarted(long totalSize);

        void downloadProgress(long downloadedSoFar);

        void downloadEnded(long size);
    }

    private DownloadListener listener;
    private HttpConnectionAdapter currentConnection;
    private volatile boolean cancelled = false;

    public HttpDownloader() {
    }

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads the whole content. A status other than 200 is a DownloadException with that
     * status as code.
     */
    public void download(String url, OutputStream os) throws DownloadException, IOException {
        HttpConnectionAdapter conn = open(url, -1);
        try {
            int status = conn.getResponseCode();
            if (status != HttpConnectionAdapter.HTTP_OK) {
                throw new DownloadException("Download failed with HTTP status " + status, 0, status);
            }
            transfer(conn, os, 0);
        } finally {
            close(conn);
        }
    }

    /**
     * Downloads the content from byte fromByte on, appending to the stream. A server that does
     * not answer 206 raises a ResumeException with its status.
     */
    public void resume(String url, OutputStream os, long fromByte)
            throws ResumeException, DownloadException, IOException {
        HttpConnectionAdapter conn = open(url, fromByte);
        try {
            int status = conn.getResponseCode();
            if (status != HttpConnectionAdapter.HTTP_PARTIAL) {
                throw new ResumeException("Cannot resume download from byte " + fromByte
                        + ", HTTP status " + status, status);
            }
            transfer(conn, os, fromByte);
        } finally {
            close(conn);
        }
    }

    /**
     * Stops the running download, which ends with a DownloadException of code 1.
     */
    public void cancelCurrentDownload() {
        cancelled = true;
        HttpConnectionAdapter conn;
        synchronized (this) {
            conn = currentConnection;
        }
        if (conn != null) {
            conn.cancelOperation();
        }
    }

    private HttpConnectionAdapter open(String url, long fromByte) throws DownloadException, IOException {
        if (cancelled) {
            throw new DownloadException("Download cancelled", 0, 1);
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Downloading " + StringUtil.hideSensitiveDataInUrl(url)
                    + (fromByte > 0 ? " from byte " + fromByte : ""));
        }
        HttpConnectionAdapter conn = ConnectionManager.getInstance().openHttpConnection(url);
        synchronized (this) {
            currentConnection = conn;
        }
        try {
            conn.setRequestMethod(HttpConnectionAdapter.GET);
            if (fromByte > 0) {
                conn.setRequestHeader("Range", "bytes=" + fromByte + "-");
            }
            conn.execute();
        } catch (IOException ioe) {
            close(conn);
            if (cancelled) {
                throw new DownloadException("Download cancelled", 0, 1);
            }
            throw ioe;
        }
        return conn;
    }

    private void transfer(HttpConnectionAdapter conn, OutputStream os, long offset)
            throws DownloadException, IOException {
        long length = conn.getResponseLength();
        long total = length >= 0 ? offset + length : -1;
        if (listener != null) {
            listener.downloadStarted(total);
        }
        InputStream is = conn.openInputStream();
        long soFar = offset;
        try {
            byte[] buf = new byte[8192];
            while (true) {
                int n;
                try {
                    n = is != null ? is.read(buf) : -1;
                } catch (IOException ioe) {
                    if (cancelled) {
                        throw new DownloadException("Download cancelled", soFar - offset, 1);
                    }
                    throw ioe;
                }
                if (n < 0) {
                    break;
                }
                if (cancelled) {
                    throw new DownloadException("Download cancelled", soFar - offset, 1);
                }
                try {
                    os.write(buf, 0, n);
                } catch (IOException ioe) {
                    Log.error(TAG_LOG, "Cannot write the downloaded content", ioe);
                    throw new DownloadException("Cannot write the downloaded content", soFar - offset, 2);
                }
                soFar += n;
                if (listener != null) {
                    listener.downloadProgress(soFar);
                }
            }
            try {
                os.flush();
            } catch (IOException ioe) {
                throw new DownloadException("Cannot write the downloaded content", soFar - offset, 2);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Nothing more to read
                }
            }
        }
        if (listener != null) {
            listener.downloadEnded(soFar);
        }
    }

    private void close(HttpConnectionAdapter conn) {
        synchronized (this) {
            if (currentConnection == conn) {
                currentConnection = null;
            }
        }
        try {
            conn.close();
        } catch (IOException e) {
            // The connection is dropped anyway
        }
    }
}
