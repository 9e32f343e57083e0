// Stand-in for the app's backend, written from the app's requests: the user's own payment methods (settings
// "Zahlungsmittel"). A new LogPay method (direct debit, card, prepaid) is entered on the payment provider's page,
// which is outside and not rebuilt: GET /logpay/checkout?payId=X is a plain stand-in page whose link "Speichern"
// makes the backend hold the method (placeholder data, nothing checked) and leads back to the app's success
// address; "Abbrechen" leads to its cancel address. PayPal methods are held at once. Names: PROTOCOL.md.
package de.norlalin.mservice.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class PaymentMethodProcesses {

    /** The profile fields that userDataStatus (personal data) and paymentDataStatus (the address) ask for. */
    static final String[] PERSONAL_DATA = {"anrede", "vorname", "name", "birthDate", "email"};
    static final String[] ADDRESS = {"street", "houseNr", "postalCode", "city", "country"};

    private PaymentMethodProcesses() {
    }

    static void register(Map<String, MserviceStub.Handler> handlers) {
        handlers.put("web.CheckCustomerRegisteredProcess", PaymentMethodProcesses::registrationState);
        handlers.put("web.CheckUserCompletedProcess", PaymentMethodProcesses::userCompleted);
        handlers.put("web.AddPaymentMethodUnifiedProcess", PaymentMethodProcesses::add);
        handlers.put("logpay.CheckoutCustomerMethodProcess", PaymentMethodProcesses::add);
        handlers.put("logpay.CancelCustomerProcess", PaymentMethodProcesses::cancelCustomer);
        handlers.put("web.DeletePaymentMethodUnifiedProcess", PaymentMethodProcesses::delete);
    }

    /** A user is LogPay's customer while holding a LogPay method. */
    static void registrationState(Call call) {
        StubState.User user = StartProcesses.login(call);
        if (user != null) {
            boolean customer = user.paymentMethods.stream().anyMatch(method -> "LOGPAY".equals(method.get("paymentSystem")));
            call.element("registrationState", customer ? "REGISTERED" : "NOT_REGISTERED");
        }
    }

    /** Whether the profile holds what a LogPay method needs: the personal data and the address. */
    static void userCompleted(Call call) {
        StubState.User user = StartProcesses.login(call);
        if (user != null) {
            call.element("userDataStatus", status(user, PERSONAL_DATA)).element("paymentDataStatus", status(user, ADDRESS));
        }
    }

    static String status(StubState.User user, String[] fields) {
        for (String field : fields) {
            if (user.profile.getOrDefault(field, "").isEmpty()) {
                return "NOT_COMPLETED";
            }
        }
        return "OK";
    }

    /**
     * {@code <logpayPaymentMethod>POSTDD|POSTCC|PREPAY</logpayPaymentMethod>}: a checkout on the provider's page
     * (logpay.CheckoutCustomerMethodProcess makes the user LogPay's customer too); {@code <mode>1</mode>} PayPal
     * Express, {@code <mode>2</mode>} a PayPal account vaulted by its {@code <nonce>}: held at once.
     */
    static void add(Call call) {
        StubState.User user = StartProcesses.login(call);
        if (user == null) {
            return;
        }
        StubState state = MserviceStub.getState();
        String id = state.newId();
        String type = call.getDataText("logpayPaymentMethod");
        String mode = call.getDataText("mode");
        Map<String, String> method = new LinkedHashMap<>();
        method.put("id", id);
        if (type.matches("POSTDD|POSTCC|PREPAY")) {
            method.put("paymentSystem", "LOGPAY");
            method.put("paymentType", type);
            method.put("logpayPaymethodId", "LP-" + id);
            placeholderData(user, method);
            user.pendingMethods.put(id, method);
            call.add("<checkoutPaymentResponse>").element("paymentId", id)
                    .element("redirectUrl", state.baseUrl + "/logpay/checkout?payId=" + id)
                    .element("needToCheckout", call.getAct().startsWith("logpay.")).add("</checkoutPaymentResponse>");
        } else if (mode.equals("1") || mode.equals("2") && !call.getDataText("nonce").isEmpty()) {
            method.put("paymentSystem", "PAYPAL");
            method.put("paymentType", mode.equals("1") ? "PAYPALPEXPRESS" : "PAYPAL");
            method.put("account", call.getDataText("paypal_email"));
            user.paymentMethods.add(method);
        } else {
            call.fail("1", "Unbekanntes Zahlungsmittel: " + type + mode);
        }
    }

    /** What the provider would show of the data typed on its page (not rebuilt): the holder from the profile. */
    static void placeholderData(StubState.User user, Map<String, String> method) {
        String id = method.get("id");
        method.put("holder", (user.profile.getOrDefault("vorname", "") + " " + user.profile.getOrDefault("name", "")).trim());
        if (method.get("paymentType").equals("POSTDD")) {
            method.put("bank", "Testbank");
            method.put("iban", "DE00TEST" + id);
        } else if (method.get("paymentType").equals("POSTCC")) {
            method.put("issuer", "VISA");
            method.put("pan", "************" + id);
        } else {
            method.put("balance", "0.00");
            method.put("currency", "EUR");
        }
    }

    /** {@code <kundeId>}: drops a checkout whose provider page was left unfinished. */
    static void cancelCustomer(Call call) {
        StubState.User user = StartProcesses.login(call);
        if (user != null && user.pendingMethods.remove(call.getDataText("kundeId")) == null) {
            call.fail("1", "Unbekannte Kundennummer: " + call.getDataText("kundeId"));
        }
    }

    /** {@code <mode>1 PayPal Express|2 PayPal|3 LogPay|4 Monheim pass</mode><paymentMethodId/>}: the user's method of that kind goes. */
    static void delete(Call call) {
        StubState.User user = StartProcesses.login(call);
        String mode = call.getDataText("mode");
        String id = call.getDataText("paymentMethodId");
        if (user != null && !user.paymentMethods.removeIf(method -> method.get("id").equals(id) && ofMode(mode, method))) {
            call.fail("1", "Dieses Zahlungsmittel ist nicht hinterlegt.");
        }
    }

    static boolean ofMode(String mode, Map<String, String> method) {
        switch (mode) {
            case "1":
                return "PAYPALPEXPRESS".equals(method.get("paymentType"));
            case "2":
                return "PAYPAL".equals(method.get("paymentType"));
            case "3":
                return "LOGPAY".equals(method.get("paymentSystem"));
            case "4":
                return "MONHEIM_PASS".equals(method.get("paymentSystem"));
            default:
                return false;
        }
    }

    /**
     * GET /logpay/checkout?payId=X: the provider's page for that checkout; /logpay/checkout/done?payId=X: the
     * method is held, and a redirect leads to the app's success address.
     */
    static void servePage(HttpExchange exchange) throws IOException {
        StubState state = MserviceStub.getState();
        String payId = PaymentProcesses.payId(exchange);
        String page = "<html><body>Unbekannter Vorgang.</body></html>";
        synchronized (state) {
            for (StubState.User user : state.users.values()) {
                Map<String, String> method = user.pendingMethods.get(payId);
                if (method == null) {
                    continue;
                }
                if (exchange.getRequestURI().getPath().endsWith("/done")) {
                    user.paymentMethods.add(user.pendingMethods.remove(payId));
                    PaymentProcesses.sendRedirect(exchange, PaymentProcesses.returnAddress(payId) + "SUCCESS");
                    return;
                }
                page = "<html><body><h1>LogPay</h1><p>Zahlungsdaten (" + method.get("paymentType") + ") eingeben</p>"
                        + "<a href=\"" + state.baseUrl + "/logpay/checkout/done?payId=" + payId + "\">Speichern</a> <a href=\""
                        + Call.escape(PaymentProcesses.returnAddress(payId)) + "CANCEL\">Abbrechen</a></body></html>";
            }
        }
        PaymentProcesses.sendPage(exchange, page);
    }
}
