/*
 * Builds the XML body of one mservice request and encodes it for sending. The constructor stores
 * the process name, data, user id and PIN, then calls buildRequest, which renders the XML once
 * into requestBody. getPayload later turns that body into the form chosen by getRequestEncoding:
 * encrypted with user id and PIN, Base64 with a version prefix, or unchanged in test mode with
 * encoding switched off. normalizePin serves both steps, so the PIN written into the XML and the
 * PIN used for encryption follow the same rule.
 */
package de.norlalin.htd.android.lib.network;

import android.content.Context;
import android.text.TextUtils;

import de.norlalin.efm.client.common.xml.XmlElement;
import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.api.ApiSettings;
import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.util.AppInfo;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.xml.util.XmlReflectionPrinter;
import de.norlalin.sys4.lib.Base64Codec;
import de.norlalin.sys4.lib.PinCodec;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HttpsRequest {
    public String requestBody = null;
    public String userId;
    public String processName;
    public String dataName;
    public String pin;
    public String action;

    /**
     * When true, buildRequest sends an empty alias, an empty PIN and PIN type "0" instead of the
     * user's credentials.
     */
    public boolean skipData = false;

    /**
     * Taken from AppContextHolder when the object is created; the database, AppInfo and AppConfig
     * lookups below all use it.
     */
    public Context context = AppContextHolder.getContext();

    public List<File> attachments;

    /**
     * Creates a new HttpsRequest and builds its XML body.
     * @param procName name of the process
     * @param act content of the request's data block
     * @param dataName name of the element that wraps act in the data block; if null, act is wrapped in a plain data
     *              element
     * @param uid the user id; if empty, the stored user id is used
     * @param pin the pin of the current user
     * @param skip whether to send the request without user id and pin
     */
    public HttpsRequest(String procName, String act, String dataName, String uid, String pin, boolean skip) {
        processName = procName;
        action = act;
        this.dataName = dataName;
        this.pin = pin;
        if (StringUtils.isNotEmpty(uid)) {
            userId = uid;
        } else {
            // Without a given uid, the user id comes from the "uid" config item in
            // HandyTicketDatabase.
            userId = HandyTicketDatabase.getInstance(context).getConfigItem("uid");
        }

        skipData = skip;
        // Must stay last: buildXml reads processName, action, dataName, userId, pin and skipData, so
        // all of them have to be set before this call.
        buildRequest();
    }

    /**
     * Returns the PIN in hashed form. Null gives an empty string, an empty string is replaced by
     * the PIN stored under STORED_PIN, and any value whose length is not 32 is run through
     * PinCodec. For example, a four-digit PIN has length 4 and is encoded, while a 32-character
     * value is taken as already hashed and returned as it is.
     */
    public final String normalizePin(String rawPin) {
        String normalizedPin = "";
        if (rawPin != null) {
            if (rawPin.length() == 0) {
                normalizedPin = AppSettings.getPrefs().getString("STORED_PIN", "");
            } else {
                normalizedPin = rawPin;
            }
            if (normalizedPin.length() != 32) {
                //Pin hat weniger als 32 bytes, d.h. ist noch nicht hashed. Jetzt noch mal hashen
                PinCodec pinCodec = new PinCodec(normalizedPin);
                normalizedPin = pinCodec.encode();
            }
        }
        return normalizedPin;
    }

    public String getAction() {
        return action;
    }

    /**
     * Returns the PLAIN ordinal only when test mode is on and request encoding is off, the same
     * case in which getPayload returns the body unchanged; otherwise it returns the ordinal of
     * getRequestEncoding.
     */
    public int getEncodingOrdinal() {
        return !ApiSettings.isTestMode() || !AppSettings.isRequestEncodingOff() ?
                getRequestEncoding().ordinal()
                : RequestEncoding.PLAIN.ordinal();
    }

    public List<File> getAttachments() {
        return attachments;
    }

    public String getProcessName() {
        return processName;
    }

    /**
     * getEncodingOrdinal reports positions in this enum, so reordering the constants changes the
     * numbers it returns.
     */
    public enum RequestEncoding {
        BASE64,
        ENCRYPTED,
        PLAIN
    }

    /**
     * Chooses the encoding by process name. The first group is encrypted only once
     * AppSettings.hasStoredData is true and uses BASE64 before that. FetchSubscriptionTexts and
     * CloseAccount are always encrypted, and any other name gets BASE64.
     */
    public final RequestEncoding getRequestEncoding() {
        switch (processName) {
            case "generic.TicketErwerbsProzess":
            case "generic.ChangePinProzess":
            case "generic.SyncTicketStoreProzess":
            case "generic.GetKontostandProzess":
            case "web.ManageTicketsProzess":
            case "web.GetEntitlementStatusProcess":
            case "web.DeleteEntitlementProcess":
            case "generic.ChangeUserDataProcess":
            case "web.FetchPaymentMethodsUnifiedProcess":
            case "web.AddPaymentMethodUnifiedProcess":
            case "web.DeletePaymentMethodUnifiedProcess":
            case "logpay.CheckoutCustomerMethodProcess":
            case "logpay.SelectFavoritePaymentMethodProcess":
            case "web.SetCustomerProcess":
            case "generic.ConfirmCustomerProcess":
            case "logpay.CancelCustomerProcess":
            case "logpay.LogpayTicketPurchaseProcess":
                if (!AppSettings.hasStoredData()) {
                    return RequestEncoding.BASE64;
                }
                return RequestEncoding.ENCRYPTED;
            case "web.FetchSubscriptionTextsProcess":
            case "web.CloseAccountProcess":
                return RequestEncoding.ENCRYPTED;
            default:
                return RequestEncoding.BASE64;
        }
    }

    /**
     * Returns the normalized PIN, not the raw constructor value, so it may come from STORED_PIN
     * and be hashed by PinCodec.
     */
    public String getPin() {
        return normalizePin(pin);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * A non-null pin is normalized and marked with PIN type "2", and a null pin gives an empty PIN
     * with type "0". With skipData set, the credentials are dropped whatever the pin is.
     */
    public void buildRequest() {
        String encodedPin;
        String pinCodeType;
        if (pin != null) {
            encodedPin = normalizePin(pin);
            pinCodeType = "2";
        } else {
            encodedPin = "";
            pinCodeType = "0";
        }
        String request;
        if (skipData) {
            request = buildXml(processName, action, dataName, "", "", "0");
        } else {
            request = buildXml(processName, action, dataName, userId, encodedPin, pinCodeType);
        }

        // Credentials are left out of the log
        LogHelper.logInfo("HttpsRequestHandler", XmlReflectionPrinter.print(buildXml(processName, action, dataName, "", "", "0")));
        LogHelper.logInfo("HttpsRequestHandler", "mservice-----------------------------------------------------");
        requestBody = request;
    }

    /**
     * Enkodiert den String nach Base64 und fügt die App version hinzu. Wenn RequestEncoding.ENCRYPTED gesetzt
     * wird, der String entsprechend verschlüsselt (Crypto.encrypt, Schlüssel aus dem Pin-Hash).
     *
     * @return der kodierte Request
     */
    public String getPayload() {
        // In test mode with encoding off, the XML goes out as built, with no version prefix.
        if (ApiSettings.isTestMode() && AppSettings.isRequestEncodingOff()) {
            return requestBody;
        }

        if (getRequestEncoding() == RequestEncoding.ENCRYPTED) {
            try {
                // The user id and normalized PIN feed the encryption. If it throws or returns an
                // empty string, control falls through and the unencoded XML body is returned.
                String encryptedRequest = Crypto.getInstance().encrypt(requestBody, getUserId(), getPin());
                if (!TextUtils.isEmpty(encryptedRequest)) {
                    return encryptedRequest;
                }
            } catch (Crypto.CryptoException e) {
                e.printStackTrace();
            }

        } else if (getRequestEncoding() == RequestEncoding.BASE64) {
            // getBytes uses the platform default charset.
            String base64Request = Base64Codec.encode(requestBody.getBytes());
            String version = AppInfo.getInstance(context).getVersionName();
            // Die Versionsnummer wird explizit vorangestellt.
            String versionSeperator = "#";
            // The result is written back into requestBody: the length-prefixed version name, then
            // "#", then the Base64 body.
            requestBody = AppSettings.prefixWithLength(version) + versionSeperator + base64Request;
        }

        return requestBody;
    }


    /**
     * Renders the whole mserviceRequest from the parameters, not the fields, so buildRequest can
     * produce the same request with and without credentials. It holds a portal element with the
     * tariff structure version and the time of building, a device element with AppInfo values, and
     * one process, proc01, with the ident and data blocks.
     */
    public final String buildXml(String processName, String action, String dataName, String user, String pin, String pinType) {
        XmlElement request = new XmlElement("mserviceRequest");
        request.setAttribute("version", "2.0.2");
        request.setAttribute("responseEncoding", "UTF-8");


        XmlElement portal = new XmlElement("portal");
        portal.setAttribute("name", "handyPortal");
        String structVersion = AppSettings.getPrefs().getString("TARIF_STRUKTUR_VERSION", "");
        // The tariff structure version stored in preferences wins; when it is empty, the version
        // from AppConfig is used.
        if (!StringUtils.isNotEmpty(structVersion)) {
            structVersion = AppConfig.getInstance(context).getTarifStructureVersion();
        }
        portal.setAttribute("version", structVersion);
        Calendar now = Calendar.getInstance();
        portal.setAttribute("triggerTime", DateFormatter.formatDate(now)
                + " "
                + DateFormatter.formatTime(now)
        );
        XmlElement portalData = new XmlElement("data");
        portal.addChild(portalData);
        request.addChild(portal);


        AppInfo appInfo = AppInfo.getInstance(context);

        XmlElement device = new XmlElement("device");
        device.setAttribute("deviceId", appInfo.getDeviceId());
        device.setAttribute("deviceName", appInfo.getDeviceName());
        device.setAttribute("deviceTyp", appInfo.getDeviceType());
        device.setAttribute("osVersion", appInfo.getOsVersion());
        device.setAttribute("appVersion", appInfo.getVersionName());
        device.setAttribute("externalVersion", appInfo.getExternalVersion());
        device.setAttribute("appName", appInfo.getAppName());
        request.addChild(device);


        XmlElement processes = new XmlElement("processes");
        XmlElement process = new XmlElement("process");
        process.setAttribute("id", "proc01");

        Locale locale = Locale.getDefault();
        process.setAttribute("lang", locale.getLanguage());
        process.setAttribute("act", processName);
        process.setAttribute("appVersion", appInfo.getVersionName());
        process.setAttribute("externalVersion", appInfo.getExternalVersion());

        XmlElement ident = new XmlElement("ident");
        XmlElement alias = new XmlElement("alias", user);
        ident.addChild(alias);
        XmlElement scode = new XmlElement("scode", pin);
        scode.setAttribute("type", pinType);
        ident.addChild(scode);
        process.addChild(ident);

        XmlElement processData;
        // With a dataName, action is wrapped in an element of that name built by
        // AppSettings.buildXmlElement. Without one, action is pasted as raw text into a data
        // element, so it must be well-formed XML content for XmlElement.parse.
        if (dataName != null) {
            processData = new XmlElement("data");
            XmlElement subdata = XmlElement.parse(AppSettings.buildXmlElement(dataName, action, null, null));
            processData.addChild(subdata);
        } else {
            processData = XmlElement.parse("<data>" + action + "</data>");
        }
        process.addChild(processData);



        processes.addChild(process);
        request.addChild(processes);

        return request.toString();
    }


    /**
     * The list is only stored here; nothing in this class puts the attachments into the body.
     */
    public void setAttachments(List<File> attachmentList) {
        attachments = attachmentList;
    }

}
