/*
 * Maps the "couponPurchaseProcessResponse" XML reply for a bought coupon and renders it either as
 * a labelled details message or as a share text. Every element is optional and unknown elements
 * are skipped, so any field the reply leaves out stays null.
 */
package de.norlalin.htd.android.lib.coupons

import android.content.Context
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.xml.XmlResponseBase
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "couponPurchaseProcessResponse", strict = false)
class CouponPurchaseResponse : XmlResponseBase() {

    @get:Element(name = "message", required = false)
    @set:Element(name = "message", required = false)
    var message: String? = null

    @get:Element(name = "value", required = false)
    @set:Element(name = "value", required = false)
    var value: String? = null

    @get:Element(name = "currency", required = false)
    @set:Element(name = "currency", required = false)
    var currency: String? = null

    @get:Element(name = "validRegionToUse", required = false)
    @set:Element(name = "validRegionToUse", required = false)
    var validRegionToUse: String? = null

    @get:Element(name = "dateOfPurchase", required = false)
    @set:Element(name = "dateOfPurchase", required = false)
    var dateOfPurchase: String? = null

    @get:Element(name = "validUntilDate", required = false)
    @set:Element(name = "validUntilDate", required = false)
    var validUntilDate: String? = null

    @get:Element(name = "couponCode", required = false)
    @set:Element(name = "couponCode", required = false)
    var couponCode: String? = null

    /**
     * Unlike Coupon there is no cash-in branch: all five lines are always written, the fourth with
     * the valid-until date, and null fields read as "null".
     */
    fun getFormattedMessage(context: Context): String =
        context.getString(R.string.lbl_coupon_purchase_value) + ": " + value + " " + currency + "\n" +
                context.getString(R.string.lbl_coupon_purchase_code) + ": " + couponCode + "\n" +
                context.getString(R.string.lbl_coupon_purchase_date_of_purchase) + ": " + dateOfPurchase + "\n" +
                context.getString(R.string.lbl_coupon_purchase_valid_until) + ": " + validUntilDate + "\n" +
                context.getString(R.string.lbl_coupon_purchase_valid_in) + ": " + validRegionToUse + "\n"

    /**
     * Value and region fill the format arguments of msg_share_coupons, and the coupon code follows
     * after one space.
     */
    fun getShareCouponMessage(context: Context): String =
        context.getString(
            R.string.msg_share_coupons,
            value,
            validRegionToUse
        ) + " " + couponCode

}
