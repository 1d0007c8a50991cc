/*
 * Runs one SyncML session for each sync call, moving through the packages in a fixed order: sync
 * sends package 1 and builds package 3, then receive applies the server's changes and sends
 * package 5. Each package is built in a Message and posted by exchange, which returns the parsed
 * SyncBody of the answer. The fields sessionId and msgId are shared by all messages of a session,
 * so an instance runs one sync at a time. The volatile fields let cancel, called from another
 * thread, stop the source and the connection in use.
 */
package com.gallavio.syncml.spds;

import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncListener;
import com.gallavio.sync.SyncManagerI;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.SyncSource;
import com.gallavio.syncml.protocol.DataStore;
import com.gallavio.syncml.protocol.DevInf;
import com.gallavio.syncml.protocol.Xml;
import com.gallavio.util.Base64;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Syncs a source with a SyncML 1.2 server: XML messages posted to the sync URL, with the
 * account's basic credentials in each header. Package 1 alerts the sync mode with the anchors
 * (Last, the anchor of the last good sync, and Next) and, when the server caps are asked, puts
 * the device info; the server answers with the mode to use (slow, 201, when it keeps another
 * Last), and may ask for the device info. Package 3 sends the local changes (all items in a slow
 * or refresh sync) as Add, Replace and Delete; package 4 brings their status and the server's
 * changes, which the source applies; package 5 returns their status and maps the server ids of
 * the added items to their local keys. The anchor moves to Next only when all of it went well.
 * A source's items carry their content as SyncMLItem.
 */
public class SyncManager implements SyncManagerI {

    private static final String TAG_LOG = SyncManager.class.getSimpleName();

    private static final String MIME_SYNCML = "application/vnd.syncml+xml";
    /**
     * Used both to encode the whole message and to turn item content into text and back.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SyncConfig syncConfig;
    private final DeviceConfig deviceConfig;

    /**
     * Written by cancel on another thread and read by the sync thread, so they are volatile to
     * keep the change visible.
     */
    private volatile boolean cancelled = false;
    private volatile SyncSource currentSource;
    private volatile HttpConnectionAdapter currentConnection;

    /**
     * Both are reset at the start of each sync; toBytes raises msgId once per message, so the
     * MsgIDs of a session run 1, 2, 3.
     */
    private String sessionId;
    private int msgId;

    public SyncManager(SyncConfig syncConfig, DeviceConfig deviceConfig) {
        this.syncConfig = syncConfig;
        this.deviceConfig = deviceConfig;
    }

    /**
     * The flag is set first, so exchange refuses the next message even when nothing is in flight;
     * each reference is copied to a local so it cannot turn null between the check and the call.
     */
    public void cancel() {
        cancelled = true;
        SyncSource source = currentSource;
        if (source != null) {
            source.cancel();
        }
        HttpConnectionAdapter connection = currentConnection;
        if (connection != null) {
            connection.cancelOperation();
        }
    }

    public void sync(SyncSource source, int syncMode, boolean askServerCaps, SyncContext context)
            throws SyncException {
        // A denied sync returns with no report and no endSession call to the listener.
        if (source.syncContextDeniesTheSync(context)) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Sync of " + source.getName() + " denied by its context");
            }
            return;
        }
        // The WBXML setting is only logged; the message is still built as XML.
        if (deviceConfig.isWBXML()) {
            Log.info(TAG_LOG, "WBXML is not available, the messages go as XML");
        }
        cancelled = false;
        currentSource = source;
        SyncMLAnchor anchor = (SyncMLAnchor) source.getConfig().getSyncAnchor();
        String remoteUri = source.getConfig().getRemoteUri();
        SyncReport report = new SyncReport(remoteUri);
        // Next is at least Last + 1, so it grows even when the clock went back: Last 1000 and a
        // clock of 900 give Next 1001. The same value serves as the session id.
        long next = Math.max(System.currentTimeMillis(), anchor.getLast() + 1);
        sessionId = String.valueOf(next);
        msgId = 0;
        // True only while beginSync has run without endSync, so that finally ends a sync that
        // failed halfway exactly once.
        boolean began = false;
        try {
            // Package 1: the alert with the anchors, and the device info if the server caps are asked
            Message pkg1 = new Message();
            StringBuilder b = pkg1.open("Alert");
            Xml.leaf(b, "Data", syncMode).append("<Item>");
            Xml.locUri(b, "Target", remoteUri);
            Xml.locUri(b, "Source", source.getName());
            b.append("<Meta><Anchor xmlns=\"syncml:metinf\">");
            Xml.leaf(b, "Last", anchor.getLast());
            Xml.leaf(b, "Next", next);
            b.append("</Anchor></Meta></Item></Alert>");
            if (askServerCaps) {
                writeDevInf(pkg1, "Put", source, null, null);
            }
            Element body = exchange(pkg1);

            // Package 2: the mode the server wants, and maybe its request of the device info
            Element alert = Xml.child(body, "Alert");
            // With no Alert in the answer, the status the server gave the Alert decides the error:
            // 404 or 406 become code 6, anything else, including -1 for no status, becomes 400.
            if (alert == null) {
                int code = statusCode(body, "Alert");
                throw new SyncException(code == 404 || code == 406 ? 6 : 400,
                        "Server refused the sync of " + remoteUri + ": " + code);
            }
            // From here on the server's mode, not syncMode, drives what is sent. A missing Data
            // makes parseInt throw, which the catch below turns into a 400 SyncException.
            int mode = Integer.parseInt(Xml.text(alert, "Data"));
            if (mode != syncMode && Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Server asks for sync mode " + mode + " instead of " + syncMode);
            }
            // Package 3 starts with the status of the server's Alert and the answers to its Gets,
            // ahead of the Sync command.
            Message pkg3 = new Message();
            String msgRef = msgRef(body);
            pkg3.status(msgRef, Xml.text(alert, "CmdID"), "Alert", source.getName(), remoteUri, 200);
            // Every Get is answered with the device info, whatever it targets.
            for (Element get : Xml.children(body, "Get")) {
                pkg3.status(msgRef, Xml.text(get, "CmdID"), "Get", DevInf.URI, null, 200);
                writeDevInf(pkg3, "Results", source, msgRef, Xml.text(get, "CmdID"));
            }

            // Package 3: the local changes
            source.beginSync(mode, false, context);
            began = true;
            // Maps the CmdID of each item command, as text, to its item, so that package 4
            // statuses can be matched by CmdRef.
            Hashtable<String, SyncItem> sent = new Hashtable<String, SyncItem>();
            b = pkg3.open("Sync");
            Xml.locUri(b, "Target", remoteUri);
            Xml.locUri(b, "Source", source.getName());
            SyncItem item;
            // Modes 201 and 203 send every item as Replace; 200 and 202 send the new, updated and
            // deleted items; any other mode sends an empty Sync.
            if (mode == 201 || mode == 203) {
                while ((item = source.getNextItem()) != null) {
                    writeItem(pkg3, "Replace", item, sent);
                }
            } else if (mode == 200 || mode == 202) {
                while ((item = source.getNextNewItem()) != null) {
                    writeItem(pkg3, "Add", item, sent);
                }
                while ((item = source.getNextUpdatedItem()) != null) {
                    writeItem(pkg3, "Replace", item, sent);
                }
                while ((item = source.getNextDeletedItem()) != null) {
                    writeItem(pkg3, "Delete", item, sent);
                }
            }
            b.append("</Sync>");
            body = exchange(pkg3);

            // Package 4: the outcome of what was sent, then the server changes
            Vector<ItemStatus> statuses = new Vector<ItemStatus>();
            for (Element status : Xml.children(body, "Status")) {
                // String.valueOf turns a missing CmdRef into "null" instead of a null key, which
                // Hashtable.get would reject. Statuses for the header, the Alert or the Sync find
                // no item and are skipped.
                SyncItem s = sent.get(String.valueOf(Xml.text(status, "CmdRef")));
                if (s != null) {
                    int code = Integer.parseInt(Xml.text(status, "Data"));
                    // A 2xx code is passed to the source as 0; any other code is passed as it is,
                    // e.g. 418 gives ItemStatus(key, 418).
                    boolean ok = code >= 200 && code < 300;
                    statuses.addElement(new ItemStatus(s.getKey(), ok ? 0 : code));
                    report.addSentItem(s.getState(), ok);
                }
            }
            source.applyItemsStatus(statuses);
            receive(source, body, msgRef(body), remoteUri, report);
            // The anchor moves only after package 5 was accepted. began is cleared before endSync,
            // so finally does not call it a second time if it throws.
            anchor.setLast(next);
            began = false;
            source.endSync();
        } catch (SyncException se) {
            report.setError(se);
            throw se;
        } catch (RuntimeException e) {
            report.setError(e);
            throw new SyncException(400, "Sync failed: " + e);
        } finally {
            // A failing endSync is only logged, so it cannot hide the exception already on its way
            // out. The listener gets the report on success and on failure alike.
            if (began) {
                try {
                    source.endSync();
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot end the sync of " + source.getName(), e);
                }
            }
            currentSource = null;
            SyncListener listener = source.getListener();
            if (listener != null) {
                listener.endSession(report);
            }
        }
    }

    /**
     * Applies the server's Sync of package 4 and sends package 5: the status of each command and
     * the map of the added items.
     */
    private void receive(SyncSource source, Element body, String msgRef, String remoteUri, SyncReport report)
            throws SyncException {
        Message pkg5 = new Message();
        Vector<SyncItem> received = new Vector<SyncItem>();
        Vector<String[]> refs = new Vector<String[]>();
        // Each server Sync is acknowledged with 200 before its items are applied.
        for (Element sync : Xml.children(body, "Sync")) {
            pkg5.status(msgRef, Xml.text(sync, "CmdID"), "Sync", source.getName(), remoteUri, 200);
            for (Element cmd : Xml.children(sync, null)) {
                String name = Xml.localName(cmd);
                // Only Add, Replace and Delete map to a state; any other child, such as CmdID,
                // Target or Meta, gives 0 and is skipped.
                char state = "Add".equals(name) ? 'N' : "Replace".equals(name) ? 'U' : "Delete".equals(name) ? 'D' : 0;
                if (state == 0) {
                    continue;
                }
                for (Element it : Xml.children(cmd, "Item")) {
                    // An Add carries the server's id in Source; a Replace or Delete names the
                    // local key in Target. A missing Data element leaves the content null.
                    String key = Xml.text(it, state == 'N' ? "Source/LocURI" : "Target/LocURI");
                    Element data = Xml.child(it, "Data");
                    received.addElement(new SyncMLItem(key, source.getType(), state,
                            data == null ? null : data.getTextContent().getBytes(UTF8)));
                    // refs is paired with received by index, so the source has to keep received in
                    // the same order and size.
                    refs.addElement(new String[] {Xml.text(cmd, "CmdID"), name, key});
                }
            }
        }
        if (!received.isEmpty()) {
            source.applyChanges(received);
        }
        StringBuilder map = new StringBuilder();
        for (int i = 0; i < received.size(); i++) {
            SyncItem item = received.elementAt(i);
            String[] ref = refs.elementAt(i);
            // After applyChanges a sync status of 0 means the item was applied, and for an add
            // getKey holds the new local key. Status codes: a failure gives 500, an add 201,
            // anything else 200; the server id goes in SourceRef for an add and in TargetRef
            // otherwise.
            boolean ok = item.getSyncStatus() == 0;
            boolean add = item.getState() == 'N';
            pkg5.status(msgRef, ref[0], ref[1], add ? null : ref[2], add ? ref[2] : null,
                    !ok ? 500 : add ? 201 : 200);
            report.addReceivedItem(item.getState(), item.getKey(), ok);
            // Pairs the server id (Target) with the local key (Source), e.g. server id 42 stored
            // as local key 7 gives Target 42 and Source 7.
            if (ok && add) {
                map.append("<MapItem>");
                Xml.locUri(map, "Target", ref[2]);
                Xml.locUri(map, "Source", item.getKey());
                map.append("</MapItem>");
            }
        }
        // A Map is written only when at least one add went through.
        if (map.length() > 0) {
            StringBuilder b = pkg5.open("Map");
            Xml.locUri(b, "Target", remoteUri);
            Xml.locUri(b, "Source", source.getName());
            b.append(map).append("</Map>");
        }
        // The answer body is not used, but exchange still checks the HTTP code and the header
        // status.
        exchange(pkg5);
    }

    private void writeItem(Message m, String cmd, SyncItem item, Hashtable<String, SyncItem> sent) {
        StringBuilder b = m.open(cmd);
        // open has just raised cmdId, so it already holds this command's id.
        sent.put(String.valueOf(m.cmdId), item);
        b.append("<Item>");
        Xml.locUri(b, "Source", item.getKey());
        // A Delete carries only the key. A null content is written as an empty Data, because leaf
        // would drop a null value; the cast needs the item to be a SyncMLItem.
        if (!"Delete".equals(cmd)) {
            b.append("<Meta><Type xmlns=\"syncml:metinf\">").append(Xml.escape(item.getType()))
                    .append("</Type></Meta>");
            byte[] content = ((SyncMLItem) item).getContent();
            Xml.leaf(b, "Data", content == null ? "" : new String(content, UTF8));
        }
        b.append("</Item></").append(cmd).append('>');
    }

    /**
     * Writes the device info as a Put, or as the Results of the server's Get.
     */
    private void writeDevInf(Message m, String cmd, SyncSource source, String msgRef, String cmdRef) {
        // The device type is always "phone"; a config with no data store gives a DevInf with no
        // DataStore.
        DevInf devInf = new DevInf(deviceConfig.getDevID(), "phone");
        DataStore dataStore = ((SyncMLSourceConfig) source.getConfig()).getDataStore();
        if (dataStore != null) {
            devInf.addDataStore(dataStore);
        }
        StringBuilder b = m.open(cmd);
        // For a Put both refs are null, and leaf leaves them out.
        Xml.leaf(b, "MsgRef", msgRef);
        Xml.leaf(b, "CmdRef", cmdRef);
        b.append("<Meta><Type xmlns=\"syncml:metinf\">").append(DevInf.MIME_TYPE).append("</Type></Meta><Item>");
        Xml.locUri(b, "Source", DevInf.URI);
        // The DevInf is written unescaped, so it sits in Data as child elements, not as text.
        b.append("<Data>");
        devInf.write(b);
        b.append("</Data></Item></").append(cmd).append('>');
    }

    /**
     * Posts the message and returns the body of the answer, once the server has accepted the
     * credentials in its header.
     */
    private Element exchange(Message m) throws SyncException {
        // Checked before each message, so a cancel takes effect at the next package even between
        // connections.
        if (cancelled) {
            throw new SyncException(5, "Sync cancelled");
        }
        // toBytes raises msgId, so the message is built exactly once here.
        byte[] request = m.toBytes();
        HttpConnectionAdapter connection = null;
        try {
            connection = ConnectionManager.getInstance().openHttpConnection(syncConfig.syncUrl);
            currentConnection = connection;
            connection.setRequestMethod(HttpConnectionAdapter.POST);
            connection.setRequestHeader("Content-Type", MIME_SYNCML);
            connection.execute(new ByteArrayInputStream(request), request.length);
            int code = connection.getResponseCode();
            if (code != HttpConnectionAdapter.HTTP_OK) {
                // 401 and 403 become 403, 402 stays 402, and any other code that is not OK becomes
                // 400.
                throw new SyncException(code == 401 || code == 403 ? 403 : code == 402 ? 402 : 400,
                        "HTTP error " + code);
            }
            // When there is no SyncBody, body is null and statusCode finds no status, so the
            // header check below fails with 400.
            Element body = Xml.child(Xml.parse(read(connection.openInputStream())), "SyncBody");
            int hdr = statusCode(body, "SyncHdr");
            if (hdr == 401 || hdr == 407) {
                throw new SyncException(403, "Invalid credentials");
            } else if (hdr != 200 && hdr != 212) {
                throw new SyncException(400, "Server error " + hdr);
            }
            return body;
        } catch (SyncException se) {
            // Rethrown as it is, so the generic catch below does not turn it into a
            // malformed-message error.
            throw se;
        } catch (IOException ioe) {
            // An I/O failure after cancel, such as one caused by cancelOperation, is reported as a
            // cancellation with code 5.
            if (cancelled) {
                throw new SyncException(5, "Sync cancelled");
            }
            throw new SyncException(406, "No connection to the server: " + ioe, ioe);
        } catch (Exception e) {
            throw new SyncException(400, "Malformed server message: " + e);
        } finally {
            currentConnection = null;
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                    Log.error(TAG_LOG, "Cannot close connection", e);
                }
            }
        }
    }

    /** The code of the first Status for the given command, -1 when there is none. */
    private static int statusCode(Element body, String cmd) {
        // A matching status without Data makes parseInt throw; the callers turn that into a 400
        // error.
        for (Element status : Xml.children(body, "Status")) {
            if (cmd.equals(Xml.text(status, "Cmd"))) {
                return Integer.parseInt(Xml.text(status, "Data"));
            }
        }
        return -1;
    }

    private static String msgRef(Element body) {
        // The parent of SyncBody is the SyncML root, whose SyncHdr holds the MsgID that this
        // package's statuses refer to.
        return Xml.text((Element) body.getParentNode(), "SyncHdr/MsgID");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            // Reads until read returns 0 or -1; the stream is closed on every path.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * One message of the session: the header with the credentials, then the commands, each with
     * the next CmdID, and Final.
     */
    private final class Message {

        private final StringBuilder body = new StringBuilder();
        /**
         * Counts the commands of this message only, so each message numbers its CmdIDs from 1.
         */
        private int cmdId = 0;

        /** Opens the command and writes its CmdID; the caller closes it. */
        StringBuilder open(String cmd) {
            // The shared body is returned, so the caller writes the command's content and its
            // closing tag right after.
            body.append('<').append(cmd).append('>');
            return Xml.leaf(body, "CmdID", ++cmdId);
        }

        /**
         * Null refs are left out by leaf, so a status names only what it was given.
         */
        void status(String msgRef, String cmdRef, String cmd, String targetRef, String sourceRef, int code) {
            open("Status");
            Xml.leaf(body, "MsgRef", msgRef);
            Xml.leaf(body, "CmdRef", cmdRef);
            Xml.leaf(body, "Cmd", cmd);
            Xml.leaf(body, "TargetRef", targetRef);
            Xml.leaf(body, "SourceRef", sourceRef);
            Xml.leaf(body, "Data", code).append("</Status>");
        }

        byte[] toBytes() {
            StringBuilder m = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            m.append("<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr>");
            Xml.leaf(m, "VerDTD", "1.2");
            Xml.leaf(m, "VerProto", "SyncML/1.2");
            Xml.leaf(m, "SessionID", sessionId);
            // Raises the session's msgId on each call, so each message needs exactly one call.
            Xml.leaf(m, "MsgID", ++msgId);
            Xml.locUri(m, "Target", syncConfig.syncUrl);
            Xml.locUri(m, "Source", deviceConfig.getDevID());
            m.append("<Cred><Meta><Format xmlns=\"syncml:metinf\">b64</Format>"
                    + "<Type xmlns=\"syncml:metinf\">syncml:auth-basic</Type></Meta>");
            // Basic credentials: user and password joined by ':' and Base64 encoded on a single
            // line.
            Xml.leaf(m, "Data", Base64.encodeToString((syncConfig.userName + ":" + syncConfig.password).getBytes(UTF8), false));
            // Final is always added, so each message closes its package.
            m.append("</Cred></SyncHdr><SyncBody>").append(body).append("<Final/></SyncBody></SyncML>");
            return m.toString().getBytes(UTF8);
        }
    }
}
