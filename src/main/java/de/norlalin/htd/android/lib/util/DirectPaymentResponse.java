/*
 * Reads a payment reply node's direct children into a response code and a payment reference. These
 * keep 0 and the empty string when the node is null or lacks that child.
 */
package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DirectPaymentResponse {

    public int responseCode = 0;
    public String paymentRef = "";

    public DirectPaymentResponse(Node response) {
        if (response != null) {
            NodeList list = response.getChildNodes();
            for (int c = 0; c < list.getLength(); c++) {
                Node sub = list.item(c);
                LogHelper.logDebug("DirektPaymentResponse", "Found node " + sub.getNodeName());
                if (sub.getNodeName().compareTo("responseCode") == 0) {
                    // The leading "0" makes empty text parse as 0, and "12" as 012, which is 12.
                    responseCode = Integer.parseInt("0" + XmlHelper.getNodeText(sub));
                } else if (sub.getNodeName().compareTo("responseData") == 0) {
                    // responseData is read but not used
                    XmlHelper.getNodeText(sub);
                } else if (sub.getNodeName().compareTo("paymentRef") == 0) {
                    paymentRef = XmlHelper.getNodeText(sub);
                }
            }
        }
    }

    public String getPaymentRef() {
        return paymentRef;
    }

    public int getResponseCode() {
        return responseCode;
    }

}
