package de.norlalin.htd.android.lib.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the screens shown and the events of the app and hands them in batches to the analytics
 * service. Hits wait in a queue until dispatch() or until a batch is full.
 */
public final class Analytics {

    public static final int BATCH_SIZE = 20;

    private static Analytics instance;

    public final AnalyticsService service;
    public final List<Hit> queue = new ArrayList<Hit>();

    private Analytics(AnalyticsService service) {
        this.service = service;
    }

    /**
     * Connects the service; called once at start-up.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new Analytics(new AnalyticsService(context.getPackageName()));
        }
    }

    /**
     * The tracker; without init it still records, under an unnamed app.
     */
    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics(new AnalyticsService(""));
        }
        return instance;
    }

    /**
     * A screen became visible. The activity is not needed by the service and may be null.
     */
    public void trackScreen(Activity activity, String screenName) {
        add(new Hit(Hit.SCREEN, screenName, Collections.<String, String>emptyMap()));
    }

    public void track(String event) {
        track(event, Collections.<String, String>emptyMap());
    }

    public void track(String event, Map<String, String> values) {
        add(new Hit(Hit.EVENT, event, new LinkedHashMap<String, String>(values)));
    }

    /**
     * Sends all queued hits now.
     */
    public synchronized void dispatch() {
        if (!queue.isEmpty()) {
            service.send(new ArrayList<Hit>(queue));
            queue.clear();
        }
    }

    private synchronized void add(Hit hit) {
        queue.add(hit);
        if (queue.size() >= BATCH_SIZE) {
            dispatch();
        }
    }

    /**
     * One recorded screen view or event.
     */
    public static class Hit {
        public static final String SCREEN = "screen";
        public static final String EVENT = "event";

        public final String type;
        public final String name;
        public final Map<String, String> values;
        public final long time = System.currentTimeMillis();

        public Hit(String type, String name, Map<String, String> values) {
            this.type = type;
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return type + " " + name + " " + values;
        }
    }
}
