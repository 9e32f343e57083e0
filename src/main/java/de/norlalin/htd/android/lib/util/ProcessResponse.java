/*
 * Reads a process reply node by its mode child. Modes 10 and 11 fill the error, process reference,
 * bezType and control-question flag from the node's children. Mode 0 builds a KvpConfig from the
 * whole node, and any other mode leaves the defaults.
 */
package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProcessResponse
{
    public KvpConfig paymentInfo = null;
    public String error = "";
    public String procRef = "";
    public String bezType = "";
    public boolean controlQuestionAvailable = false;

    public ProcessResponse(Node p)
    {
        NodeList nl = p.getChildNodes();
        for (int itel=0;itel < nl.getLength();++itel) {
            Node node = nl.item(itel);
            if (node.getNodeName().compareTo("mode") == 0) {
                // The mode text must be an integer; non-numeric text throws NumberFormatException
                // out of the constructor.
                int m = Integer.parseInt(node.getFirstChild().getNodeValue());
                switch (m) {
                    case 10:
                    case 11:
                        // This loop rescans every child of p, so the fields are found whether they
                        // come before or after mode.
                        for (int j=0;j<nl.getLength();++j) {
                            Node child = nl.item(j);
                            if (child.getNodeName().compareTo("err") == 0) {
                                // err, procref and isControlQuestionAvailable need a text child.
                                // Only bezTyp is checked first, and it stays empty without one.
                                error = child.getFirstChild().getNodeValue();
                            } else if (child.getNodeName().compareTo("procref") == 0) {
                                procRef = child.getFirstChild().getNodeValue();
                            } else if (child.getNodeName().compareTo("bezTyp") == 0) {
                                if (child.hasChildNodes()) {
                                    bezType = child.getFirstChild().getNodeValue();
                                }
                            } else if("isControlQuestionAvailable"
                                    .equals(child.getNodeName())) {
                                controlQuestionAvailable = Boolean
                                        .parseBoolean(child.getFirstChild()
                                                .getNodeValue());
                            }
                        }
                        break;
                    case 0:
                        // KvpConfig gets the parent node p, not the mode node.
                        paymentInfo = new KvpConfig(p);
                        break;
                    }
                }
            }
    }

    public String getBezType() {
        return bezType;
    }

    public String getError() {
        return error;
    }

    public String getProcRef() {
        return procRef;
    }

    public KvpConfig getPaymentInfo() {
        return paymentInfo;
    }

    public boolean isControlQuestionAvailable() {
        return controlQuestionAvailable;
}
}
