/*
 * Downloads and uploads the user's profile picture through a SapiHandler and keeps the picture
 * bytes in the configuration. Both public methods return a new AccountInformation. A download
 * fills it with the raw response bytes; an upload sets its upload flag and reads the local file
 * back into memory. The configuration is saved after each successful call, so the stored picture
 * matches the last one fetched or sent.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Manage all the logic related at retrieving information about account.
 *
 */
public class AccountInformationHandler {

    private static final String TAG_LOG = AccountInformationHandler.class.getSimpleName();

    private SapiHandler sapiHandler;
    private Configuration configuration;
    private final String UPLOAD_PICTURE_PARAM = "input_photo_0";
    private final String UPLOAD_TYPE = "image/jpeg";

    public AccountInformationHandler(Configuration configuration) {
        this.configuration = configuration;
        // Subclasses may override createSapiHandler to supply another handler; it runs during
        // construction, after the configuration field is set.
        sapiHandler = this.createSapiHandler(configuration);
    }

    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    /**
     * Return account information: picture profile.
     * @return An AccountInformation holding the picture profile.
     */
    public AccountInformation getAccountProfilePicture() throws Exception {
        AccountInformation account = new AccountInformation();
        // The query returns raw image bytes, not JSON, and hasError treats only a null result as
        // an error.
        byte[] response = sapiHandler.query("profile/photo", "photodownload", "GET");
        // There was a problem
        if (hasError(response)) {
            Log.error(TAG_LOG, "Error getting account picture profile");
        } else {
            Log.debug(TAG_LOG, "Getting account picture profile went ok!");
            if (response.length == 0) {
                byte[] bytes = new byte[1];
                Arrays.fill(bytes, (byte)1);
            }
            // An empty array passes the error check and is still stored as the picture.
            account.setPictureProfile(response);
            configuration.setUserPicture(response);
            configuration.save();
        }
        return account;
    }

    /**
     * Upload the account picture profile.
     */
    public AccountInformation uploadAccountProfilePicture(File file) throws Exception {
        AccountInformation account = new AccountInformation();
        JSONObject result = null;
        try {
            // Sends the file under the input_photo_0 parameter with type image/jpeg.
            result = handleSapiQuery("profile/photo", "photosave", file, UPLOAD_PICTURE_PARAM, UPLOAD_TYPE,
                    "POST");
            if (!SapiResultError.hasError(result)) {
                account.setUploadPictureProfile(true);
                // save on Configuration the new picture uploaded
                InputStream targetStream = new FileInputStream(file);
                InputStream is = new BufferedInputStream(targetStream);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Copies the file into memory one byte at a time until the buffered stream reports
                // no bytes available; the server is not asked for the picture again.
                while (is.available() > 0) {
                    bos.write(is.read());
                }
                is.close();
                byte[] imageFileInByte = bos.toByteArray();
                // save picture
                account.setPictureProfile(imageFileInByte);
                configuration.setUserPicture(imageFileInByte);
                configuration.save();
            } else {
                Log.error(TAG_LOG, "Error on sapi profile/photo action photosave, uploading new account picture profile");
            }
        } catch (NotSupportedCallException e) {
            // The returned AccountInformation then has its upload flag false and no picture.
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
        }
        return account;
    }

    private JSONObject handleSapiQuery(String resource, String action, File file, String param, String sapiType,
                                               String method) throws Exception {
        JSONObject result = null;

        result = sapiHandler.queryUploadPictureProfile(resource, action,file, param, sapiType, method);

        return result;
    }

    /**
     * Only null counts as an error; an empty byte array passes.
     */
    private boolean hasError(byte[] response) {
        return response == null;
    }
}
