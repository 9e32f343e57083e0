package de.norlalin.htd.android.lib.coupons;

import de.norlalin.htd.android.lib.xml.XmlResponseBase;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A coupon balance: the user's total (coupon.GetUserCouponBalanceProcess) or what is left after a
 * cash-in (coupon.CashInCouponProcess). balance is a decimal with a dot, e.g. "12.50".
 */
@Root(name = "getUserCouponBalanceProcessResponse", strict = false)
public class CouponBalanceResponse extends XmlResponseBase {

  @Element(name = "balance", required = false)
  public String balance;

  @Element(name = "currency", required = false)
  public String currency;
}
