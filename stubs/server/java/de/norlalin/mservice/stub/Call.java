// Stand-in for the app's backend, written from the app's requests: one request of the app
// (mserviceRequest, as lib/network/HttpsRequest builds it) and the reply computed for it.
package de.norlalin.mservice.stub;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Request: {@code <mserviceRequest><processes><process act=".."><ident><alias/><scode type=".."/></ident>
 * <data>..</data></process></processes></mserviceRequest>}. Reply: {@code <mserviceResponse [error="code"]>
 * [<error>text</error>]<processes><process>elements</process></processes>
 * </mserviceResponse>}.
 */
public final class Call {

    private final Element process;
    private final String deviceId;
    private final StringBuilder elements = new StringBuilder();
    private String errorCode = "";
    private String errorText = "";

    Call(Element request) {
        process = request != null ? child(child(request, "processes"), "process") : null;
        Element device = request != null ? child(request, "device") : null;
        deviceId = device != null ? device.getAttribute("deviceId") : "";
    }

    public String getAct() {
        return process.getAttribute("act");
    }

    /** ident/alias: the user id (mobile number); "" for requests sent without login. */
    public String getAlias() {
        return text(child(process, "ident"), "alias");
    }

    /** ident/scode: the user's pin hash; "" when none was sent. */
    public String getScode() {
        return text(child(process, "ident"), "scode");
    }

    /** device/@deviceId: the Android ID of the sending device; "" when none was sent. */
    public String getDeviceId() {
        return deviceId;
    }

    /** The first element inside data, e.g. {@code <downloadTarife kvpId="7"/>}; null when data holds none. */
    public Element getRequestElement() {
        return child(child(process, "data"), null);
    }

    /** Text of the first element of that name anywhere inside data; "" when absent. */
    public String getDataText(String name) {
        NodeList found = child(process, "data").getElementsByTagName(name);
        return found.getLength() > 0 ? found.item(0).getTextContent().trim() : "";
    }

    /** Appends reply XML inside {@code <process>}; values in it must be escaped already. */
    public Call add(String xml) {
        elements.append(xml);
        return this;
    }

    /** Appends {@code <name>value</name>}. */
    public Call element(String name, Object value) {
        elements.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        return this;
    }

    public Call fail(String code, String text) {
        errorCode = code;
        errorText = text;
        return this;
    }

    public boolean isFailed() {
        return !errorCode.isEmpty();
    }

    String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse");
        if (isFailed()) {
            xml.append(" error=\"").append(escape(errorCode)).append("\"><error>").append(escape(errorText)).append("</error>");
        } else {
            xml.append('>');
        }
        xml.append("<processes><process id=\"proc01\"");
        if (process != null) {
            xml.append(" act=\"").append(escape(getAct())).append('"');
        }
        return xml.append('>').append(isFailed() ? "" : elements).append("</process></processes></mserviceResponse>").toString();
    }

    public static String escape(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** The first child element with that name (any name for null); null when there is none. */
    static Element child(Element parent, String name) {
        List<Element> found = StubState.elements(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    static String text(Element parent, String name) {
        Element element = parent != null ? child(parent, name) : null;
        return element != null ? element.getTextContent().trim() : "";
    }
}
