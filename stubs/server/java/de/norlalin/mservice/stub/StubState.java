// Stand-in for the app's backend, written from the app's requests: the server's state, kept in
// memory and seeded from the data folder (organisations.xml, users.xml, news.xml, coupons.xml, one folder per
// organisation with tarif.json, template_<productId>.html, logo.png and its documents). "{base}" in
// a tariff stands for this server's address.
package de.norlalin.mservice.stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class StubState {

    private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]*)\"");

    /** One region (transit organisation) with its tariff and the files the app downloads. */
    public static final class Organisation {
        public final int id;
        /** The children of its organisations.xml entry (name, isExternal, assortmentDescr, listToShowIn, templateVersion). */
        public final Map<String, String> entry = new LinkedHashMap<>();
        public final Map<String, String> features = new LinkedHashMap<>();
        public final Map<String, String> style = new LinkedHashMap<>();
        /** Ticket templates by product id; 0 is the template for every other product. */
        public final Map<Integer, String> templates = new TreeMap<>();
        /** Documents: the columns of the app's docs table (docname, doctype, docdate) and the file. */
        public final List<Map<String, String>> documents = new ArrayList<>();
        public final List<byte[]> documentFiles = new ArrayList<>();
        /** Stops (stops.xml, when there is one): id, place, name, lat, lon, area, quality. */
        public final List<Map<String, String>> stops = new ArrayList<>();
        /** Journey planner and fare levels (journeys.xml, when there is one): points, lines, footpaths, fares. */
        public Element journeys;
        /** Price data (prices.xml, when there is one): each entry's attributes, "type" (its element) and "value" (its text). */
        public final List<Map<String, String>> prices = new ArrayList<>();
        public String tarif;
        public byte[] logo;

        Organisation(int id) {
            this.id = id;
        }

        /** The tariff's version: its JSON "version". */
        public String getVersion() {
            Matcher matcher = VERSION.matcher(tarif);
            return matcher.find() ? matcher.group(1) : "0";
        }
    }

    /** A registered user: mobile number, pin hash (MD5 hex, as the app's PinCodec makes it), own tickets. */
    public static final class User {
        public final String mobile;
        public String pinHash;
        /** How many of the news the user has already been sent. */
        public int newsSent;
        /** Tickets, each with the columns of the app's berechtigung table (ticketId, id_kvp, status, ...). */
        public final List<Map<String, String>> tickets = new ArrayList<>();
        /** Profile by the app's userData names (anrede, name, vorname, birthDate, email, street, houseNr,
         *  postalCode, city, addInfo, country, cmType, cmNumber, cmDate). */
        public final Map<String, String> profile = new LinkedHashMap<>();
        /** Control question (key of AccountProcesses.CONTROL_QUESTIONS) and answer for a PIN reset; "" = none. */
        public String question = "";
        public String answer = "";
        /** The device (Android ID) the user last logged in or registered on, while no other user did; null = none. */
        public String deviceId;
        /** Stored payment methods, by the reply names of web.FetchPaymentMethodsUnifiedProcess (id, paymentSystem,
         *  paymentType, logpayPaymethodId, account; POSTCC: issuer, holder, expiry, pan; POSTDD: holder, iban, bank). */
        public final List<Map<String, String>> paymentMethods = new ArrayList<>();
        /** New LogPay methods whose provider page is not finished yet, by paymentId (the kundeId of a cancel). */
        public final Map<String, Map<String, String>> pendingMethods = new LinkedHashMap<>();
        /** The coupon balance: the backend's own credit, shown as the user's COUPON payment method while above 0. */
        public BigDecimal couponBalance = BigDecimal.ZERO;
        /** State of the YoungTicketPLUS entitlement proof (MISSING, INCHECK, ACTIVE, ...; see PurchaseProcesses). */
        public String entitlement = "MISSING";
        /** The subscription contract (AboPassProcesses): name, ticketId, end (its last day once cancelled), chipCard
         *  (a transfer asked for), minimumEnd (cancelled no earlier); empty = none. */
        public final Map<String, String> abo = new LinkedHashMap<>();
        /** The token of the Monheim pass sign-in page last offered to the user; "" = none. */
        public String mhpToken = "";

        User(String mobile, String pinHash) {
            this.mobile = mobile;
            this.pinHash = pinHash;
        }
    }

    public final String baseUrl;
    public final Map<Integer, Organisation> organisations = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    /** News for all users: title, msg, mdate (ms), the columns of the app's mitteilung table. */
    public final List<Map<String, String>> news = new ArrayList<>();
    /** The SMS the server sent ("mobile: text"); the SMS gateway is an outside service, so they are only logged. */
    public final List<String> sms = new ArrayList<>();
    /** Coupons by code (coupons.xml): couponCode, value, orgId, dateOfPurchase, validUntilDate, cashInDate, buyer. */
    public final Map<String, Map<String, String>> coupons = new LinkedHashMap<>();

    /** What billing (an outside service, not rebuilt) does with a charge: refuse it as unpaid, take it, or first ask
     *  for 3-D Secure on a plain page. Refused unless test code switches it. */
    public enum Charges { REFUSED, PAID, CHALLENGE }

    public Charges charges = Charges.REFUSED;
    /** Charges waiting for their 3-D Secure answer (logpay.LogpayPspDataConfirmProcess), by payId. */
    final Map<String, MserviceStub.Handler> pendingCharges = new LinkedHashMap<>();
    private int nextId = 1000;

    private StubState(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    static StubState load(Path dir, String baseUrl) throws IOException {
        StubState state = new StubState(baseUrl);
        for (Element org : elements(read(dir.resolve("organisations.xml")), "organisation")) {
            Organisation organisation = new Organisation(Integer.parseInt(Call.text(org, "orgId")));
            Path orgDir = dir.resolve(String.valueOf(organisation.id));
            for (Element child : elements(org, null)) {
                String name = child.getNodeName();
                if (name.equals("features")) {
                    attributes(child, organisation.features);
                } else if (name.equals("style")) {
                    organisation.style.put(child.getAttribute("name"), child.getTextContent().trim());
                } else if (name.equals("file")) {
                    Map<String, String> document = attributes(child, new LinkedHashMap<>());
                    organisation.documents.add(document);
                    organisation.documentFiles.add(Files.readAllBytes(
                            orgDir.resolve(document.get("docname") + "." + document.get("doctype"))));
                } else {
                    organisation.entry.put(name, child.getTextContent().trim());
                }
            }
            organisation.tarif = Files.readString(orgDir.resolve("tarif.json")).replace("{base}", baseUrl);
            organisation.logo = Files.readAllBytes(orgDir.resolve("logo.png"));
            if (Files.exists(orgDir.resolve("stops.xml"))) {
                for (Element stop : elements(read(orgDir.resolve("stops.xml")), "stop")) {
                    organisation.stops.add(attributes(stop, new LinkedHashMap<>()));
                }
            }
            if (Files.exists(orgDir.resolve("journeys.xml"))) {
                organisation.journeys = read(orgDir.resolve("journeys.xml"));
            }
            if (Files.exists(orgDir.resolve("prices.xml"))) {
                for (Element entry : elements(read(orgDir.resolve("prices.xml")), null)) {
                    Map<String, String> price = attributes(entry, new LinkedHashMap<>());
                    price.put("type", entry.getNodeName());
                    price.put("value", entry.getTextContent().trim());
                    organisation.prices.add(price);
                }
            }
            try (DirectoryStream<Path> templates = Files.newDirectoryStream(orgDir, "template_*.html")) {
                for (Path template : templates) {
                    String file = template.getFileName().toString();
                    organisation.templates.put(Integer.valueOf(file.substring(9, file.length() - 5)), Files.readString(template));
                }
            }
            state.organisations.put(organisation.id, organisation);
        }
        for (Element user : elements(read(dir.resolve("users.xml")), "user")) {
            User added = state.addUser(user.getAttribute("mobile"), md5Hex(user.getAttribute("pin")));
            added.question = user.getAttribute("question");
            added.answer = user.getAttribute("answer");
            if (user.hasAttribute("couponBalance")) {
                added.couponBalance = new BigDecimal(user.getAttribute("couponBalance"));
            }
            for (Element field : elements(user, null)) {
                if (field.getNodeName().equals("paymentMethod")) {
                    added.paymentMethods.add(attributes(field, new LinkedHashMap<>()));
                } else if (field.getNodeName().equals("ticket")) {
                    added.tickets.add(attributes(field, new LinkedHashMap<>()));
                } else if (field.getNodeName().equals("abo")) {
                    attributes(field, added.abo);
                } else {
                    added.profile.put(field.getNodeName(), field.getTextContent().trim());
                }
            }
        }
        for (Element item : elements(read(dir.resolve("news.xml")), "mitteilung")) {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("title", Call.text(item, "title"));
            entry.put("msg", Call.text(item, "msg"));
            entry.put("mdate", String.valueOf(LocalDate.parse(Call.text(item, "date"))
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
            state.news.add(entry);
        }
        for (Element coupon : elements(read(dir.resolve("coupons.xml")), "coupon")) {
            Map<String, String> entry = new LinkedHashMap<>(Map.of("cashInDate", "", "buyer", ""));
            state.coupons.put(coupon.getAttribute("couponCode"), attributes(coupon, entry));
        }
        return state;
    }

    public synchronized User addUser(String mobile, String pinHash) {
        User user = new User(mobile, pinHash);
        users.put(digits(mobile), user);
        return user;
    }

    /** The user with this mobile number (only its digits count); null when unknown. */
    public synchronized User findUser(String mobile) {
        return users.get(digits(mobile));
    }

    /** A new id for something the server creates (payment, payment method, ticket, coupon). */
    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    public Organisation findOrganisation(String orgId) {
        try {
            return organisations.get(Integer.valueOf(orgId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String digits(String mobile) {
        return mobile == null ? "" : mobile.replaceAll("[^0-9]", "");
    }

    static String md5Hex(String pin) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(pin.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Element read(Path file) throws IOException {
        try {
            return MserviceStub.parse(Files.readString(file));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    static List<Element> elements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || node.getNodeName().equals(name))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static Map<String, String> attributes(Element element, Map<String, String> into) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            into.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        return into;
    }
}
