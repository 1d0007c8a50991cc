package com.gallavio.client.engine;

import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.util.bus.BusMessage;

public class RefreshMessage extends BusMessage {

	private static final String TAG_LOG = RefreshMessage.class.getSimpleName();
    
	/**
	 * Codes stored in the code field; the value 9 is not defined among them.
	 */
	public static final int SOURCE_START = 0;
	public static final int SOURCE_SUCCESS = 1;
	public static final int SOURCE_FAILURE = 2;
	public static final int START = 3;
	public static final int END = 4;
	public static final int USER_CANCEL = 5;
	public static final int FOLDERS_START = 6;
	public static final int FOLDERS_SUCCESS = 7;
	public static final int FOLDERS_FAILURE = 8;
	public static final int GENERIC_CHANGES_HAPPEN = 10;
	public static final int GENERIC_CHANGES_DIDNT_HAPPEN = 11;
	private int code;
	private RefreshablePlugin refreshablePlugin;
	private FoldersPlugin foldersPlugin;
	private GallavioSourceReport report;
	private int errorCode;
	private boolean willBeRetried;
	private String key, parent;
	private char state;
	private long size;
	private String syncType;
	private boolean cancelled = false;
	private boolean forceRetry = false;
	
	/**
	 * Folder messages set neither a refreshable plugin nor a sync type; those getters return null.
	 */
	public RefreshMessage(FoldersPlugin fPlugin, int code) {
		super();
		this.code = code;
		foldersPlugin = fPlugin;
	}
	
	public RefreshMessage(String appsyncSourceUri, RefreshablePlugin rPlugin, int code) {
	    super();
		this.code = code;
		this.refreshablePlugin = rPlugin;
		// The source URI is kept as the sync type; no separate field holds the URI itself.
		setSyncType(appsyncSourceUri);
	}
	
	/**
	 * Use this constructor when the refreshablePlugin is not needed
	 * @param appsyncSourceUri
	 * @param code - one of the constants defined in this class
	 */
	public RefreshMessage(String appsyncSourceUri, int code) {
	    // Just reuse the full constructor
	    this(appsyncSourceUri, null, code);
	    // Repeats what the delegated constructor already did; the result is the same.
	    setSyncType(appsyncSourceUri);
	}

	/**
	 * Setters return this so calls can be chained after construction, e.g. new RefreshMessage(uri,
	 * code).setReport(r).setErrorCode(e).
	 */
	public RefreshMessage setReport(GallavioSourceReport report) {
		this.report = report;
		return this;
	}
	
	public int getCode() {
		return code;
	}
	
	public RefreshablePlugin getRefreshablePlugin() {
		return refreshablePlugin;
	}
	
	public GallavioSourceReport getReport() {
		return report;
	}
	
	public RefreshMessage setErrorCode(int code) {
		errorCode = code;
		return this;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Set the flag that tells if this error will be retried.
	 * @param value
	 * @return this message
	 */
	public RefreshMessage setWillBeRetried(boolean value) {
		this.willBeRetried = value;
		return this;
	}
	
	/**
	 * @return true if this error will be retried, false otherwise
	 */
	public boolean getWillBeRetried() {
		return willBeRetried;
	}
	
	/**
	 * All four item fields are set together; unset, they stay null, 0 and the char zero value.
	 */
	public RefreshMessage setItemInfo(String key, String parent, long size, char state) {
		this.key = key;
		this.parent = parent;
		this.size = size;
		this.state = state;
		return this;
	}
	
	public String getItemKey() {
		return key;
	}
	
	public String getItemParent() {
		return parent;
	}
	
	public long getItemSize() {
		return size;
	}
	
	public char getItemState() {
	    return state;
	}

	private RefreshMessage setSyncType(String syncType) {
		this.syncType = syncType;
		return this;
	}
	
	public String getSyncType() {
		return syncType;
	}
	
	public RefreshMessage setCancelled(boolean value) {
		this.cancelled = value;
		return this;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}	

	/**
	 * If set to true, it forces this error to be retried.
	 * 
	 * @param value
	 * @return this message
	 */
	public RefreshMessage setForceRetry(boolean value) {
		// Independent of setWillBeRetried; the two flags are stored and read separately.
		this.forceRetry = value;
		return this;
	}
	
	/**
	 * @return true if this error is forced to be retried, false otherwise
	 */
	public boolean getForceRetry() {
		return this.forceRetry;
	}	

}
