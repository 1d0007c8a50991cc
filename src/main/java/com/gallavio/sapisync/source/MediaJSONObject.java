/*
 * Turns one media item's JSON, given as text or as a parsed JSONObject, into a plain holder of
 * strings, dates, flags and collections, with inner classes for the item's origin, thumbnails and
 * labels. The JSON constructor reads every key once, in order, and builds the nested objects as it
 * goes. Any JSONException it raises aborts the whole item, and no partly filled object is
 * returned. After construction the fields are read and changed only through the getters and
 * setters.
 */
package com.gallavio.sapisync.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MediaJSONObject {
    private static final String TAG_LOG = MediaJSONObject.class.getSimpleName();
    private String id = null;
    private String name = null;
    private String url = null;
    private String playbackUrl = null;
    private String playbackMimeType;
    private String etag = null;
    /**
     * The JSON constructor never reads this field, so it stays null unless setMimetype is called.
     */
    private String mimetype = null;
    private String serverUrl;
    private String status;
    private String folder;
    private String mediaType;
    private String owner;
    /**
     * After the JSON constructor these dates are never null, because optLong yields a primitive
     * that is autoboxed. After the no-argument constructor they are all null.
     */
    private Long creationDate;
    private Long modificationDate;
    private Long lastModifiedDate;
    private Long postingDate;
    private Long size;
    private boolean shared;
    private JSONOrigin jsonOrigin;
    /**
     * These collections stay null when their key is absent from the JSON, so callers must check
     * for null before iterating.
     */
    private Vector thumbnails;
    private Hashtable metadata;
    private Hashtable exifs;
    private Hashtable exports;
    private Vector labels;

    /**
     * Leaves every field null or false, for callers that fill the item through the setters
     * instead.
     */
    public MediaJSONObject() {
    }

    /**
     * Malformed text fails inside the JSONObject parse, before any field is set.
     */
    public MediaJSONObject(String itemData, String serverUrl) throws JSONException{
    	this(new JSONObject(itemData), serverUrl);
    }

    public MediaJSONObject(JSONObject js, String serverUrl) throws JSONException{
        this.serverUrl = serverUrl;
        // "id" is the only top-level key read with getString, so an item without it throws and is
        // rejected. The other scalar keys fall back to the library's defaults.
        this.id = js.getString("id");
        this.name = js.optString("name");
        this.url = js.optString("url");
        // The explicit null fallback keeps a missing playback URL distinguishable, unlike the
        // other strings, which take optString's default.
        this.playbackUrl = js.optString("playbackurl", null);
        this.playbackMimeType = js.optString("playbackcontenttype");
        this.etag = js.optString("etag");
        this.creationDate = js.optLong("creationdate");
        this.modificationDate = js.optLong("modificationdate");
        // The server's "date" key feeds lastModifiedDate, and it is also the fallback for
        // postingDate below.
        this.lastModifiedDate = js.optLong("date");
        // Uses has() so an explicit posting date wins. For example, JSON with date 1500 and no
        // postingdate gives postingDate 1500, while postingdate 900 gives 900. A postingdate value
        // that is not numeric throws here.
        if(js.has("postingdate"))
        	this.postingDate = js.getLong("postingdate");
        else
        	this.postingDate = this.lastModifiedDate;
        this.size = js.optLong("size");
        this.shared = js.optBoolean("shared",false);
        this.status = js.optString("status");
        this.folder = js.optString("folder");
        this.mediaType= js.optString("mediatype");
        this.owner= js.optString("userid");
        // Without an "origin" key jsonOrigin stays null, which getOrigin turns into a null name.
        if(js.has("origin"))
        	jsonOrigin = new JSONOrigin(js.getJSONObject("origin"));

        // getJSONArray throws if "thumbnails" exists but is not an array. Each entry must be an
        // object with a "url", or the constructor fails.
        if(js.has("thumbnails")) {
	        JSONArray thumbs = js.getJSONArray("thumbnails");
	        if(thumbs != null){
	            thumbnails = new Vector();
                for(int i=0; i<thumbs.length(); i++) {
                    JSONObject th = thumbs.getJSONObject(i);
                    thumbnails.addElement( new JSONFileThumbnail(th) );
                }
	        }
        }

        // optJSONObject returns null for a missing or non-object value, so a wrong type silently
        // leaves metadata null instead of throwing.
        JSONObject metadataJson = js.optJSONObject("metadata");
        if(metadataJson != null) {
            this.metadata = new Hashtable();
            for(Enumeration theKeys = metadataJson.keys(); theKeys.hasMoreElements();){
                String cur = (String) theKeys.nextElement();
                // Every metadata value is read with getString and stored as a String, so the map
                // holds strings only.
                String value = metadataJson.getString(cur);
                metadata.put(cur, value);
            }
        }

        JSONObject exifJson = js.optJSONObject("exif");
        if(exifJson != null) {
            this.exifs = new Hashtable();
            for(Enumeration theKeys = exifJson.keys(); theKeys.hasMoreElements();){
                String cur = (String) theKeys.nextElement();
                String value = exifJson.getString(cur);
                exifs.put(cur, value);
            }
        }

        // The map is filled from the JSON key "exported". Each entry maps a key to the Long taken
        // from its nested "exporttime".
        JSONObject exportsJson = js.optJSONObject("exported");
        if(exportsJson != null) {

            this.exports = new Hashtable();
            for(Enumeration theKeys = exportsJson.keys(); theKeys.hasMoreElements();){
                String cur = (String) theKeys.nextElement();
                JSONObject value = exportsJson.getJSONObject(cur);
                // A missing "exporttime" in any entry throws and discards the whole item, not just
                // that entry.
                long exportTime = value.getLong("exporttime");
                exports.put(cur, exportTime);
            }
        }

        if(js.has("thumbnails")) {
	        JSONArray thumbs = js.getJSONArray("thumbnails");
	        if(thumbs != null){
	            thumbnails = new Vector();
                for(int i=0; i<thumbs.length(); i++) {
                    JSONObject th = thumbs.getJSONObject(i);
                    thumbnails.addElement( new JSONFileThumbnail(th) );
                }
	        }
        }

        if(js.has("labels")) {
        	// Unlike thumbnails, opt access is used here, so a non-array "labels" value leaves
        	// labels null instead of throwing.
        	JSONArray labelsArray = js.optJSONArray("labels");
            if(labelsArray != null){
            	labels = new Vector();
            	for(int i=0; i<labelsArray.length(); i++) {
            		JSONObject th = labelsArray.optJSONObject(i);
                    labels.addElement( new JSONLabels(th) );
                }
            }
        }

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getMimetype() {
        return mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public void setCreationdate(Long creationDate) {
        this.creationDate = creationDate;
    }

    public Long getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Long modificationDate) {
        this.modificationDate = modificationDate;
    }

    public Long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

	/**
	 * @return the postingDate
	 */
	public Long getPostingDate() {
		return postingDate;
	}

	/**
	 * @param postingDate the postingDate to set
	 */
	public void setPostingDate(Long postingDate) {
		this.postingDate = postingDate;
	}

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * The internal Vector is returned directly, so changes made by the caller alter this item.
     */
    public Vector getThumbnails() {
        return thumbnails;
    }

    public Hashtable getMetadata() {
        return metadata;
    }

    public Hashtable getExifs() {
        return exifs;
    }

    public Hashtable getExports() {
        return exports;
    }

    public Vector getLabels() {
    	return labels;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    public void setPlaybackUrl(String playbackUrl) {
        this.playbackUrl = playbackUrl;
    }

    public String getPlaybackMimeType() {
        return playbackMimeType;
    }

    public void setPlaybackMimeType(String playbackMimeType) {
        this.playbackMimeType = playbackMimeType;
    }

	/**
	 * @return the origin
	 */
	public String getOrigin() {
		// Gives the origin's name only. Use getJsonOrigin for publisher, album, size and the other
		// origin details.
		return jsonOrigin != null ? jsonOrigin.getName() : null;
	}

	public JSONOrigin getJsonOrigin() {
		return jsonOrigin;
	}

	/**
	 * A non-static inner class, so instances carry a reference to the enclosing MediaJSONObject.
	 * That is why the outer constructor creates it.
	 */
	public class JSONOrigin {
		private final String name;
		private final String publisher;
		private final String album;
		private final String link;
		private final Long postingDate;
		private final Integer width;
		private final Integer height;
		private final Boolean tagged;
		private final String path;

		public JSONOrigin(JSONObject origin) throws JSONException {
			this.name           = origin.optString("name");
            this.publisher      = origin.optString("publishername");
            this.album          = origin.optString("albumname");
            this.link           = origin.optString("link");
            // This is the origin's own posting date and is independent of the outer postingDate
            // and its fallback. Width, height and tagged are boxed from opt primitives, so they
            // are never null.
            this.postingDate    = origin.optLong("postingdate");
            this.width          = origin.optInt("width");
            this.height         = origin.optInt("height");
            this.tagged			= origin.optBoolean("tagged");
            this.path			= origin.optString("path");
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the publishername
		 */
		public String getPublisher() {
			return publisher;
		}

		/**
		 * @return the albumname
		 */
		public String getAlbum() {
			return album;
		}

		/**
		 * @return the link
		 */
		public String getLink() {
			return link;
		}

		/**
		 * @return the postingDate
		 */
		public Long getPostingDate() {
			return postingDate;
		}

		/**
		 * @return the width
		 */
		public Integer getWidth() {
			return width;
		}

		/**
		 * @return the height
		 */
		public Integer getHeight() {
			return height;
		}

		/**
		 * @return the tagged
		 */
		public Boolean getTagged() {
			return tagged;
		}

		/**
		 * @return the path
		 */
		public String getPath() {
			return path;
		}

	}

    /**
     * One thumbnail entry. Only "url" is mandatory. Size, etag and the dimensions use opt
     * defaults.
     */
    public class JSONFileThumbnail {
        private final String size;
        private final String url;
        private final String etag;
        private final int h;
        private final int w;

        public JSONFileThumbnail(JSONObject th) throws JSONException {
            this.size = th.optString("size");
            // getString makes a thumbnail without "url" throw, and that failure propagates out of
            // the outer constructor.
            this.url = th.getString("url");
            this.etag = th.optString("etag");
            this.h = th.optInt("h");
            this.w = th.optInt("w");
        }

        public String getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }

        public String getEtag() {
            return etag;
        }

        public int getHeight() {
            return h;
        }

        public int getWidth() {
            return w;
        }

        @Override
        public String toString(){
            // The %d placeholders match the int fields h and w. Changing their types requires
            // changing the format.
            return String.format("size= %s, url= %s, etag= %s, h= %d, w= %d", size, url, etag, h, w);
        }


    }

    public class JSONLabels {
        private final String guid;
        private final String name;
        private final Long setId;
        private final String origin;

        public JSONLabels(JSONObject label) throws JSONException {

            this.guid = label.optString("labelid");
            this.name = label.optString("name");
            // A label without "setid" gets -1 rather than the library default, so callers can test
            // for -1 to spot a missing set.
            this.setId = label.optLong("setid", -1L);
            this.origin = label.optString("origin");
        }

		/**
		 * @return the guid
		 */
		public String getGuid() {
			return guid;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the setId
		 */
		public Long getSetId() {
			return setId;
		}

		/**
		 * @return the origin
		 */
		public String getOrigin() {
			return origin;
		}


    }

}
