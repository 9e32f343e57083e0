package de.norlalin.htd.android.lib.task;

import android.os.AsyncTask;

import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.xml.resolvepoint.ResolvePointResponse;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Resolves typed text to places, stops, addresses or POIs (generic.OrtsaufloesungProzess): sends
 * the place and point text of the query with its type and product variant, the region (kvp) and
 * the information system in charge (asv), and hands the points of the resolvePointResponse to the
 * listener. Stop monitor queries ask for the monitor's stops and give points of usage 2, the
 * journey planner's of usage 1.
 */
public class OrtsaufloesungTask extends AsyncTask<Void, Void, Vector<Point>> {

    public static final String PROCESS = "generic.OrtsaufloesungProzess";

    public final OrtsaufloesungListener listener;
    public final boolean haltestellenMonitor;
    public final Point query;
    public final int kvp;
    public final int asv;

    public OrtsaufloesungTask(OrtsaufloesungListener listener, boolean haltestellenMonitor, Point query, int kvp,
                              int asv) {
        this.listener = listener;
        this.haltestellenMonitor = haltestellenMonitor;
        this.query = query;
        this.kvp = kvp;
        this.asv = asv;
    }

    public final String buildPayload() {
        return "<resolvePointRequest kvp=\"" + kvp + "\" asv=\"" + asv + "\" pv=\"" + query.getPV()
                + "\" type=\"" + query.getTyp() + "\" hsm=\"" + haltestellenMonitor + "\"><ort>"
                + StringUtils.escapeXml(query.getOrtText() == null ? "" : query.getOrtText()) + "</ort><point>"
                + StringUtils.escapeXml(query.getPoint() == null ? "" : query.getPoint())
                + "</point></resolvePointRequest>";
    }

    @Override
    protected Vector<Point> doInBackground(Void... params) {
        Element root = NetworkClient.fetch(new Request.RequestBuilder()
                .setProcessName(PROCESS)
                .setPayload(buildPayload())
                .build());
        Element processes = AppState.child(root, "processes");
        Element process = processes == null ? null : AppState.child(processes, "process");
        Element reply = process == null ? null : AppState.child(process, "resolvePointResponse");
        Vector<Point> points = new Vector<Point>();
        ResolvePointResponse response = reply == null ? null : AppState.readXml(ResolvePointResponse.class, reply);
        if (response != null) {
            for (Point point : response.getPointList(!haltestellenMonitor)) {
                point.setPV(query.getPV());
                points.add(point);
            }
        }
        return points;
    }

    @Override
    protected void onPostExecute(Vector<Point> points) {
        listener.onPointsResolved(points);
    }
}
