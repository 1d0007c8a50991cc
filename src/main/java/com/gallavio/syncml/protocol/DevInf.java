package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * The SyncML device info (DevInf 1.2) of a device: its id and type and the data stores it
 * syncs. The client sends its own to the server (Put, or Results when the server asks for it).
 */
public class DevInf {

    /** The URI of the device info in Put, Get and Results. */
    public static final String URI = "./devinf12";
    /**
     * The Meta Type of the Put or Results that carries the device info.
     */
    public static final String MIME_TYPE = "application/vnd.syncml-devinf+xml";

    private final String devId;
    private final String devTyp;
    private final Vector<DataStore> dataStores = new Vector<DataStore>();

    public DevInf(String devId, String devTyp) {
        this.devId = devId;
        this.devTyp = devTyp;
    }

    public void addDataStore(DataStore dataStore) {
        dataStores.addElement(dataStore);
    }

    /**
     * Appends the DevInf element.
     */
    public void write(StringBuilder out) {
        out.append("<DevInf xmlns=\"syncml:devinf\">");
        // Version 1.2 matches the "./devinf12" URI.
        Xml.leaf(out, "VerDTD", "1.2");
        Xml.leaf(out, "DevID", devId);
        Xml.leaf(out, "DevTyp", devTyp);
        // Data stores are written in the order they were added.
        for (DataStore ds : dataStores) {
            ds.write(out);
        }
        out.append("</DevInf>");
    }
}
