/*
 * Wraps a direct-payment type string with the label and icon resources chosen for it. Two
 * instances are equal when their type strings match, and hashCode is derived from the same string,
 * so instances work as keys in hash-based collections.
 */
package de.norlalin.htd.android.payment.logpay.model;

import androidx.core.util.ObjectsCompat;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.HashUtils;

/**
 * A payment type represents a specific payment method.
 *
 */
public class PaymentMethodType {

  public String type;
  public int iconResId;
  public int labelResId = 0;

  /**
   * type must be non-null, since a switch on a null String throws; any type besides the three
   * known ones keeps label and icon at 0.
   */
  public PaymentMethodType(final String type) {
    this.type = type;
    switch (type) {
      case "DIRECT_PAYMENT_CREDIT_CARD":
        labelResId = R.string.lbl_bez_kk;
        iconResId = R.drawable.ic_creditcard;
        break;
      case "DIRECT_PAYMENT_MNO":
        labelResId = R.string.lbl_mobile_billing;
        iconResId = R.drawable.ic_mobilepayment;
        break;
      case "DIRECT_PAYMENT_PAYPAL_EXPRESS":
        labelResId = R.string.checkout_paypal;
        iconResId = R.drawable.ic_paypal_express;
        break;
      default:
        break;
    }
  }

  public int getIconResId() {
    return iconResId;
  }

  public String getType() {
    return type;
  }

  public int getLabelResId() {
    return labelResId;
  }

  @Override
  public boolean equals(Object o) {
    if( this == o)
      return true;
    if(o == null || PaymentMethodType.class != o.getClass())
      return false;
    PaymentMethodType that = (PaymentMethodType) o;
    return ObjectsCompat.equals(this.type, that.type);
  }

  @Override
  public int hashCode() {
    return HashUtils.hash(type);
  }

  /**
   * Accepts exactly the three types the constructor knows, and type must be non-null.
   */
  public static boolean isValidType(String type) {
    return type.equals("DIRECT_PAYMENT_MNO") || type.equals("DIRECT_PAYMENT_CREDIT_CARD") || type.equals("DIRECT_PAYMENT_PAYPAL_EXPRESS");
  }
}
