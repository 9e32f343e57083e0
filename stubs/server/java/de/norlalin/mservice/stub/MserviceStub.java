// Stand-in for the app's backend (the "mservice" portal), written from the app's requests: a small
// HTTP server (JDK only) that reads the requests as lib/network/HttpsRequest and NetworkClient write
// them and answers <mserviceResponse> the way lib/util/AppState reads it (see stubs/server/PROTOCOL.md).
package de.norlalin.mservice.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Serves POST /mservice on 127.0.0.1. The header "encoding" tells the body's form: 0 BASE64
 * ("NN{appVersion}#{Base64}"), 1 ENCRYPTED ("{uid}#{Base64(IV + AES/CBC)}", key from the user's pin
 * hash), 2 PLAIN; a body starting with '<' is always read as plain XML. An encrypted body that the
 * named user's key can't read (unknown user, PIN changed) answers error 10 with the header
 * "action: LOGOUT", which makes the app log out. Each process name has one
 * handler; the state lives in memory, seeded from the data folder.
 * In-process: start(port) / stop(). Alone: main([port [dataDir]]), or -Dmservice.port / -Dmservice.data.
 */
public final class MserviceStub {

    public static final int DEFAULT_PORT = 8765;

    /** Error text (code 10) for a request without a valid login, or one encrypted with another key. */
    public static final String LOGIN_REQUIRED = "Bitte melden Sie sich mit Mobilnummer und PIN an.";

    /** Runs one process: reads the call's request and writes its reply. */
    public interface Handler {
        void handle(Call call) throws Exception;
    }

    static final Map<String, Handler> HANDLERS = new HashMap<>();

    static {
        StartProcesses.register(HANDLERS);
        ProfileProcesses.register(HANDLERS);
        AccountProcesses.register(HANDLERS);
        PaymentProcesses.register(HANDLERS);
        CouponProcesses.register(HANDLERS);
        JourneyProcesses.register(HANDLERS);
        PurchaseProcesses.register(HANDLERS);
        PaymentMethodProcesses.register(HANDLERS);
        TicketPaymentProcesses.register(HANDLERS);
        AboPassProcesses.register(HANDLERS);
    }

    private static HttpServer server;
    private static StubState state;

    private MserviceStub() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("mservice.port", DEFAULT_PORT);
        start(port, args.length > 1 ? Paths.get(args[1]) : defaultDataDir());
        System.out.println("mservice stand-in listening on http://127.0.0.1:" + getPort() + "/mservice");
    }

    /** Starts with the data of -Dmservice.data, else stubs/server/data below the working directory. */
    public static void start(int port) throws IOException {
        start(port, defaultDataDir());
    }

    /** Starts (or restarts) the server with fresh state read from dataDir; port 0 picks a free port. */
    public static synchronized void start(int port, Path dataDir) throws IOException {
        stop();
        HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        state = StubState.load(dataDir, "http://127.0.0.1:" + created.getAddress().getPort());
        created.createContext("/mservice", MserviceStub::serve);
        created.createContext("/info/", exchange -> ProfileProcesses.serveInfo(exchange, dataDir));
        created.createContext("/logpay/", PaymentProcesses::servePage);
        created.createContext("/logpay/checkout", PaymentMethodProcesses::servePage);
        created.createContext("/mhp/", AboPassProcesses::servePage);
        created.start();
        server = created;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : -1;
    }

    public static StubState getState() {
        return state;
    }

    static Path defaultDataDir() {
        return Paths.get(System.getProperty("mservice.data", "stubs/server/data"));
    }

    static void serve(HttpExchange exchange) throws IOException {
        String reply;
        boolean logout = false;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Call call = new Call(parse(decode(body, exchange.getRequestHeaders().getFirst("encoding"))));
            Handler handler = HANDLERS.get(call.getAct());
            if (handler == null) {
                call.fail("1", "Unbekannter Prozess: " + call.getAct());
            } else {
                synchronized (state) {
                    handler.handle(call);
                }
            }
            reply = call.toXml();
        } catch (GeneralSecurityException e) {
            // The stored login no longer fits (user unknown, PIN changed): the app is told to log out.
            logout = true;
            reply = new Call(null).fail("10", LOGIN_REQUIRED).toXml();
        } catch (Exception e) {
            reply = new Call(null).fail("1", "Anfrage nicht lesbar: " + e.getMessage()).toXml();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        if (logout) {
            exchange.getResponseHeaders().set("action", "LOGOUT");
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String decode(String body, String encoding) throws GeneralSecurityException {
        if (body.startsWith("<")) {
            return body;
        }
        int hash = body.lastIndexOf('#');
        if ("1".equals(encoding)) {
            StubState.User user = state.findUser(body.substring(0, hash));
            if (user == null) {
                throw new GeneralSecurityException("unbekannter Nutzer " + body.substring(0, hash));
            }
            byte[] data = Base64.getMimeDecoder().decode(body.substring(hash + 1));
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(user.pinHash.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"),
                    new IvParameterSpec(data, 0, 16));
            String xml = new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
            if (!xml.startsWith("<")) {
                throw new GeneralSecurityException("falscher Schlüssel für " + user.mobile);
            }
            return xml;
        }
        // BASE64: the app version with its 2-digit length in front, "#", then the Base64 of the XML.
        int version = 2 + Integer.parseInt(body.substring(0, 2));
        if (body.charAt(version) != '#') {
            throw new IllegalArgumentException("Versionskennung fehlt");
        }
        return new String(Base64.getMimeDecoder().decode(body.substring(version + 1)), StandardCharsets.UTF_8);
    }

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        return builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }
}
