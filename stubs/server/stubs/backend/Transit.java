// Stand-in for the app's own server, which can't be had: stops, routes, trips, suggestions,
// booking, cancel, change of time, tracking (shared/api.md §3, §4, §5), plus the Google web-service
// paths (§13, computed from the seed's places) and the Trends analytics paths (§12).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static stubs.backend.BackendServer.AUTH;
import static stubs.backend.BackendServer.PUBLIC;
import static stubs.backend.BackendServer.Call;
import static stubs.backend.BackendServer.Fail;
import static stubs.backend.BackendServer.Reply;
import static stubs.backend.BackendServer.fail;
import static stubs.backend.BackendServer.log;
import static stubs.backend.BackendServer.num;
import static stubs.backend.BackendServer.obj;
import static stubs.backend.BackendServer.status;
import static stubs.backend.BackendServer.str;

final class Transit {

    private final BackendServer server;
    private final Store store;
    private final JsonObject seed;

    Transit(BackendServer server) {
        this.server = server;
        this.store = server.store;
        this.seed = store.seed;
    }

    void register() {
        server.on("GET", "/stop_points/pickups", PUBLIC, c -> stops(null));
        server.on("GET", "/stop_points/{id}/destinations", PUBLIC, c -> stops(c.v("id")));
        server.on("GET", "/stop_points/{id}/route_stop_points", PUBLIC, c -> {
            Store.Route r = store.routes.get(c.v("id"));
            if (r == null) {
                throw fail(404, "error", "No such route");
            }
            return stopList(r.stops);
        });
        server.on("GET", "/stop_points/transports_v2", PUBLIC, this::transportsV2);
        server.on("GET", "/stop_points/transports_v3", PUBLIC, c -> schedule(c.me, c.q("pickup_id"), c.q("destination_id"), null));
        server.on("GET", "/stop_points/shuffle", AUTH, c -> {
            Store.Order o = myOrder(c, c.q("order_id"));
            return schedule(c.me, c.q("start_location") != null ? c.q("start_location") : o.pickup().id,
                    c.q("end_location") != null ? c.q("end_location") : o.drop().id, o);
        });
        server.on("GET", "/stop_points/availability_suggestions", PUBLIC, this::suggestions);
        server.on("GET", "/customers/recent_trips_with_membership", AUTH, this::recentTrips);
        server.on("GET", "/customers/recent_trips", AUTH, this::recentTrips);
        server.on("POST", "/stop_points/demand_trip", AUTH, this::routeRequest);
        server.on("POST", "/stop_points/request_route", AUTH, this::routeRequest);
        server.on("GET", "/route_groups/get_routes", PUBLIC, c -> routes());
        server.on("GET", "/cab_trips/{id}/stop_points", PUBLIC, c -> stopList(trip(c.v("id")).route.stops));
        server.on("GET", "/cab_trips/{id}/passengers_v2", AUTH, this::passengers);

        server.on("POST", "/orders", AUTH, c -> book(c, null));
        server.on("POST", "/orders/{id}/shuffle", AUTH, c -> book(c, myOrder(c, c.v("id"))));
        server.on("GET", "/orders/validate", AUTH, this::validate);
        server.on("GET", "/orders/discounted_fare_breakup", AUTH, this::fareBreakup);
        server.on("PUT", "/orders/vehicle_arrival_time", AUTH, this::arrivalTime);
        server.on("GET", "/orders/{id}", AUTH, c -> order(myOrder(c, c.v("id"))));
        server.on("GET", "/customers/orders", AUTH, this::orders);
        server.on("PUT", "/customers/orders/{id}/cancel", AUTH, this::cancel);
        server.on("GET", "/customers/orders/{id}/cancel", AUTH, this::cancel);
        server.on("GET", "/customers/orders/{id}/cancelation_fee", AUTH, c -> obj("cancelation_fee", cancelFee(myOrder(c, c.v("id")))));
        server.on("PUT", "/customers/orders/{id}/not_boarded_reason", AUTH, c -> {
            myOrder(c, c.v("id")).notBoarded = c.body();
            return obj("status", "success");
        });
        server.on("GET", "/customers/orders/{id}/send_invoice", AUTH, this::invoice);
        server.on("POST", "/customers/share_journey", AUTH, this::shareJourney);
        server.on("POST", "/driver_ratings/save", AUTH, this::rateDriver);
        server.on("GET", "/tracking/{id}", AUTH, this::track);

        server.on("GET", "/maps/api/place/autocomplete/json", PUBLIC, this::autocomplete);
        server.on("GET", "/maps/api/place/details/json", PUBLIC, this::details);
        server.on("GET", "/maps/api/place/nearbysearch/json", PUBLIC, this::nearby);
        server.on("GET", "/maps/api/geocode/json", PUBLIC, this::geocode);
        server.on("GET", "/maps/api/directions/json", PUBLIC, this::directions);
        server.on("POST", "/api/v1/{event}", PUBLIC, this::trend);
        server.on("GET", "/assets/{name}", PUBLIC, this::asset);
    }

    // ---- stops and routes ----

    static JsonObject stop(Store.Place p) {
        return obj("id", p.id, "name", p.name, "code", p.code, "landmark", p.landmark, "latitude", p.lat,
                "longitude", p.lng, "address", p.address);
    }

    private static JsonArray stopList(List<Store.Place> places) {
        JsonArray a = new JsonArray();
        for (Store.Place p : places) {
            a.add(stop(p));
        }
        return a;
    }

    /** Pickups (stops with a later stop on some route), or the stops reachable from one pickup. */
    private JsonArray stops(String from) {
        Set<Store.Place> found = new LinkedHashSet<>();
        for (Store.Route r : store.routes.values()) {
            int start = from == null ? 0 : r.indexOf(from) + 1;
            if (from != null && start == 0) {
                continue;
            }
            found.addAll(from == null ? r.stops.subList(0, r.stops.size() - 1) : r.stops.subList(start, r.stops.size()));
        }
        if (from != null && !store.places.containsKey(from)) {
            throw fail(404, "error", "No such stop");
        }
        return stopList(new ArrayList<>(found));
    }

    private JsonArray routes() {
        JsonArray a = new JsonArray();
        for (Store.Route r : store.routes.values()) {
            List<String> ids = new ArrayList<>();
            for (Store.Place p : r.stops) {
                ids.add(p.id);
            }
            a.add(obj("id", r.id, "name", r.name, "code", r.code, "non_operation", r.departures.isEmpty(), "via", r.via,
                    "from", r.stops.get(0).name, "to", r.stops.get(r.stops.size() - 1).name, "deleted", false,
                    "display_on_app", true, "stop_point_ids", ids));
        }
        return a;
    }

    private Store.Trip trip(String id) {
        Store.Trip t = id == null || !id.matches("\\d+") ? null : store.trips.get(Long.parseLong(id));
        if (t == null) {
            throw fail(404, "error", "No such trip");
        }
        return t;
    }

    // ---- trips ----

    /** A trip seen from one pickup/drop pair. */
    private static final class Leg {
        final Store.Trip trip;
        final int from, to;

        Leg(Store.Trip trip, int from, int to) {
            this.trip = trip;
            this.from = from;
            this.to = to;
        }
    }

    private List<Leg> legs(String pickup, String drop, LocalDate date) {
        List<Leg> legs = new ArrayList<>();
        for (Store.Trip t : store.trips.values()) {
            int from = t.route.indexOf(pickup), to = t.route.indexOf(drop);
            if (t.date.equals(date) && from >= 0 && to > from) {
                legs.add(new Leg(t, from, to));
            }
        }
        legs.sort(Comparator.comparingLong(l -> l.trip.epochAt(l.from)));
        return legs;
    }

    private boolean departed(Leg l) {
        return store.nowSec() >= l.trip.epochAt(l.from);
    }

    /** The first trip from a pickup to a drop that has not left the pickup yet, today or tomorrow. */
    private Leg next(String pickup, String drop) {
        for (int d = 0; d <= 1; d++) {
            for (Leg l : legs(pickup, drop, store.today().plusDays(d))) {
                if (!departed(l)) {
                    return l;
                }
            }
        }
        return null;
    }

    JsonObject fareBreakup(double fare) {
        double base = Store.round2(fare / (1 + seed.get("tax_percent").getAsDouble() / 100));
        return obj("base_fare", base, "tax_amount", Store.round2(fare - base));
    }

    private JsonObject autobus(Leg l) {
        Store.Trip t = l.trip;
        Store.Route r = t.route;
        double fare = r.fare(l.from, l.to);
        int left = t.seatsLeft();
        String car = r.cab.get("car").getAsString();
        return obj("id", String.valueOf(t.id), "trip_name", r.name, "route_code", r.code, "cab_id", r.cabId(),
                "operating_date", t.date.toString(), "status", departed(l) ? "departed" : "scheduled", "trip_via", r.via,
                "company_name", r.cab.get("owner"), "display_category_name", car, "display_category_name_override", car,
                "display_category_name_overrided", car, "image_id", 1, "currency", store.currency, "price", fare,
                "displayed_price", fare, "fare_breakup", fareBreakup(fare),
                "departure_time_text", Store.clock(t.at(l.from)), "departure_time", t.at(l.from),
                "arrival_time_text", Store.clock(t.at(l.to)), "arrival_time", t.at(l.to),
                "available_seats", left, "maximum_seats", r.seats(),
                "seats_availablity", left == 0 ? "sold out" : left <= 5 ? "filling fast" : "available",
                "rac_available_seats", left > 0 ? 0 : t.racLeft(), "rac_taken_seats", t.waitList.size(), "alter_pickup_time_seconds", 0,
                "journey_time", t.at(l.to) - t.at(l.from));
    }

    private JsonArray autobuses(List<Leg> legs) {
        JsonArray a = new JsonArray();
        for (Leg l : legs) {
            a.add(autobus(l));
        }
        return a;
    }

    JsonElement pack(Store.Customer c) {
        Store.ValuePack p = c == null ? null : store.activePack(c);
        return p == null ? null : server.money.valuePack(p);
    }

    private Object transportsV2(Call c) {
        String pickup = c.q("pickup_id"), drop = c.q("destination_id");
        if (c.qb("cab_trips_present")) {
            Leg l = next(pickup, drop);
            if (l == null) {
                return obj("cab_trips_present", false, "server_time", store.secOfDay(), "trip_present_today", false);
            }
            return obj("cab_trips_present", true, "departure_time", l.trip.at(l.from), "server_time", store.secOfDay(),
                    "operating_date", l.trip.date.toString(), "price", (int) l.trip.route.fare(l.from, l.to),
                    "travelling_time", l.trip.at(l.to) - l.trip.at(l.from), "trip_present_today", l.trip.date.equals(store.today()));
        }
        LocalDate date = c.qb("tomorrow") ? store.today().plusDays(1)
                : c.q("date") != null ? LocalDate.parse(c.q("date")) : store.today();
        List<Leg> all = legs(pickup, drop, date);
        if (all.isEmpty()) {
            return votes(c.me, pickup, drop);
        }
        List<Leg> shown = new ArrayList<>();
        for (Leg l : all) {
            if (c.qb("all") || !departed(l)) {
                shown.add(l);
            }
        }
        JsonElement pack = pack(c.me);
        return obj("trips", autobuses(shown), "membership", pack == null ? new JsonObject() : pack, "departed", shown.isEmpty());
    }

    /**
     * transports_v3, and the change-of-time list (previous != null): the other trips of the booked
     * trip's day, the booked trip left out; "shuffle" tells whether there is one to change to.
     */
    private JsonObject schedule(Store.Customer c, String pickup, String drop, Store.Order previous) {
        List<Leg> today = new ArrayList<>(), departedToday = new ArrayList<>(), tomorrow = new ArrayList<>();
        List<Leg> all = legs(pickup, drop, store.today());
        for (Leg l : all) {
            if (previous == null || (l.trip != previous.trip && l.trip.date.equals(previous.trip.date))) {
                (departed(l) ? departedToday : today).add(l);
            }
        }
        for (Leg l : legs(pickup, drop, store.today().plusDays(1))) {
            if (previous == null || (l.trip != previous.trip && l.trip.date.equals(previous.trip.date))) {
                tomorrow.add(l);
            }
        }
        JsonObject s = obj("trips", obj("today", autobuses(today), "tomorrow", autobuses(tomorrow),
                        "departed", autobuses(departedToday), "schedule", autobuses(all),
                        "next_working_day", store.today().plusDays(1).toString()),
                "membership", pack(c), "shuffle", previous != null && !(today.isEmpty() && tomorrow.isEmpty()), "shuffle_fee", seed.get("shuffle_fee"),
                "show_drop_time", true, "last_order_amount", previous == null ? 0 : previous.charged,
                "show_old_trip_screen_layout", false);
        if (all.isEmpty() && tomorrow.isEmpty()) {
            s.addProperty("error", "No bus runs between these stops yet");
        }
        return s;
    }

    // ---- suggestions ----

    private JsonObject itinerary(Store.Route r, int from, int to, Leg l, double walkFrom, double walkTo) {
        Store.Place p = r.stops.get(from), d = r.stops.get(to);
        double fare = r.fare(from, to);
        double walk = store.speed("walking_speed_kmph");
        JsonObject i = obj("route_id", r.id, "travel_distance", Math.round(r.meters[to] - r.meters[from]),
                "travel_time", r.offsets[to] - r.offsets[from],
                "pickup_point_id", p.id, "pickup_point_lat_long", java.util.Arrays.asList(p.lat, p.lng),
                "pickup_point_name", p.name, "pickup_point_code", p.code, "pickup_point_landmark", p.landmark,
                "destination_point_id", d.id, "destination_lat_long", java.util.Arrays.asList(d.lat, d.lng),
                "destination_point_name", d.name, "destination_point_code", d.code, "destination_point_landmark", d.landmark,
                "pickup_stop_walk_time", Math.round(walkFrom / walk), "drop_stop_walk_time", Math.round(walkTo / walk),
                "price", fare, "displayed_price", fare, "fare_breakup", fareBreakup(fare));
        if (l != null) {
            i.add("trip", autobus(l));
            i.addProperty("cab_trip_id", String.valueOf(l.trip.id));
            i.addProperty("eta", l.trip.epochAt(l.from));
            i.addProperty("eta_text", Store.clock(l.trip.at(l.from)) + (l.trip.date.equals(store.today()) ? "" : " tomorrow"));
            i.addProperty("available_seats", l.trip.seatsLeft());
        }
        return i;
    }

    private Object suggestions(Call c) {
        double plat = c.qd("pickup_latitude"), plng = c.qd("pickup_longitude");
        double dlat = c.qd("drop_latitude"), dlng = c.qd("drop_longitude");
        double maxWalk = seed.get("max_walk_meters").getAsDouble();
        List<Object[]> upcoming = new ArrayList<>();
        JsonArray noTrips = new JsonArray();
        for (Store.Route r : store.routes.values()) {
            int bestFrom = -1, bestTo = -1;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < r.stops.size(); i++) {
                for (int j = i + 1; j < r.stops.size(); j++) {
                    double a = r.stops.get(i).distanceTo(plat, plng), b = r.stops.get(j).distanceTo(dlat, dlng);
                    if (a <= maxWalk && b <= maxWalk && a + b < best) {
                        best = a + b;
                        bestFrom = i;
                        bestTo = j;
                    }
                }
            }
            if (bestFrom < 0) {
                continue;
            }
            Leg l = nextOnRoute(r, bestFrom, bestTo);
            JsonObject it = itinerary(r, bestFrom, bestTo, l, r.stops.get(bestFrom).distanceTo(plat, plng),
                    r.stops.get(bestTo).distanceTo(dlat, dlng));
            if (l == null) {
                noTrips.add(it);
            } else {
                upcoming.add(new Object[]{l.trip.epochAt(l.from) + Math.round(best / store.speed("walking_speed_kmph")), it});
            }
        }
        upcoming.sort(Comparator.comparingLong(o -> (Long) o[0]));
        JsonArray up = new JsonArray();
        int limit = c.q("no_of_items") == null ? Integer.MAX_VALUE : Math.max(1, Integer.parseInt(c.q("no_of_items")));
        for (Object[] o : upcoming) {
            if (up.size() < limit) {
                up.add((JsonObject) o[1]);
            }
        }
        return obj("upcoming", up, "completed", new JsonArray(), "no_trips", noTrips, "membership", pack(c.me));
    }

    private Leg nextOnRoute(Store.Route r, int from, int to) {
        for (int d = 0; d <= 1; d++) {
            for (Leg l : legs(r.stops.get(from).id, r.stops.get(to).id, store.today().plusDays(d))) {
                if (l.trip.route == r && l.from == from && !departed(l)) {
                    return l;
                }
            }
        }
        return null;
    }

    /** The customer's past pickup/drop pairs, newest first, each with its next trip. */
    private Object recentTrips(Call c) {
        JsonArray upcoming = new JsonArray(), completed = new JsonArray(), noTrips = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        List<Store.Order> mine = mine(c.me);
        for (Store.Order o : mine) {
            if (!seen.add(o.trip.route.id + "/" + o.from + "/" + o.to)) {
                continue;
            }
            Leg l = nextOnRoute(o.trip.route, o.from, o.to);
            JsonObject it = itinerary(o.trip.route, o.from, o.to, l, 0, 0);
            (l == null ? noTrips : upcoming).add(it);
            if ("finished".equals(o.currentStatus())) {
                completed.add(itinerary(o.trip.route, o.from, o.to, new Leg(o.trip, o.from, o.to), 0, 0));
            }
        }
        return obj("upcoming", upcoming, "completed", completed, "no_trips", noTrips, "membership", pack(c.me));
    }

    /**
     * A pair on a route that runs no bus yet: the votes (route requests between stops of the
     * route, in its direction) against the seed's votes_to_unlock; none such: an empty list.
     */
    private JsonArray votes(Store.Customer me, String pickup, String drop) {
        JsonArray a = new JsonArray();
        for (Store.Route r : store.routes.values()) {
            if (!r.departures.isEmpty() || r.indexOf(pickup) < 0 || r.indexOf(drop) <= r.indexOf(pickup)) {
                continue;
            }
            int total = 0;
            boolean voted = false;
            for (JsonObject q : store.routeRequests) {
                int from = r.indexOf(str(q, "pickup_id")), to = r.indexOf(str(q, "destination_id"));
                if ("request_route".equals(str(q, "kind")) && from >= 0 && to > from) {
                    total++;
                    voted |= me != null && String.valueOf(me.id).equals(str(q, "customer_id"));
                }
            }
            a.add(obj("route_trip_id", r.id, "route_trip_name", r.name, "pickup", stop(store.places.get(pickup)),
                    "destination", stop(store.places.get(drop)), "total_vote", total,
                    "number_unlock", r.votesToUnlock, "voted", voted));
            break;
        }
        return a;
    }

    private Object routeRequest(Call c) {
        JsonObject b = c.body();
        String pickup = str(b, "pickup_id") != null ? str(b, "pickup_id") : str(b, "pickup_stop_id");
        String drop = str(b, "destination_id") != null ? str(b, "destination_id") : str(b, "drop_stop_id");
        if ((pickup == null && str(b, "pickup_latitude") == null) || (drop == null && str(b, "destination_latitude") == null)) {
            throw fail(422, "error", "pickup and destination are required");
        }
        String key = c.me.id + ":" + pickup + ":" + drop + ":" + str(b, "pickup_latitude") + ":" + str(b, "destination_latitude")
                + ":" + str(b, "request_time") + ":" + str(b, "forward_time") + ":" + str(b, "cab_trip_id");
        for (JsonObject r : store.routeRequests) {
            if (r.get("key").getAsString().equals(key)) {
                throw fail(422, "error", "You have already sent this request");
            }
        }
        b.addProperty("key", key);
        b.addProperty("kind", c.path.substring(c.path.lastIndexOf('/') + 1));
        b.addProperty("customer_id", String.valueOf(c.me.id));
        b.addProperty("created_at", store.nowSec());
        store.routeRequests.add(b);
        log("route request " + store.routeRequests.size() + " from customer " + c.me.id + ": " + b);
        return obj("success", "true");
    }

    private Object passengers(Call c) {
        Store.Trip t = trip(c.v("id"));
        JsonArray list = new JsonArray();
        for (Store.Order o : store.orders.values()) {
            if (o.trip == t && !"canceled".equals(o.status)) {
                list.add(obj("name", o.customer.get("name"), "id", String.valueOf(o.customer.id), "pickup_name", o.pickup().name));
            }
        }
        JsonObject cab = t.route.cab;
        return obj("trip_start", t.route.stops.get(0).name, "trip_end", t.route.stops.get(t.route.stops.size() - 1).name,
                "trip_start_time", Store.clock(t.start), "operating_date", t.date.toString(),
                "driver", obj("name", cab.get("driver"), "vehichle_number", cab.get("registration_number"), "owner", cab.get("owner"),
                        "permit_holder_name", cab.get("owner"), "permit_no", cab.get("permit_no"), "city", seed.get("city"),
                        "total_seats", cab.get("seats")),
                "customer_list", list);
    }

    // ---- orders ----

    private Store.Order myOrder(Call c, String id) {
        Store.Order o = id == null || !id.matches("\\d+") ? null : store.orders.get(Long.parseLong(id));
        if (o == null || o.customer != c.me) {
            throw fail(404, "error", "No such order");
        }
        return o;
    }

    private List<Store.Order> mine(Store.Customer c) {
        List<Store.Order> list = new ArrayList<>();
        for (Store.Order o : store.orders.values()) {
            if (o.customer == c) {
                list.add(o);
            }
        }
        Collections.reverse(list);
        return list;
    }

    private static JsonObject location(Store.Place p) {
        return obj("stop_point_id", p.id, "address", p.name, "latitude", p.lat, "longitude", p.lng, "code", p.code,
                "landmark", p.landmark);
    }

    JsonObject order(Store.Order o) {
        Store.Trip t = o.trip;
        JsonObject cab = t.route.cab;
        String car = cab.get("car").getAsString();
        double[] at = position(t);
        JsonObject j = obj("id", o.id, "order_type", "p2p", "status", o.currentStatus(), "created_at", o.createdAt,
                "phone", o.customer.get("phone"), "seat_number", String.valueOf(o.seat), "cab_trip_id", String.valueOf(t.id),
                "track_id", o.trackId, "requested_pickup_time", t.epochAt(o.from), "final_price", (int) Math.round(o.charged),
                "amount_charged", o.charged, "act_base_fare", o.fare, "estimated_duration", t.at(o.to) - t.at(o.from),
                "estimated_distance", Math.round(t.route.meters[o.to] - t.route.meters[o.from]),
                "city", seed.get("city"), "country", seed.get("country"), "currency", store.currency,
                "start_location", location(o.pickup()), "end_location", location(o.drop()),
                "cab_trip", obj("status", t.status(), "call_driver_allowed", true),
                "cab", obj("id", cab.get("id"), "name", cab.get("driver"), "phone", cab.get("phone"), "cab_type", "bus",
                        "car", car, "registration_number", cab.get("registration_number"), "sms_based", 0, "inactive", 0,
                        "cab_category_type", obj("display_category_name", car, "start_day_hr", 6, "start_night_hr", 22,
                                "country_phone_code", "+91", "currency", store.currency, "image_id", 1),
                        "company_name", cab.get("owner"),
                        "location", obj("latitude", Math.round(at[0] * 1e6), "longitude", Math.round(at[1] * 1e6)),
                        "use_pubnub_tracking", false, "other_tracking_url", server.url() + "tracking/" + o.id));
        if (o.cancelReason != null) {
            j.addProperty("cancel_reason", o.cancelReason);
        }
        if (o.seat == 0 && !"canceled".equals(o.status)) {
            j.addProperty("rac_count", o.racNumber());
            j.addProperty("wait_till_time", o.waitTill);
        }
        return j;
    }

    private Object book(Call c, Store.Order previous) {
        JsonObject b = c.body();
        JsonObject o = b.has("order") && b.get("order").isJsonObject() ? b.getAsJsonObject("order") : b;
        String tripId = str(o, "cab_trip_id");
        Store.Trip t = tripId == null || !tripId.matches("\\d+") ? null : store.trips.get(Long.parseLong(tripId));
        if (t == null) {
            throw new Fail(422, obj("cab_trip", Collections.singletonList("is not available")));
        }
        int from = t.route.indexOf(stopId(o, "start_location")), to = t.route.indexOf(stopId(o, "end_location"));
        if (from < 0 || to <= from) {
            throw fail(422, "error", "This bus does not run between the chosen stops");
        }
        if (store.nowSec() >= t.epochAt(from)) {
            throw new Fail(422, obj("booking_time", Collections.singletonList("This bus has already left your stop")));
        }
        // A full bus takes a wait-list (RAC) request while wait-list places remain, until the customer's wait time.
        long waitTill = t.seatsLeft() > 0 ? 0 : (long) num(o, "wait_till_time", 0);
        if (t.seatsLeft() <= 0 && (!o.has("is_rac_request") || !o.get("is_rac_request").getAsBoolean() || t.racLeft() <= 0 || waitTill <= 0)) {
            throw new Fail(422, obj("cab_trip", Collections.singletonList("is full")));
        }
        double fare = t.route.fare(from, to);
        boolean useVp = b.has("use_select_vp") && b.get("use_select_vp").getAsBoolean();
        Store.ValuePack pack = useVp ? store.activePack(c.me) : null;
        double charged = pack == null ? fare : Math.round(fare * (1 - pack.discount() / 100));
        double fee = previous == null ? 0 : seed.get("shuffle_fee").getAsDouble();
        double available = store.totalBalance(c.me) + (previous == null ? 0 : previous.charged);
        if (charged + fee > available) {
            throw new Fail(422, obj("customer", Collections.singletonList(Money.INSUFFICIENT)));
        }
        if (previous != null) {
            // The order itself moves: its seat and payment are given back, then taken on the new trip.
            previous.leave();
            store.refund(c.me, previous.paid, "Refund for order " + previous.id + " before its change of time");
            if (previous.pack != null) {
                previous.pack.usedRides--;
            }
        }
        String what = t.route.code + " " + t.route.stops.get(from).name + " to " + t.route.stops.get(to).name + " on "
                + t.date + " " + Store.clock(t.at(from));
        List<Object[]> paid = store.debit(c.me, charged + fee, "Ride " + what + (fee > 0 ? " (incl. change fee)" : ""));
        if (pack != null) {
            pack.usedRides++;
        }
        if (previous != null) {
            previous.place(t, from, to, fare, charged + fee, paid, pack, waitTill);
            server.accounts.notify(c.me, "Booking changed", "Order " + previous.id + " is now on " + what + ".");
            return Reply.json(200, order(previous));
        }
        Store.Order order = store.new Order(c.me, t, from, to, fare, charged + fee, paid, pack, waitTill);
        store.orders.put(order.id, order);
        server.accounts.firstRide(c.me);
        server.accounts.notify(c.me, "Booking confirmed", (waitTill > 0 ? "RAC " + order.racNumber() : "Seat " + order.seat)
                + " on " + what + ".");
        return Reply.json(201, order(order));
    }

    private static String stopId(JsonObject order, String key) {
        for (String k : new String[]{key + "_attributes", key}) {
            if (order.has(k) && order.get(k).isJsonObject()) {
                JsonObject s = order.getAsJsonObject(k);
                return str(s, "stop_point_id") != null ? str(s, "stop_point_id") : str(s, "id");
            }
        }
        return null;
    }

    private void cancel(Store.Order o, String reason) {
        o.status = "canceled";
        o.cancelReason = reason;
        o.leave();
        store.refund(o.customer, o.paid, "Refund for cancelled order " + o.id);
        if (o.pack != null) {
            o.pack.usedRides--;
        }
        server.accounts.notify(o.customer, "Booking cancelled", "Order " + o.id + " was cancelled and "
                + Store.amount(o.charged) + " " + store.currency + " went back to your wallet.");
    }

    /** Answers exactly 200 when the booking was cancelled (the app checks for 200 alone). */
    private Object cancel(Call c) {
        Store.Order o = myOrder(c, c.v("id"));
        if ("canceled".equals(o.status)) {
            throw fail(422, "message", "This booking is already cancelled");
        }
        if (store.nowSec() >= o.trip.epochAt(o.from)) {
            throw fail(422, "message", "The bus has already left your stop");
        }
        double fee = cancelFee(o);
        cancel(o, str(c.body(), "cancel_reason") != null ? str(c.body(), "cancel_reason") : "Cancelled by customer");
        if (fee > 0) {
            store.debit(o.customer, fee, "Cancellation fee for order " + o.id);
        }
        return order(o);
    }

    /** The fee for cancelling now: cancel_fee_percent of the amount charged, inside cancel_fee_window_minutes before the pickup. */
    private double cancelFee(Store.Order o) {
        long left = o.trip.epochAt(o.from) - store.nowSec();
        return left < seed.get("cancel_fee_window_minutes").getAsLong() * 60
                ? Math.round(o.charged * seed.get("cancel_fee_percent").getAsDouble() / 100) : 0;
    }

    private Object orders(Call c) {
        List<Store.Order> mine = mine(c.me);
        int per = c.q("per") == null ? mine.size() : Integer.parseInt(c.q("per"));
        int page = c.q("page") == null ? 1 : Integer.parseInt(c.q("page"));
        JsonArray a = new JsonArray();
        for (int i = (page - 1) * per; i >= 0 && i < Math.min(page * per, mine.size()); i++) {
            a.add(order(mine.get(i)));
        }
        return a;
    }

    private Object validate(Call c) {
        Store.Trip t = c.q("cab_trip_id") == null || !c.q("cab_trip_id").matches("\\d+") ? null
                : store.trips.get(Long.parseLong(c.q("cab_trip_id")));
        if (t == null) {
            return obj("valid", false, "error", "This trip is not available", "properties", new JsonObject());
        }
        long pickupTime = c.q("pickup_time") == null ? t.start : Long.parseLong(c.q("pickup_time"));
        int from = 0;
        for (int i = 0; i < t.route.stops.size() - 1; i++) {
            if (t.at(i) == pickupTime) {
                from = i;
            }
        }
        Store.ValuePack pack = c.qb("use_select_vp") ? store.activePack(c.me) : null;
        double minimum = t.route.fare(from, from + 1);
        if (pack != null) {
            minimum = Math.round(minimum * (1 - pack.discount() / 100));
        }
        String error = store.nowSec() >= t.epochAt(from) ? "This bus has already left your stop"
                : t.seatsLeft() <= 0 && t.racLeft() <= 0 ? "This bus is full"
                : store.totalBalance(c.me) < minimum ? "A " + Money.MIN_BALANCE + " of " + Store.amount(minimum) + " " + store.currency
                + " is needed to book this trip"
                : null;
        return obj("valid", error == null, "error", error, "properties", obj("minimum", minimum));
    }

    private Object fareBreakup(Call c) {
        Store.Trip t = trip(c.q("cab_trip_id"));
        int from = t.route.indexOf(c.q("pickup_point_id")), to = t.route.indexOf(c.q("drop_point_id"));
        if (from < 0 || to <= from) {
            throw fail(422, "error", "This bus does not run between the chosen stops");
        }
        double taxPercent = seed.get("tax_percent").getAsDouble();
        double fare = t.route.fare(from, to);
        JsonObject split = fareBreakup(fare);
        boolean shuffle = c.qb("shuffle");
        double fee = shuffle ? seed.get("shuffle_fee").getAsDouble() : 0;
        long previousId = c.q("previous_order_id") == null ? 0 : Long.parseLong(c.q("previous_order_id"));
        double previousTotal = previousId > 0 ? myOrder(c, String.valueOf(previousId)).charged : 0;
        JsonObject taxes = obj("cgst", taxPercent / 2, "sgst", taxPercent / 2, "igst", 0);
        double payable = Math.max(0, fare + fee - previousTotal);
        JsonObject r = obj("base_fare", split.get("base_fare"), "discount_amount", 0, "discount_percent", 0,
                "sub_total", split.get("base_fare"), "tax_amount", split.get("tax_amount"), "tax_percentage", taxPercent,
                "total", fare, "final_payable", payable, "shuffle_charge", fee,
                "previous_order", previousId > 0 ? obj("total", previousTotal) : null, "previousOrderTotal", previousTotal,
                "change_payment_mode", false, "tax_percentage_breakup", taxes,
                "user_select_no_vp", payment(c.me, payable, split.get("tax_amount").getAsDouble(), taxes));
        Store.ValuePack pack = store.activePack(c.me);
        r.addProperty("auto_select_vp", pack != null);
        if (pack != null) {
            double discounted = Math.round(fare * (1 - pack.discount() / 100));
            double vpPayable = Math.max(0, discounted + fee - previousTotal);
            JsonObject vp = payment(c.me, vpPayable, fareBreakup(discounted).get("tax_amount").getAsDouble(), taxes);
            JsonObject plan = pack.plan;
            vp.addProperty("name", plan.get("name").getAsString());
            vp.addProperty("type", plan.get("discount_plan_type").getAsString());
            vp.addProperty("discount", plan.get("discount").getAsInt() + "%");
            vp.addProperty("rides_left", pack.ridesLeft());
            vp.addProperty("validity", pack.to.toString());
            vp.addProperty("total_fare", fare);
            vp.addProperty("discounted_fare", discounted);
            vp.addProperty("discount_amount", fare - discounted);
            vp.addProperty("payable_amount", vpPayable);
            r.add("user_select_vp", vp);
        }
        return r;
    }

    /** How a payable amount would be split between credits and real money, and what is missing. */
    private JsonObject payment(Store.Customer c, double payable, double tax, JsonObject taxes) {
        double credits = Math.min(store.virtualBalance(c), payable);
        double real = Math.min(c.realMoney, payable - credits);
        double missing = Store.round2(payable - credits - real);
        return obj("credits", Store.round2(credits), "real_money", Store.round2(real), "insufficient", missing,
                "note", missing > 0 ? "Add " + Store.amount(missing) + " " + store.currency + " to your wallet to book" : "Paid from your wallet",
                "tax_amount", tax, "tax_breakup", taxes);
    }

    private Object invoice(Call c) {
        Store.Order o = myOrder(c, c.v("id"));
        String email = c.me.get("email");
        if (email == null) {
            throw fail(422, "message", "Add an e-mail address to your profile to get invoices");
        }
        log("invoice for order " + o.id + " sent to " + email);
        return obj("message", Money.INVOICE_SENT);
    }

    private Object shareJourney(Call c) {
        Store.Order o = myOrder(c, str(c.body(), "order_id"));
        JsonElement phones = c.body().get("phone_numbers");
        if (phones == null || !phones.isJsonArray() || phones.getAsJsonArray().size() == 0) {
            throw fail(422, "error", "phone_numbers are required");
        }
        log("trip " + o.trackId + " shared with " + phones);
        return status("success", "Trip shared with " + phones.getAsJsonArray().size() + " contacts");
    }

    private Object rateDriver(Call c) {
        JsonObject b = c.body();
        Store.Order o = myOrder(c, str(b, "order_id"));
        double rating = num(b, "rating", -1);
        if (rating < 1 || rating > 5) {
            throw fail(422, "error", "rating must be between 1 and 5");
        }
        JsonObject saved = b.deepCopy();
        saved.addProperty("cab_id", o.trip.route.cab.get("id").getAsString());
        // The app asks for a store rating after a good ride until the customer has rated or refused.
        JsonElement choice = c.me.device.get("playstore_rating");
        String answered = choice != null && choice.isJsonObject() ? str(choice.getAsJsonObject(), "rating") : null;
        saved.addProperty("show_rating_popup", rating >= 4 && !"rated".equals(answered) && !"refuse".equals(answered));
        c.me.ratings.add(saved);
        return saved;
    }

    // ---- tracking ----

    /** The bus position now: lat, lng, bearing, speed (km/h), index of the last stop reached (-1 before the start), next stop. */
    private double[] position(Store.Trip t) {
        Store.Route r = t.route;
        long el = store.nowSec() - t.epochAt(0);
        int dwell = seed.get("stop_dwell_seconds").getAsInt();
        int last = r.stops.size() - 1;
        if (el < 0) {
            Store.Place p = r.stops.get(0);
            return new double[]{p.lat, p.lng, bearingOf(r, 0), 0, -1, 0};
        }
        for (int i = 0; i < last; i++) {
            long arrive = r.offsets[i + 1] - dwell;
            if (el < arrive) {
                Store.Place a = r.stops.get(i), b = r.stops.get(i + 1);
                double f = (el - r.offsets[i]) / (double) (arrive - r.offsets[i]);
                return new double[]{a.lat + (b.lat - a.lat) * f, a.lng + (b.lng - a.lng) * f, bearingOf(r, i),
                        seed.get("bus_speed_kmph").getAsDouble(), i, i + 1};
            } else if (el < r.offsets[i + 1]) {
                Store.Place b = r.stops.get(i + 1);
                return new double[]{b.lat, b.lng, bearingOf(r, i), 0, i + 1, Math.min(i + 2, last)};
            }
        }
        Store.Place p = r.stops.get(last);
        return new double[]{p.lat, p.lng, bearingOf(r, last - 1), 0, last, last};
    }

    private static double bearingOf(Store.Route r, int i) {
        Store.Place a = r.stops.get(i), b = r.stops.get(Math.min(i + 1, r.stops.size() - 1));
        return Store.bearing(a.lat, a.lng, b.lat, b.lng);
    }

    private Object track(Call c) {
        Store.Order o = myOrder(c, c.v("id"));
        Store.Trip t = o.trip;
        double[] at = position(t);
        int prev = (int) at[4], next = (int) at[5];
        int target = prev < o.from ? o.from : o.to;
        int dwell = seed.get("stop_dwell_seconds").getAsInt();
        long arrival = t.epochAt(0) + t.route.offsets[target] - (target > 0 ? dwell : 0);
        JsonArray a = new JsonArray();
        a.add(obj("latitude", Math.round(at[0] * 1e6), "longitude", Math.round(at[1] * 1e6),
                "eta", Math.max(0, arrival - store.nowSec()), "speed", (int) at[3], "bearing", Math.round(at[2]),
                "next_stop_point_id", t.route.stops.get(next).id, "next_stop_point_name", t.route.stops.get(next).name,
                "previous_stop_point_id", prev < 0 ? null : t.route.stops.get(prev).id,
                "previous_stop_point_name", prev < 0 ? null : t.route.stops.get(prev).name,
                "next_stop_point_id_for_eta", t.route.stops.get(target).id, "trip_id", String.valueOf(t.id),
                "time_epoch", store.nowMillis(), "is_deviated", false));
        return a;
    }

    private Object arrivalTime(Call c) {
        JsonObject b = c.body();
        Store.Order o = myOrder(c, str(b, "order_id") != null ? str(b, "order_id") : str(b, "id"));
        int dwell = seed.get("stop_dwell_seconds").getAsInt();
        long at = o.trip.epochAt(o.from) - (o.from > 0 ? dwell : 0);
        return obj("arrival_time", Store.clock(o.trip.at(o.from) - (o.from > 0 ? dwell : 0)), "vehicle_arrival_time", at,
                "rescheduled_pickup_time", o.trip.epochAt(o.from));
    }

    // ---- Google web services, from the seed's places ----

    private JsonObject geometry(Store.Place p) {
        return obj("location", obj("lat", p.lat, "lng", p.lng));
    }

    private Store.Place placeById(String id) {
        return id == null ? null : store.places.get(id);
    }

    private List<Store.Place> search(String input) {
        String[] words = input.toLowerCase().split("[\\s,]+");
        List<Store.Place> hits = new ArrayList<>();
        for (Store.Place p : store.places.values()) {
            String text = (p.name + " " + p.address + " " + (p.code == null ? "" : p.code)).toLowerCase();
            boolean all = true;
            for (String w : words) {
                all &= w.isEmpty() || text.contains(w);
            }
            if (all) {
                hits.add(p);
            }
        }
        return hits;
    }

    private void byDistance(List<Store.Place> hits, String location) {
        if (location != null && location.contains(",")) {
            double lat = Double.parseDouble(location.split(",")[0]), lng = Double.parseDouble(location.split(",")[1]);
            hits.sort(Comparator.comparingDouble(p -> p.distanceTo(lat, lng)));
        }
    }

    private Object autocomplete(Call c) {
        List<Store.Place> hits = search(c.q("input") == null ? "" : c.q("input"));
        byDistance(hits, c.q("location"));
        JsonArray predictions = new JsonArray();
        for (Store.Place p : hits) {
            predictions.add(obj("description", p.name + ", " + p.address, "place_id", p.id, "reference", p.id,
                    "structured_formatting", obj("main_text", p.name, "secondary_text", p.address)));
        }
        return obj("status", hits.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", predictions);
    }

    private Object details(Call c) {
        Store.Place p = placeById(c.q("placeid") != null ? c.q("placeid") : c.q("reference"));
        if (p == null) {
            return obj("status", "NOT_FOUND");
        }
        return obj("status", "OK", "result", obj("place_id", p.id, "name", p.name, "formatted_address", p.address,
                "vicinity", p.address, "geometry", geometry(p)));
    }

    private Object nearby(Call c) {
        List<Store.Place> hits = search(c.q("name") == null ? "" : c.q("name"));
        String location = c.q("location");
        if (location == null) {
            throw fail(400, "status", "INVALID_REQUEST");
        }
        double lat = Double.parseDouble(location.split(",")[0]), lng = Double.parseDouble(location.split(",")[1]);
        double radius = c.q("radius") == null ? 50000 : Double.parseDouble(c.q("radius"));
        hits.removeIf(p -> p.distanceTo(lat, lng) > radius);
        byDistance(hits, location);
        JsonArray results = new JsonArray();
        for (Store.Place p : hits) {
            results.add(obj("place_id", p.id, "name", p.name, "vicinity", p.address, "geometry", geometry(p)));
        }
        return obj("status", hits.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
    }

    private Object geocode(Call c) {
        List<Store.Place> hits = new ArrayList<>();
        if (c.q("latlng") != null) {
            String[] ll = c.q("latlng").split(",");
            Store.Place p = store.nearestPlace(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), false);
            if (p.distanceTo(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])) <= 5000) {
                hits.add(p);
            }
        } else if (c.q("address") != null) {
            hits = search(c.q("address"));
        } else if (c.q("place_id") != null && placeById(c.q("place_id")) != null) {
            hits.add(placeById(c.q("place_id")));
        }
        JsonArray results = new JsonArray();
        for (Store.Place p : hits) {
            results.add(obj("place_id", p.id, "formatted_address", p.address, "geometry", geometry(p)));
        }
        return obj("status", hits.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
    }

    private double[] point(String text) {
        if (text == null) {
            throw fail(400, "status", "INVALID_REQUEST");
        }
        text = text.replace("via:", "").trim();
        if (text.matches("-?[\\d.]+\\s*,\\s*-?[\\d.]+")) {
            String[] ll = text.split(",");
            return new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
        }
        Store.Place p = text.startsWith("place_id:") ? placeById(text.substring(9)) : null;
        if (p == null) {
            List<Store.Place> hits = search(text);
            p = hits.isEmpty() ? null : hits.get(0);
        }
        if (p == null) {
            throw new Fail(200, obj("status", "NOT_FOUND", "routes", new JsonArray()));
        }
        return new double[]{p.lat, p.lng};
    }

    /** Straight legs between origin, waypoints and destination, at the seed's driving or walking speed. */
    private Object directions(Call c) {
        List<double[]> points = new ArrayList<>();
        points.add(point(c.q("origin")));
        if (c.q("waypoints") != null) {
            for (String w : c.q("waypoints").split("\\|")) {
                if (!w.startsWith("optimize:")) {
                    points.add(point(w));
                }
            }
        }
        points.add(point(c.q("destination")));
        double speed = store.speed("walking".equals(c.q("mode")) ? "walking_speed_kmph" : "driving_speed_kmph");
        JsonArray legs = new JsonArray();
        List<double[]> all = new ArrayList<>();
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] a = points.get(i), b = points.get(i + 1);
            long meters = Math.round(Store.meters(a[0], a[1], b[0], b[1]));
            long seconds = Math.round(meters / speed);
            JsonObject distance = obj("value", meters, "text", String.format("%.1f km", meters / 1000.0));
            JsonObject duration = obj("value", seconds, "text", Math.max(1, seconds / 60) + " mins");
            JsonObject start = obj("lat", a[0], "lng", a[1]), end = obj("lat", b[0], "lng", b[1]);
            String line = polyline(java.util.Arrays.asList(a, b));
            legs.add(obj("distance", distance, "duration", duration, "duration_in_traffic", duration,
                    "start_location", start, "end_location", end,
                    "steps", Collections.singletonList(obj("distance", distance, "duration", duration, "start_location", start,
                            "end_location", end, "polyline", obj("points", line), "travel_mode", "DRIVING"))));
            if (i == 0) {
                all.add(a);
            }
            all.add(b);
        }
        return obj("status", "OK", "routes", Collections.singletonList(obj("summary", "Straight legs", "legs", legs,
                "overview_polyline", obj("points", polyline(all)))));
    }

    /** Google's encoded polyline format. */
    static String polyline(List<double[]> points) {
        StringBuilder b = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long d : new long[]{lat - lastLat, lng - lastLng}) {
                long v = d < 0 ? ~(d << 1) : d << 1;
                while (v >= 0x20) {
                    b.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                b.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return b.toString();
    }

    // ---- Trends analytics and images ----

    /** Accepts any body (the app's payload arrives mangled, see api.md §12) and counts the events by name. */
    private Object trend(Call c) {
        String auth = c.headers.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            throw fail(401, "status", "unauthorized");
        }
        int count = store.trendCounts.merge(c.v("event"), 1, Integer::sum);
        return obj("status", "ok", "event", c.v("event"), "count", count);
    }

    /** A small picture for the image URLs this server hands out (banners, offers), coloured from its name. */
    private Object asset(Call c) throws IOException {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(c.v("name").hashCode() & 0xFFFFFF);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 32; y++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }
}
