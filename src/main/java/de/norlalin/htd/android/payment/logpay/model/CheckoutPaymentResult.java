/*
 * Parses a checkout payment reply from a DOM node into payment id, account alias, account hash,
 * redirect URL and a needToCheckout flag. The constructor runs parseCheckoutResponse once, and the
 * getters and toString then expose the fields.
 */
package de.norlalin.htd.android.payment.logpay.model;

import de.norlalin.htd.android.lib.util.Describable;
import de.norlalin.htd.android.lib.util.XmlHelper;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckoutPaymentResult implements Describable {

  public String accountAlias;
  public String accountMd5;
  public boolean needToCheckout;
  public String paymentId;
  public String redirectUrl;

  public CheckoutPaymentResult(final Node checkoutPaymentResponse) {
    parseCheckoutResponse(checkoutPaymentResponse);
  }

  public String getAccountAlias() {
    return accountAlias;
  }

  public String getAccountMd5() {
    return accountMd5;
  }

  public String getPaymentId() {
    return paymentId;
  }

  public String getRedirectUrl() {
    return redirectUrl;
  }

  public boolean isNeedToCheckout() {
    return needToCheckout;
  }

  @Override
  public String toString() {
    // Leaves out needToCheckout, and any field missing from the reply prints as null.
    return "[paymentId = " + paymentId + ", accountAlias = " + accountAlias + ", accountMd5 = " + accountMd5 + ", redirectUrl = " + redirectUrl + "]";
  }

  public void parseCheckoutResponse(final Node node) {
    // The first checkoutPaymentResponse child, when present, supplies the elements to read;
    // otherwise the given node's own children are read directly.
    NodeList nodeList = node.getChildNodes();
    for(int i = 0; i < nodeList.getLength(); i++) {
      final Node child = nodeList.item(i);
      if(child.getNodeName().equals("checkoutPaymentResponse")) {
        nodeList = child.getChildNodes();
        break;
      }
    }
    for (int i = 0; i < nodeList.getLength(); i++) {
      final Node element = nodeList.item(i);
      if (element.getNodeType() == Node.ELEMENT_NODE) {
        if (element.getNodeName().equals("accountAlias")) {
          accountAlias = XmlHelper.getNodeText(element);
        } else if (element.getNodeName().equals("accountMd5")) {
          accountMd5 = XmlHelper.getNodeText(element);
        } else if (element.getNodeName().equals("paymentId")) {
          paymentId = XmlHelper.getNodeText(element);
        } else if (element.getNodeName().equals("redirectUrl")) {
          redirectUrl = XmlHelper.getNodeText(element);
        } else if (element.getNodeName().equals("needToCheckout")) {
          // Boolean.parseBoolean yields true only for "true" in any letter case, so "1", "yes",
          // empty or null text give false, as does a missing element.
          needToCheckout = Boolean.parseBoolean(XmlHelper.getNodeText(element));
        }
      }
    }
  }
}
