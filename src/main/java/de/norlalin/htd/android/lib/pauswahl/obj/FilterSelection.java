package de.norlalin.htd.android.lib.pauswahl.obj;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tariff values the server chose for the ticket, from the filterSelection element of the price
 * reply. Each value is the 0-based option position within its slot, like the index in a filter
 * mask; -1 means the server left that slot alone.
 */
public class FilterSelection {
    public int area = -1;
    public int time = -1;
    public int user = -1;
    public int quality = -1;
    public int comfort = -1;

    public FilterSelection(Node selection) {
        NodeList list = selection.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            String value = child.getTextContent().trim();
            if (value.length() == 0) {
                continue;
            }
            switch (child.getNodeName()) {
                case "area":
                    area = Integer.parseInt(value);
                    break;
                case "time":
                    time = Integer.parseInt(value);
                    break;
                case "user":
                    user = Integer.parseInt(value);
                    break;
                case "qual":
                    quality = Integer.parseInt(value);
                    break;
                case "comf":
                    comfort = Integer.parseInt(value);
                    break;
                default:
                    break;
            }
        }
    }
}
