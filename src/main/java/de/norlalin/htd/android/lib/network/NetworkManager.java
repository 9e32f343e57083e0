/*
 * Builds one pooled Apache HttpClient lazily on the first getInstance call, with 30-second connect
 * and socket timeouts and a shared cookie store, so every request through it carries the server's
 * session cookies until clearSession empties the store. Plain http uses the library's socket
 * factory. https uses TlsSocketFactory, which puts the platform's default TLS socket over an
 * already connected plain socket and then checks the host name against the certificate.
 */
package de.norlalin.htd.android.lib.network;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Holds the server session: one HTTP client for all requests and the cookies the server set.
 * clearSession drops the cookies, so the next request starts a new session.
 */
public class NetworkManager {

    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout, so a silent
     * server can hold a request for up to 30 seconds in each phase.
     */
    public static final int TIMEOUT_MS = 30000;

    public static NetworkManager instance;

    /**
     * The client takes this store as its default, so cookies from any reply are sent with later
     * requests until clearSession runs.
     */
    public final CookieStore cookieStore = new BasicCookieStore();
    public final HttpClient httpClient;

    public NetworkManager() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MS)
                .setSocketTimeout(TIMEOUT_MS)
                .build();
        // Android's platform keeps old classes of org.apache.http.conn.ssl that break httpclient's
        // own TLS factory, so https goes through the platform's TLS sockets instead.
        httpClient = HttpClientBuilder.create()
                .setConnectionManager(new PoolingHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                .register("https", new TlsSocketFactory())
                                .build()))
                .setDefaultCookieStore(cookieStore)
                .setDefaultRequestConfig(config)
                .build();
    }

    /**
     * Synchronized, so two threads making the first call at the same time cannot build two clients
     * with separate cookie stores.
     */
    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void clearSession() {
        // Only the cookies are dropped; the client and its pooled connections stay.
        cookieStore.clear();
    }

    /**
     * TLS over the platform's default socket factory, with the platform's host name check.
     */
    static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            // Returns an unconnected socket; connectSocket binds and connects it before TLS is
            // added on top.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            // The pool may pass in a socket from createSocket; if it passes none, one is made
            // here.
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            // This timeout bounds only the TCP connect; the TLS handshake happens afterwards in
            // createLayeredSocket.
            plain.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, is passed on, so the handshake and the name
            // check use the name the certificate must match.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose is true, so closing the TLS socket also closes the plain socket
            // underneath.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            // The handshake is forced here so that the session holds the peer certificate before
            // the name check reads it.
            ssl.startHandshake();
            // The TLS socket itself leaves the host name unchecked, so without this step a valid
            // certificate for another host would pass. On a mismatch the socket is closed before
            // throwing.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
                ssl.close();
                throw new SSLPeerUnverifiedException("Host name does not match the certificate: " + target);
            }
            return ssl;
        }
    }
}
