/*
 * Maps the "verifyCouponCodeProcessResponse" XML reply describing a checked coupon code; elements
 * are optional and unknown ones ignored, so missing fields stay null. Its one behaviour is
 * getFormattedMessage, which gives the same five labelled lines as CouponPurchaseResponse, always
 * with the valid-until date.
 */
package de.norlalin.htd.android.lib.coupons

import android.content.Context
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.xml.XmlResponseBase
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "verifyCouponCodeProcessResponse", strict = false)
class CouponVerifyResponse : XmlResponseBase() {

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
     * String concatenation writes any null field as "null", e.g. value "10" with a missing
     * currency gives "10 null" on the first line.
     */
    fun getFormattedMessage(context: Context): String =
        context.getString(R.string.lbl_coupon_purchase_value) + ": " + value + " " + currency + "\n" +
                context.getString(R.string.lbl_coupon_purchase_code) + ": " + couponCode + "\n" +
                context.getString(R.string.lbl_coupon_purchase_date_of_purchase) + ": " + dateOfPurchase + "\n" +
                context.getString(R.string.lbl_coupon_purchase_valid_until) + ": " + validUntilDate + "\n" +
                context.getString(R.string.lbl_coupon_purchase_valid_in) + ": " + validRegionToUse + "\n"

}
