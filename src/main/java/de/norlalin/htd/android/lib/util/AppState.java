/*
 * Keeps the content of the latest server reply in static fields, and writes the downloadable parts
 * of it straight into the database, the private files and the prefs. update clears the per-reply
 * fields, then reads the error attribute and the error and message children. It then hands each
 * element child of processes/process to read, whose switch on the element name decides where that
 * content goes. An element that throws while being read is logged and skipped, and the rest of the
 * reply is still read. reset empties the in-memory state but leaves everything already persisted
 * in place.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import de.norlalin.htd.android.lib.coupons.CouponBalanceResponse;
import de.norlalin.htd.android.lib.coupons.CouponData;
import de.norlalin.htd.android.lib.coupons.CouponPurchaseResponse;
import de.norlalin.htd.android.lib.coupons.CouponVerifyResponse;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Document;
import de.norlalin.htd.android.lib.dbobj.PurchasedSection;
import de.norlalin.htd.android.lib.monheim.MonheimUserStatus;
import de.norlalin.htd.android.lib.network.NetworkError;
import de.norlalin.htd.android.lib.pauswahl.obj.BookingOption;
import de.norlalin.htd.android.lib.pauswahl.obj.PurchaseInfo;
import de.norlalin.htd.android.lib.wswabo.AboStatusContractResponse;
import de.norlalin.htd.android.payment.PaymentMethods;
import de.norlalin.htd.android.payment.logpay.model.CheckoutPaymentResult;
import de.norlalin.htd.android.payment.logpay.model.PaymentMethodType;
import de.norlalin.sys4.lib.Base64Codec;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What the server's replies carry. NetworkClient hands every reply to update on the main thread
 * right before the callback runs, so a callback reads the values of its own reply.
 * Reply: {@code <mserviceResponse error="code"><error>text</error><message>text</message>
 * <processes><process>elements</process></processes></mserviceResponse>}; each element inside
 * process is stored by its name (see stubs/server/PROTOCOL.md). The error, the message and the
 * outcome of a purchase or change are cleared by every reply; lists and configurations stay until a
 * reply brings new ones. What the start flow downloads (tariff, style, templates, logo, documents,
 * news, tickets, the server's tariff version) is stored at once in the database, the app's files and
 * the prefs; its list entries carry one child per column of the table row they become.
 */
public final class AppState {

    public static final String TAG = "AppState";

    /**
     * Set by RegistrationState.valueOf on the reply text, so the text must match a constant's name
     * exactly, case included; any other text throws and the element is skipped by update.
     */
    public enum RegistrationState {
        REGISTERED,
        NOT_REGISTERED,
        UNKNOWN
    }

    /**
     * Read the same way as RegistrationState; until a userDataStatus or paymentDataStatus element
     * arrives, the matching field stays null rather than one of these values.
     */
    public enum ProcessStatus {
        OK,
        NOT_COMPLETED
    }

    // cleared by every reply
    public static String errorCode = "";
    public static String errorMessage = "";
    public static String pendingMessage = "";
    public static CheckoutPaymentResult processResult = null;
    public static PurchaseInfo purchaseInfo = null;
    public static boolean customerUpdated = false;
    public static DirectPaymentResponse directPaymentResponse = null;
    public static CouponPurchaseResponse couponPurchaseResponse = null;
    public static CouponBalanceResponse couponCashInResponse = null;

    // kept until a reply brings new values
    public static List<OrgListEntry> orgList = new Vector<OrgListEntry>();
    public static String templateVersion = "";
    public static FeatureConfig featureConfig = new FeatureConfig();
    public static RegistrationState registrationState = RegistrationState.UNKNOWN;
    /**
     * Null means no reply has reported this status yet, so callers have to check for null before
     * comparing with OK.
     */
    public static ProcessStatus userDataStatus = null;
    public static ProcessStatus paymentDataStatus = null;
    public static PaymentMethods paymentMethods = null;
    public static String clientToken = "";
    public static ChangePersData changePersData = null;
    public static ProcessResponse processResponse = null;
    public static MonheimUserStatus monheimUserStatus = null;
    public static String kontostand = "";
    public static String entitlementStatus = "";
    public static boolean inEntitlementWhitelist = false;
    public static List<SessionStore> gisResults = new ArrayList<SessionStore>();
    public static BookingOption bookingOption = null;
    public static List<PaymentMethodType> directPaymentMethods = new ArrayList<PaymentMethodType>();
    public static CouponVerifyResponse couponVerifyResponse = null;
    public static CouponBalanceResponse couponBalanceResponse = null;
    public static CouponData couponData = new CouponData();
    public static AboStatusContractResponse aboStatus = null;

    private AppState() {
    }

    /**
     * Stores one reply. A null root (no parsable reply) is left to the caller, which hands in a
     * timeout reply instead.
     */
    public static void update(Element root) {
        // Clearing comes first so a reply without an error attribute or error child leaves ""
        // behind, not the error of an earlier reply. A missing attribute reads as "" under DOM
        // getAttribute.
        clearReply();
        errorCode = root.getAttribute("error");
        errorMessage = childText(root, "error");
        pendingMessage = childText(root, "message");

        Element processes = child(root, "processes");
        Element process = processes != null ? child(processes, "process") : null;
        // A reply with only an error or a message has no process; its error fields are already set
        // at this point.
        if (process == null) {
            return;
        }
        NodeList list = process.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            // Only element nodes are read; whitespace and text nodes between elements are skipped.
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                // Catching per element keeps a single bad value from stopping the rest. An empty
                // kvpId or orgId fails parseInt and an unknown state name fails valueOf; the
                // elements before it stay stored.
                try {
                    read((Element) list.item(i));
                } catch (RuntimeException e) {
                    LogHelper.logErrorException(TAG, "unreadable " + list.item(i).getNodeName(), e);
                }
            }
        }
    }

    public static void read(Element element) {
        // Trimmed text of the whole element, used by the cases that carry a single value; the list
        // cases read their children instead.
        String text = element.getTextContent().trim();
        switch (element.getNodeName()) {
            case "organisations":
                // Built in a new list and assigned only after the loop, so an organisation whose
                // orgId does not parse leaves the previous orgList in place.
                List<OrgListEntry> orgs = new Vector<OrgListEntry>();
                for (Element org : children(element, "organisation")) {
                    orgs.add(new OrgListEntry<Object>(Integer.parseInt(childText(org, "orgId")),
                            childText(org, "name"), childText(org, "version"), childText(org, "regURL"),
                            childText(org, "isExternal"), childText(org, "assortmentDescr"),
                            childText(org, "listToShowIn")));
                }
                orgList = orgs;
                break;
            case "templateVersion":
                templateVersion = text;
                break;
            case "tarifVersion":
                // Stored in the prefs under ACTIVE_TM_VERSION; apply writes asynchronously, while
                // later reads of the prefs object already see the new value.
                AppSettings.getPrefs().edit().putString("ACTIVE_TM_VERSION", text).apply();
                break;
            case "tarif":
                // loaded first: storeTarif takes the name and version from the loaded tariff
                ProductConfig.getInstance(AppContextHolder.getContext(), false).load(text);
                database().storeTarif(kvpId(element), text);
                break;
            case "styleInfo":
                StyleInfo style = new StyleInfo();
                for (Element value : children(element, "style")) {
                    style.values.put(value.getAttribute("name"), value.getTextContent().trim());
                }
                database().saveStylingInfo(kvpId(element), style);
                break;
            case "templates":
                // The prefix groups all template files of one kvp: "template_", the kvp id
                // formatted by formatIntPadded to width 5, then "_".
                String prefix = "template_" + AppSettings.formatIntPadded(kvpId(element), 5) + "_";
                // Deleting this kvp's files first means a template the server no longer sends does
                // not linger; files of other kvps keep their own prefix and are not touched.
                FileShareUtil.deleteFilesWithPrefix(AppContextHolder.getContext(), prefix);
                for (Element template : children(element, "template")) {
                    // Each file is named after its productId attribute in the same padded form and
                    // gets the template text as UTF-8 bytes.
                    writeFile(prefix + AppSettings.formatIntPadded(Integer.parseInt(template.getAttribute("productId")), 5)
                            + ".html", template.getTextContent().getBytes(Charset.forName("UTF-8")));
                }
                // The version is recorded only after every template file has been written; if a
                // productId fails to parse, the loop stops here and the old version stays.
                database().setTemplateVersion(kvpId(element), element.getAttribute("version"));
                break;
            case "logo":
                // The element text is Base64 decoded and written as the kvp's logo file, replacing
                // any earlier logo of that kvp.
                writeFile("logo_" + AppSettings.formatIntPadded(kvpId(element), 5) + ".png", Base64Codec.decode(text));
                break;
            case "fileList":
                List<Element> files = children(element, "file");
                Vector<Document> documents = new Vector<Document>();
                for (Element file : files) {
                    // Each file entry becomes one Document row through toRow, so the entry's child
                    // names have to match the document table's columns.
                    documents.add(new Document(toRow(file)));
                }
                database().syncDocuments(kvpId(element), documents);
                // Index i pairs each file entry with the Document built from it, as both lists
                // keep document order; the file content is written under the name the Document
                // reports.
                for (int i = 0; i < files.size(); i++) {
                    writeFile(documents.get(i).getFileName(), Base64Codec.decode(childText(files.get(i), "content")));
                }
                break;
            case "news":
                for (Element news : children(element, "mitteilung")) {
                    // Each mitteilung is inserted as it comes; nothing here removes earlier
                    // messages.
                    database().insertMitteilung(new de.norlalin.htd.android.lib.dbobj.Message(toRow(news)));
                }
                break;
            case "tickets":
                // States maps each ticket id to its status, so that matchesBerechtigungen can
                // decide whether anything changed; when two entries share an id, the later status
                // wins in the map.
                Map<String, String> states = new HashMap<String, String>();
                List<PurchasedSection> tickets = new ArrayList<PurchasedSection>();
                for (Element ticket : children(element, "berechtigung")) {
                    PurchasedSection section = new PurchasedSection(toRow(ticket));
                    states.put(section.getTicketId(), section.getStatus());
                    tickets.add(section);
                }
                // Tickets are stored only when the database does not already match the sent ids
                // and states, so an unchanged ticket list causes no writes.
                if (!database().matchesBerechtigungen(states)) {
                    for (PurchasedSection section : tickets) {
                        database().storeBerechtigung(section);
                    }
                }
                break;
            case "organisationFeatures":
                featureConfig = new FeatureConfig(element);
                break;
            case "registrationState":
                registrationState = RegistrationState.valueOf(text);
                break;
            case "userDataStatus":
                userDataStatus = ProcessStatus.valueOf(text);
                break;
            case "paymentDataStatus":
                paymentDataStatus = ProcessStatus.valueOf(text);
                break;
            case "checkoutPaymentResponse":
                processResult = new CheckoutPaymentResult(element);
                break;
            case "fetchPaymentMethodsUnifiedResponse":
                paymentMethods = new PaymentMethods(element);
                break;
            case "clientToken":
                clientToken = text;
                break;
            case "userData":
                changePersData = new ChangePersData(element);
                break;
            case "kvpConfig":
                processResponse = new ProcessResponse(element);
                break;
            case "customerUpdated":
                // parseBoolean gives true only for "true", case ignored; an empty or other text
                // gives false.
                customerUpdated = Boolean.parseBoolean(text);
                break;
            case "getMhpUserStatusResponse":
                // readXml returns null when the element does not fit the class, so this field can
                // become null even after a reply brought the element.
                monheimUserStatus = readXml(MonheimUserStatus.class, element);
                break;
            case "kontostand":
                kontostand = text;
                break;
            case "entitlementStatus":
                entitlementStatus = text;
                break;
            case "inEntitlementWhitelist":
                inEntitlementWhitelist = Boolean.parseBoolean(text);
                break;
            case "gisResults":
                List<SessionStore> results = new ArrayList<SessionStore>();
                for (Element result : children(element, "sessionStore")) {
                    results.add(new SessionStore(result));
                }
                gisResults = results;
                break;
            case "priceInfo":
                bookingOption = new BookingOption(element);
                break;
            case "purchaseInfo":
                purchaseInfo = new PurchaseInfo(element);
                break;
            case "directPaymentMethods":
                List<PaymentMethodType> types = new ArrayList<PaymentMethodType>();
                for (Element type : children(element, "paymentType")) {
                    String name = type.getTextContent().trim();
                    // Payment type names that PaymentMethodType does not accept are dropped, so
                    // the list may come out shorter than the reply or empty.
                    if (PaymentMethodType.isValidType(name)) {
                        types.add(new PaymentMethodType(name));
                    }
                }
                directPaymentMethods = types;
                break;
            case "direktPaymentResponse":
                directPaymentResponse = new DirectPaymentResponse(element);
                break;
            case "verifyCouponCodeProcessResponse":
                couponVerifyResponse = readXml(CouponVerifyResponse.class, element);
                break;
            case "couponPurchaseProcessResponse":
                couponPurchaseResponse = readXml(CouponPurchaseResponse.class, element);
                break;
            case "cashInCouponProcessResponse":
                couponCashInResponse = readXml(CouponBalanceResponse.class, element);
                break;
            case "getUserCouponBalanceProcessResponse":
                couponBalanceResponse = readXml(CouponBalanceResponse.class, element);
                break;
            case "purchasedCouponsListProcessResponse":
                CouponData data = readXml(CouponData.class, element);
                // Falls back to an empty CouponData, so couponData is never null: all three places
                // that assign it give a non-null value.
                couponData = data != null ? data : new CouponData();
                break;
            case "aboStatusContractResponse":
                aboStatus = readXml(AboStatusContractResponse.class, element);
                break;
            default:
                // Unknown elements are only logged at debug level; the reply still counts as read.
                LogHelper.logDebug(TAG, "not stored: " + element.getNodeName());
                break;
        }
    }

    /**
     * Back to the state before the first reply, e.g. on logout.
     */
    public static void reset() {
        // Only memory is cleared here; the tariff, templates, files, tickets and prefs written by
        // read stay where they are.
        clearReply();
        orgList = new Vector<OrgListEntry>();
        templateVersion = "";
        featureConfig = new FeatureConfig();
        registrationState = RegistrationState.UNKNOWN;
        userDataStatus = null;
        paymentDataStatus = null;
        paymentMethods = null;
        clientToken = "";
        changePersData = null;
        processResponse = null;
        monheimUserStatus = null;
        kontostand = "";
        entitlementStatus = "";
        inEntitlementWhitelist = false;
        gisResults = new ArrayList<SessionStore>();
        bookingOption = null;
        directPaymentMethods = new ArrayList<PaymentMethodType>();
        couponVerifyResponse = null;
        couponBalanceResponse = null;
        couponData = new CouponData();
        aboStatus = null;
    }

    /**
     * The values every reply replaces.
     */
    private static void clearReply() {
        // The same fields update clears, so a value like customerUpdated or purchaseInfo is true
        // or set only right after the reply that carried it.
        errorCode = "";
        errorMessage = "";
        pendingMessage = "";
        processResult = null;
        purchaseInfo = null;
        customerUpdated = false;
        directPaymentResponse = null;
        couponPurchaseResponse = null;
        couponCashInResponse = null;
    }

    public static String getErrorCode() {
        return errorCode;
    }

    public static String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Null when the last reply carried neither an error code nor an error text.
     */
    public static NetworkError getNetworkError() {
        // Both empty means the last reply reported no error.
        if (errorCode.length() == 0 && errorMessage.length() == 0) {
            return null;
        }
        int code = 0;
        try {
            // A code that is no number yields 0 with the text kept. Example: error="" with an
            // error text "timeout" gives parseInt("") throwing, which is logged, and
            // NetworkError(0, "timeout").
            code = Integer.parseInt(errorCode);
        } catch (NumberFormatException e) {
            LogHelper.logDebug(TAG, "error code is no number: " + errorCode);
        }
        return new NetworkError(code, errorMessage);
    }

    public static String getPendingMessage() {
        return pendingMessage;
    }

    public static List<OrgListEntry> getOrgList() {
        return orgList;
    }

    public static String getTemplateVersion() {
        return templateVersion;
    }

    public static FeatureConfig getFeatureConfig() {
        return featureConfig;
    }

    public static RegistrationState getRegistrationState() {
        return registrationState;
    }

    public static ProcessStatus getUserDataStatus() {
        return userDataStatus;
    }

    public static ProcessStatus getPaymentDataStatus() {
        return paymentDataStatus;
    }

    public static CheckoutPaymentResult getProcessResult() {
        return processResult;
    }

    /**
     * The payment id of the last checkout; a cancel request is sent for it when the user comes
     * back without finishing.
     */
    public static String getIdToSend() {
        // "" when the last reply held no checkoutPaymentResponse, since clearReply resets
        // processResult on every reply.
        return processResult != null ? processResult.getPaymentId() : "";
    }

    /**
     * The 3-D Secure page a purchase has to pass first; "" when it needs none.
     */
    public static String getRedirectUrl() {
        // Checks both the result and its URL, so callers can test for "" instead of null.
        return processResult != null && processResult.getRedirectUrl() != null ? processResult.getRedirectUrl() : "";
    }

    public static PaymentMethods getPaymentMethods() {
        return paymentMethods;
    }

    public static String getClientToken() {
        return clientToken;
    }

    public static ChangePersData getChangePersData() {
        return changePersData;
    }

    public static ProcessResponse getProcessResponse() {
        return processResponse;
    }

    public static KvpConfig getKvpConfig() {
        // Null until a kvpConfig element has arrived; the payment info comes from that
        // ProcessResponse.
        return processResponse != null ? processResponse.getPaymentInfo() : null;
    }

    public static boolean isCustomerUpdated() {
        return customerUpdated;
    }

    public static MonheimUserStatus getMonheimUserStatus() {
        return monheimUserStatus;
    }

    public static String getKontostand() {
        return kontostand;
    }

    public static String getEntitlementStatus() {
        return entitlementStatus;
    }

    public static boolean isInEntitlementWhitelist() {
        return inEntitlementWhitelist;
    }

    public static List<SessionStore> getGisResults() {
        return gisResults;
    }

    public static BookingOption getBookingOption() {
        return bookingOption;
    }

    public static PurchaseInfo getPurchaseInfo() {
        return purchaseInfo;
    }

    public static List<PaymentMethodType> getDirectPaymentMethods() {
        return directPaymentMethods;
    }

    public static DirectPaymentResponse getDirectPaymentResponse() {
        return directPaymentResponse;
    }

    public static CouponVerifyResponse getCouponVerifyResponse() {
        return couponVerifyResponse;
    }

    public static CouponPurchaseResponse getCouponPurchaseResponse() {
        return couponPurchaseResponse;
    }

    public static CouponBalanceResponse getCouponCashInResponse() {
        return couponCashInResponse;
    }

    public static CouponBalanceResponse getCouponBalanceResponse() {
        return couponBalanceResponse;
    }

    public static CouponData getCouponData() {
        return couponData;
    }

    public static AboStatusContractResponse getAboStatus() {
        return aboStatus;
    }

    /**
     * Returns the first matching direct child only; deeper descendants with the same name are not
     * searched, unlike getElementsByTagName.
     */
    public static Element child(Element parent, String name) {
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE && list.item(i).getNodeName().equals(name)) {
                return (Element) list.item(i);
            }
        }
        return null;
    }

    /**
     * Direct children with that name in document order; an empty list when there are none.
     */
    public static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE && list.item(i).getNodeName().equals(name)) {
                result.add((Element) list.item(i));
            }
        }
        return result;
    }

    public static HandyTicketDatabase database() {
        // Uses the context AppContextHolder holds, so the application has to have been handed over
        // before any database case runs.
        return HandyTicketDatabase.getInstance(AppContextHolder.getContext());
    }

    public static int kvpId(Element element) {
        // A missing kvpId attribute reads as "" and makes parseInt throw, which update catches and
        // logs for that element.
        return Integer.parseInt(element.getAttribute("kvpId"));
    }

    /**
     * One table row, from an entry whose children are named after the table's columns. An empty
     * child is left out, so the record keeps its default ("" or 0) for that column.
     */
    public static Cursor toRow(Element entry) {
        List<String> columns = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        NodeList list = entry.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            String value = list.item(i).getTextContent().trim();
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE && !value.isEmpty()) {
                columns.add(list.item(i).getNodeName());
                values.add(value);
            }
        }
        // All values go in as strings in one row; an entry with no filled children gives a row
        // with no columns.
        MatrixCursor row = new MatrixCursor(columns.toArray(new String[columns.size()]));
        row.addRow(values);
        // The cursor is moved onto its single row so the record constructors can read columns from
        // it at once.
        row.moveToFirst();
        return row;
    }

    /**
     * Writes a file of the app's private files directory.
     */
    public static void writeFile(String name, byte[] data) {
        try {
            // MODE_PRIVATE replaces an existing file of the same name, which is how logos and
            // templates get overwritten.
            FileOutputStream out = AppContextHolder.getContext().openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed write is only logged; the caller goes on, so a version or database entry
            // may be stored without its file.
            LogHelper.logErrorException(TAG, "not written: " + name, e);
        }
    }

    public static String childText(Element parent, String name) {
        Element element = child(parent, name);
        // Returns "" both for a missing child and for an empty one, so callers cannot tell the two
        // apart.
        return element != null ? element.getTextContent().trim() : "";
    }

    /**
     * Reads a Simple XML response class from the element; null when it does not fit.
     */
    public static <T> T readXml(Class<T> type, Element element) {
        try {
            // The DOM element is serialised back to text without an XML declaration, because
            // Simple XML's Persister reads from a string rather than from a DOM node.
            StringWriter xml = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(element), new StreamResult(xml));
            // Read with strict set to false, so elements and attributes the class does not map are
            // skipped instead of failing.
            return new Persister().read(type, xml.toString(), false);
        } catch (Exception e) {
            // Any failure, in serialising or in mapping, is logged and turned into null for the
            // caller.
            LogHelper.logErrorException(TAG, "unreadable " + element.getNodeName(), e);
            return null;
        }
    }
}
