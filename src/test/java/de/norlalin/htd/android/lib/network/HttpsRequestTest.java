/*
 * Logs in through MainActivityTest.firstStart and the login helper, then builds HttpsRequest
 * objects directly to check their encoding ordinal and payload prefix, and sends Requests through
 * NetworkClient.fetch to MserviceStub to see that the stub reads each form. Ordinal 0 is base64, 1
 * is encrypted with the user's PIN and 2 is plain XML, which takes testMode in the AppConfig
 * metadata plus request encoding switched off. Stopping the stub at the end makes fetch return an
 * error element built on the client.
 */
package de.norlalin.htd.android.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.MainActivityTest;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.login.LoginFragmentTest;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.util.AppInfo;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.mservice.stub.MserviceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The request envelope in its three encodings, as the backend replacement reads it, and the reply
 * the client makes up when none comes.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpsRequestTest {

    /**
     * Text of the first element with this tag anywhere below the reply, or null when there is
     * none, so a missing field fails assertEquals instead of throwing.
     */
    static String text(Element reply, String name) {
        NodeList found = reply.getElementsByTagName(name);
        return found.getLength() > 0 ? found.item(0).getTextContent() : null;
    }

    @Test
    public void serverReadsEachEncodingAndNoReplyIsATimeout() throws Exception {
        AppDriver app = MainActivityTest.firstStart();
        app.tap(R.id.btn_login);
        LoginFragmentTest.login(app, "01701234567", "1234");
        // A tariff-version request for kvpId 40; the stub answers 2.0.1.
        Request version = new Request.RequestBuilder().setProcessName("generic.TarifVersionProzess")
                .setPayload("<getVersion kvpId=\"40\"/>").build();

        // BASE64, the app version with its length in front
        String appVersion = AppInfo.getInstance(app.activity).getVersionName();
        HttpsRequest base64 = new HttpsRequest(version.getProcessName(), version.getPayload(), null, "", null, false);
        assertEquals(0, base64.getEncodingOrdinal());
        // The prefix is the version name's length in two digits, then the name and #: a version
        // 1.2.3 gives 051.2.3#.
        assertTrue(base64.getPayload().startsWith(String.format("%02d%s#", appVersion.length(), appVersion)));
        assertEquals("2.0.1", text(NetworkClient.fetch(version), "tarifVersion"));

        // ENCRYPTED with the key of the logged-in user's PIN
        HttpsRequest encrypted = new HttpsRequest("generic.SyncTicketStoreProzess", "", "syncStore", "", "1234", false);
        assertEquals(1, encrypted.getEncodingOrdinal());
        // The encrypted payload begins with the stored mobile number and # and contains no < of an
        // XML tag.
        assertTrue(encrypted.getPayload().startsWith("01701234567#"));
        assertFalse(encrypted.getPayload().contains("<"));
        Element synced = NetworkClient.fetch(new Request.RequestBuilder().setProcessName("generic.SyncTicketStoreProzess")
                .setDataName("syncStore").setPin("1234").build());
        // DOM getAttribute returns an empty string for a missing attribute, so this holds when the
        // stub served the sync without setting error.
        assertEquals("", synced.getAttribute("error"));
        assertNotNull(text(synced, "tickets"));

        // PLAIN in a test build with the encoding switched off
        Bundle settings = AppConfig.getInstance(app.activity).metaData;
        // The metadata Bundle is changed in place; the finally block turns testMode off again even
        // when an assertion fails.
        settings.putBoolean("testMode", true);
        AppSettings.setRequestEncodingOff(true);
        try {
            HttpsRequest plain = new HttpsRequest(version.getProcessName(), version.getPayload(), null, "", null, false);
            assertEquals(2, plain.getEncodingOrdinal());
            assertTrue(plain.getPayload().startsWith("<"));
            assertEquals("2.0.1", text(NetworkClient.fetch(version), "tarifVersion"));
        } finally {
            settings.putBoolean("testMode", false);
        }

        // With the stub stopped no reply comes; fetch returns an element with error attribute 1
        // and an error child holding the timeout message.
        MserviceStub.stop();
        Element timeout = NetworkClient.fetch(version);
        assertEquals("1", timeout.getAttribute("error"));
        assertEquals(app.activity.getString(R.string.msg_Timeout), text(timeout, "error"));
    }
}
