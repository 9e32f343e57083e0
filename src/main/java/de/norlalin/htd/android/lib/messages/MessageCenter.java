package de.norlalin.htd.android.lib.messages;

import android.content.Context;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * The user's inbox (table mitteilung): fetches the server's news for the logged-in user and
 * keeps them as unread messages.
 */
public final class MessageCenter implements NetworkCallback {

    public static final String PROCESS = "web.ManageNewsProcess";

    private static final MessageCenter INSTANCE = new MessageCenter();

    private MessageCenter() {
    }

    public static MessageCenter getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the server for news of the registered mobile number; does nothing before a login.
     */
    public void refresh() {
        String regMob = AppSettings.getPrefs().getString("REG_MOB", "");
        if (StringUtils.isEmpty(regMob)) {
            return;
        }
        NetworkClient.send(new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName(PROCESS)
                .setPayload(regMob)
                .setDataName("alias")
                .setPin(DeviceInfo.getPin())
                .build());
    }

    /**
     * Deletes all messages, e.g. on logout.
     */
    public void clear() {
        HandyTicketDatabase db = HandyTicketDatabase.getInstance(AppContextHolder.getContext());
        for (Message message : db.getMitteilungen()) {
            db.deleteMitteilung(message);
        }
    }

    @Override
    public void onProcessFinished(String processName) {
        String news = AppState.getPendingMessage();
        if (PROCESS.equals(processName) && StringUtils.isEmpty(AppState.getErrorMessage()) && StringUtils.isNotEmpty(news)) {
            Context context = AppContextHolder.getContext();
            HandyTicketDatabase.getInstance(context)
                    .insertMitteilung(new Message(context.getString(R.string.title_Informations), news, false));
        }
    }

    @Override
    public void onProgress(String message) {
        // runs in the background, without a progress dialog
    }

    @Override
    public void hideProgress() {
        // runs in the background, without a progress dialog
    }
}
