package de.norlalin.efm.client.common.xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Reads an XML string and reports its elements and text to the given XmlParser.
 */
public class XmlReader {

    public static void parse(XmlParser handler, String xml) throws Exception {
        SAXParserFactory.newInstance().newSAXParser()
                .parse(new InputSource(new StringReader(xml)), handler);
    }
}
