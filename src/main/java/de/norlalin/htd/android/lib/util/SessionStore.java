/*
 * Reads one sessionStore node by scanning its direct children and parsing the text of the area and
 * quality elements as longs. Other children are ignored, and each field stays 0 when its element
 * is absent.
 */
package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One result of generic.GisServiceProcess: the 1-based area and quality numbers sold near the
 * location, from a sessionStore element.
 */
public class SessionStore {
    public long area = 0;
    public long quality = 0;

    public SessionStore(Node sessionStore) {
        NodeList list = sessionStore.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            if (child.getNodeName().equals("area")) {
                // Long.parseLong throws NumberFormatException on empty or non-numeric text, so
                // such a reply ends the constructor with that exception.
                area = Long.parseLong(child.getTextContent().trim());
            } else if (child.getNodeName().equals("quality")) {
                quality = Long.parseLong(child.getTextContent().trim());
            }
        }
    }

    public long getArea() {
        return area;
    }

    public long getQuality() {
        return quality;
    }

    @Override
    public String toString() {
        return "SessionStore [area=" + area + ", quality=" + quality + "]";
    }
}
