package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.dbobj.PurchasedSection;
import de.norlalin.htd.android.lib.util.AppState;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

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
            PurchasedSection ticket = new PurchasedSection(AppState.toRow(section));
            sections.add(ticket);
            AppState.database().storeBerechtigung(ticket);
        }
    }

    public Collection<PurchasedSection> getSections() {
        return sections;
    }
}
