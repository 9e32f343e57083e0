/*
 * A SAX handler that turns parse events into an XmlElement tree. startElement creates each element
 * with the open element as its parent, attaches it to that element or makes it the root, and then
 * makes it the open element. endElement climbs back to the parent, and characters adds text to the
 * element that is open. The fields root and current carry that state between events, and
 * startDocument clears them, so one instance can be reused for several documents.
 */
package de.norlalin.efm.client.common.xml;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds an XmlElement tree from the events XmlReader reports. Text arrives with its entities
 * already decoded, because XmlElement.toXml escapes it again.
 */
public class XmlParser extends DefaultHandler {
    public XmlElement root = null;
    public XmlElement current = null;

    public XmlParser() {
    }

    public XmlElement getRoot() {
        return root;
    }

    public void reset() {
        root = null;
        current = null;
    }

    @Override
    public void startDocument() {
        reset();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        // The attribute table stays null when the element has no attributes, so XmlElement
        // receives null rather than an empty table.
        Hashtable<String, String> attributes = null;
        if (attrs.getLength() > 0) {
            attributes = new Hashtable<String, String>();
            for (int i = 0; i < attrs.getLength(); i++) {
                attributes.put(attrs.getQName(i), attrs.getValue(i));
            }
        }
        XmlElement element = new XmlElement(qName, attributes, current);
        // Only an element that opens with no open parent becomes the root.
        if (current == null) {
            root = element;
        } else {
            current.addChild(element);
        }
        current = element;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // This relies on SAX pairing start and end events; after the root closes, current is null
        // again.
        current = current.getParent();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text before the root opens or after it closes has no element to go to, so it is dropped.
        // SAX may split one run of text over several calls, and each chunk is passed on by itself.
        if (current != null) {
            current.addText(new String(ch, start, length));
        }
    }
}
