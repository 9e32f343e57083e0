/*
 * Builds a list of payment methods from an XML DOM node and checks whether enough of the required
 * kinds are present. The constructor parses straight away. Only entries whose system and subtype
 * are both known are kept. The checks then count the kept entries by subtype.
 */
package de.norlalin.htd.android.payment

import de.norlalin.htd.android.lib.util.AppState
import de.norlalin.htd.android.lib.util.Describable
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class PaymentMethods(n: Node) : Describable {
    /**
     * parseNodes adds to this list without clearing it, so calling it again appends more entries.
     */
    var paymentMethods = ArrayList<PaymentMethod>()
        private set

    init {
        parseNodes(n)
    }

    // filter all non COUPON payment methods
    fun getNonCouponMethods(): ArrayList<PaymentMethod> {
        val nonCoupons = ArrayList<PaymentMethod>()
        for (pm in paymentMethods) {
            // This filters by payment system (type), not by subtype.
            if (pm.type != PaymentSystems.COUPON)
                nonCoupons.add(pm)
        }
        return nonCoupons
    }

    fun hasRequiredPaymentMethods(): Boolean {
        // This needs at least 5 POSTCC, at least 5 POSTDD and at least 1 PREPAY.
        if (hasEnoughOfType(PaymentTypes.POSTCC) &&
            hasEnoughOfType(PaymentTypes.POSTDD) &&
            hasEnoughOfType(PaymentTypes.PREPAY)
        ) {

            val config = AppState.getFeatureConfig()
            // If PayPal Express is enabled in the feature config, at least one PAYPALPEXPRESS and
            // at least one PAYPAL are also needed. If it is disabled, the first three counts
            // decide alone.
            return !(config.isPaypalExpressEnabled()
                    && (!hasEnoughOfType(PaymentTypes.PAYPALPEXPRESS) ||
                    !hasEnoughOfType(PaymentTypes.PAYPAL)))
        } else
            return false
    }

    fun parseNodes(root: Node?) {
        // A null root throws here, even though the parameter type allows null.
        var childs: NodeList = root!!.childNodes
        // descend into the response element if present, else use the root's children
        for (i in 0..< childs.length) {
            val child = childs.item(i)
            // Only the first response element is used. If there is none, the root's own children
            // are scanned instead.
            if (child.nodeName == "fetchPaymentMethodsUnifiedResponse") {
                childs = child.childNodes
                break
            }
        }

        for (i in 0..< childs.length) {
            val child = childs.item(i)
            // The node type check skips text and comment nodes, such as the whitespace between
            // elements.
            if (child.nodeType == Node.ELEMENT_NODE && child.nodeName == "paymentMethod") {
                val paymentMethod = PaymentMethod(child)
                if (PaymentSystems.isKnownSystem(paymentMethod.type) &&
                    PaymentTypes.isKnownType(paymentMethod.subtype)
                )
                    paymentMethods.add(paymentMethod)
            }
        }
    }

    private fun countByType(type: String): Int {
        val ofType = ArrayList<PaymentMethod>()
        for (pm: PaymentMethod in paymentMethods) {
            if (pm.subtype == type)
                ofType.add(pm)
        }
        return ofType.size
    }

    fun hasEnoughOfType(type: String): Boolean {
        return when (type) {
            // These are minimum counts per subtype, for example 4 POSTCC entries give false. Any
            // other string gives false.
            PaymentTypes.PAYPAL -> countByType(PaymentTypes.PAYPAL) >= 1
            PaymentTypes.POSTCC -> countByType(PaymentTypes.POSTCC) >= 5
            PaymentTypes.POSTDD -> countByType(PaymentTypes.POSTDD) >= 5
            PaymentTypes.PREPAY -> countByType(PaymentTypes.PREPAY) >= 1
            PaymentTypes.PAYPALPEXPRESS -> countByType(PaymentTypes.PAYPALPEXPRESS) >= 1
            else -> false
        }
    }
}
