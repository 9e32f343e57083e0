// Stand-in for the app's backend, written from the app's requests: the journey planner (resolving typed
// text to places, stops, addresses and POIs; connections between two points from the region's
// timetable) and the fare-level search, computed from the region's stops.xml and journeys.xml.
// Reply element names: stubs/server/PROTOCOL.md.
package de.norlalin.mservice.stub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

final class JourneyProcesses {

    /** Connections on one page, suggestions in one list. */
    static final int PAGE = 4;
    static final int MAX_SUGGESTIONS = 10;
    /** Walking: metres a minute, the longest walk to or from a stop, minutes to change between two runs. */
    static final double WALK_SPEED = 80;
    static final double MAX_WALK = 1500;
    static final int CHANGE_MINUTES = 2;
    static final DateTimeFormatter PROTOCOL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter REQUEST = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    static final Pattern AREA_NAMES = Pattern.compile("\"area\"\\s*:\\s*\\{\\s*\"item\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL);
    static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"");

    private JourneyProcesses() {
    }

    static void register(Map<String, MserviceStub.Handler> handlers) {
        handlers.put("generic.OrtsaufloesungProzess", JourneyProcesses::resolvePoints);
        handlers.put("generic.AuskunftProzess", JourneyProcesses::auskunft);
        handlers.put("generic.PreisstufenAuskunftProzess", JourneyProcesses::fareLevels);
    }

    /** A stop (type 4), address (1), POI (2), place (5) or the device's location (3). */
    static final class Place {
        final String id;
        final int type;
        final String place;
        final String name;
        final double lat;
        final double lon;

        Place(String id, int type, String place, String name, double lat, double lon) {
            this.id = id;
            this.type = type;
            this.place = place;
            this.name = name;
            this.lat = lat;
            this.lon = lon;
        }

        boolean located() {
            return !Double.isNaN(lat);
        }

        /** Metres, on a sphere. */
        double distanceTo(Place other) {
            double dLat = Math.toRadians(other.lat - lat);
            double dLon = Math.toRadians(other.lon - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(other.lat)) * Math.pow(Math.sin(dLon / 2), 2);
            return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        }

        int walkMinutes(Place other) {
            return Math.max(1, (int) Math.ceil(distanceTo(other) / WALK_SPEED));
        }
    }

    /** One run of a line in one direction: its stops in travel order and their minutes after its start. */
    static final class Run {
        final Element line;
        final List<Element> stops;
        final int[] minutes;
        final LocalDateTime start;
        /** Realtime delay in minutes; null without realtime information. */
        final Integer delay;

        Run(Element line, List<Element> stops, int[] minutes, LocalDateTime start, Integer delay) {
            this.line = line;
            this.stops = stops;
            this.minutes = minutes;
            this.start = start;
            this.delay = delay;
        }

        LocalDateTime at(int index) {
            return start.plusMinutes(minutes[index]);
        }

        String stopId(int index) {
            return stops.get(index).getAttribute("id");
        }
    }

    /** A ride from stop `from` to stop `to` of a run, or a walk between two places (run null). */
    static final class Leg {
        final Run run;
        final int from;
        final int to;
        final Place walkFrom;
        final Place walkTo;
        final int walkMinutes;

        Leg(Run run, int from, int to) {
            this(run, from, to, null, null, 0);
        }

        Leg(Place walkFrom, Place walkTo, int walkMinutes) {
            this(null, 0, 0, walkFrom, walkTo, walkMinutes);
        }

        private Leg(Run run, int from, int to, Place walkFrom, Place walkTo, int walkMinutes) {
            this.run = run;
            this.from = from;
            this.to = to;
            this.walkFrom = walkFrom;
            this.walkTo = walkTo;
            this.walkMinutes = walkMinutes;
        }
    }

    /** The region's stops and points, its runs around a day, footpaths and fares. */
    static final class Network {
        final StubState.Organisation org;
        final Map<String, Place> places = new HashMap<>();
        final List<Element> lines;
        final List<Element> footpaths;
        final List<Element> fares;

        Network(StubState.Organisation org) {
            this.org = org;
            for (Map<String, String> stop : org.stops) {
                add(new Place(stop.get("id"), 4, stop.get("place"), stop.get("name"),
                        Double.parseDouble(stop.get("lat")), Double.parseDouble(stop.get("lon"))));
            }
            Element data = org.journeys;
            for (Element point : data == null ? new ArrayList<Element>() : StubState.elements(data, "point")) {
                add(new Place(point.getAttribute("id"), Integer.parseInt(point.getAttribute("type")),
                        point.getAttribute("place"), point.getAttribute("name"),
                        Double.parseDouble(point.getAttribute("lat")), Double.parseDouble(point.getAttribute("lon"))));
            }
            lines = data == null ? new ArrayList<Element>() : StubState.elements(data, "line");
            footpaths = data == null ? new ArrayList<Element>() : StubState.elements(data, "footpath");
            fares = data == null ? new ArrayList<Element>() : StubState.elements(data, "fare");
        }

        private void add(Place place) {
            places.put(place.id, place);
        }

        /** The place names of the region, as the stops spell them. */
        Set<String> placeNames() {
            Set<String> names = new LinkedHashSet<>();
            for (Place place : places.values()) {
                names.add(place.place);
            }
            return names;
        }

        String placeName(String typed) {
            for (String name : placeNames()) {
                if (name.equalsIgnoreCase(typed.trim())) {
                    return name;
                }
            }
            return null;
        }

        /** Runs of all lines in both directions that start on the day before, on, or after the day. */
        List<Run> runs(LocalDate day) {
            List<Run> runs = new ArrayList<>();
            for (Element line : lines) {
                List<Element> stops = StubState.elements(line, "stop");
                List<Element> back = new ArrayList<>(stops);
                java.util.Collections.reverse(back);
                int total = Integer.parseInt(stops.get(stops.size() - 1).getAttribute("minutes"));
                int[] minutes = new int[stops.size()];
                int[] backMinutes = new int[stops.size()];
                for (int i = 0; i < stops.size(); i++) {
                    minutes[i] = Integer.parseInt(stops.get(i).getAttribute("minutes"));
                    backMinutes[i] = total - Integer.parseInt(back.get(i).getAttribute("minutes"));
                }
                String[] delays = line.getAttribute("delays").isEmpty() ? new String[0] : line.getAttribute("delays").split(",");
                LocalTime first = LocalTime.parse(line.getAttribute("first"));
                LocalTime last = LocalTime.parse(line.getAttribute("last"));
                int every = Integer.parseInt(line.getAttribute("every"));
                for (LocalDate date = day.minusDays(1); !date.isAfter(day.plusDays(1)); date = date.plusDays(1)) {
                    int number = 0;
                    for (LocalDateTime start = date.atTime(first); !start.toLocalTime().isAfter(last)
                            && start.toLocalDate().equals(date); start = start.plusMinutes(every), number++) {
                        Integer delay = delays.length == 0 ? null : Integer.valueOf(delays[number % delays.length].trim());
                        runs.add(new Run(line, stops, minutes, start, delay));
                        runs.add(new Run(line, back, backMinutes, start, delay));
                    }
                }
            }
            return runs;
        }

        /** The tariff's area item names (Preisstufe A, B, ...) in order. */
        List<String> areaNames() {
            List<String> names = new ArrayList<>();
            Matcher area = AREA_NAMES.matcher(org.tarif);
            if (area.find()) {
                Matcher name = NAME.matcher(area.group(1));
                while (name.find()) {
                    names.add(name.group(1));
                }
            }
            return names;
        }

        /** The fares between two places (either way), those with a via among `passed` first when given. */
        List<Element> fares(String from, String to, Set<String> passed) {
            List<Element> found = new ArrayList<>();
            for (Element fare : fares) {
                boolean forth = fare.getAttribute("from").equals(from) && fare.getAttribute("to").equals(to);
                boolean back = fare.getAttribute("from").equals(to) && fare.getAttribute("to").equals(from);
                String via = fare.getAttribute("via");
                if ((forth || back) && (passed == null || via.isEmpty() || passed.contains(via))) {
                    found.add(fare);
                }
            }
            if (passed != null) {
                found.sort(Comparator.comparing(fare -> fare.getAttribute("via").isEmpty()));
            }
            return found;
        }
    }

    /** The network of the region the request's attribute names; null (and the call refused) for an unknown one. */
    static Network network(Call call, String attribute) {
        StubState.Organisation org = StartProcesses.organisation(call, call.getRequestElement().getAttribute(attribute));
        return org == null ? null : new Network(org);
    }

    // ---------------- point resolution ----------------

    /**
     * {@code <resolvePointRequest kvp type hsm><ort/><point/></resolvePointRequest>}: the stops (only
     * these for a stop monitor), addresses and POIs of the type asked (6 any) whose place starts with
     * the typed place and whose name holds the typed text; when none does, the places that start so.
     */
    static void resolvePoints(Call call) {
        Element request = call.getRequestElement();
        Network network = network(call, "kvp");
        if (network == null) {
            return;
        }
        int type = "true".equals(request.getAttribute("hsm")) ? 4 : Integer.parseInt(request.getAttribute("type"));
        List<Place> found = match(network, call.getDataText("ort"), call.getDataText("point"), type);
        call.add("<resolvePointResponse>");
        if (found.isEmpty()) {
            for (String name : network.placeNames()) {
                if (startsWith(name, call.getDataText("ort")) && found.size() < MAX_SUGGESTIONS) {
                    found.add(new Place(name, 5, name, "", Double.NaN, Double.NaN));
                }
            }
        }
        for (Place place : found) {
            call.add("<point type=\"" + place.type + "\" id=\"" + Call.escape(place.type == 5 ? "" : place.id) + "\">")
                    .element("field1", place.place);
            if (place.type != 5) {
                call.element("field2", place.name);
            }
            call.element("referenceId", place.id);
            if (place.located()) {
                call.add("<location>").element("gps", place.lat + "," + place.lon).add("</location>");
            }
            call.add("</point>");
        }
        call.add("</resolvePointResponse>");
    }

    static List<Place> match(Network network, String ort, String text, int type) {
        List<Place> found = new ArrayList<>();
        for (Place place : network.places.values()) {
            if ((type == 6 || type == 0 || place.type == type) && startsWith(place.place, ort)
                    && place.name.toLowerCase(Locale.GERMAN).contains(text.trim().toLowerCase(Locale.GERMAN))) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparing((Place place) -> place.type).thenComparing(place -> place.name));
        return found.size() > MAX_SUGGESTIONS ? found.subList(0, MAX_SUGGESTIONS) : found;
    }

    static boolean startsWith(String name, String typed) {
        return name.toLowerCase(Locale.GERMAN).startsWith(typed.trim().toLowerCase(Locale.GERMAN));
    }

    // ---------------- generic.AuskunftProzess ----------------

    /**
     * {@code <auskunftRequest type pv kvpId ...>}: with start and ziel a connection search, with a
     * point its resolution, with a query (the fare-zone input) a check that the zone is a place.
     */
    static void auskunft(Call call) {
        Element request = call.getRequestElement();
        Network network = network(call, "kvpId");
        if (network == null) {
            return;
        }
        Element point = Call.child(request, "point");
        if (point != null) {
            resolvePoint(call, network, point, "1".equals(request.getAttribute("target")) ? "start" : "ziel");
        } else if (Call.child(request, "start") != null && Call.child(request, "ziel") != null) {
            searchConnections(call, network, request);
        } else {
            String query = java.net.URLDecoder.decode(call.getDataText("query"), java.nio.charset.StandardCharsets.UTF_8);
            call.add("<auskunftResponse errorType=\"" + (network.placeName(query) == null ? "1" : "") + "\"/>");
        }
    }

    /**
     * A point the user picked or typed: its own entry when it carries a known id, else the points of its
     * type (4 for 6) whose place starts with its place text and whose name holds its text; all of the
     * place's points of the type when none does.
     */
    static void resolvePoint(Call call, Network network, Element point, String target) {
        Place known = network.places.get(Call.text(point, "extId"));
        List<Place> found = new ArrayList<>();
        if (known != null) {
            found.add(known);
        } else {
            int type = Call.text(point, "typ").equals("6") ? 4 : Integer.parseInt("0" + Call.text(point, "typ"));
            found = match(network, Call.text(point, "ortText"), Call.text(point, "point"), type);
            if (found.isEmpty()) {
                found = match(network, Call.text(point, "ortText"), "", type);
            }
        }
        call.add("<auskunftResponse errorType=\"\"><" + target + ">");
        for (Place place : found) {
            call.add(point("point", place, ""));
        }
        call.add("</" + target + "></auskunftResponse>");
    }

    /** A resolved point as the app's dbobj.Point reads it. */
    static String point(String tag, Place place, String more) {
        StringBuilder xml = new StringBuilder("<" + tag + "><typ>" + place.type + "</typ>");
        xml.append("<ortText>").append(Call.escape(place.place)).append("</ortText><point>")
                .append(Call.escape(place.name)).append("</point>");
        if (!place.id.isEmpty()) {
            xml.append("<extId>").append(Call.escape(place.id)).append("</extId>");
            String kind = place.type == 4 ? "haltestelle" : place.type == 1 ? "strasseHausnummer" : "poi";
            xml.append('<').append(kind).append("Text>").append(Call.escape(place.name)).append("</").append(kind).append("Text>");
            xml.append('<').append(kind).append("Id>").append(Call.escape(place.id)).append("</").append(kind).append("Id>");
        }
        if (place.located()) {
            xml.append("<gps>").append(place.lat).append(',').append(place.lon).append("</gps>");
        }
        return xml.append(more).append("</").append(tag).append('>').toString();
    }

    /** The request's start or ziel: a known point by its id, or a located one (the device's location). */
    static Place place(Network network, Element point) {
        Place known = network.places.get(Call.text(point, "extId"));
        String[] gps = Call.text(point, "gps").split(",");
        if (known == null && gps.length == 2) {
            known = new Place("", 3, Call.text(point, "ortText"), Call.text(point, "point"),
                    Double.parseDouble(gps[0]), Double.parseDouble(gps[1]));
        }
        return known;
    }

    /**
     * The connections from start to ziel departing at the request's date and time, or the page before
     * ({@code <paging>-{time}}) or after ({@code +{time}}) one shown: each the earliest arrival for its
     * departure.
     */
    static void searchConnections(Call call, Network network, Element request) {
        Place start = place(network, Call.child(request, "start"));
        Place ziel = place(network, Call.child(request, "ziel"));
        String paging = call.getDataText("paging");
        LocalDateTime time = paging.isEmpty()
                ? LocalDateTime.parse(call.getDataText("date") + " " + call.getDataText("time"), REQUEST)
                : LocalDateTime.parse(paging.substring(1), PROTOCOL);
        List<List<Leg>> found = new ArrayList<>();
        if (start != null && ziel != null && start != ziel) {
            List<Run> runs = network.runs(time.toLocalDate());
            if (paging.startsWith("-")) {
                found = journeys(network, runs, start, ziel, time.minusDays(1), time, Integer.MAX_VALUE);
                found = found.subList(Math.max(0, found.size() - PAGE), found.size());
            } else {
                found = journeys(network, runs, start, ziel, time, LocalDateTime.MAX, PAGE);
            }
        }
        call.add("<auskunftResponse errorType=\"\">");
        for (List<Leg> journey : found) {
            connection(call, network, journey, "-" + departure(found.get(0)).format(PROTOCOL),
                    "+" + departure(found.get(found.size() - 1)).plusMinutes(1).format(PROTOCOL));
        }
        call.add("</auskunftResponse>");
    }

    /**
     * Up to `max` connections departing from `from` until before `until`, in order; one that leaves
     * later and arrives as early replaces the one before it.
     */
    static List<List<Leg>> journeys(Network network, List<Run> runs, Place start, Place ziel, LocalDateTime from,
                                    LocalDateTime until, int max) {
        List<List<Leg>> found = new ArrayList<>();
        for (List<Leg> journey = search(network, runs, start, ziel, from); journey != null && departure(journey).isBefore(until);
                journey = search(network, runs, start, ziel, departure(journey).plusMinutes(1))) {
            if (!found.isEmpty() && !arrival(found.get(found.size() - 1)).isBefore(arrival(journey))) {
                found.set(found.size() - 1, journey);
            } else if (found.size() == max) {
                break;
            } else {
                found.add(journey);
            }
        }
        return found;
    }

    /**
     * Earliest arrival at ziel leaving start at `time` or later, scanning the runs' stop-to-stop hops in
     * order of departure; null when there is none that day.
     */
    static List<Leg> search(Network network, List<Run> runs, Place start, Place ziel, LocalDateTime time) {
        Map<String, LocalDateTime> arrival = new HashMap<>();
        Map<String, Leg> reachedBy = new HashMap<>();
        for (Place stop : network.places.values()) {
            if (stop.type == 4 && (stop == start || (start.type != 4 && start.distanceTo(stop) <= MAX_WALK))) {
                int walk = stop == start ? 0 : start.walkMinutes(stop);
                arrival.put(stop.id, time.plusMinutes(walk));
                reachedBy.put(stop.id, walk == 0 ? null : new Leg(start, stop, walk));
            }
        }
        if (start.type == 4) {
            walkOn(network, start.id, arrival, reachedBy);
        }
        List<Hop> hops = new ArrayList<>();
        for (Run run : runs) {
            for (int i = 0; i + 1 < run.stops.size(); i++) {
                if (!run.at(i).isBefore(time)) {
                    hops.add(new Hop(run, i));
                }
            }
        }
        hops.sort(Comparator.comparing(hop -> hop.run.at(hop.index)));
        Map<Run, Integer> boarded = new HashMap<>();
        LocalDateTime best = null;
        String bestStop = null;
        for (Hop hop : hops) {
            LocalDateTime departs = hop.run.at(hop.index);
            if (best != null && !departs.isBefore(best)) {
                break;
            }
            String from = hop.run.stopId(hop.index);
            LocalDateTime there = arrival.get(from);
            Leg before = reachedBy.get(from);
            boolean change = before != null && before.run != null;
            if (!boarded.containsKey(hop.run)
                    && (there == null || there.plusMinutes(change ? CHANGE_MINUTES : 0).isAfter(departs))) {
                continue;
            }
            boarded.putIfAbsent(hop.run, hop.index);
            String to = hop.run.stopId(hop.index + 1);
            LocalDateTime arrives = hop.run.at(hop.index + 1);
            if (arrival.get(to) == null || arrives.isBefore(arrival.get(to))) {
                arrival.put(to, arrives);
                reachedBy.put(to, new Leg(hop.run, boarded.get(hop.run), hop.index + 1));
                walkOn(network, to, arrival, reachedBy);
            }
            for (Place stop : network.places.values()) {
                LocalDateTime end = arrival.get(stop.id);
                if (end != null && stop.type == 4 && (stop == ziel || (ziel.type != 4 && stop.distanceTo(ziel) <= MAX_WALK))) {
                    end = end.plusMinutes(stop == ziel ? 0 : stop.walkMinutes(ziel));
                    if (best == null || end.isBefore(best)) {
                        best = end;
                        bestStop = stop.id;
                    }
                }
            }
        }
        if (bestStop == null) {
            return null;
        }
        List<Leg> journey = new ArrayList<>();
        if (network.places.get(bestStop) != ziel) {
            journey.add(new Leg(network.places.get(bestStop), ziel, network.places.get(bestStop).walkMinutes(ziel)));
        }
        for (Leg leg = reachedBy.get(bestStop); leg != null; ) {
            journey.add(0, leg);
            String from = leg.run != null ? leg.run.stopId(leg.from) : leg.walkFrom.id;
            leg = leg.walkFrom == start ? null : reachedBy.get(from);
        }
        return journey.stream().anyMatch(leg -> leg.run != null) ? journey : null;
    }

    /** One stop-to-stop hop of a run: from its stop `index` to the next. */
    static final class Hop {
        final Run run;
        final int index;

        Hop(Run run, int index) {
            this.run = run;
            this.index = index;
        }
    }

    /** The footpaths from a stop just reached. */
    static void walkOn(Network network, String stop, Map<String, LocalDateTime> arrival, Map<String, Leg> reachedBy) {
        for (Element path : network.footpaths) {
            String other = path.getAttribute("from").equals(stop) ? path.getAttribute("to")
                    : path.getAttribute("to").equals(stop) ? path.getAttribute("from") : null;
            int minutes = Integer.parseInt(path.getAttribute("minutes"));
            if (other != null && (arrival.get(other) == null || arrival.get(stop).plusMinutes(minutes).isBefore(arrival.get(other)))) {
                arrival.put(other, arrival.get(stop).plusMinutes(minutes));
                reachedBy.put(other, new Leg(network.places.get(stop), network.places.get(other), minutes));
            }
        }
    }

    /** Planned departure of the first ride, less the walk to it. */
    static LocalDateTime departure(List<Leg> journey) {
        int walk = 0;
        for (Leg leg : journey) {
            if (leg.run != null) {
                return leg.run.at(leg.from).minusMinutes(walk);
            }
            walk += leg.walkMinutes;
        }
        throw new IllegalArgumentException("journey without a ride");
    }

    /** Planned times at the start of each leg and at the end: a walk starts at once, a ride at its departure. */
    static LocalDateTime[] times(List<Leg> journey) {
        LocalDateTime[] times = new LocalDateTime[journey.size() + 1];
        times[0] = departure(journey);
        for (int i = 0; i < journey.size(); i++) {
            Leg leg = journey.get(i);
            if (leg.run != null) {
                times[i] = leg.run.at(leg.from);
            }
            times[i + 1] = leg.run != null ? leg.run.at(leg.to) : times[i].plusMinutes(leg.walkMinutes);
        }
        return times;
    }

    static LocalDateTime arrival(List<Leg> journey) {
        return times(journey)[journey.size()];
    }

    /** One verbindung: title, product parameters of its ticket, paging tokens and legs with their times. */
    static void connection(Call call, Network network, List<Leg> journey, String earlier, String later) {
        LocalDateTime[] times = times(journey);
        Leg firstRide = null;
        Leg lastRide = null;
        int rides = 0;
        Set<String> passed = new LinkedHashSet<>();
        for (Leg leg : journey) {
            if (leg.run != null) {
                firstRide = firstRide == null ? leg : firstRide;
                lastRide = leg;
                rides++;
                for (int stop = leg.from; stop <= leg.to; stop++) {
                    passed.add(network.places.get(leg.run.stopId(stop)).place);
                }
            }
        }
        LocalDateTime end = times[journey.size()];
        call.add("<verbindung>").element("title", times[0].format(TIME) + " – " + end.format(TIME)
                + (rides > 1 ? ", " + (rides - 1) + " Umst." : ""));
        Place from = network.places.get(firstRide.run.stopId(firstRide.from));
        Place to = network.places.get(lastRide.run.stopId(lastRide.to));
        List<Element> fares = network.fares(from.place, to.place, passed);
        if (!fares.isEmpty()) {
            call.add("<produktParameter>").element("gebietParamNr", fares.get(0).getAttribute("area"))
                    .element("timeParamNr", 1).add(point("start", from, "")).add(point("ziel", to, "")).add("</produktParameter>");
        }
        call.element("frueher", earlier).element("spaeter", later);
        for (int i = 0; i < journey.size(); i++) {
            Leg leg = journey.get(i);
            call.add("<teilstrecke>");
            if (leg.run == null) {
                call.add(point("start", leg.walkFrom, times(times[i], null)))
                        .add(point("ziel", leg.walkTo, times(times[i].plusMinutes(leg.walkMinutes), null)))
                        .add("<fahrzeug typeCode=\"-1\"><typeText>Fußweg</typeText><duration>" + leg.walkMinutes
                                + "</duration></fahrzeug>");
            } else {
                Run run = leg.run;
                call.add(stop(network, run, leg.from, "start")).add(stop(network, run, leg.to, "ziel"))
                        .add("<fahrzeug typeCode=\"" + Call.escape(run.line.getAttribute("type")) + "\">")
                        .element("typeText", run.line.getAttribute("name")).element("line", run.line.getAttribute("name"))
                        .element("direction", network.places.get(run.stopId(run.stops.size() - 1)).name)
                        .add("</fahrzeug>").element("echtzeit", run.delay != null)
                        .element("infoText", run.line.getAttribute("info")).add("<zwischenhalte>");
                for (int stop = leg.from + 1; stop < leg.to; stop++) {
                    call.add(stop(network, run, stop, "point"));
                }
                call.add("</zwischenhalte>");
            }
            call.add("</teilstrecke>");
        }
        call.add("</verbindung>");
    }

    /** A stop of a run with its platform, planned time and (with realtime) its expected time. */
    static String stop(Network network, Run run, int index, String tag) {
        return point(tag, network.places.get(run.stopId(index)), times(run.at(index), run.delay)
                + "<platform>" + Call.escape(run.stops.get(index).getAttribute("platform")) + "</platform>");
    }

    static String times(LocalDateTime planned, Integer delay) {
        return "<datumZeitSoll>" + planned.format(PROTOCOL) + "</datumZeitSoll>"
                + (delay == null ? "" : "<datumZeit>" + planned.plusMinutes(delay).format(PROTOCOL) + "</datumZeit>");
    }

    // ---------------- fare levels ----------------

    /**
     * {@code <psaRequest kvpId productVariant psaCount ...><from/><to/></psaRequest>}: the fare levels
     * between the two places (up to psaCount routes), each with the product parameters of its ticket. An
     * unknown place is refused.
     */
    static void fareLevels(Call call) {
        Element request = call.getRequestElement();
        Network network = network(call, "kvpId");
        if (network == null) {
            return;
        }
        String from = network.placeName(call.getDataText("from"));
        String to = network.placeName(call.getDataText("to"));
        if (from == null || to == null) {
            call.fail("2", "Unbekannter Ort: " + (from == null ? call.getDataText("from") : call.getDataText("to")));
            return;
        }
        List<String> areas = network.areaNames();
        List<Element> fares = network.fares(from, to, null);
        int count = Integer.parseInt(request.getAttribute("psaCount"));
        call.add("<auskunftResponse errorType=\"\">");
        for (Element fare : fares.subList(0, Math.min(count, fares.size()))) {
            int area = Integer.parseInt(fare.getAttribute("area"));
            String via = fare.getAttribute("via");
            call.add("<route>").element("title", from + " – " + to)
                    .element("detail", (area <= areas.size() ? areas.get(area - 1) : String.valueOf(area))
                            + (via.isEmpty() ? "" : " (über " + via + ")"))
                    .add("<produktParameter>").element("gebietParamNr", area).element("timeParamNr", 0)
                    .add(point("start", new Place("", 5, from, "", Double.NaN, Double.NaN), ""))
                    .add(point("ziel", new Place("", 5, to, "", Double.NaN, Double.NaN), ""))
                    .add("</produktParameter>").element("pv", request.getAttribute("productVariant"))
                    .element("vias", via).add("</route>");
        }
        call.add("</auskunftResponse>");
    }
}
