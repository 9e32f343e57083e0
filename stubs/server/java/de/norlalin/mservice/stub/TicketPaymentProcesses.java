// Stand-in for the app's backend, written from the app's requests: paying a ticket with a stored LogPay
// method or PayPal account (the coupon balance first where the app asks for it), and the buy screen's
// direct payments (credit card, PayPal checkout) of a mobile number, for guests too. Every charge goes to
// billing, which is outside and not rebuilt (PaymentProcesses.charge: refused as unpaid unless test code
// switches it); once paid the ticket is issued (PurchaseProcesses.issue). Names: PROTOCOL.md.
package de.norlalin.mservice.stub;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

final class TicketPaymentProcesses {

    /** The payment types of a LogPay method. */
    static final String LOGPAY_TYPES = "POSTDD|POSTCC|PREPAY";

    private TicketPaymentProcesses() {
    }

    static void register(Map<String, MserviceStub.Handler> handlers) {
        handlers.put("logpay.LogpayTicketPurchaseProcess", TicketPaymentProcesses::logpayPurchase);
        handlers.put("paypal.PaypalTicketPurchaseProcess", TicketPaymentProcesses::paypalPurchase);
        handlers.put("web.FetchOrgDirectPaymentProcess", TicketPaymentProcesses::directPaymentTypes);
        handlers.put("web.FetchUserDirectPaymentProcess", TicketPaymentProcesses::directPaymentTypes);
        PurchaseProcesses.PAYMENTS.put("logpay", (call, user) -> pay(call, user, holds(user, "id", call.getDataText("id"), LOGPAY_TYPES)));
        PurchaseProcesses.PAYMENTS.put("paypal", (call, user) -> pay(call, user,
                !call.getDataText("nonce").isEmpty() || holds(user, "id", call.getDataText("id"), "PAYPAL")));
    }

    /**
     * {@code {networkInfo}<fbe>{ticket}<logpayPaymethodId/><logpayPaymentType/></fbe>}: the user's LogPay
     * method of that logpayPaymethodId, or, for logpayPaymentType DIRECT_PAYMENT_CREDIT_CARD, the card the
     * buyer gives on the provider's 3-D Secure page.
     */
    static void logpayPurchase(Call call) throws Exception {
        boolean direct = call.getDataText("logpayPaymentType").startsWith("DIRECT_PAYMENT_");
        StubState.User user = buyer(call, direct);
        if (user != null) {
            pay(call, user, direct || holds(user, "logpayPaymethodId", call.getDataText("logpayPaymethodId"), LOGPAY_TYPES));
        }
    }

    /**
     * {@code <fbe>{ticket}<nonce/>[<device_data/>]</fbe>}: a PayPal checkout the buyer has just approved
     * (nonce), else the user's PayPal account (payment type PAYPAL).
     */
    static void paypalPurchase(Call call) throws Exception {
        boolean direct = !call.getDataText("nonce").isEmpty();
        StubState.User user = buyer(call, direct);
        if (user != null) {
            pay(call, user, direct || holds(user, null, null, "PAYPAL"));
        }
    }

    /**
     * Who buys: a payment from a stored method needs the user's login; a direct payment only the mobile
     * number (ident/alias), which the buy screen checked (web.RegisterProzess mode 10) and so registered.
     */
    static StubState.User buyer(Call call, boolean direct) {
        if (!direct) {
            return StartProcesses.login(call);
        }
        StubState.User user = MserviceStub.getState().findUser(call.getAlias());
        if (user == null) {
            call.fail("1", "Bitte geben Sie zuerst Ihre Mobilnummer an.");
        }
        return user;
    }

    /** Whether the user holds a method of these payment types (a pattern) whose value of that name is this one (null: any). */
    static boolean holds(StubState.User user, String name, String value, String types) {
        return user.paymentMethods.stream().anyMatch(method -> (name == null || value.equals(method.get(name)))
                && method.getOrDefault("paymentType", "").matches(types));
    }

    /**
     * Charges the ticket's price, less the coupon balance where the request asks for it
     * ({@code <useCoupon>true</useCoupon>}), to the method; once paid the balance is lowered and the
     * ticket issued. A charge needs a method the user holds (or a checkout just approved).
     */
    static void pay(Call call, StubState.User user, boolean methodHeld) throws Exception {
        PurchaseProcesses.Order order = PurchaseProcesses.order(call);
        if (order == null) {
            return;
        }
        BigDecimal coupon = order.price != null && call.getDataText("useCoupon").equals("true")
                ? user.couponBalance.min(order.price) : BigDecimal.ZERO;
        if (order.price == null) {
            call.fail("1", "Dieses Ticket ist nicht erhältlich.");
        } else if (!methodHeld && order.price.compareTo(coupon) > 0) {
            call.fail("1", "Dieses Zahlungsmittel ist nicht hinterlegt.");
        } else {
            PaymentProcesses.charge(call, order.price.subtract(coupon), paid -> {
                user.couponBalance = user.couponBalance.subtract(coupon);
                PurchaseProcesses.issue(paid, user, order);
            });
        }
    }

    /**
     * web.FetchOrgDirectPaymentProcess, and web.FetchUserDirectPaymentProcess of a logged-in user:
     * {@code <orgId/>} → the direct payment types of the region's tariff (addConfig.directPayment).
     */
    @SuppressWarnings("unchecked")
    static void directPaymentTypes(Call call) {
        if (call.getAct().equals("web.FetchUserDirectPaymentProcess") && StartProcesses.login(call) == null) {
            return;
        }
        StubState.Organisation org = StartProcesses.organisation(call, call.getDataText("orgId"));
        if (org == null) {
            return;
        }
        Map<String, Object> tariff = (Map<String, Object>) new PurchaseProcesses.JsonReader(org.tarif).value();
        Object types = ((Map<String, Object>) tariff.get("addConfig")).get("directPayment");
        call.add("<directPaymentMethods>");
        if (types instanceof Map) {
            for (Map<String, Object> type : (List<Map<String, Object>>) ((Map<String, Object>) types).get("item")) {
                call.element("paymentType", type.get("key"));
            }
        }
        call.add("</directPaymentMethods>");
    }
}
