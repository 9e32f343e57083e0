package de.norlalin.htd.android.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lists parsed from a kvpConfig node. The LinkedHashMaps keep document order, so entries come back
 * in the order the XML lists them.
 */
public class KvpConfig implements Describable
{
	public Map<String, String>		kmTypes			= new LinkedHashMap<String, String>();
	public Map<String, String>		controlQuestions	= new LinkedHashMap<String, String>();
	public Map<String, String>		countries		= new LinkedHashMap<String, String>();
	public Vector<String>			paymentTypes	= new Vector<String>();
	
	public KvpConfig(Node pConfig)
	{
		load(pConfig);
	}
	
	public Vector<String> getPaymentTypes()
	{
		return paymentTypes;
	}
	
	public Map<String, String> getKmTypes()
	{
		return kmTypes;
	}
	
	public Map<String, String> getCountries()
	{
		return countries;
	}
	
	/**
	 * Clears kmTypes, controlQuestions and paymentTypes before filling them, so calling it again
	 * replaces their entries. Child elements with unhandled names are ignored.
	 */
	public void load(Node pConfig)
	{
		kmTypes.clear();
		controlQuestions.clear();
		paymentTypes.clear();
		
		// A null pConfig loads the built-in default: km types KM_DPA, KM_REISEPASS, KM_KREDITKARTE
		// and KM_EC, payment types BEZ_LEV, BEZ_CREDITCARD and BEZ_PREPAID, and no control
		// questions or countries.
		Node tmpNode = pConfig;
		
		// Wenn Config nicht laufzeit geladen wurde, Ersatz laden
		if (tmpNode == null)
			tmpNode = XmlHelper.parseXml("<kvpConfig><mode>0</mode><kmTypen><KM_DPA/><KM_REISEPASS/><KM_KREDITKARTE/><KM_EC/></kmTypen><bezTypen><BEZ_LEV/><BEZ_CREDITCARD/><BEZ_PREPAID/></bezTypen><agb>http://www.ticketshop.example/portals/web/x/transit/agb.html</agb><ds>http://www.transit.example/de/Startseite/Interaktiv/Impressum#datenschutz</ds></kvpConfig>");
		
		NodeList nl = tmpNode.getChildNodes();
		
		// Die Eintraege der Config auswerten
		for (int i = 0; i < nl.getLength(); i++)
		{
			if (nl.item(i).getNodeName().equals("kmTypen"))
				kmTypes.putAll(parseEntries(nl.item(i).getChildNodes()));
			else if (nl.item(i).getNodeName().equals("kontrollFragen"))
				controlQuestions.putAll(parseEntries(nl.item(i).getChildNodes()));
			else if (nl.item(i).getNodeName().equals("countryList"))
				countries.putAll(parseEntries(nl.item(i).getChildNodes()));
			else if (nl.item(i).getNodeName().equals("bezTypen"))
			{
				NodeList payList = nl.item(i).getChildNodes();
				for (int j = 0; j < payList.getLength(); j++)
				{
					// Only element children count, so whitespace text between tags is skipped. The
					// element name becomes the payment type, e.g. <BEZ_LEV/> adds "BEZ_LEV".
					if (payList.item(j).getNodeType() == Node.ELEMENT_NODE)
						paymentTypes.add(payList.item(j).getNodeName());
				}
			}
			else if (nl.item(i).getNodeName().equals("agb"))
			{
				XmlHelper.getNodeText(nl.item(i));
			}
			else if (nl.item(i).getNodeName().equals("ds"))
			{
				XmlHelper.getNodeText(nl.item(i));
			}
			else if (nl.item(i).getNodeName().equals("abbr"))
			{
				XmlHelper.getNodeText(nl.item(i));
			}
		}
		
	}
	
	/**
	 * Maps each child element name to its displayName attribute, or to the name itself when it has
	 * no displayName. <DE displayName="Deutschland"/> gives DE -> Deutschland, <KM_EC/> gives KM_EC
	 * -> KM_EC. A repeated name keeps its first position but the last value.
	 */
	public Map<String, String> parseEntries(NodeList pNodeList)
	{
		Map<String, String> tmpMap = new LinkedHashMap<String, String>();
		
		for (int i = 0; i < pNodeList.getLength(); i++)
		{
			if (pNodeList.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				// Den eigentliche Nodename ist aktuell keine Wertdefinition, es wird aber als Code festgelegt.
				String val = pNodeList.item(i).getNodeName();
				
				String key = val;
				
				// Prüfen, ob Attribute vorhanden sind
				if ((pNodeList.item(i).getAttributes() != null) && (pNodeList.item(i).getAttributes().getNamedItem("displayName") != null))
					// Attribute displayName finden
					val = pNodeList.item(i).getAttributes().getNamedItem("displayName").getNodeValue();
				
				tmpMap.put(key, val);
			}
		}
		
		return tmpMap;
	}
}
