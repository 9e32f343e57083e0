// Stand-in for the app's backend, written from the app's requests: the user's subscription contract
// (abo menu: status, cancel, transfer to a chip card; an abo bought in the app becomes the contract)
// and the Monheim pass (its status, unlinking, paying a ticket by pass as a charge). The pass's sign-in
// is an outside service and is not rebuilt: GET /mhp/login?token=X is a plain stand-in page whose
// link "Einloggen" links the pass and leads on to the success redirect address the app watches,
// "Abbrechen" to the error redirect address. Names: PROTOCOL.md.
package de.norlalin.mservice.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

final class AboPassProcesses {

    static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private AboPassProcesses() {
    }

    static void register(Map<String, MserviceStub.Handler> handlers) {
        handlers.put("abo.AboStatusContractProcess", AboPassProcesses::aboStatus);
        handlers.put("abo.CancelAboContractProcess", AboPassProcesses::cancelAbo);
        handlers.put("abo.TransferAboContractProcess", AboPassProcesses::transferAbo);
        handlers.put("mhp.GetMhpUserStatusProcess", AboPassProcesses::passStatus);
        PurchaseProcesses.PAYMENTS.put("monheim_pass", AboPassProcesses::payWithPass);
    }

    /** The contract's status: a transfer asked for, none (or one that has ended), cancelled, or running. */
    static String status(StubState.User user) {
        String end = user.abo.getOrDefault("end", "");
        if (!user.abo.getOrDefault("chipCard", "").isEmpty()) {
            return "TRANSFER_REQUESTED";
        } else if (user.abo.getOrDefault("name", "").isEmpty() || !end.isEmpty() && LocalDate.parse(end).isBefore(LocalDate.now())) {
            return "NOT_ACTIVE";
        }
        return end.isEmpty() ? "ACTIVE" : "CANCELLED";
    }

    /** The status, whether the contract's ticket is among the user's tickets, and its name. */
    static void aboStatus(Call call) {
        StubState.User user = StartProcesses.login(call);
        if (user != null) {
            String ticketId = user.abo.getOrDefault("ticketId", "");
            call.add("<aboStatusContractResponse>").element("subscriptionStatus", status(user))
                    .element("aboTicketPresent", !ticketId.isEmpty() && user.tickets.stream().anyMatch(t -> ticketId.equals(t.get("ticketId"))))
                    .element("aboTicketName", user.abo.getOrDefault("name", "")).add("</aboStatusContractResponse>");
        }
    }

    /** Ends the running contract on the last day of next month, unless its minimum term ("minimumEnd") runs longer. */
    static void cancelAbo(Call call) {
        StubState.User user = StartProcesses.login(call);
        LocalDate end = YearMonth.now().plusMonths(1).atEndOfMonth();
        String minimumEnd = user != null ? user.abo.getOrDefault("minimumEnd", "") : "";
        if (user != null && !status(user).equals("ACTIVE")) {
            call.fail("1", "Sie haben kein laufendes Abo, das gekündigt werden kann.");
        } else if (!minimumEnd.isEmpty() && end.isBefore(LocalDate.parse(minimumEnd))) {
            call.fail("1", "Ihr Abo kann frühestens zum " + SHOWN_DATE.format(LocalDate.parse(minimumEnd)) + " gekündigt werden.");
        } else if (user != null) {
            user.abo.put("end", end.toString());
        }
    }

    /** {@code <chipCardNumber>}: 5–24 characters; the transfer to that card is then asked for. */
    static void transferAbo(Call call) {
        StubState.User user = StartProcesses.login(call);
        String card = call.getDataText("chipCardNumber");
        if (user != null && (card.length() < 5 || card.length() > 24)) {
            call.fail("1", "Die Chipkartennummer muss 5 bis 24 Zeichen lang sein.");
        } else if (user != null) {
            user.abo.put("chipCard", card);
        }
    }

    /** Makes an abo the user bought their contract (a new or changed one). */
    static void contract(StubState.User user, PurchaseProcesses.Order order, Map<String, String> ticket) {
        user.abo.clear();
        user.abo.put("name", PurchaseProcesses.describe(order).get("02"));
        user.abo.put("ticketId", ticket.get("ticketId"));
    }

    /** The user's linked pass: their payment method of system MONHEIM_PASS; null when none. */
    static Map<String, String> pass(StubState.User user) {
        return user.paymentMethods.stream().filter(method -> "MONHEIM_PASS".equals(method.get("paymentSystem"))).findFirst().orElse(null);
    }

    /** Whether a pass is linked, its id, and the address of a new sign-in page for linking one. */
    static void passStatus(Call call) {
        StubState.User user = StartProcesses.login(call);
        if (user != null) {
            Map<String, String> pass = pass(user);
            user.mhpToken = user.mhpToken.isEmpty() ? MserviceStub.getState().newId() : user.mhpToken;
            call.add("<getMhpUserStatusResponse>").element("mhpConnected", pass != null).element("mhpId", pass != null ? pass.get("id") : "")
                    .element("mhpConnectUrl", MserviceStub.getState().baseUrl + "/mhp/login?token=" + user.mhpToken)
                    .add("</getMhpUserStatusResponse>");
        }
    }

    /** {@code <monheim_pass><id/></monheim_pass>}: the linked pass pays the price, a charge. */
    static void payWithPass(Call call, StubState.User user) throws Exception {
        Map<String, String> pass = pass(user);
        PurchaseProcesses.Order order = PurchaseProcesses.order(call);
        if (pass == null || !pass.get("id").equals(call.getDataText("id"))) {
            call.fail("1", "Es ist kein Monheim-Pass verbunden.");
        } else if (order != null && order.price == null) {
            call.fail("1", "Dieses Ticket ist nicht erhältlich.");
        } else if (order != null) {
            PaymentProcesses.charge(call, order.price, paid -> PurchaseProcesses.issue(paid, user, order));
        }
    }

    /**
     * GET /mhp/login?token=X: the pass's sign-in page for the user of that token; /mhp/login/done?token=X
     * links a pass to that user and redirects to the success address.
     */
    static void servePage(HttpExchange exchange) throws IOException {
        StubState state = MserviceStub.getState();
        String query = exchange.getRequestURI().getQuery();
        String token = query != null && query.startsWith("token=") ? query.substring(6) : "";
        String error = state.baseUrl + "/portals/mhp_redirect/error";
        String page = "<html><body><h1>Monheim-Pass</h1><p>Unbekannte Anmeldung.</p><a href=\"" + error + "\">Abbrechen</a></body></html>";
        synchronized (state) {
            for (StubState.User user : state.users.values()) {
                if (token.isEmpty() || !token.equals(user.mhpToken)) {
                    continue;
                }
                if (exchange.getRequestURI().getPath().endsWith("/done")) {
                    Map<String, String> pass = new LinkedHashMap<>(Map.of("paymentSystem", "MONHEIM_PASS", "paymentType", "MHP"));
                    pass.put("id", "MHP-" + state.newId());
                    user.paymentMethods.add(pass);
                    user.mhpToken = "";
                    PaymentProcesses.sendRedirect(exchange, state.baseUrl + "/portals/mhp_redirect/success");
                    return;
                }
                page = "<html><body><h1>Monheim-Pass</h1><p>Mit Ihrem Monheim-Pass anmelden</p><a href=\"" + state.baseUrl
                        + "/mhp/login/done?token=" + token + "\">Einloggen</a> <a href=\"" + error + "\">Abbrechen</a></body></html>";
            }
        }
        PaymentProcesses.sendPage(exchange, page);
    }
}
