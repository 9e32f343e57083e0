/*
 * The payment system names that PaymentMethods accepts as known when parsing. Only COUPON is
 * public, because PaymentMethods uses it to filter out coupons.
 */
package de.norlalin.htd.android.payment

class PaymentSystems {

    companion object {
        private const val LOGPAY = "LOGPAY"
        private const val PAYPAL = "PAYPAL"
        const val COUPON = "COUPON"
        private const val MONHEIM_PASS = "MONHEIM_PASS"

        private val paymentSystems = listOf(
            LOGPAY, PAYPAL, COUPON, MONHEIM_PASS
        )

        fun isKnownSystem(paymentSystem: String): Boolean {
            return paymentSystems.contains(paymentSystem)
        }
    }

}
