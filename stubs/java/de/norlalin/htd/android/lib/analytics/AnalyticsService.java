// Stand-in for the analytics service behind lib.analytics.Analytics (the app's vendor is not known and is not rebuilt): it only writes the hits it receives to the log.
package de.norlalin.htd.android.lib.analytics;

import java.util.List;

import de.norlalin.htd.android.lib.util.LogHelper;

public class AnalyticsService {

    public final String appName;

    public AnalyticsService(String appName) {
        this.appName = appName;
    }

    public void send(List<Analytics.Hit> hits) {
        for (Analytics.Hit hit : hits) {
            LogHelper.logInfo("Analytics", appName + " " + hit);
        }
    }
}
