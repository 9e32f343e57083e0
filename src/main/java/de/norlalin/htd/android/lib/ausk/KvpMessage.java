/*
 * Holds a KVP message, built either from an XML element's attributes and its first child's text or
 * from one database cursor row.
 */
package de.norlalin.htd.android.lib.ausk;

import android.database.Cursor;

import de.norlalin.htd.android.lib.client.dao.DaoRecord;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.Describable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Entspricht einer KVPMessage des AuskunftsServer.
 */
public class KvpMessage extends DaoRecord implements Describable {

	public KvpMessage(Node node) {
		parseXml(node);
	}

	/**
	 * Each field is read in its own try block, so a missing attribute or child leaves only that
	 * field unset while parsing continues.
	 */
	public void parseXml(Node node) {

		NamedNodeMap attributes = node.getAttributes();

		//nimm diese Werte
		try {
			kvp = Integer.parseInt(attributes.getNamedItem("kvp").getNodeValue());
		} catch (Exception ex) {
		}

		try {
			// The timeStamp attribute is parsed by DateFormatter and stored as epoch milliseconds.
			timestamp = DateFormatter.parseCalendar(attributes.getNamedItem("timeStamp").getNodeValue()).getTimeInMillis();
		} catch (Exception ex) {
		}

		try {
			message = node.getFirstChild().getNodeValue();
		} catch (Exception ex) {
		}

		try {
			html = attributes.getNamedItem("html").getNodeValue();
		} catch (Exception ex) {
		}
		try {
			url = attributes.getNamedItem("url").getNodeValue();
		} catch (Exception ex) {
		}
	}

	/**
	 * Build KvpMessage Object
	 *
	 * @param cursor the cursor
	 */
	public KvpMessage(Cursor cursor) {
		// Expects the columns kvp, msg, dt, html_content and url; getColumnIndex returns -1 for a
		// missing one.
		this.kvp = cursor.getInt(cursor.getColumnIndex("kvp"));
		this.message = cursor.getString(cursor.getColumnIndex("msg"));
		this.timestamp = cursor.getLong(cursor.getColumnIndex("dt"));
		this.html = cursor.getString(cursor.getColumnIndex("html_content"));
		this.url = cursor.getString(cursor.getColumnIndex("url"));
	}
}
