/*
 * Builds a payment method from one DOM element by walking its child elements once. Plain text
 * fields are stored directly, and the creditCard and bankDetails elements are handed to their own
 * info classes. The stored subtype then picks the label and icon resources, while subtype and type
 * together decide the description text. The balance string is parsed on demand for price checks,
 * and identity is defined by id, type and subtype only.
 */
package de.norlalin.htd.android.payment;

import androidx.core.util.ObjectsCompat;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.XmlHelper;
import de.norlalin.htd.android.payment.logpay.model.BankAccountInfo;
import de.norlalin.htd.android.payment.logpay.model.CreditCardInfo;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.math.BigDecimal;

/**
 * One stored payment method of the user, read from a "paymentMethod" element of
 * web.FetchPaymentMethodsUnifiedProcess. The type is the payment system (LOGPAY, PAYPAL, COUPON,
 * MONHEIM_PASS), the subtype the kind of method within it (POSTDD, POSTCC, PREPAY, PAYPAL,
 * PAYPALPEXPRESS, COUPON, MHP).
 */
public class PaymentMethod {

    /**
     * Every string field starts as "" and the constructor never stores null, so the getters,
     * switches and equals can use the values without null checks.
     */
    private String id = "";
    private String type = "";
    private String subtype = "";
    private String logpayPaymethodId = "";
    private String account = "";
    private String balance = "";
    private String currency = "";
    private CreditCardInfo creditCardInfo;
    private BankAccountInfo bankAccountInfo;

    public PaymentMethod(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Whitespace and other non-element children between the tags are skipped.
            if (child.getNodeType() != Node.ELEMENT_NODE) continue;
            String name = child.getNodeName();
            if (name.equals("creditCard")) {
                creditCardInfo = new CreditCardInfo(child);
            } else if (name.equals("bankDetails")) {
                bankAccountInfo = new BankAccountInfo(child);
            } else {
                String text = XmlHelper.getNodeText(child);
                // Missing text becomes "" and surrounding whitespace is trimmed. If an element
                // name occurs twice, the later value wins, and elements with unlisted names are
                // ignored.
                text = text == null ? "" : text.trim();
                switch (name) {
                    case "id":
                        id = text;
                        break;
                    case "paymentSystem":
                        type = text;
                        break;
                    case "paymentType":
                        subtype = text;
                        break;
                    case "logpayPaymethodId":
                        logpayPaymethodId = text;
                        break;
                    case "account":
                        account = text;
                        break;
                    case "balance":
                        balance = text;
                        break;
                    case "currency":
                        currency = text;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getLogpayPaymethodId() {
        return logpayPaymethodId;
    }

    /**
     * The PayPal account (e-mail) of a PayPal method, "" for the others.
     */
    public String getAccount() {
        return account;
    }

    public CreditCardInfo getCreditCardInfo() {
        return creditCardInfo;
    }

    public BankAccountInfo getBankAccountInfo() {
        return bankAccountInfo;
    }

    /**
     * The balance of a prepaid account or coupon; zero when the server sent none.
     */
    public BigDecimal getAmount() {
        try {
            // A decimal comma is turned into a point, so "12,50" parses as 12.50. An empty or
            // non-numeric balance throws and yields zero.
            return new BigDecimal(balance.replace(',', '.'));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * True when the balance pays the whole price.
     */
    public boolean coversAmount(BigDecimal price) {
        // compareTo ignores scale, so a balance of 12.5 covers a price of 12.50, and a balance
        // equal to the price counts as covering it.
        return getAmount().compareTo(price) >= 0;
    }

    public int getNameResId() {
        switch (subtype) {
            case "POSTDD":
                return R.string.lbl_bez_lev;
            case "POSTCC":
                return R.string.lbl_bez_kk;
            case "PREPAY":
                return R.string.lbl_bez_prepaid;
            case "PAYPALPEXPRESS":
                return R.string.checkout_paypal;
            case "PAYPAL":
                return R.string.lbl_paypal;
            case "MHP":
                return R.string.lbl_monheim_pass;
            default:
                // Any subtype not listed, COUPON included, gets the coupon balance label.
                return R.string.lbl_coupon_balance;
        }
    }

    /**
     * The text shown after the name: the masked card or account number, the PayPal account, or the
     * balance of a coupon.
     */
    public String getDescription() {
        // The checks run in order, so a POSTCC or POSTDD method without its card or bank details
        // falls through to the later cases. The coupon case tests type, not subtype: with balance
        // "5,00" and currency "EUR" it gives "5,00 EUR", and trim makes it "" when both are empty.
        if ("POSTCC".equals(subtype) && creditCardInfo != null) {
            return creditCardInfo.getMaskedPan();
        } else if ("POSTDD".equals(subtype) && bankAccountInfo != null) {
            return bankAccountInfo.getMaskedIban();
        } else if ("COUPON".equals(type)) {
            return (balance + " " + currency).trim();
        } else if ("PAYPAL".equals(subtype)) {
            return account;
        }
        return "";
    }

    public int getIconResId() {
        switch (subtype) {
            case "POSTCC":
                // The issuer's icon is used only when card details with an issuer exist and the
                // lookup returns a non-zero resource; otherwise the generic card icon is shown.
                int issuerIcon = creditCardInfo != null && creditCardInfo.getIssuer() != null
                        ? creditCardInfo.getIssuerIconResId() : 0;
                return issuerIcon != 0 ? issuerIcon : R.drawable.ic_creditcard;
            case "PAYPALPEXPRESS":
                return R.drawable.ic_paypal_express;
            case "PAYPAL":
                return R.drawable.ic_paypal_logo;
            case "MHP":
                return R.drawable.ic_monheim_pass;
            case "COUPON":
                return R.drawable.ic_coupon;
            default:
                // POSTDD, PREPAY and any unknown subtype fall back to the LogPay logo.
                return R.drawable.ic_logpay_logo;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        PaymentMethod that = (PaymentMethod) o;
        // Balance, account and the card or bank details are not compared, so two readings of the
        // same method with different balances are equal. hashCode uses the same three fields to
        // stay consistent with this.
        return id.equals(that.id) && type.equals(that.type) && subtype.equals(that.subtype);
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(id, type, subtype);
    }
}
