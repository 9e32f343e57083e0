package de.norlalin.htd.android.lib.pauswahl.obj;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The price of the chosen ticket, from the priceInfo element of the generic.PreisAuskunftProzess
 * and generic.AboPreisAuskunftProzess replies. A filter means a tariff value must be chosen before
 * a price counts; a filter selection holds values the server chose itself.
 */
public class BookingOption {
    public boolean available = false;
    /**
     * Plain decimal amount, e.g. "2.80"; "" without a price.
     */
    public String price = "";
    /**
     * The price as the server words it for display, e.g. "2,80"; may be empty.
     */
    public String priceText = "";
    public String currency = "";
    /**
     * Start of validity; "" means immediately.
     */
    public String validFrom = "";
    public String validityText = "";
    public String ticketHeader = "";
    public String fhgCode = "";
    /**
     * One map per tariff unit, keyed by the value's key attribute ("21" users, "22" uses).
     */
    public List<HashMap<String, String>> tariffUnits = new ArrayList<>();
    public TicketFilter filter = null;
    public FilterSelection filterSelection = null;

    public BookingOption(Node priceInfo) {
        NodeList list = priceInfo.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String value = child.getTextContent().trim();
            switch (child.getNodeName()) {
                case "available":
                    available = Boolean.parseBoolean(value);
                    break;
                case "price":
                    price = value;
                    break;
                case "priceText":
                    priceText = value;
                    break;
                case "currency":
                    currency = value;
                    break;
                case "validFrom":
                    validFrom = value;
                    break;
                case "validityText":
                    validityText = value;
                    break;
                case "ticketHeader":
                    ticketHeader = value;
                    break;
                case "fhgCode":
                    fhgCode = value;
                    break;
                case "tariffUnit":
                    tariffUnits.add(readTariffUnit(child));
                    break;
                case "filter":
                    filter = new TicketFilter(child);
                    break;
                case "filterSelection":
                    filterSelection = new FilterSelection(child);
                    break;
                default:
                    break;
            }
        }
    }

    private static HashMap<String, String> readTariffUnit(Node unit) {
        HashMap<String, String> values = new HashMap<>();
        NodeList list = unit.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element value = (Element) list.item(i);
                values.put(value.getAttribute("key"), value.getTextContent().trim());
            }
        }
        return values;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Zero when the reply carries no price.
     */
    public BigDecimal getPriceValue() {
        return price.length() == 0 ? BigDecimal.ZERO : new BigDecimal(price);
    }

    public boolean isFree() {
        return getPriceValue().signum() == 0;
    }

    /**
     * The amount with two decimals and a dot, as payment providers take it: "2.80".
     */
    public String getPriceAmount() {
        return getPriceValue().setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * The amount in German notation, "2,80", made from the plain amount.
     */
    public String getPriceString() {
        return String.format(Locale.GERMANY, "%.2f", getPriceValue());
    }

    public String getPriceText() {
        return priceText;
    }

    public String getCurrency() {
        return currency;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidityText() {
        return validityText;
    }

    public String getTicketHeader() {
        return ticketHeader;
    }

    public String getFhgCode() {
        return fhgCode;
    }

    public Collection<HashMap<String, String>> getTariffUnits() {
        return tariffUnits;
    }

    /**
     * Null when no tariff value has to be chosen.
     */
    public TicketFilter getFilter() {
        return filter;
    }

    public FilterSelection getFilterSelection() {
        return filterSelection;
    }
}
