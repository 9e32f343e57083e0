package de.norlalin.htd.android.lib.coupons;

import de.norlalin.htd.android.lib.xml.XmlResponseBase;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The user's purchased coupons, one coupon element each, from the
 * coupon.PurchasedCouponsListProcess reply. coupons stays null until a list arrived.
 */
@Root(name = "purchasedCouponsListProcessResponse", strict = false)
public class CouponData extends XmlResponseBase {

  @ElementList(entry = "coupon", inline = true, required = false)
  public List<Coupon> coupons;
}
