// Stand-in for the app's backend, written from the app's requests: the logged-in user's profile
// (personal data, address, control medium), the registration settings of a region (web.RegisterProzess
// mode 0) and the info pages the app shows in web views (GET /info/<file>). Names: stubs/server/PROTOCOL.md.
package de.norlalin.mservice.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

final class ProfileProcesses {

    /** Handlers of the other web.RegisterProzess modes (10, 11), put here by their owners. */
    static final Map<Integer, MserviceStub.Handler> REGISTER_MODES = new HashMap<>();

    /** Control media a user may choose (key, display name); photo ID is always offered. */
    static final Map<String, String> KM_TYPES = new LinkedHashMap<>();
    static final Map<String, String> COUNTRIES = new LinkedHashMap<>();
    static final String[] PAYMENT_TYPES = {"BEZ_LEV", "BEZ_CREDITCARD", "BEZ_PREPAID"};

    /** web.SetCustomerProcess element → profile (userData) name. */
    static final Map<String, String> CUSTOMER_FIELDS = new LinkedHashMap<>();

    static {
        KM_TYPES.put("KM_EC", "EC-Karte");
        KM_TYPES.put("KM_KREDITKARTE", "Kreditkarte");
        KM_TYPES.put("KM_DPA", "Personalausweis");
        KM_TYPES.put("KM_REISEPASS", "Reisepass");
        KM_TYPES.put("KM_FOTOIDENTIFICATION", "Lichtbildausweis");
        COUNTRIES.put("DE", "Deutschland");
        COUNTRIES.put("AT", "Österreich");
        COUNTRIES.put("NL", "Niederlande");
        String[][] fields = {{"salutation", "anrede"}, {"surname", "name"}, {"name", "vorname"},
                {"birthDate", "birthDate"}, {"place", "city"}, {"street", "street"}, {"houseNumber", "houseNr"},
                {"postCode", "postalCode"}, {"country", "country"}, {"email", "email"}};
        for (String[] field : fields) {
            CUSTOMER_FIELDS.put(field[0], field[1]);
        }
    }

    private ProfileProcesses() {
    }

    static void register(Map<String, MserviceStub.Handler> handlers) {
        handlers.put("generic.ChangeUserDataProcess", ProfileProcesses::changeUserData);
        handlers.put("web.SetCustomerProcess", ProfileProcesses::setCustomer);
        handlers.put("web.RegisterProzess", ProfileProcesses::registration);
    }

    /** {@code <getUserData/>}: the user's profile; {@code <setUserData>userData children</setUserData>}: stores them. */
    static void changeUserData(Call call) {
        StubState.User user = StartProcesses.login(call);
        if (user == null) {
            return;
        }
        Element request = call.getRequestElement();
        if (request != null && request.getNodeName().equals("setUserData")) {
            Map<String, String> changes = new LinkedHashMap<>();
            for (Element field : StubState.elements(request, null)) {
                if (field.getNodeName().equals("adress") || field.getNodeName().equals("controlMedia")) {
                    for (Element part : StubState.elements(field, null)) {
                        changes.put(part.getNodeName(), part.getTextContent().trim());
                    }
                } else if (!field.getNodeName().equals("bez")) {
                    changes.put(field.getNodeName(), field.getTextContent().trim());
                }
            }
            String type = changes.getOrDefault("cmType", user.profile.getOrDefault("cmType", ""));
            if (!type.isEmpty() && !KM_TYPES.containsKey(type)) {
                call.fail("1", "Unbekanntes Kontrollmedium: " + type);
                return;
            }
            user.profile.putAll(changes);
        }
        Map<String, String> profile = user.profile;
        call.add("<userData>");
        for (String name : new String[] {"anrede", "name", "vorname", "birthDate"}) {
            call.element(name, profile.getOrDefault(name, ""));
        }
        call.add("<adress>");
        for (String name : new String[] {"city", "postalCode", "street", "houseNr", "addInfo", "country"}) {
            call.element(name, profile.getOrDefault(name, ""));
        }
        call.add("</adress>").element("email", profile.getOrDefault("email", "")).add("<controlMedia>");
        for (String name : new String[] {"cmType", "cmNumber", "cmDate"}) {
            call.element(name, profile.getOrDefault(name, ""));
        }
        call.add("</controlMedia></userData>");
    }

    /** The changed sections of the customer (personal data, address, a first email) go into the profile. */
    static void setCustomer(Call call) {
        StubState.User user = StartProcesses.login(call);
        if (user == null) {
            return;
        }
        Element data = call.getRequestElement() != null ? (Element) call.getRequestElement().getParentNode() : null;
        if (data == null) {
            call.fail("1", "Keine Kundendaten");
            return;
        }
        Map<String, String> changes = new LinkedHashMap<>();
        for (Element field : StubState.elements(data, null)) {
            String name = CUSTOMER_FIELDS.get(field.getNodeName());
            if (name != null) {
                changes.put(name, field.getTextContent().trim());
            }
        }
        String country = changes.getOrDefault("country", "");
        if (!country.isEmpty() && !COUNTRIES.containsKey(country)) {
            call.fail("1", "Unbekanntes Land: " + country);
            return;
        }
        user.profile.putAll(changes);
        call.element("customerUpdated", true);
    }

    /** Mode 0: the region's registration settings; other modes go to their handlers in REGISTER_MODES. */
    static void registration(Call call) throws Exception {
        int mode;
        try {
            mode = Integer.parseInt(call.getDataText("mode"));
        } catch (NumberFormatException e) {
            call.fail("1", "Ungültiger Modus: " + call.getDataText("mode"));
            return;
        }
        if (mode != 0) {
            MserviceStub.Handler handler = REGISTER_MODES.get(mode);
            if (handler == null) {
                call.fail("1", "Unbekannter Modus: " + mode);
            } else {
                handler.handle(call);
            }
            return;
        }
        if (StartProcesses.organisation(call, call.getDataText("kvp")) == null) {
            return;
        }
        call.add("<kvpConfig><mode>0</mode>");
        entries(call, "kmTypen", KM_TYPES);
        entries(call, "countryList", COUNTRIES);
        entries(call, "kontrollFragen", AccountProcesses.CONTROL_QUESTIONS);
        call.add("<bezTypen>");
        for (String type : PAYMENT_TYPES) {
            call.add("<" + type + "/>");
        }
        call.add("</bezTypen></kvpConfig>");
    }

    static void entries(Call call, String list, Map<String, String> entries) {
        call.add("<" + list + ">");
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            call.add("<" + entry.getKey() + " displayName=\"" + Call.escape(entry.getValue()) + "\"/>");
        }
        call.add("</" + list + ">");
    }

    /** GET /info/{file}: the file of that name in the data folder's info/, else 404. */
    static void serveInfo(HttpExchange exchange, Path dataDir) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/info/".length());
        Path file = dataDir.resolve("info").resolve(name).normalize();
        boolean found = !name.isEmpty() && file.startsWith(dataDir.resolve("info").normalize()) && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : ("Nicht gefunden: " + name).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", (name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".html") ? "text/html" : "text/plain") + "; charset=UTF-8");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
