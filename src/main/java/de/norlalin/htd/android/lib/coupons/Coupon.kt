/*
 * Holds one coupon as Simple XML reads it and turns it into display text. Elements are optional
 * and unknown ones are ignored, so absent fields keep their defaults: an empty value and null for
 * everything else. Serializable lets the object be passed whole, and isValid decides whether the
 * formatted message ends its dates with the valid-until date or the cash-in date.
 */
package de.norlalin.htd.android.lib.coupons

import android.content.Context
import android.text.TextUtils
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.xml.XmlResponseBase
import java.io.Serializable
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Coupon data as contained in a "coupon" XML element.
 */
@Root(name = "coupon", strict = false)
class Coupon : XmlResponseBase(), Serializable {

    /**
     * The only non-null field; a missing element leaves it as an empty string rather than null.
     */
    @get:Element(name = "value", required = false)
    @set:Element(name = "value", required = false)
    var value: String = ""

    @get:Element(name = "currency", required = false)
    @set:Element(name = "currency", required = false)
    var currency: String? = null

    @get:Element(name = "validRegionToUse", required = false)
    @set:Element(name = "validRegionToUse", required = false)
    var validRegionToUse: String? = null

    @get:Element(name = "dateOfPurchase", required = false)
    @set:Element(name = "dateOfPurchase", required = false)
    var dateOfPurchase: String? = null

    @get:Element(name = "cashInDate", required = false)
    @set:Element(name = "cashInDate", required = false)
    var cashInDate: String? = null

    @get:Element(name = "validUntilDate", required = false)
    @set:Element(name = "validUntilDate", required = false)
    var validUntilDate: String? = null

    @get:Element(name = "couponCode", required = false)
    @set:Element(name = "couponCode", required = false)
    var couponCode: String? = null

    @get:Element(name = "orgId", required = false)
    @set:Element(name = "orgId", required = false)
    var orgId: String? = null

    /**
     * Builds one labelled line per field; a null field is appended as the text "null". With no
     * cash-in date the fourth line shows the valid-until date, otherwise the cash-in date.
     */
    fun getFormattedMessage(context: Context): String =
        StringBuilder()
            .append(context.getString(R.string.lbl_coupon_purchase_value)).append(": ")
            .append(value).append(" ").append(currency).append("\n")
            .append(context.getString(R.string.lbl_coupon_purchase_code)).append(": ")
            .append(couponCode).append("\n")
            .append(context.getString(R.string.lbl_coupon_purchase_date_of_purchase)).append(": ")
            .append(dateOfPurchase).append("\n")
            .append(
                if (isValid()) {
                    context.getString(R.string.lbl_coupon_purchase_valid_until) +
                            ": " + validUntilDate + "\n"
                } else {
                    context.getString(R.string.lbl_coupon_purchase_date_of_cashin) + ": " + cashInDate + "\n"
                }
            )
            .append(context.getString(R.string.lbl_coupon_purchase_valid_in)).append(": ")
            .append(validRegionToUse).append("\n")
            .toString()

    /**
     * Value and currency joined by a space, e.g. "25" and "EUR" give "25 EUR"; a null currency
     * shows as "null".
     */
    val shortDescription: String?
        get() = "$value $currency"

    // A coupon stays valid as long as it has not been cashed in
    fun isValid(): Boolean = TextUtils.isEmpty(cashInDate)
}
