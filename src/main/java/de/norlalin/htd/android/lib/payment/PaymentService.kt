/*
 * Builds XML payloads for ticket and coupon purchases and sends each one through NetworkClient
 * with the caller's callback, a server process name and a PIN. Two kinds of process are used. The
 * dedicated LogPay and PayPal ticket processes take a bare fbe block. generic.PurchaseProcess
 * takes a purchase element from buildTicketXml or buildCouponXml followed by a paymentMethod
 * element from buildPaymentMethodXml. The ticket comes from AppContext.getTicket(), except in
 * sendGenericTicketPurchase and sendTicketWithPaymentMethod, which receive it from the caller.
 */
package de.norlalin.htd.android.lib.payment

import de.norlalin.htd.android.lib.AppContext
import de.norlalin.htd.android.lib.model.NetworkInfo
import de.norlalin.htd.android.lib.network.NetworkCallback
import de.norlalin.htd.android.lib.network.NetworkClient
import de.norlalin.htd.android.lib.network.data.Request
import de.norlalin.htd.android.lib.pauswahl.obj.BookingOption
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket
import de.norlalin.htd.android.lib.util.DeviceInfo
import de.norlalin.htd.android.payment.PaymentMethod

object PaymentService {
    /**
     * Picks the child element that buildPaymentMethodXml writes. Each ANDCOUPON kind shares its
     * branch with the plain kind and differs only by writing useCoupon true.
     */
    enum class PurchaseKind {
        LOGPAY, PAYPAL, COUPON, LOGPAYANDCOUPON, PAYPALANDCOUPON, MONHEIMPASS
    }

    /**
     * Dedicated LogPay ticket process. The payload is networkInfo's string form followed by an fbe
     * block holding the analytics params and the LogPay method id and subtype, with no purchase or
     * paymentMethod wrapper.
     */
    fun sendLogpayTicketPurchase(
        listener: NetworkCallback,
        networkInfo: NetworkInfo,
        selectedPaymentMethod: PaymentMethod,
        pin: String,
        priceAuskunft: BookingOption
    ) {
        val ticket = AppContext.getTicket()
        var payload: String = networkInfo.toString()
        payload += "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
        // buildAnalyticsParams returns a pair, and only its second element goes into the payload.
        payload += ticket.buildAnalyticsParams().second
        payload += "<logpayPaymethodId>" + selectedPaymentMethod.logpayPaymethodId + "</logpayPaymethodId>"
        payload += "<logpayPaymentType>" + selectedPaymentMethod.subtype + "</logpayPaymentType>"
        payload += "</fbe>"

        // For WSW_ABO tickets, fhgCode and the wswAbo flag are appended after the closing fbe tag,
        // as siblings rather than children of it.
        if (ticket.getVariant() == Ticket.TicketVariant.WSW_ABO) {
            val fhgCode = priceAuskunft.fhgCode
            payload += "<fhgCode>"+ fhgCode +"</fhgCode>"
            payload += "<wswAbo>true</wswAbo>"
        }

        NetworkClient.send(
            Request.RequestBuilder()
                .setConnection(listener)
                .setProcessName("logpay.LogpayTicketPurchaseProcess")
                .setPayload(payload)
                .setPin(pin)
                .build()
        )

    }

    /**
     * Ticket purchase paid from the coupon balance.
     */
    fun sendGenericTicketPurchase(listener: NetworkCallback, ticket: Ticket, priceAuskunft: BookingOption, pin: String) {
        // The ticket price stays at its empty default. The COUPON element carries only the
        // organisation id from DeviceInfo.getKvpId() and no method data.
        var payload = buildTicketXml(ticket, fhgCode = priceAuskunft.fhgCode)
        payload += buildPaymentMethodXml(PurchaseKind.COUPON, null)
        NetworkClient.send(
            Request.RequestBuilder()
                .setConnection(listener)
                .setProcessName("generic.PurchaseProcess")
                .setPayload(payload)
                .setPin(pin)
                .build()
        )
    }

    /**
     * Generic purchase paid by a stored LogPay method together with the coupon balance.
     * LOGPAYANDCOUPON writes useCoupon true and adds the method's id next to its LogPay id and
     * subtype.
     */
    fun sendTicketWithPaymentMethod(listener: NetworkCallback, selectedPaymentMethod: PaymentMethod, ticket: Ticket, priceAuskunft: BookingOption, pin: String) {
        var payload = buildTicketXml(ticket, fhgCode = priceAuskunft.fhgCode)
        payload += buildPaymentMethodXml(PurchaseKind.LOGPAYANDCOUPON, selectedPaymentMethod)
        NetworkClient.send(
            Request.RequestBuilder()
                .setConnection(listener)
                .setProcessName("generic.PurchaseProcess")
                .setPayload(payload)
                .setPin(pin)
                .build()
        )
    }

    /**
     * Coupon top-up through PayPal. The payload is a coupon purchase for amount followed by a
     * PAYPAL paymentMethod with useCoupon false. The PIN is read from DeviceInfo.getPin() instead
     * of being a parameter.
     */
    fun sendPaypalPurchase(
        listener: NetworkCallback,
        paymentMethod: PaymentMethod,
        nonce: String? = null,
        deviceData: String? = null,
        amount: String
    ) {
        // A null nonce or deviceData becomes an empty element. For example, nonce "abc" with no
        // device data gives <nonce>abc</nonce><device_data></device_data>.
        val nonceXml = String.format("<nonce>%1\$s</nonce><device_data>%2\$s</device_data>", nonce?:"", deviceData?:"")
        val paymentMethodXml = buildPaymentMethodXml(PurchaseKind.PAYPAL, paymentMethod, nonceXml)
        val couponXml = buildCouponXml(amount)
        NetworkClient.send(
            Request.RequestBuilder()
                .setConnection(listener)
                .setProcessName("generic.PurchaseProcess")
                .setPayload(couponXml + paymentMethodXml)
                .setPin(de.norlalin.htd.android.lib.util.DeviceInfo.getPin())
                .build()
        )
    }

    /**
     * Both branches read the ticket from AppContext and pass fhgCode only for WSW_ABO tickets.
     */
    fun sendPaymentMethodPurchase(
        listener: NetworkCallback,
        paymentMethod: PaymentMethod?,
        nonce: String?,
        deviceData: String?,
        pin: String,
        priceAuskunft: BookingOption,
        ticketKaufenFlow: Boolean
    ) {
        // true takes the generic purchase with useCoupon true. false takes the dedicated PayPal
        // process, which does not use paymentMethod, so a checkout without a stored method passes
        // null.
        if (ticketKaufenFlow) {
            sendPaypalAndCouponTicket(listener, paymentMethod, nonce, deviceData, pin, priceAuskunft)
        } else {
            sendPaypalTicketPurchase(listener, nonce, deviceData, pin, priceAuskunft)
        }
    }

    /**
     * Unlike the generic path, nonce and device data sit inside the fbe block after the analytics
     * params. There is no networkInfo prefix and no purchase wrapper.
     */
    private fun sendPaypalTicketPurchase(
        listener: NetworkCallback,
        nonce: String?,
        deviceData: String?,
        pin: String,
        priceAuskunft: BookingOption
    ) {
        val nonceAndDeviceData = String.format("<nonce>%1\$s</nonce><device_data>%2\$s</device_data>", nonce?:"", deviceData?:"")
        val ticket = AppContext.getTicket()

        // parameters for ticket
        var payload = "<fbe>"
        payload += "<ausgabePortal><handyTicketPortal /></ausgabePortal>"
        payload += ticket.buildAnalyticsParams().second
        payload += nonceAndDeviceData
        payload += "</fbe>"

        if (ticket.getVariant() == Ticket.TicketVariant.WSW_ABO) {
            val fhgCode = priceAuskunft.fhgCode
            payload += "<fhgCode>"+ fhgCode +"</fhgCode>"
            payload += "<wswAbo>true</wswAbo>"
        }

        NetworkClient.send(
            Request.RequestBuilder()
                .setConnection(listener)
                .setProcessName("paypal.PaypalTicketPurchaseProcess")
                .setPayload(payload)
                .setPin(pin)
                .build()
        )
    }


    private fun sendPaypalAndCouponTicket(
        listener: NetworkCallback,
        paymentMethod: PaymentMethod?,
        nonce: String?,
        deviceData: String?,
        pin: String,
        priceAuskunft: BookingOption

    ) {
        val ticket = AppContext.getTicket()

        var payload = buildTicketXml(ticket, fhgCode = priceAuskunft.fhgCode)

        val nonceAndDeviceData = String.format("<nonce>%1\$s</nonce><device_data>%2\$s</device_data>", nonce?:"", deviceData?:"")
        // The nonce elements become the PayPal parameters, placed between the method id and
        // useCoupon.
        payload += buildPaymentMethodXml(PurchaseKind.PAYPALANDCOUPON, paymentMethod, nonceAndDeviceData)

        NetworkClient.send(
            Request.RequestBuilder()
                .setConnection(listener)
                .setProcessName("generic.PurchaseProcess")
                .setPayload(payload)
                .setPin(pin)
                .build()
        )
    }

    /**
     * The monheim_pass element carries only the method id; this kind writes no useCoupon flag.
     */
    fun sendMonheimPassPurchase(listener: NetworkCallback, selectedPaymentMethod: PaymentMethod, pin: String, priceAuskunft: BookingOption){
        val ticket = AppContext.getTicket()

        var payload = buildTicketXml(ticket, fhgCode = priceAuskunft.fhgCode)
        payload += buildPaymentMethodXml(PurchaseKind.MONHEIMPASS, selectedPaymentMethod)

        NetworkClient.send(
            Request.RequestBuilder()
                .setConnection(listener)
                .setProcessName("generic.PurchaseProcess")
                .setPayload(payload)
                .setPin(pin)
                .build()
        )
    }

    /**
     * Gives <purchase><ticket>, then ticketPrice as raw text, then the fbe block, then fhgCode and
     * wswAbo for WSW_ABO tickets, then </ticket></purchase>. Every caller in this object leaves
     * ticketPrice empty. A WSW_ABO ticket without a passed fhgCode gets an empty
     * <fhgCode></fhgCode>.
     */
    private fun buildTicketXml(ticket: Ticket, ticketPrice:String = "", fhgCode: String = ""): String {
        var payload = "<purchase><ticket>"

        payload += ticketPrice

        // parameters for ticket
        payload += "<fbe>"
        payload += "<ausgabePortal><handyTicketPortal /></ausgabePortal>"
        payload += ticket.buildAnalyticsParams().second
        payload += "</fbe>"

        if (ticket.getVariant() == Ticket.TicketVariant.WSW_ABO) {
            payload += "<fhgCode>"+ fhgCode +"</fhgCode>"
            payload += "<wswAbo>true</wswAbo>"
        }

        payload += "</ticket></purchase>"

        return payload
    }

    /**
     * Amount is inserted as given. For example, "10.00" yields <amount>10.00</amount> after the
     * organisation id, all inside <purchase><coupon>.
     */
    private fun buildCouponXml(couponAmount: String): String {
        var paymentParamXml = "<selectedOrganisationId>" + DeviceInfo.getKvpId() + "</selectedOrganisationId>"

        // amount to recharge
        paymentParamXml += "<amount>" + couponAmount + "</amount>"

        return "<purchase><coupon>" + paymentParamXml + "</coupon></purchase>"
    }

    /**
     * The when covers every PurchaseKind, so a new enum value needs a branch here.
     * paymentMethodParameters is used only by the PayPal kinds. With a null paymentMethod,
     * concatenation writes the text null where the id and LogPay values would go.
     */
    private fun buildPaymentMethodXml(purchaseKind: PurchaseKind, paymentMethod: PaymentMethod?, paymentMethodParameters: String = ""): String {
        // Payment information
        val paymentParamXml = when (purchaseKind) {
            PurchaseKind.COUPON ->
                "<coupon>" +
                        "<selectedOrganisationId>" + DeviceInfo.getKvpId() + "</selectedOrganisationId>" +
                        "</coupon>"
            PurchaseKind.LOGPAY, PurchaseKind.LOGPAYANDCOUPON ->
                "<logpay>" +
                        "<logpayPaymethodId>" + paymentMethod?.logpayPaymethodId + "</logpayPaymethodId>" +
                        "<logpayPaymentType>" + paymentMethod?.subtype + "</logpayPaymentType>" +
                        "<id>" + paymentMethod?.id + "</id>" +
                        "<useCoupon>" + (purchaseKind == PurchaseKind.LOGPAYANDCOUPON) + "</useCoupon>" +
                        "</logpay>"
            PurchaseKind.PAYPAL, PurchaseKind.PAYPALANDCOUPON ->
                "<paypal>" +
                        "<id>" + paymentMethod?.id + "</id>" +
                        paymentMethodParameters +
                        "<useCoupon>" + (purchaseKind == PurchaseKind.PAYPALANDCOUPON )+ "</useCoupon>" +
                        "</paypal>"
            PurchaseKind.MONHEIMPASS ->
                "<monheim_pass>" +
                        "<id>" + paymentMethod?.id + "</id>" +
                        "</monheim_pass>"
        }

        return "<paymentMethod>" +
                paymentParamXml +
                "</paymentMethod>"
    }
}
