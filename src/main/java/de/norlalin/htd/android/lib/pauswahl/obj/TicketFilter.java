package de.norlalin.htd.android.lib.pauswahl.obj;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A tariff value the user must choose before the price counts, from the filter element of the
 * price reply. type is the ticket slot (1 area, 2 time, 3 users, 4 comfort, 5 quality); mask has
 * one character per option of that slot, '1' for each option that may be chosen.
 */
public class TicketFilter {
    public int type = 0;
    public String mask = "";
    public String title = "";
    public String infoText = "";

    public TicketFilter(Node filter) {
        NodeList list = filter.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            String value = child.getTextContent().trim();
            switch (child.getNodeName()) {
                case "type":
                    type = Integer.parseInt(value);
                    break;
                case "mask":
                    mask = value;
                    break;
                case "title":
                    title = value;
                    break;
                case "infoText":
                    infoText = value;
                    break;
                default:
                    break;
            }
        }
    }

    public int getType() {
        return type;
    }

    public String getMask() {
        return mask;
    }

    public String getTitle() {
        return title;
    }

    public String getInfoText() {
        return infoText;
    }
}
