/*
 * Reads a credit card's issuer, holder and PAN from a DOM node, maps the issuer name to a drawable
 * and builds a masked label.
 */
package de.norlalin.htd.android.payment.logpay.model;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.Describable;
import de.norlalin.htd.android.lib.util.XmlHelper;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreditCardInfo implements Describable, Serializable {

  public String issuer;
  public String holder;
  public String pan;

  public CreditCardInfo(Node node) {
    parseCreditCard(node);
  }

  public String getHolder() {
    return holder;
  }

  /**
   * Matching is exact and case-sensitive on VISA, Mastercard and AmEx. Any other issuer gives 0,
   * which callers must treat as no icon, and issuer must be non-null.
   */
  public int getIssuerIconResId() {
    if (issuer.equals("VISA")) {
      return R.drawable.visa;
    } else if (issuer.equals("Mastercard")) {
      return R.drawable.mastercard;
    } else if (issuer.equals("AmEx")) {
      return R.drawable.amex;
    } else {
      return 0;
    }
  }

  public String getIssuer() {
    return issuer;
  }

  public String getPan() {
    return pan;
  }

  public String getMaskedPan() {
    // For example, issuer VISA and a pan ending in 4242 give "VISA *4242"; pan must be non-null
    // and have at least four characters.
    return issuer + " *" + pan.substring(pan.length() - 4);
  }

  public void parseCreditCard(Node node) {
    // Reads the children of the first creditCard wrapper if one is found, and otherwise the node's
    // own children; non-element children are skipped and a repeated tag keeps its last value.
    NodeList nodeList = node.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      final Node child = nodeList.item(i);
      if (child.getNodeName().equals("creditCard")) {
        nodeList = child.getChildNodes();
        break;
      }
    }

    for (int i = 0; i < nodeList.getLength(); i++) {
      final Node element = nodeList.item(i);
      if (element.getNodeType() != Node.ELEMENT_NODE) continue;
      if (element.getNodeName().equals("issuer")) {
        issuer = XmlHelper.getNodeText(element);
      } else if (element.getNodeName().equals("holder")) {
        holder = XmlHelper.getNodeText(element);
      } else if (element.getNodeName().equals("expiry")) {
        // expiry date is not in use:
        XmlHelper.getNodeText(element);
      } else if (element.getNodeName().equals("pan")) {
        pan = XmlHelper.getNodeText(element);
      }
    }
  }
}
