// Stand-in for the app's backend, written from the app's requests: buying a ticket. The price of the
// ticket the app sends, from the region's price data (prices.xml); the purchase paid with the coupon
// balance (the backend's own credit); the ticket issued into the user's state, where
// generic.SyncTicketStoreProzess reads it again; the tariff area and quality at a position (topsellers)
// and the YoungTicketPLUS entitlement proof. Other payments issue their tickets through order() and
// issue(), and put their generic.PurchaseProcess element into PAYMENTS. Names: stubs/server/PROTOCOL.md.
package de.norlalin.mservice.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class PurchaseProcesses {

    /** Pays a generic.PurchaseProcess of a logged-in user. */
    interface Payment {
        void pay(Call call, StubState.User user) throws Exception;
    }

    /** The payments of generic.PurchaseProcess by the element inside {@code <paymentMethod>}, put here by their owners. */
    static final Map<String, Payment> PAYMENTS = new HashMap<>();

    /** The ticket values a price entry may name (prices.xml). */
    static final String[] KEYS = {"ts", "area", "time", "user", "comf", "qual", "abo"};
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    static final DateTimeFormatter PROTOCOL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** A position farther than this from every stop of the region lies outside its tariff. */
    static final double MAX_STOP_KM = 10;

    private PurchaseProcesses() {
    }

    static void register(Map<String, MserviceStub.Handler> handlers) {
        handlers.put("generic.PreisAuskunftProzess", PurchaseProcesses::priceInfo);
        handlers.put("generic.AboPreisAuskunftProzess", PurchaseProcesses::priceInfo);
        handlers.put("generic.PurchaseProcess", PurchaseProcesses::purchase);
        handlers.put("generic.GisServiceProcess", PurchaseProcesses::gis);
        handlers.put("web.GetEntitlementStatusProcess", PurchaseProcesses::entitlementStatus);
        handlers.put("web.UploadEntitlementProcess", PurchaseProcesses::uploadEntitlement);
        handlers.put("web.DeleteEntitlementProcess", PurchaseProcesses::deleteEntitlement);
        PAYMENTS.put("coupon", PurchaseProcesses::payWithCoupon);
    }

    /** A ticket asked for: the values of the request's ticket XML (fbe), its travellers and its price. */
    static final class Order {
        final StubState.Organisation org;
        /** By the names of prices.xml (ts, area, time, comf, qual, abo), and vfd, from, to, ident. */
        final Map<String, String> values = new HashMap<>();
        /** Travellers: 1-based user type → count. */
        final Map<String, Integer> users = new LinkedHashMap<>();
        /** The sum for all travellers; null when the price data has none for one of them. */
        BigDecimal price = BigDecimal.ZERO;
        /** The subscription's product code (price entry "code"). */
        String code = "";

        Order(StubState.Organisation org) {
            this.org = org;
        }
    }

    /**
     * The ticket of the request (the first {@code <fbe>} of its data), priced; a subscription for
     * generic.AboPreisAuskunftProzess and for purchases with {@code <wswAbo>true</wswAbo>}. Null after
     * failing the call when the request names no known region.
     */
    static Order order(Call call) {
        Node fbe = call.getRequestElement().getOwnerDocument().getElementsByTagName("fbe").item(0);
        StubState.Organisation org = fbe == null ? null : MserviceStub.getState().findOrganisation(Call.text((Element) fbe, "tid"));
        if (org == null) {
            call.fail("1", "Unbekanntes Ticket oder unbekannte Region.");
            return null;
        }
        Order order = new Order(org);
        for (Element value : StubState.elements((Element) fbe, null)) {
            if (value.getNodeName().equals("users")) {
                for (Element user : StubState.elements(value, "u")) {
                    order.users.put(user.getAttribute("t"), Integer.valueOf(user.getTextContent().trim()));
                }
            } else {
                order.values.put(value.getNodeName(), value.getTextContent().trim());
            }
        }
        if (order.users.isEmpty()) {
            order.users.put("1", 1);
        }
        order.values.put("abo", String.valueOf(call.getAct().equals("generic.AboPreisAuskunftProzess")
                || call.getDataText("wswAbo").equals("true")));
        order.price = price(order, order.values);
        return order;
    }

    /** The price for all travellers of the order with these ticket values; null when one of them has none. */
    static BigDecimal price(Order order, Map<String, String> values) {
        BigDecimal price = BigDecimal.ZERO;
        for (Map.Entry<String, Integer> user : order.users.entrySet()) {
            Map<String, String> traveller = new HashMap<>(values);
            traveller.put("user", user.getKey());
            Map<String, String> entry = entry(order.org, "price", traveller);
            if (entry == null) {
                return null;
            }
            price = price.add(new BigDecimal(entry.get("value")).multiply(BigDecimal.valueOf(user.getValue())));
            order.code = entry.getOrDefault("code", "");
        }
        Map<String, String> factor = entry(order.org, "factor", values);
        return price.multiply(factor != null ? new BigDecimal(factor.get("value")) : BigDecimal.ONE).setScale(2, RoundingMode.HALF_UP);
    }

    /** The first entry of that type (price, factor, validity) whose named values all are the ticket's. */
    static Map<String, String> entry(StubState.Organisation org, String type, Map<String, String> values) {
        for (Map<String, String> entry : org.prices) {
            boolean holds = entry.get("type").equals(type);
            for (String key : KEYS) {
                holds &= !entry.containsKey(key) || entry.get(key).equals(values.get(key));
            }
            if (holds) {
                return entry;
            }
        }
        return null;
    }

    /** The validity start the ticket asks for (vfd), never before now. */
    static LocalDateTime start(Order order) {
        String vfd = order.values.getOrDefault("vfd", "");
        LocalDateTime now = LocalDateTime.now().withNano(0);
        LocalDateTime start = vfd.isEmpty() ? now
                : vfd.length() == 10 ? LocalDate.parse(vfd).atStartOfDay() : LocalDateTime.parse(vfd, PROTOCOL);
        return start.isAfter(now) ? start : now;
    }

    /**
     * generic.PreisAuskunftProzess and generic.AboPreisAuskunftProzess: {@code <fbe>{ticket}</fbe>} →
     * {@code <priceInfo>}. A ticket without the area its price needs gets a filter: the areas it has a price for.
     */
    static void priceInfo(Call call) {
        Order order = order(call);
        if (order == null) {
            return;
        }
        StringBuilder areas = new StringBuilder();
        for (int area = 1; order.price == null && !order.values.containsKey("area") && area <= items(order.org, "area").size(); area++) {
            Map<String, String> values = new HashMap<>(order.values);
            values.put("area", String.valueOf(area));
            areas.append(price(order, values) != null ? '1' : '0');
        }
        call.add("<priceInfo>").element("available", order.price != null || areas.indexOf("1") >= 0);
        if (areas.indexOf("1") >= 0) {
            call.add("<filter>").element("type", 1).element("mask", areas).element("title", "Preisstufe")
                    .element("infoText", "Bitte wählen Sie die Preisstufe, in der das Ticket gelten soll.").add("</filter>");
        } else if (order.price != null) {
            Map<String, String> validity = entry(order.org, "validity", order.values);
            call.element("price", order.price.toPlainString()).element("priceText", german(order.price))
                    .element("currency", "EUR")
                    .element("validFrom", order.values.containsKey("vfd") ? PROTOCOL.format(start(order)) : "")
                    .element("validityText", validity != null ? validity.get("value") : "")
                    .element("ticketHeader", order.values.get("abo").equals("true") ? describe(order).getOrDefault("01", "") : "")
                    .element("fhgCode", order.code).add("<tariffUnit/>");
        }
        call.add("</priceInfo>");
    }

    /**
     * generic.PurchaseProcess of a logged-in user: {@code <purchase><ticket>{fbe}…</ticket></purchase>
     * <paymentMethod><X>…</X></paymentMethod>}, paid by PAYMENTS[X].
     */
    static void purchase(Call call) throws Exception {
        StubState.User user = StartProcesses.login(call);
        Element method = Call.child((Element) call.getRequestElement().getParentNode(), "paymentMethod");
        method = method != null ? Call.child(method, null) : null;
        Payment payment = method != null ? PAYMENTS.get(method.getNodeName()) : null;
        if (user != null && payment == null) {
            call.fail("1", "Unbekannte Zahlungsart.");
        } else if (user != null) {
            payment.pay(call, user);
        }
    }

    /** {@code <coupon>}: the coupon balance pays the whole price. */
    static void payWithCoupon(Call call, StubState.User user) throws Exception {
        Order order = order(call);
        if (order == null) {
            return;
        }
        if (order.price == null) {
            call.fail("1", "Dieses Ticket ist nicht erhältlich.");
        } else if (user.couponBalance.compareTo(order.price) < 0) {
            call.fail(PaymentProcesses.REFUSED_CODE, "Ihr Guthaben reicht für dieses Ticket nicht aus.");
        } else {
            user.couponBalance = user.couponBalance.subtract(order.price);
            issue(call, user, order);
        }
    }

    /**
     * Issues the order's ticket (it must have a price): a row of the app's berechtigung table in the
     * user's tickets, also replied as {@code <purchaseInfo><section>}. Its control data (code, control
     * medium, code word, signature) and code picture are made from its values.
     */
    static void issue(Call call, StubState.User user, Order order) throws Exception {
        LocalDateTime start = start(order);
        Map<String, String> validity = entry(order.org, "validity", order.values);
        LocalDateTime end = validity == null ? start.plusDays(1) : validity.containsKey("months")
                ? start.plusMonths(Long.parseLong(validity.get("months"))) : start.plusMinutes(Long.parseLong(validity.get("minutes")));
        StringBuilder fields = new StringBuilder();
        describe(order).forEach((key, value) -> fields.append('#').append(key).append('=').append(value));
        Map<String, String> ticket = new LinkedHashMap<>();
        ticket.put("ticketId", order.org.id + "-" + MserviceStub.getState().newId());
        ticket.put("id_kvp", String.valueOf(order.org.id));
        ticket.put("id_pv", order.values.getOrDefault("ts", "0"));
        ticket.put("beschreibung", fields.toString());
        ticket.put("preis", german(order.price) + " EUR");
        ticket.put("gueltigBeginn", SHOWN.format(start));
        ticket.put("gueltigEnde", SHOWN.format(end));
        ticket.put("kaufZeitpunkt", PROTOCOL.format(LocalDateTime.now()));
        ticket.put("status", "VALID");
        String signature = hex(digest(ticket.toString())).substring(0, 16);
        String cmType = user.profile.getOrDefault("cmType", "");
        String cmNumber = user.profile.getOrDefault("cmNumber", "");
        String controlCode = String.valueOf(Long.parseLong(signature.substring(0, 8), 16) % 1000000);
        ticket.put("sicherheitsMerkmal", controlCode + "\n" + (cmType.length() > 3 ? cmType.charAt(3) : 'X') + cmNumber
                + order.org.id % 10 + "\n" + start.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.GERMANY).toUpperCase()
                + "\n" + signature);
        ticket.put("barcode", barcode(ticket.get("ticketId") + signature));
        ticket.put("kontrollmedium", "Kontrollmedium: " + ProfileProcesses.KM_TYPES.getOrDefault(cmType, "-") + " " + cmNumber);
        for (String[] column : new String[][] {{"area", "area"}, {"time", "time"}, {"komfort", "comf"}, {"quality", "qual"}}) {
            ticket.put(column[0], order.values.getOrDefault(column[1], "0"));
        }
        ticket.put("user", order.users.keySet().iterator().next());
        ticket.put("nutzerName", order.values.getOrDefault("ident", ""));
        user.tickets.add(ticket);
        if ("true".equals(order.values.get("abo"))) {
            AboPassProcesses.contract(user, order, ticket);
        }
        call.add("<purchaseInfo><section>");
        StartProcesses.fields(call, ticket).add("</section></purchaseInfo>");
    }

    /** The ticket's fields as the templates show them: 01 product, 02 area (with from and to), 03 travellers, 04 class. */
    static Map<String, String> describe(Order order) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Map<String, Object> item : items(order.org, "ts")) {
            if (String.valueOf(item.get("pv")).equals(order.values.get("ts"))) {
                fields.put("01", String.valueOf(item.get("name")));
            }
        }
        String route = order.values.containsKey("from") ? " " + order.values.get("from") + " - " + order.values.getOrDefault("to", "") : "";
        fields.put("02", name(order, "area", order.values.get("area"), "name") + route);
        StringBuilder users = new StringBuilder();
        order.users.forEach((type, count) -> users.append(users.length() > 0 ? ", " : "").append(count).append(' ')
                .append(name(order, "user", type, count > 1 ? "ifmulti" : "name")));
        fields.put("03", users.toString());
        fields.put("04", name(order, "comf", order.values.get("comf"), "name"));
        return fields;
    }

    /** A value of the tariff item with that 1-based number; "" when there is none. */
    static String name(Order order, String dimension, String number, String key) {
        List<Map<String, Object>> items = items(order.org, dimension);
        int index = number == null ? -1 : Integer.parseInt(number) - 1;
        return index >= 0 && index < items.size() ? String.valueOf(items.get(index).getOrDefault(key, "")) : "";
    }

    /** The items of a dimension of the region's tariff (its JSON "item" list). */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> items(StubState.Organisation org, String dimension) {
        Object found = ((Map<String, Object>) new JsonReader(org.tarif).value()).get(dimension);
        return found instanceof Map ? (List<Map<String, Object>>) ((Map<String, Object>) found).get("item") : new ArrayList<>();
    }

    /**
     * generic.GisServiceProcess {@code <gisQueryTopSeller kvpId="K" lat="" lon=""/>}: the tariff area and
     * quality of the region's stop nearest to the position; none when every stop is farther than MAX_STOP_KM.
     */
    static void gis(Call call) {
        Element query = call.getRequestElement();
        StubState.Organisation org = StartProcesses.organisation(call, query.getAttribute("kvpId"));
        if (org == null) {
            return;
        }
        double lat = Double.parseDouble(query.getAttribute("lat"));
        double lon = Double.parseDouble(query.getAttribute("lon"));
        Map<String, String> nearest = null;
        double best = MAX_STOP_KM;
        for (Map<String, String> stop : org.stops) {
            double north = (Double.parseDouble(stop.get("lat")) - lat) * 111.2;
            double east = (Double.parseDouble(stop.get("lon")) - lon) * 111.2 * Math.cos(Math.toRadians(lat));
            if (Math.hypot(north, east) < best) {
                best = Math.hypot(north, east);
                nearest = stop;
            }
        }
        call.add("<gisResults>");
        if (nearest != null) {
            call.add("<sessionStore>").element("area", nearest.get("area")).element("quality", nearest.get("quality")).add("</sessionStore>");
        }
        call.add("</gisResults>");
    }

    /** web.GetEntitlementStatusProcess: the user's proof state; the review (ACTIVE, REJECTED, ...) is done outside. */
    static void entitlementStatus(Call call) {
        StubState.User user = StartProcesses.login(call);
        if (user != null) {
            call.element("entitlementStatus", user.entitlement);
        }
    }

    /** web.UploadEntitlementProcess {@code <files><file name="" type="">Base64</file>…</files>}: 1–5 photos or PDFs, then in check. */
    static void uploadEntitlement(Call call) {
        StubState.User user = StartProcesses.login(call);
        if (user == null) {
            return;
        }
        Element list = Call.child((Element) call.getRequestElement().getParentNode(), "files");
        List<Element> files = list != null ? StubState.elements(list, "file") : new ArrayList<>();
        boolean readable = !files.isEmpty() && files.size() <= 5;
        for (Element file : files) {
            String type = file.getAttribute("type");
            readable &= (type.startsWith("image/") || type.equals("application/pdf"))
                    && Base64.getMimeDecoder().decode(file.getTextContent().trim()).length > 0;
        }
        if (!readable) {
            call.fail("1", "Bitte laden Sie ein bis fünf Fotos oder PDF-Dateien hoch.");
        } else {
            user.entitlement = user.entitlement.startsWith("EXPIRING") ? "EXPIRINGANDINCHECK" : "INCHECK";
        }
    }

    /** web.DeleteEntitlementProcess: withdraws the proof in check. */
    static void deleteEntitlement(Call call) {
        StubState.User user = StartProcesses.login(call);
        if (user != null && !user.entitlement.endsWith("INCHECK")) {
            call.fail("1", "Es wird kein Berechtigungsnachweis geprüft.");
        } else if (user != null) {
            user.entitlement = user.entitlement.equals("EXPIRINGANDINCHECK") ? "EXPIRING" : "MISSING";
        }
    }

    static String german(BigDecimal amount) {
        return String.format(Locale.GERMANY, "%.2f", amount);
    }

    static byte[] digest(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The control picture: the 256 bits of the data's SHA-256 as 16×16 black and white squares, a Base64 PNG. */
    static String barcode(String data) throws Exception {
        byte[] bits = digest(data);
        BufferedImage image = new BufferedImage(144, 144, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 144, 144);
        graphics.setColor(Color.BLACK);
        for (int i = 0; i < 256; i++) {
            if ((bits[i / 8] >> (i % 8) & 1) == 1) {
                graphics.fillRect(8 + i % 16 * 8, 8 + i / 16 * 8, 8, 8);
            }
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Reads JSON: objects as maps, arrays as lists, strings as text, other values as their literal text. */
    static final class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        Object value() {
            char first = skip();
            if (first == '{' || first == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                pos++;
                while (skip() != (first == '{' ? '}' : ']')) {
                    if (first == '{') {
                        String key = (String) value();
                        skip();
                        pos++;
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                    if (skip() == ',') {
                        pos++;
                    }
                }
                pos++;
                return first == '{' ? map : list;
            }
            StringBuilder out = new StringBuilder();
            if (first == '"') {
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    char c = text.charAt(pos);
                    if (c == '\\') {
                        c = text.charAt(++pos);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
                            pos += 4;
                        } else if (c == 'n') {
                            c = '\n';
                        }
                    }
                    out.append(c);
                }
                pos++;
                return out.toString();
            }
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
                out.append(text.charAt(pos++));
            }
            return out.toString();
        }

        private char skip() {
            while (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return text.charAt(pos);
        }
    }
}
