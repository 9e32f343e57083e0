/*
 * Small DOM helpers for the XML code: parseXml turns a string into the root element of a new
 * document, getNodeText reads an element's text, and toXmlString writes a node tree back out as
 * markup. Parsing and serializing log failures through LogHelper.logError. They then return null
 * or the partial text built so far instead of throwing.
 */
package de.norlalin.htd.android.lib.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlHelper {

	/**
	 * Returns only the value of the first child, so <city>Bonn</city> gives Bonn and an empty
	 * element gives an empty string. If the first child is an element rather than text, that
	 * element's DOM nodeValue, null, is returned.
	 */
	public static String getNodeText(Node node){
		if(node.getChildNodes().getLength() > 0){
			return node.getChildNodes().item(0).getNodeValue();
		}else{
			return "";
		}
	}
	
	/**
	 * Serializes recursively. Comment tags are omitted, and a document node emits a UTF-8
	 * declaration instead of a tag. Text and attribute values are escaped as XML requires; CDATA
	 * sections and processing instructions are written as they are.
	 */
	public static String toXmlString(Node node){
        StringBuilder buffer = new StringBuilder();
		try {
			if(node.getNodeType()==Node.TEXT_NODE){
				// & is replaced first so the entities added afterwards are not escaped again; for
				// example a<b&c becomes a&lt;b&amp;c, and ]]> becomes ]]&gt;.
				buffer.append(node.getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace("]]>", "]]&gt;"));
			}else if(node.getNodeType()==Node.CDATA_SECTION_NODE){
				buffer.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
			}else if(node.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE){
				buffer.append("<?").append(node.getNodeName()).append(" ").append(node.getNodeValue()).append("?>");
			}else{
				if(node.getNodeType()!=Node.COMMENT_NODE){
					if(node.getNodeType()!=Node.DOCUMENT_NODE){
						StringBuffer attrs = new StringBuffer();
						for(int i = 0; i < node.getAttributes().getLength(); i++){
							attrs.append(" ").append(node.getAttributes().item(i).getNodeName()).append("=\"").append(StringUtils.escapeXml(node.getAttributes().item(i).getNodeValue())).append("\" ");
						}
						buffer.append("<").append(node.getNodeName()).append(attrs).append(">");
					}else{
						buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					}
				}
				NodeList nl = node.getChildNodes();
				int ccount = nl.getLength();
				// Each child is serialized by a recursive call with its own try, so a failure
				// inside one child is logged and the parent still goes on with its other children
				// and its closing tag.
				for(int i = 0; i < ccount; i++){
					Node tempNode = nl.item(i);
					buffer.append(toXmlString(tempNode));
				}		
				if(node.getNodeType()!=Node.DOCUMENT_NODE && node.getNodeType()!=Node.COMMENT_NODE){
					buffer.append("</").append(node.getNodeName()).append(">");
				}
			}
			
		} catch (Exception e) {    
			LogHelper.logError("XMLHelper",e.getMessage());
		}
		
		return buffer.toString();
	}
	
	/**
	 * Returns the document element, not the Document. Returns null after logging when the string
	 * is not well-formed, when it carries a DOCTYPE and the parser honours the feature, or when it
	 * cannot be read.
	 */
	public static Node parseXml(String xml){
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
        	// Reject DOCTYPE declarations so that no external entities are resolved
        	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
        	// Feature not supported by this parser
        }
        
        try {
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	Document doc = builder.parse(new InputSource(new StringReader(xml)));
        	return doc.getDocumentElement();
        } catch (ParserConfigurationException e) {
        	LogHelper.logError("XMLHelper","ParserConfigurationException");
        }catch (IOException e) {
        	LogHelper.logError("XMLHelper","IOException");
        }catch (SAXException e) {
        	LogHelper.logError("XMLHelper","SAXException");
		}
    
        return null;
	}
}
