// Stand-in for the app's backend, written from the app's requests: the user's payment methods and the
// charges made on them. Billing (LogPay, PayPal, card, mobile operator) is an outside service and is not
// rebuilt: a charge is refused as unpaid unless test code switches StubState.charges; CHALLENGE first
// shows a plain 3-D Secure page (GET /logpay/3ds) whose links return to the app. Names: PROTOCOL.md.
package de.norlalin.mservice.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class PaymentProcesses {

    /** Error code and text of a charge that billing refused. */
    static final String REFUSED_CODE = "20";
    static final String REFUSED_TEXT = "Die Zahlung wurde nicht ausgeführt.";

    private PaymentProcesses() {
    }

    static void register(Map<String, MserviceStub.Handler> handlers) {
        handlers.put("web.FetchPaymentMethodsUnifiedProcess", PaymentProcesses::fetchPaymentMethods);
        handlers.put("logpay.LogpayPspDataConfirmProcess", PaymentProcesses::confirmPspData);
        handlers.put("paypal.GenerateClientTokenProcess", PaymentProcesses::clientToken);
    }

    /**
     * The token the PayPal SDK starts with, which the Braintree gateway (outside, not rebuilt) would issue: a new
     * one each time, for guests too (PayPal Express of the buy screen's direct payments).
     */
    static void clientToken(Call call) {
        call.element("clientToken", "token-" + MserviceStub.getState().newId());
    }

    /** The user's stored methods, then the coupon balance as a COUPON method while it is above 0. */
    static void fetchPaymentMethods(Call call) {
        StubState.User user = StartProcesses.login(call);
        if (user == null) {
            return;
        }
        call.add("<fetchPaymentMethodsUnifiedResponse>");
        for (Map<String, String> method : user.paymentMethods) {
            call.add("<paymentMethod>");
            for (String name : new String[] {"id", "paymentSystem", "paymentType", "logpayPaymethodId", "account", "balance", "currency"}) {
                call.element(name, method.getOrDefault(name, ""));
            }
            if ("POSTCC".equals(method.get("paymentType"))) {
                call.add("<creditCard>");
                for (String name : new String[] {"issuer", "holder", "expiry", "pan"}) {
                    call.element(name, method.getOrDefault(name, ""));
                }
                call.add("</creditCard>");
            } else if ("POSTDD".equals(method.get("paymentType"))) {
                call.add("<bankDetails>");
                for (String name : new String[] {"holder", "iban", "bank"}) {
                    call.element(name, method.getOrDefault(name, ""));
                }
                call.add("</bankDetails>");
            }
            call.add("</paymentMethod>");
        }
        if (user.couponBalance.signum() > 0) {
            call.add("<paymentMethod>").element("id", "COUPON").element("paymentSystem", "COUPON")
                    .element("paymentType", "COUPON").element("balance", user.couponBalance.setScale(2).toPlainString())
                    .element("currency", "EUR").add("</paymentMethod>");
        }
        call.add("</fetchPaymentMethodsUnifiedResponse>");
    }

    /**
     * Charges an amount through billing. PAID runs {@code paid} into this reply at once; CHALLENGE keeps it
     * until logpay.LogpayPspDataConfirmProcess brings SUCCESS for the payId and replies with the 3-D Secure
     * page; REFUSED fails the call. A free amount needs no billing.
     */
    static void charge(Call call, BigDecimal amount, MserviceStub.Handler paid) throws Exception {
        StubState state = MserviceStub.getState();
        if (amount.signum() <= 0 || state.charges == StubState.Charges.PAID) {
            paid.handle(call);
        } else if (state.charges == StubState.Charges.CHALLENGE) {
            String payId = state.newId();
            state.pendingCharges.put(payId, paid);
            call.add("<checkoutPaymentResponse>").element("paymentId", payId)
                    .element("redirectUrl", state.baseUrl + "/logpay/3ds?payId=" + payId)
                    .element("needToCheckout", true).add("</checkoutPaymentResponse>");
        } else {
            call.fail(REFUSED_CODE, REFUSED_TEXT);
        }
    }

    /** {@code <pspData><status>SUCCESS|ERROR|CANCEL</status><payId/></pspData>}: ends a charge's 3-D Secure step. */
    static void confirmPspData(Call call) throws Exception {
        MserviceStub.Handler paid = MserviceStub.getState().pendingCharges.remove(call.getDataText("payId"));
        if (paid == null) {
            call.fail("1", "Unbekannte Zahlung: " + call.getDataText("payId"));
        } else if (!"SUCCESS".equals(call.getDataText("status"))) {
            call.fail(REFUSED_CODE, REFUSED_TEXT);
        } else {
            paid.handle(call);
        }
    }

    /**
     * GET /logpay/3ds?payId=X: the plain 3-D Secure page; its links load the return address
     * /logpay/return?payId=X&amp;status=..., which the app catches.
     */
    static void servePage(HttpExchange exchange) throws IOException {
        String payId = payId(exchange);
        String back = Call.escape(returnAddress(payId));
        String page = exchange.getRequestURI().getPath().endsWith("/return") ? "<html><body>Zurück zur App.</body></html>"
                : "<html><body><h1>3-D Secure</h1><p>Zahlung " + Call.escape(payId) + " bestätigen?</p>"
                + "<a href=\"" + back + "SUCCESS\">Bestätigen</a> <a href=\"" + back + "CANCEL\">Abbrechen</a></body></html>";
        sendPage(exchange, page);
    }

    /** The payId of a page's address ("payId=X" first in its query); "" when there is none. */
    static String payId(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        return query != null && query.startsWith("payId=") ? query.substring(6).split("&")[0] : "";
    }

    /** The address the app catches when a LogPay page ends; the status follows. */
    static String returnAddress(String payId) {
        return MserviceStub.getState().baseUrl + "/logpay/return?payId=" + payId + "&status=";
    }

    /** Sends the browser on to this address, as a provider's page does when it is done. */
    static void sendRedirect(HttpExchange exchange, String url) throws IOException {
        exchange.getResponseHeaders().set("Location", url);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** Answers with the HTML page. */
    static void sendPage(HttpExchange exchange, String page) throws IOException {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
