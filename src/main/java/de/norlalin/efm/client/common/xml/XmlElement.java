package de.norlalin.efm.client.common.xml;

import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *          Ein XML-Baum XML kennt Tags wie <tag attrib="...">...</tag> Bsp: <tag attrib="x">
 *          <el>text</el> </tag>
 *          Dieses Beispiel besteht aus 2 XmlElementen:
 *               - das äußere hat den Namen "tag", das Attribut "attrib=x", der Content besteht
 *               aus einem XmlElement
 *               - das innere hat den Namen "el", der Content dieses inneren XmlElements ist ein
 *               String "text"
 *          Struktur ergibt sich aus dem Content: (äußeres XmlElement) {(inneres XmlElement {
 *          "text" } }
 */
public class XmlElement {
    public static XmlParser parser = new XmlParser();
    public String name = null;
    public Vector children = null;
    public Hashtable<String, String> attributes = null;
    public XmlElement parent = null;
    public XmlElement(String name) {
        this(name, null, null);
    }
    public XmlElement(String name, String text) {
        this(name, null, null);
        // A null text is still stored as content, so new XmlElement("a", null) serializes as
        // "<a></a>", not "<a/>".
        addText(text);
    }


    public XmlElement(String name, Hashtable<String, String> attributes, XmlElement parent) {
        this.name = name;
        this.attributes = attributes;
        this.parent = parent;
        children = null;
    }

    // returns null on error
    public static XmlElement parse(String str) {
        // The parser is one static instance shared by every caller, so parsing is serialized on it
        // and the root is read before the lock is released.
        synchronized (parser) {
            try {
                XmlReader.parse(parser, str);
                return parser.getRoot();
            } catch (Exception e) {
                // Fehler: Parser zurücksetzen
                parser.reset();
                // Any exception, including one from malformed input, ends up here, so callers see
                // null rather than an exception.
                return null;
            }
        }
    }

    public void addContent(Object content) {
        // The list is created on the first add. An element that never gets content keeps children
        // null and serializes as "<name/>".
        if (children == null) children = new Vector();
        children.addElement(content);
    }

    public void addChild(XmlElement child) {
        addContent(child);
    }

    public void addText(String text) {
        addContent(text);
    }

    public void setAttribute(String key, String value) {
        if (attributes == null)
            attributes = new Hashtable<String, String>();
        attributes.put(key, value);
    }

    public String toXml(boolean withTag) {
        StringBuffer sb = new StringBuffer();
        if (withTag) {
            sb.append('<').append(name);
            if (attributes != null)
                for (Enumeration e = attributes.keys(); e.hasMoreElements(); ) {
                    String key = (String) e.nextElement();
                    sb.append(' ').append(key).append("=\"").append(StringUtils.escapeXml(attributes.get(key))).append('"');
                }
        }
        if (children != null) {
            if (withTag) sb.append('>');
            for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
                Object o = e.nextElement();
                // Null entries in children are skipped.
                if (o != null) {
                    if (o instanceof String) {
                        // Only String content is escaped. Child elements go through toString,
                        // which renders their own tags recursively.
                        String str = StringUtils.escapeXml((String) o);
                        sb.append(str);
                    } else
                        sb.append(o.toString());
                }
            }
            if (withTag) sb.append("</").append(name).append('>');
        } else if (withTag) sb.append("/>");
        return sb.toString();
    }

    public XmlElement getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return toXml(true);
    }
}
