/*
 * Download task that turns HTTP 404 and 403 download errors into an unsuccessful result instead of
 * an exception. It also narrows isFailed so that two error codes do not count as failures.
 * Everything else is inherited from ItemDownloadTask.
 */
package com.gallavio.client.engine;

import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

public class ItemDownloadTaskIgnoreError40X extends ItemDownloadTask {

    private static final String TAG_LOG = ItemDownloadTaskIgnoreError40X.class.getSimpleName();

    public ItemDownloadTaskIgnoreError40X(String url,
            String filename,
            Long itemid,
            String target,
            String temp,
            Table metadata,
            String metadataThumbnailRemoteUrlColumn,
            String metadataThumbnailPathColumn,
            String metadataThumbnailRemoteDirtyColumn) {

        super(url,
                filename,
                itemid,
                target,
                temp,
                metadata,
                metadataThumbnailRemoteUrlColumn,
                metadataThumbnailPathColumn,
                metadataThumbnailRemoteDirtyColumn);
    }

    protected boolean download() throws Exception {
        boolean success = false;
        try {
            success = super.download();
        } catch (DownloadException e) {
            int code = e.getCode();
            // Only not-found and forbidden are swallowed, and the method then returns false. Every
            // other DownloadException code is rethrown unchanged, and other exception types are
            // not caught here.
            if (code == HttpConnectionAdapter.HTTP_NOT_FOUND || code == HttpConnectionAdapter.HTTP_FORBIDDEN) {
                Log.info(TAG_LOG, "We can catch this " + code +
                        " error, no need to propagate the exception because " +
                        "we can ignore it safely");
                success = false;
            } else {
                throw e;
            }
        }
        return success;
    }

    /**
     * The error codes 1006 and 1007 are not counted as failures.
     */
    public boolean isFailed() {
        // The task counts as failed only if the parent says so and lastErrorCode is neither
        // ERROR_CODE_NOT_FOUND nor 1007. For instance, a failure recorded with the not-found code
        // is reported as not failed.
        return super.isFailed() && lastErrorCode != ERROR_CODE_NOT_FOUND &&
                 lastErrorCode != 1007;
    }
}
