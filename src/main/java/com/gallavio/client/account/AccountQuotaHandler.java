/*
 * Asks the server, through a SapiHandler, for the storage quota and for counts of soft-deleted
 * media, and can also empty the trash. Each network method sends a GET through handleSapiQuery and
 * throws SapiException.Unknown as soon as SapiResultError flags the response; otherwise it reads
 * the "data" object. saveAccountQuota writes quota figures to the configuration, and
 * getAccountQuotaWithoutConnection reads them back without a network call.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class AccountQuotaHandler {

    /**
     * Returned by the count methods when the response or its data object is missing.
     */
    private static final int RESPONSE_ERROR = -1;
    private static final String TAG_LOG = AccountQuotaHandler.class.getSimpleName();

    private SapiHandler sapiHandler;
    private Configuration configuration;

    public AccountQuotaHandler(Configuration configuration) {
    	// createSapiHandler runs before the configuration field is set, so an override must use
    	// its argument rather than the field.
    	sapiHandler = createSapiHandler(configuration);
		this.configuration = configuration;
	}

	protected SapiHandler createSapiHandler(Configuration configuration) {
		return new SapiHandler(configuration, configuration.getCredentialsProvider());
	}
	
	public AccountQuota getAccountQuota() throws NotSupportedCallException, IOException, Exception {

        AccountQuota result = null;
        
        Vector<String> param = new Vector<String>();
        // The softdeleted=true parameter goes with the request; the reply's softdeleted value is
        // read below.
        param.add("softdeleted=true");
		JSONObject response = handleSapiQuery("media", "get-storage-space", param, null, null, "GET"); 
        // The check always throws, so the parsing below runs only for responses that are not
        // flagged as errors.
        if (SapiResultError.hasError(response)) {

            checkForCommonSapiErrorCodesAndThrowSapiException(response);

        }
        
        if (response != null) {
        	JSONObject data = response.getJSONObject("data");
        	if (data != null) {
        	   long quota = data.getLong("quota");
        	   long free = data.getLong("free"); 
        	   long softdeleted = data.getLong("softdeleted");

        	   // For example, data {quota:1000, free:400, softdeleted:50} gives an AccountQuota
        	   // whose toString is "Quota:1000 Free:400".
        	   result = new AccountQuota(quota, free, softdeleted);

        	} else {
        		// The method then returns null; a null response also gives null.
        		Log.error(TAG_LOG, "Cannot find account quota in server response");
        	}
        }

        return result;
	}

    /**
     * Builds the quota from the values last stored by saveAccountQuota, provided that call was
     * given this handler's configuration.
     */
    public AccountQuota getAccountQuotaWithoutConnection() {
        return new AccountQuota(configuration.getOldSpaceQuota(),
                configuration.getOldSpaceFree(),
                configuration.getOldSpaceSoftDeleted());
    }

    /**
     * Writes to the configuration passed in, not to this handler's field, then saves it;
     * getAccountQuotaWithoutConnection sees these values only if both are the same object.
     */
    public void saveAccountQuota(AccountQuota accountQuota, Configuration configuration) {
        configuration.setOldSpaceQuota(accountQuota.getQuota());
        configuration.setOldSpaceFree(accountQuota.getFree());
        configuration.setOldSpaceSoftDeleted(accountQuota.getSoftdeleted());
        configuration.save();
    }

    public void deleteAllSoftDeletedItems() throws NotSupportedCallException, IOException, Exception {
        // No parameters are sent; an error response throws before anything is logged.
        JSONObject response = handleSapiQuery("media", "emptytrash", null, null, null, "GET");
        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
        Log.error(TAG_LOG, "Empty trash response is: " + response.toString());
    }

    public int getDeletedPictureNumber() throws NotSupportedCallException, IOException, Exception {

        int result = RESPONSE_ERROR;

        Vector<String> param = new Vector<String>();
        // Each count method sends onlysoftdelete=true and differs only in the media resource it
        // queries.
        param.add("onlysoftdelete=true");
		JSONObject response = handleSapiQuery("media/picture", "count", param, null, null, "GET");

        if (SapiResultError.hasError(response)) {

            checkForCommonSapiErrorCodesAndThrowSapiException(response);

        }

        if (response != null) {
        	JSONObject data = response.getJSONObject("data");
        	if (data != null) {
        	   data.getString("success");
        	   // The count comes from data.count; result keeps -1 when the response or data is
        	   // absent.
        	   result = data.getInt("count");

        	} else {
        		Log.error(TAG_LOG, "Cannot find deleted pictures in server response");
        	}
        }

        return result;
	}

    public int getDeletedVideoNumber() throws NotSupportedCallException, IOException, Exception {

        int result = RESPONSE_ERROR;

        Vector<String> param = new Vector<String>();
        param.add("onlysoftdelete=true");
		JSONObject response = handleSapiQuery("media/video", "count", param, null, null, "GET");

        if (SapiResultError.hasError(response)) {

            checkForCommonSapiErrorCodesAndThrowSapiException(response);

        }

        if (response != null) {
        	JSONObject data = response.getJSONObject("data");
        	if (data != null) {
        	   data.getString("success");
        	   result = data.getInt("count");

        	} else {
        		Log.error(TAG_LOG, "Cannot find deleted videos in server response");
        	}
        }

        return result;
	}

    public int getDeletedFileNumber() throws NotSupportedCallException, IOException, Exception {

        int result = RESPONSE_ERROR;

        Vector<String> param = new Vector<String>();
        param.add("onlysoftdelete=true");
		JSONObject response = handleSapiQuery("media/file", "count", param, null, null, "GET");

        if (SapiResultError.hasError(response)) {

            checkForCommonSapiErrorCodesAndThrowSapiException(response);

        }

        if (response != null) {
        	JSONObject data = response.getJSONObject("data");
        	if (data != null) {
        	   data.getString("success");
        	   result = data.getInt("count");

        	} else {
        		Log.error(TAG_LOG, "Cannot find deleted files in server response");
        	}
        }

        return result;
	}

    public int getDeletedTracksNumber() throws NotSupportedCallException, IOException, Exception {

        int result = RESPONSE_ERROR;

        Vector<String> param = new Vector<String>();
        param.add("onlysoftdelete=true");
		JSONObject response = handleSapiQuery("media/audio", "count", param, null, null, "GET");

        if (SapiResultError.hasError(response)) {

            checkForCommonSapiErrorCodesAndThrowSapiException(response);

        }

        if (response != null) {
        	JSONObject data = response.getJSONObject("data");
        	if (data != null) {
        	   data.getString("success");
        	   result = data.getInt("count");

        	} else {
        		Log.error(TAG_LOG, "Cannot find deleted audio in server response");
        	}
        }

        return result;
	}


	private JSONObject handleSapiQuery(String resource, String action, Vector params, Hashtable headers,
            JSONObject request, String method) throws Exception {
        JSONObject result = null;

       // headers and request are null in every call in this class; params may be null, as for
       // emptytrash.
       result = sapiHandler.query(resource, action, params, headers,
                request, method);

        return result;
	}

    /**
     * Logs and then always throws SapiException.Unknown, without looking at the response's
     * contents.
     */
    private void checkForCommonSapiErrorCodesAndThrowSapiException(JSONObject result) throws SapiException {
        // There was a problem
        Log.error(TAG_LOG, "Error in sapi call");
        throw new SapiException.Unknown();
    }

}
