package de.norlalin.htd.android.lib.s3d;

import de.norlalin.htd.android.lib.network.NetworkManager;
import de.norlalin.htd.android.lib.util.LogHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Posts the result of a 3-D Secure authorisation to the server in the app's HTTP session.
 */
public final class ThreeDsService {

    private ThreeDsService() {
    }

    /**
     * Posts the url-encoded form and returns the reply body, or null when the request fails.
     * Blocks; call it off the main thread.
     */
    public static String sendRequest(String url, String postData) {
        try {
            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(postData,
                    ContentType.create("application/x-www-form-urlencoded", "UTF-8")));
            HttpResponse response = NetworkManager.getInstance().getHttpClient().execute(post);
            return response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
        } catch (Exception e) {
            LogHelper.logErrorException("ThreeDsService", "3DS request failed", e);
            return null;
        }
    }
}
