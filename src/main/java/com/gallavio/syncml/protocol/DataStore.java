package com.gallavio.syncml.protocol;

/**
 * A data store of the device info: the local URI of a source and the content type and version
 * of its items. The device tells the server about it with its DevInf.
 */
public class DataStore {

    private final String sourceRef;
    private final String type;
    private final String version;

    /**
     * @param sourceRef the local URI of the source (its name)
     * @param type the mime type of the items, e.g. "text/x-vcalendar"
     * @param version the version of that type, e.g. "1.0"
     */
    public DataStore(String sourceRef, String type, String version) {
        this.sourceRef = sourceRef;
        this.type = type;
        this.version = version;
    }

    public String getSourceRef() {
        return sourceRef;
    }

    /**
     * Appends the DataStore element: the source, its preferred type both ways and the sync
     * types it takes (1 two-way to 7 server alerted).
     */
    public void write(StringBuilder out) {
        out.append("<DataStore>");
        Xml.leaf(out, "SourceRef", sourceRef);
        // The same type and version go into both Rx-Pref and Tx-Pref, so the source takes and
        // gives only that one type.
        for (String pref : new String[] {"Rx-Pref", "Tx-Pref"}) {
            out.append('<').append(pref).append('>');
            Xml.leaf(out, "CTType", type);
            Xml.leaf(out, "VerCT", version);
            out.append("</").append(pref).append('>');
        }
        out.append("<SyncCap>");
        // Lists every SyncType from 1 to 7.
        for (int t = 1; t <= 7; t++) {
            Xml.leaf(out, "SyncType", t);
        }
        out.append("</SyncCap></DataStore>");
    }
}
