package de.norlalin.htd.android.lib.pauswahl.obj;

import android.database.MatrixCursor;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.PurchasedSection;
import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.util.AppState;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The reply of a ticket purchase: one &lt;section&gt; per bought ticket, whose child elements are
 * named like the columns of the ticket table "berechtigung" (ticketId, id_kvp, id_pv, barcode,
 * gueltigBeginn, ...). The tickets are stored at once, so they show under the purchased tickets.
 */
public class PurchaseInfo {
    private final List<PurchasedSection> sections = new ArrayList<>();

    public PurchaseInfo(Node purchaseInfo) {
        for (Element section : AppState.children((Element) purchaseInfo, "section")) {
            List<String> columns = new ArrayList<>();
            List<String> values = new ArrayList<>();
            NodeList fields = section.getChildNodes();
            for (int i = 0; i < fields.getLength(); i++) {
                // An empty field is left out: the ticket then keeps its default ("" or 0).
                String value = fields.item(i).getTextContent().trim();
                if (fields.item(i).getNodeType() == Node.ELEMENT_NODE && !value.isEmpty()) {
                    columns.add(fields.item(i).getNodeName());
                    values.add(value);
                }
            }
            MatrixCursor row = new MatrixCursor(columns.toArray(new String[0]), 1);
            row.addRow(values.toArray());
            row.moveToFirst();
            PurchasedSection ticket = new PurchasedSection(row);
            row.close();
            sections.add(ticket);
            HandyTicketDatabase.getInstance(AppContextHolder.getContext()).storeBerechtigung(ticket);
        }
    }

    public Collection<PurchasedSection> getSections() {
        return sections;
    }
}
