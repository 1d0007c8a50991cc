package com.gallavio.sapisync.source;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.storage.Tuple;

import java.util.Vector;

public interface SapiSyncSource {

	/**
	 * Origin names that getSupportedOrigins may report.
	 */
	public static final String  ORIGIN_ONEMEDIAHUB		= "omh";
	public static final String  ORIGIN_FACEBOOK			= "facebook";
	public static final String  ORIGIN_DROPBOX			= "dropbox";
	public static final String  ORIGIN_INSTAGRAM		= "instagram";

	/**
	 * It returns the tag for the data of the item.
	 */
	public String           getDataTag();

	/**
	 * It returns the luid starting from the value of the guid received
	 * from the server as the guid of a modified item.
	 */
	public String			getItemLuid(String guid);


	/**
	 * <p>This method returns a SapiSyncItem provided with every information of the
	 * given JSON item, so that when the new item is created then it's all ready
	 * to be persisted.</p>
	 *
	 * @param luid The new item's luid.
	 * @param guid The new item's guid.
	 * @param status The new item's status.
	 * @param jsonItem The new item's JSON object mapped in a {@link JSONObject}.
	 * @return The new item built with every infos from the jsonItem.
	 * @throws JSONException
	 */
	public SapiSyncItem		createSyncItem(final String luid, final String guid,
									    	   final char status, String targetUri, JSONObject jsonItem, String serverUrl)
		throws JSONException;

	/**
	 * Thumbnail handling is decided per stored item tuple.
	 */
	public boolean          supportsThumbnails(Tuple item);
	public String           getThumbnailPathForItem(Tuple item);

	/**
	 * Reports whether the source moves item content as well as metadata.
	 */
	public boolean          exchangesBinaries();

	public Vector<String> getSupportedOrigins();

	/**
	 * Builds the retriever this source uses to fetch remote items through the given handler.
	 */
	public SapiRemoteItemsRetriever createSapiRemoteItemsRetriever(SapiSyncHandler syncHandler);
}
