// Stand-in for the app's own server, which can't be had: the in-memory state of BackendServer,
// built from the seed (stubs/data/seed.json) and from the requests it has had.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class Store {

    final JsonObject seed;
    final ZoneId zone;
    final String currency;
    private final SecureRandom random = new SecureRandom();
    private long clockOffsetMillis;
    private long nextId = 1000;

    final Map<String, Place> places = new LinkedHashMap<>();
    final Map<String, Route> routes = new LinkedHashMap<>();
    final Map<Long, Trip> trips = new LinkedHashMap<>();
    private final TreeSet<LocalDate> tripDates = new TreeSet<>();
    final Map<Long, Customer> customers = new LinkedHashMap<>();
    final Map<String, Customer> byToken = new HashMap<>();
    final Map<Long, Order> orders = new LinkedHashMap<>();
    final Map<String, WalletOrder> walletOrders = new HashMap<>();
    /** Last OTP sent per phone (digits only), and the token verify_otp gave for it. */
    final Map<String, String> otps = new HashMap<>();
    final Map<String, String> otpTokens = new HashMap<>();
    /** Last work e-mail verification code per e-mail, and the password reset codes per e-mail. */
    final Map<String, String> emailCodes = new HashMap<>();
    final Map<String, String> resetCodes = new HashMap<>();
    final List<JsonObject> routeRequests = new ArrayList<>();
    final Map<String, Integer> trendCounts = new HashMap<>();

    Store() {
        InputStream in = Store.class.getResourceAsStream("/seed.json");
        if (in == null) {
            throw new IllegalStateException("seed.json is not on the class path (add stubs/data)");
        }
        seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        zone = ZoneId.of(seed.get("time_zone").getAsString());
        currency = seed.get("currency").getAsString();
        for (JsonElement e : seed.getAsJsonArray("places")) {
            Place p = new Place(e.getAsJsonObject());
            places.put(p.id, p);
        }
        for (JsonElement e : seed.getAsJsonArray("routes")) {
            Route r = new Route(e.getAsJsonObject());
            routes.put(r.id, r);
        }
        ensureTrips();
    }

    // ---- time ----

    long nowMillis() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    long nowSec() {
        return nowMillis() / 1000;
    }

    void advanceClock(long seconds) {
        clockOffsetMillis += seconds * 1000;
        ensureTrips();
    }

    ZonedDateTime now() {
        return Instant.ofEpochMilli(nowMillis()).atZone(zone);
    }

    LocalDate today() {
        return now().toLocalDate();
    }

    int secOfDay() {
        return now().toLocalTime().toSecondOfDay();
    }

    long epochOf(LocalDate date, int secOfDay) {
        return date.atStartOfDay(zone).toEpochSecond() + secOfDay;
    }

    static String clock(int secOfDay) {
        int m = (secOfDay / 60) % (24 * 60);
        int h = m / 60;
        return String.format("%02d:%02d %s", h % 12 == 0 ? 12 : h % 12, m % 60, h < 12 ? "AM" : "PM");
    }

    /** Trips exist for today and tomorrow, made from each route's departures when a day is first needed. */
    void ensureTrips() {
        for (LocalDate d = today(); !d.isAfter(today().plusDays(1)); d = d.plusDays(1)) {
            if (tripDates.add(d)) {
                for (Route r : routes.values()) {
                    for (int dep : r.departures) {
                        Trip t = new Trip(5000 + trips.size() + 1, r, d, dep);
                        trips.put(t.id, t);
                    }
                }
            }
        }
    }

    // ---- ids, codes, geo ----

    long newId() {
        return ++nextId;
    }

    String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(random.nextInt(10));
        }
        return b.toString();
    }

    String token() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            b.append("0123456789abcdef".charAt(random.nextInt(16)));
        }
        return b.toString();
    }

    static String phoneKey(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double y = Math.sin(Math.toRadians(lng2 - lng1)) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lng2 - lng1));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    double speed(String key) {
        return seed.get(key).getAsDouble() / 3.6;
    }

    /** An amount as text: "45" or "45.50". */
    static String amount(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.2f", v);
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    Place nearestPlace(double lat, double lng, boolean stopsOnly) {
        Place best = null;
        for (Place p : places.values()) {
            if ((!stopsOnly || p.isStop()) && (best == null || p.distanceTo(lat, lng) < best.distanceTo(lat, lng))) {
                best = p;
            }
        }
        return best;
    }

    // ---- money ----

    double virtualBalance(Customer c) {
        double sum = 0;
        for (VirtualWallet w : c.wallets) {
            if (!w.expired(nowSec())) {
                sum += w.balance;
            }
        }
        return round2(sum);
    }

    double totalBalance(Customer c) {
        return round2(virtualBalance(c) + c.realMoney);
    }

    /** Takes the amount from unexpired credits first (soonest expiry first), then from real money. */
    List<Object[]> debit(Customer c, double amount, String reason) {
        List<Object[]> parts = new ArrayList<>();
        double left = round2(amount);
        List<VirtualWallet> usable = new ArrayList<>();
        for (VirtualWallet w : c.wallets) {
            if (!w.expired(nowSec()) && w.balance > 0) {
                usable.add(w);
            }
        }
        usable.sort((a, b) -> Long.compare(a.expiry, b.expiry));
        for (VirtualWallet w : usable) {
            double take = round2(Math.min(left, w.balance));
            if (take > 0) {
                audit(c, w, -take, reason);
                parts.add(new Object[]{w, take});
                left = round2(left - take);
            }
        }
        if (left > 0) {
            audit(c, null, -left, reason);
            parts.add(new Object[]{null, left});
        }
        return parts;
    }

    /** Gives back what a debit took, to the same wallets. */
    void refund(Customer c, List<Object[]> parts, String reason) {
        for (Object[] part : parts) {
            audit(c, (VirtualWallet) part[0], (Double) part[1], reason);
        }
    }

    VirtualWallet addCredits(Customer c, double amount, String reason, int expireDays) {
        VirtualWallet w = new VirtualWallet(newId(), reason, amount, nowSec(), nowSec() + expireDays * 86400L);
        c.wallets.add(w);
        audit(c, w, amount, reason);
        return w;
    }

    /** Moves money in (positive) or out (negative) of one wallet (null = real money) and writes the audit line. */
    void audit(Customer c, VirtualWallet w, double signed, String reason) {
        double before = w == null ? c.realMoney : w.balance;
        double after = round2(before + signed);
        if (w == null) {
            c.realMoney = after;
        } else {
            w.balance = after;
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", String.valueOf(newId()));
        a.addProperty("category", signed < 0 ? "debit" : "credit");
        a.addProperty("flag", w == null ? "M" : "W");
        a.addProperty("currency", currency);
        a.addProperty("audit_reason", reason);
        a.addProperty("reason", reason);
        a.addProperty("created_at", nowSec());
        a.addProperty("balance", Math.abs(signed));
        a.addProperty("balance_before", before);
        a.addProperty("balance_after", after);
        a.addProperty("wallet_id", w == null ? "" : String.valueOf(w.id));
        c.audits.add(0, a);
    }

    ValuePack activePack(Customer c) {
        for (ValuePack p : c.packs) {
            if (p.active(today())) {
                return p;
            }
        }
        return null;
    }

    // ---- model ----

    static final class Place {
        final String id, name, address, code, landmark;
        final double lat, lng;

        Place(JsonObject o) {
            id = o.get("id").getAsString();
            name = o.get("name").getAsString();
            address = o.get("address").getAsString();
            code = o.has("code") ? o.get("code").getAsString() : null;
            landmark = o.has("landmark") ? o.get("landmark").getAsString() : "";
            lat = o.get("lat").getAsDouble();
            lng = o.get("lng").getAsDouble();
        }

        boolean isStop() {
            return code != null;
        }

        double distanceTo(double lat2, double lng2) {
            return meters(lat, lng, lat2, lng2);
        }

        double distanceTo(Place p) {
            return distanceTo(p.lat, p.lng);
        }
    }

    final class Route {
        final String id, code, name, via;
        final List<Place> stops = new ArrayList<>();
        final int[] offsets;
        final double[] meters;
        final List<Integer> departures = new ArrayList<>();
        final double baseFare, perKm;
        final JsonObject cab;
        /** Votes (route requests) a route that runs no bus yet needs to be unlocked. */
        final int votesToUnlock;

        Route(JsonObject o) {
            id = o.get("id").getAsString();
            code = o.get("code").getAsString();
            name = o.get("name").getAsString();
            via = o.get("via").getAsString();
            baseFare = o.get("base_fare").getAsDouble();
            perKm = o.get("per_km").getAsDouble();
            cab = o.getAsJsonObject("cab");
            votesToUnlock = o.has("votes_to_unlock") ? o.get("votes_to_unlock").getAsInt() : 0;
            for (JsonElement s : o.getAsJsonArray("stops")) {
                stops.add(places.get(s.getAsString()));
            }
            for (JsonElement d : o.getAsJsonArray("departures")) {
                String[] hm = d.getAsString().split(":");
                departures.add(Integer.parseInt(hm[0]) * 3600 + Integer.parseInt(hm[1]) * 60);
            }
            offsets = new int[stops.size()];
            meters = new double[stops.size()];
            int dwell = seed.get("stop_dwell_seconds").getAsInt();
            for (int i = 1; i < stops.size(); i++) {
                double leg = stops.get(i - 1).distanceTo(stops.get(i));
                meters[i] = meters[i - 1] + leg;
                offsets[i] = offsets[i - 1] + (int) Math.round(leg / speed("bus_speed_kmph")) + dwell;
            }
        }

        int indexOf(String stopId) {
            for (int i = 0; i < stops.size(); i++) {
                if (stops.get(i).id.equals(stopId)) {
                    return i;
                }
            }
            return -1;
        }

        /** Fare between two stop indexes, tax included, in whole rupees. */
        double fare(int from, int to) {
            return Math.round(baseFare + perKm * (meters[to] - meters[from]) / 1000.0);
        }

        int seats() {
            return cab.get("seats").getAsInt();
        }

        long cabId() {
            return cab.get("id").getAsLong();
        }
    }

    final class Trip {
        final long id;
        final Route route;
        final LocalDate date;
        final int start;
        final TreeSet<Integer> seatsTaken = new TreeSet<>();
        /** Orders waiting for a seat (RAC), first come first seated. */
        final List<Order> waitList = new ArrayList<>();

        Trip(long id, Route route, LocalDate date, int start) {
            this.id = id;
            this.route = route;
            this.date = date;
            this.start = start;
        }

        int at(int stopIndex) {
            return start + route.offsets[stopIndex];
        }

        long epochAt(int stopIndex) {
            return epochOf(date, at(stopIndex));
        }

        int seatsLeft() {
            return route.seats() - seatsTaken.size();
        }

        /** Wait-list places still open: the cab's rac_seats of the seed, less those taken. */
        int racLeft() {
            return (route.cab.has("rac_seats") ? route.cab.get("rac_seats").getAsInt() : 0) - waitList.size();
        }

        int takeSeat() {
            int seat = 1;
            while (seatsTaken.contains(seat)) {
                seat++;
            }
            seatsTaken.add(seat);
            return seat;
        }

        String status() {
            long now = nowSec();
            if (now < epochAt(0)) {
                return "accepted";
            }
            return now < epochAt(route.stops.size() - 1) ? "started" : "finished";
        }
    }

    static final class Customer {
        final long id;
        String password, inviteCode;
        Customer referrer;
        boolean referralPaid;
        long joinedAt, firstRideAt;
        final JsonObject profile = new JsonObject();
        double realMoney;
        final List<VirtualWallet> wallets = new ArrayList<>();
        final List<JsonObject> audits = new ArrayList<>();
        final List<JsonObject> contacts = new ArrayList<>();
        final List<JsonObject> notifications = new ArrayList<>();
        final Map<String, String> bannerStatus = new HashMap<>();
        final List<ValuePack> packs = new ArrayList<>();
        final List<JsonObject> feedback = new ArrayList<>();
        final List<JsonObject> ratings = new ArrayList<>();
        final List<JsonObject> passes = new ArrayList<>();
        final JsonObject device = new JsonObject();
        Corporate corporate;

        Customer(long id) {
            this.id = id;
        }

        String get(String key) {
            JsonElement e = profile.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    static final class VirtualWallet {
        final long id, created, expiry;
        final String reason;
        final double opening;
        double balance;

        VirtualWallet(long id, String reason, double opening, long created, long expiry) {
            this.id = id;
            this.reason = reason;
            this.opening = opening;
            this.created = created;
            this.expiry = expiry;
        }

        boolean expired(long now) {
            return now >= expiry;
        }
    }

    static final class ValuePack {
        final long id;
        final JsonObject plan;
        final LocalDate from, to;
        final long createdAt;
        int usedRides;

        ValuePack(long id, JsonObject plan, LocalDate from, LocalDate to, long createdAt) {
            this.id = id;
            this.plan = plan;
            this.from = from;
            this.to = to;
            this.createdAt = createdAt;
        }

        int ridesLeft() {
            return plan.get("total_rides").getAsInt() - usedRides;
        }

        boolean active(LocalDate day) {
            return !day.isBefore(from) && !day.isAfter(to) && ridesLeft() > 0;
        }

        double discount() {
            return plan.get("discount").getAsDouble();
        }
    }

    final class Order {
        final long id;
        final Customer customer;
        Trip trip;
        int from, to, seat;
        double fare, charged;
        final long createdAt;
        List<Object[]> paid;
        ValuePack pack;
        /** On the trip's wait-list (RAC) until this time (epoch s), 0 once seated. */
        long waitTill;
        final String trackId;
        String status = "accepted", cancelReason;
        JsonObject notBoarded;

        Order(Customer customer, Trip trip, int from, int to, double fare, double charged, List<Object[]> paid, ValuePack pack, long waitTill) {
            this.id = 9000 + orders.size() + 1;
            this.customer = customer;
            this.createdAt = nowSec();
            this.trackId = "T" + id + digits(4);
            place(trip, from, to, fare, charged, paid, pack, waitTill);
        }

        /** Puts the order on a trip: a free seat, or (waitTill > 0) the end of its wait-list. */
        void place(Trip trip, int from, int to, double fare, double charged, List<Object[]> paid, ValuePack pack, long waitTill) {
            this.trip = trip;
            this.from = from;
            this.to = to;
            this.fare = fare;
            this.charged = charged;
            this.paid = paid;
            this.pack = pack;
            this.waitTill = waitTill;
            this.seat = waitTill > 0 ? 0 : trip.takeSeat();
            if (waitTill > 0) {
                trip.waitList.add(this);
            }
        }

        /** Gives the seat (to the first of the wait-list) or the wait-list place back. */
        void leave() {
            if (seat == 0) {
                trip.waitList.remove(this);
                return;
            }
            trip.seatsTaken.remove(seat);
            if (!trip.waitList.isEmpty()) {
                Order next = trip.waitList.remove(0);
                next.seat = trip.takeSeat();
                next.waitTill = 0;
            }
        }

        /** The place on the trip's wait-list (1 = next to get a seat), 0 when seated. */
        int racNumber() {
            return trip.waitList.indexOf(this) + 1;
        }

        /** canceled stays; otherwise the status follows the clock: started (on board) from the pickup, finished at the drop; pending while wait-listed. */
        String currentStatus() {
            if (!"accepted".equals(status)) {
                return status;
            }
            long now = nowSec();
            if (now >= trip.epochAt(to)) {
                return "finished";
            }
            return now >= trip.epochAt(from) ? "started" : seat == 0 ? "pending" : "accepted";
        }

        Place pickup() {
            return trip.route.stops.get(from);
        }

        Place drop() {
            return trip.route.stops.get(to);
        }
    }

    static final class WalletOrder {
        final String id, method;
        final double amount;
        final Customer customer;
        String status = "unpaid";
        /** Extra credits a wallet package adds when paid, and the days they last. */
        double credits;
        int creditDays;

        WalletOrder(String id, Customer customer, double amount, String method) {
            this.id = id;
            this.customer = customer;
            this.amount = amount;
            this.method = method;
        }
    }

    static final class Corporate {
        final JsonObject company;
        final String email;
        String code;
        long codeExpiry, joinedAt;
        boolean verified;
        JsonObject routeInfo;

        Corporate(JsonObject company, String email) {
            this.company = company;
            this.email = email;
        }
    }

    JsonObject company(int id) {
        for (JsonElement e : seed.getAsJsonArray("companies")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject seedItem(String list, String id) {
        for (JsonElement e : seed.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }
}
