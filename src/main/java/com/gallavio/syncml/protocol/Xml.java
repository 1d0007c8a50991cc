package com.gallavio.syncml.protocol;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Small helpers to write SyncML XML into a buffer and to read it back with the JDK DOM parser.
 * Paths are child tag names joined by '/', e.g. "Item/Source/LocURI"; name spaces are ignored.
 */
public final class Xml {

    private Xml() {
    }

    /**
     * Meant for element text and double-quoted values; the apostrophe is left as it is. A null
     * string throws.
     */
    public static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                // kept as a reference so the parser does not fold CR LF line ends into LF
                case '\r': b.append("&#13;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** Appends {@code <tag>value</tag>}; nothing when the value is null. */
    public static StringBuilder leaf(StringBuilder out, String tag, Object value) {
        if (value != null) {
            out.append('<').append(tag).append('>').append(escape(String.valueOf(value)))
                    .append("</").append(tag).append('>');
        }
        return out;
    }

    /** Appends {@code <tag><LocURI>uri</LocURI></tag>}. */
    public static StringBuilder locUri(StringBuilder out, String tag, String uri) {
        out.append('<').append(tag).append('>');
        leaf(out, "LocURI", uri);
        return out.append("</").append(tag).append('>');
    }

    /** Parses a whole message and returns its root element. */
    public static Element parse(byte[] xml) throws Exception {
        // The factory is not namespace aware, so tag names keep their prefix; localName strips it
        // before names are compared.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // References to declared entities stay as reference nodes instead of being replaced by
        // their text.
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    /** The direct children of the element, all of them when name is null. */
    public static Vector<Element> children(Element e, String name) {
        Vector<Element> out = new Vector<Element>();
        // A null element gives an empty vector, so child and text on a null element return null.
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(localName((Element) n)))) {
                out.addElement((Element) n);
            }
        }
        return out;
    }

    /** The element at the path below e, or null. */
    public static Element child(Element e, String path) {
        // Only the first match is followed at each step. An empty step matches no child, so it
        // gives null.
        for (String step : path.split("/")) {
            Vector<Element> c = children(e, step);
            if (c.isEmpty()) {
                return null;
            }
            e = c.firstElement();
        }
        return e;
    }

    /** The trimmed text at the path below e, or null. */
    public static String text(Element e, String path) {
        Element c = child(e, path);
        // An element that is present but empty gives "", not null.
        return c == null ? null : c.getTextContent().trim();
    }

    public static String localName(Element e) {
        String n = e.getTagName();
        // With no prefix, indexOf gives -1 and the whole name is kept: "m:Type" gives "Type", and
        // "Type" stays "Type".
        return n.substring(n.indexOf(':') + 1);
    }
}
