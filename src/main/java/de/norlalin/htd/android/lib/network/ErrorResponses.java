/*
 * Turns the "action" header of a server response into a made-up error reply, an mserviceResponse
 * XML string that callers can parse like one the server sent. LOGOUT ends the session and UPDATE
 * asks for an app update; no response, no header or any other value gives null.
 */
package de.norlalin.htd.android.lib.network;

import android.content.Context;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.util.AppSettings;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class ErrorResponses {
    public static String buildErrorResponse(HttpResponse connectionResponse) {
        if (connectionResponse != null) {
            // Only the first header named "action" is read, and any later ones are ignored.
            final Header[] headers = connectionResponse.getHeaders("action");
            if (headers != null && headers.length > 0) {
                final String action = headers[0].getValue();
                final Context context = AppContextHolder.getContext();
                if (action.equals("LOGOUT")) {
                    // The stored session is cleared before the reply is built, so the error code
                    // 10 reply goes out with the user already logged out.
                    AppSettings.logout();
                    return String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"%1$s\"><error>%2$s</error></mserviceResponse>", 10, context.getString(R.string.err_session_expired));
                } else if (action.equals("UPDATE")) {
                    return String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"%1$s\"><error>%2$s</error></mserviceResponse>", 0, context.getString(R.string.msg_update_app));
                }
            }
        }
        return null;
    }
}
