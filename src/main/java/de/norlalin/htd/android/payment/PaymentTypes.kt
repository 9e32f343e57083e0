/*
 * The payment subtype names accepted as known when parsing. The public names are the ones
 * PaymentMethods counts. COUPON and MHP still pass the known check but are never counted here.
 */
package de.norlalin.htd.android.payment

class PaymentTypes {

    companion object {
        const val POSTDD = "POSTDD"
        const val POSTCC = "POSTCC"
        const val PREPAY = "PREPAY"
        private const val COUPON = "COUPON"
        const val PAYPALPEXPRESS = "PAYPALPEXPRESS"
        const val PAYPAL = "PAYPAL"
        private const val MHP = "MHP"

        private val paymentTypes = listOf(
            POSTDD, POSTCC, PREPAY, COUPON, PAYPALPEXPRESS, PAYPAL, MHP
        )

        fun isKnownType(paymentType: String): Boolean {
            return paymentTypes.contains(paymentType)
        }
    }
}
