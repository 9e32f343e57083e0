/*
 * Reads a bank account's holder, bank and IBAN from a DOM node into serializable fields and offers
 * a short masked form of the account.
 */
package de.norlalin.htd.android.payment.logpay.model;

import de.norlalin.htd.android.lib.util.Describable;
import de.norlalin.htd.android.lib.util.XmlHelper;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BankAccountInfo implements Describable, Serializable {

  public String holder;
  public String bank;
  public String iban;

  public BankAccountInfo(Node node) {
    parseBankDetails(node);
  }

  public String getBank() {
    return bank;
  }

  public String getHolder() {
    return holder;
  }

  public String getIban() {
    return iban;
  }

  /**
   * Needs a non-null iban of at least four characters; for example, bank "X" and an iban ending in
   * 1234 give "X *1234".
   */
  public String getMaskedIban() {
    return bank + " *" + iban.substring(iban.length() - 4);
  }

  public void parseBankDetails(Node node) {

    // If a bankDetails child exists, the first one's children are read; otherwise the node's own
    // children are, so wrapped and unwrapped replies both parse. Non-element children such as
    // whitespace text are skipped, and a repeated tag keeps its last value.
    NodeList nodeList = node.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      final Node child = nodeList.item(i);
      if (child.getNodeName().equals("bankDetails")) {
        nodeList = child.getChildNodes();
        break;
      }
    }
    for (int i = 0; i < nodeList.getLength(); i++) {
      final Node element = nodeList.item(i);
      if (element.getNodeType() != Node.ELEMENT_NODE) continue;
      if (element.getNodeName().equals("holder")) {
        holder = XmlHelper.getNodeText(element);
      } else if (element.getNodeName().equals("iban")) {
        iban = XmlHelper.getNodeText(element);
      } else if (element.getNodeName().equals("bank")) {
        bank = XmlHelper.getNodeText(element);
      }
    }
  }
}
