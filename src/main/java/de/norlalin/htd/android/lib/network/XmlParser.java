/*
 * Turns a response string into its DOM root element. Input that does not start with '<' is first
 * Base64-decoded, then it is parsed with DOCTYPE declarations disallowed where the parser supports
 * that. Any configuration, I/O or parse failure is logged and gives null.
 */
package de.norlalin.htd.android.lib.network;

import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.sys4.lib.Base64Codec;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * Parses an XML string; a string not starting with '<' is Base64-decoded first.
 */
public class XmlParser {
    public static Element parseXml(String xml) {
        Element elem = null;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // If the parser rejects this feature, it is left off and parsing goes on.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
            if(xml.charAt(0)!='<'){
                // The decoded bytes become a String in the platform default charset.
                xml = new String(Base64Codec.decode(xml));
            }

            Document doc = builder.parse(new InputSource(new StringReader(xml)));

            elem = doc.getDocumentElement();

        } catch (ParserConfigurationException e) {
            LogHelper.logError("HttpsResultHandler","ParserConfigurationException");


        } catch (IOException e) {
        	LogHelper.logError("HttpsResultHandler","IOException");

        } catch (SAXException e) {
        	LogHelper.logError("HttpsResultHandler","SAXException");

        }

        // Null when parsing failed, so callers must check the result.
        return elem;
    }

}
