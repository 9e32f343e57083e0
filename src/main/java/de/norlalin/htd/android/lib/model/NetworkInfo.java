package de.norlalin.htd.android.lib.model;

import android.content.res.Configuration;
import android.content.res.Resources;

import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * The mobile network the device is registered with (country and network code from the
 * resources' configuration) and the subscriber number (MSISDN) the network hands over. An app
 * has no source for that number on the device, so it stays empty and getStatus reports false;
 * callers then detect the number themselves.
 */
public class NetworkInfo {

    public final int mcc;
    public final int mnc;
    public final String msisdn = "";

    public NetworkInfo(Resources resources) {
        Configuration configuration = resources.getConfiguration();
        mcc = configuration.mcc;
        mnc = configuration.mnc;
    }

    /**
     * True when the network supplied the subscriber number.
     */
    public boolean getStatus() {
        return StringUtils.isNotEmpty(msisdn);
    }

    public String getUnifiedMsisdn() {
        return msisdn;
    }

    /**
     * The network as request element, e.g. "<networkInfo><mcc>262</mcc><mnc>1</mnc></networkInfo>";
     * 0 means unknown (no SIM).
     */
    @Override
    public String toString() {
        return "<networkInfo><mcc>" + mcc + "</mcc><mnc>" + mnc + "</mnc></networkInfo>";
    }
}
