package de.norlalin.htd.android.lib.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.idling.IdlingFlag;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;

/**
 * Sends one Request to the server endpoint (AppConfig, manifest meta-data) on a background thread:
 * the HttpsRequest payload is posted as text with its encoding ordinal in the header "encoding"
 * (0 BASE64, 1 ENCRYPTED, 2 PLAIN). The reply, or the error reply the "action" header asks for,
 * goes into AppState on the main thread, then the callback gets hideProgress and
 * onProcessFinished. Without a reply a timeout error reply is stored instead.
 */
public final class NetworkClient {

    public static final String TAG = "NetworkClient";

    /**
     * Requests on their way; the idling flag is set idle again when the last one ends.
     */
    public static final AtomicInteger running = new AtomicInteger();

    private NetworkClient() {
    }

    public static void send(final Request request) {
        final IdlingFlag flag = setBusy(request);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (request.getConnection() != null) {
                    request.getConnection().onProgress(request.getProcessName());
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Element root = fetch(request);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AppState.update(root);
                        NetworkCallback callback = request.getConnection();
                        if (callback != null) {
                            callback.hideProgress();
                            callback.onProcessFinished(request.getProcessName());
                        }
                        setIdle(flag);
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * Posts the request and returns the root of the reply. Blocks; call it off the main thread.
     */
    public static Element fetch(Request request) {
        String reply = null;
        try {
            Context context = AppContextHolder.getContext();
            HttpsRequest httpsRequest = new HttpsRequest(request.getProcessName(), request.getPayload(),
                    request.getDataName(), request.getAlias(), request.getPin(), request.isForceLogin());
            HttpPost post = new HttpPost(AppConfig.getInstance(context).getEndpoint());
            post.setHeader("encoding", String.valueOf(httpsRequest.getEncodingOrdinal()));
            post.setEntity(new StringEntity(httpsRequest.getPayload(), ContentType.create("text/plain", "UTF-8")));
            HttpResponse response = NetworkManager.getInstance().getHttpClient().execute(post);
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
            String errorResponse = ErrorResponses.buildErrorResponse(response);
            reply = errorResponse != null ? errorResponse : body;
        } catch (IOException | RuntimeException e) {
            LogHelper.logErrorException(TAG, "request " + request.getProcessName() + " failed", e);
        }
        Element root = StringUtils.isNotBlank(reply) ? XmlParser.parseXml(reply) : null;
        if (root == null) {
            root = XmlParser.parseXml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"1\"><error>"
                    + StringUtils.escapeXml(AppContextHolder.getContext().getString(R.string.msg_Timeout))
                    + "</error></mserviceResponse>");
        }
        return root;
    }

    static IdlingFlag setBusy(Request request) {
        running.incrementAndGet();
        IdlingFlag flag = request.getIdlingListener() != null ? request.getIdlingListener().getIdle() : null;
        if (flag != null) {
            flag.setIdle(false);
        }
        return flag;
    }

    static void setIdle(IdlingFlag flag) {
        if (running.decrementAndGet() == 0 && flag != null) {
            flag.setIdle(true);
        }
    }

    static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
