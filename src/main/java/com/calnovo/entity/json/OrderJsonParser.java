/*
 * Converts server order JSON into Order objects and builds request JSON from Orders. parse reads a
 * full order record key by key and hands nested data to helpers: places to PlaceJsonParser, the
 * cab to DriverJsonParser, string arrays to JsonArrayParser, fare data to
 * MultiCityFareInfoJsonParser. getStop turns location objects into Stop values for both parse and
 * parseBusSave. parseBusSave updates an existing Order in place from a bus booking response,
 * reusing its Driver and Trip when they exist. asJson, asBusJson and asPromoJson build the request
 * bodies for a regular booking, a bus booking and a promo check, and each one adds the current app
 * version.
 */
package com.calnovo.entity.json;

import android.util.Log;

import com.calnovo.api.ApiConstants;
import com.calnovo.entity.Driver;
import com.calnovo.entity.Image;
import com.calnovo.entity.MapCoordinates;
import com.calnovo.entity.Order;
import com.calnovo.entity.Stop;
import com.calnovo.entity.Trip;
import com.calnovo.fare.ApproximatedFareInfoJsonParser;
import com.calnovo.fare.MultiCityFareInfoJsonParser;
import com.calnovo.http.HttpHandler;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderJsonParser implements JsonParser<Order> {

    /**
     * Keys looked up in the order JSON; PICKUP_TIME_REQUESTED is also read by parseBusSave.
     */
    private final static String START_LOCATION = "start_location";
    private final static String END_LOCATION = "end_location";
    private static final String PICKUP_TIME_REQUESTED = "requested_pickup_time";
    private static final String PICKUP_TIME = "pickup_time";
    private static final String DURATION_ESTIMATED = "estimated_duration";
    private static final String DISTANCE_ESTIMATED = "estimated_distance";
    private static final String CAB = "cab";
    private static final String PICKUP_TIME_ESTIMATED = "estimated_pickup_time";
    private static final String ARRIVAL_TIME = "arrival_time";
    private static final String ARRIVAL_TIME_ESTIMATED = "estimated_arrival_time";
    private static final String COST_ESTIMATED = "estimated_cost";
    private static final String DISTANCE = "distance";
    private static final String WAIT_TIME = "act_str_tot_wait_time";
    private static final String DAY_DIST = "act_day_dist";
    private static final String NIGHT_DIST = "act_night_dist";
    private static final String FARE = "act_total_fare";
    private static final String TAXIPIXI_MESSAGE = "taxipixi_message";
    private static final String TIME = "act_str_tot_time";
    private static final String APP_VERSION = "app_version";
    private static final String FAKE_JOB = "fake_job";

    private static final String TAG = "OrderJsonParser";

    /**
     * Nested parsers are created with this parser and reused by every parse and asJson call on the
     * same instance.
     */
    private PlaceJsonParser placeJsonParser = new PlaceJsonParser();
    private DriverJsonParser driverJsonParser = new DriverJsonParser();
    private JsonArrayParser<String> jsonArrayParser = new JsonArrayParser<>();
    private ApproximatedFareInfoJsonParser approximatedFareInfoJsonParser = new ApproximatedFareInfoJsonParser();

    private MultiCityFareInfoJsonParser multiCityFareInfoJsonParser = new MultiCityFareInfoJsonParser();

    /**
     * Starts from a new Order and sets only fields whose keys are present, so absent keys leave
     * the Order's own defaults; a present key holding the wrong type makes the whole call throw
     * JSONException.
     */
    @Override
    public Order parse(JSONObject jsonObject) throws JSONException {
        Order order = new Order();
        // Only presence is tested for this key, so when it is sent its value must be a number.
        if (jsonObject.has("id")) {
            order.setOrderId(jsonObject.getLong("id"));
        }

        if (jsonObject.has(START_LOCATION)) {
            order.setStartLocation(placeJsonParser.parse(jsonObject.getJSONObject(START_LOCATION)));
        }
        // The booking type must be read before the end location, because the branch below depends
        // on it.
        if (jsonObject.has("order_type")) {
            order.setBookingType(jsonObject.getString("order_type"));
        }
        // Holds the day count as text only for non-p2p orders that send "days"; otherwise it stays
        // null and is passed that way to the fare parser.
        String NoOfdays = null;
        // A null or "p2p" booking type reads the end location as a Place; any other type, e.g.
        // "hourly", skips it and reads package type and days instead, even if end_location is
        // present.
        if (jsonObject.has(END_LOCATION) && (order.getBookingType() == null || order.getBookingType().equals("p2p"))) {
            order.setEndLocation(placeJsonParser.parse(jsonObject.getJSONObject(END_LOCATION)));
        } else {

            if (jsonObject.has("package_type")) {

                order.setPackageType(jsonObject.getString("package_type"));
            }
            if (jsonObject.has("days")) {
                order.setDays(jsonObject.getInt("days"));
                NoOfdays = "" + jsonObject.getInt("days");
            }
        }
        if (jsonObject.has("phone")) {
            order.setPhone(jsonObject.getString("phone"));
        }
        if (jsonObject.has("status")) {
            order.setStatus(jsonObject.getString("status"));
        }
        if (jsonObject.has("created_at")) {
            // created_at is in seconds; multiplying by 1000 gives the milliseconds Date expects,
            // e.g. 2 becomes 2000.
            order.setDate(new Date(jsonObject.getLong("created_at") * 1000L));
        }

        // api_version falls back to 0 when the key is absent, holds JSON null, or holds the text
        // "null" in any letter case.
        if (jsonObject.has("api_version") && !jsonObject.isNull("api_version") && !jsonObject.getString("api_version").equalsIgnoreCase("null")) {
            order.setApi_version(jsonObject.getInt("api_version"));
        } else {
            order.setApi_version(0);
        }


        if (jsonObject.has("seat_number") && !jsonObject.isNull("seat_number")) {
            order.setSeatNumber(jsonObject.getString("seat_number"));
        }

        if (jsonObject.has("cab_trip_id") && !jsonObject.isNull("cab_trip_id")) {
            order.setCabTripId(jsonObject.getString("cab_trip_id"));
        }

        if (jsonObject.has("track_id") && !jsonObject.isNull("track_id")) {
            order.setTrackId(jsonObject.getString("track_id"));
        }

        if (jsonObject.has("rescheduled_pickup_time") && !jsonObject.isNull("rescheduled_pickup_time")) {
            order.setRescheduledPickupTime(jsonObject.getLong("rescheduled_pickup_time"));
        }

        if (jsonObject.has("rac_count") && !jsonObject.isNull("rac_count")) {
            order.setRacNumber(jsonObject.getInt("rac_count"));
        }

        if (jsonObject.has("wait_till_time") && !jsonObject.isNull("wait_till_time")) {
            order.setWillWaitTime(jsonObject.getLong("wait_till_time"));
        }

        if (jsonObject.has("final_price") && !jsonObject.isNull("final_price")) {
            order.setFinalPrice(jsonObject.getInt("final_price"));
        }

        if (jsonObject.has("amount_charged") && !jsonObject.isNull("amount_charged")) {
            // A fractional amount is rounded to the nearest int, e.g. 12.5 becomes 13 and 12.4
            // becomes 12.
            order.setAmountCharged((int) Math.round(jsonObject.getDouble("amount_charged")));
        }

        if (jsonObject.has("note_on_eta") && !jsonObject.isNull("note_on_eta")) {
            order.setNoteOnEta(jsonObject.getString("note_on_eta"));
        }

        if (jsonObject.has("cab_trip") && !jsonObject.isNull("cab_trip")) {
            JSONObject cabTrip = jsonObject.getJSONObject("cab_trip");
            // An existing Trip on the order is updated in place; a new one is created and attached
            // only when getTrip returns null.
            Trip trip = order.getTrip();

            if (trip == null) {
                trip = new Trip();
                order.setTrip(trip);
            }
            if (cabTrip.has("status") && !cabTrip.isNull("status")) {
                trip.setStatus(cabTrip.getString("status"));
            }

            if (cabTrip.has("call_driver_allowed") && !cabTrip.isNull("call_driver_allowed")) {
                trip.setDriverCallAllowed(cabTrip.getBoolean("call_driver_allowed"));
            }
        }

        // Runs on every parse, even when no fare keys exist, and receives the whole order object
        // plus the day count from above.
        order.setApproximatedFareInfo(multiCityFareInfoJsonParser.parse(jsonObject, NoOfdays));


        // The start location is read a second time here as a Stop; getStop needs stop_point_id,
        // latitude, longitude, code and address, and throws JSONException if any of them is
        // missing.
        if (jsonObject.has(START_LOCATION) && !jsonObject.isNull(START_LOCATION)) {
            order.setPickupStop(getStop(jsonObject.getJSONObject(START_LOCATION)));
        }

        if (jsonObject.has(END_LOCATION) && !jsonObject.isNull(END_LOCATION)) {
            order.setDestinationStop(getStop(jsonObject.getJSONObject(END_LOCATION)));
        }
        if (jsonObject.has(DURATION_ESTIMATED) && !jsonObject.isNull(DURATION_ESTIMATED)) {
            order.setDurationEstimated(jsonObject.getInt(DURATION_ESTIMATED));
        }
        if (jsonObject.has(DISTANCE_ESTIMATED) && !jsonObject.isNull(DISTANCE_ESTIMATED)) {
            order.setDistanceEstimated(jsonObject.getInt(DISTANCE_ESTIMATED));

        }
        // Two formats are accepted: an all-digit string is stored as is, e.g. "12345" gives 12345.
        // Anything else is parsed as an ISO-8601 date-time without milliseconds.
        if (jsonObject.has(PICKUP_TIME_REQUESTED) && !jsonObject.isNull(PICKUP_TIME_REQUESTED)) {
            if (isNumeric(jsonObject.getString(PICKUP_TIME_REQUESTED))) {
                order.setRequestedPickupTime(jsonObject.getLong(PICKUP_TIME_REQUESTED));
            } else {
                try {
                    String dateStr = jsonObject.getString(PICKUP_TIME_REQUESTED);
                    DateTimeFormatter formatter = ISODateTimeFormat.dateTimeNoMillis();
                    DateTime dateTime = formatter.parseDateTime(dateStr);
                    Log.d(TAG, "Date: " + dateTime.toString());
                    Log.d(TAG, "Date in ms: " + dateTime.getMillis());
                    // Dividing the milliseconds by 1000 stores seconds, matching the numeric
                    // branch.
                    order.setRequestedPickupTime(dateTime.getMillis() / 1000);
                    Log.d(TAG, "Order pickuptime: " + order.getRequestedPickupTime());
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing date: " + jsonObject.getString(PICKUP_TIME_REQUESTED));
                }

            }

        }

        if (jsonObject.has("qr_code_url") && !jsonObject.isNull("qr_code_url")) {
            order.setQr_code_url(jsonObject.getString("qr_code_url"));
        }
        if (jsonObject.has(TAXIPIXI_MESSAGE) && !jsonObject.isNull(TAXIPIXI_MESSAGE)) {
            order.setTaxipixiMessage(jsonObject.getString(TAXIPIXI_MESSAGE));
        }
        // JsonArrayParser turns the JSON array into a list of strings.
        if (jsonObject.has("requested_cab_types")) {
            order.setCabTypes(jsonArrayParser.getParsedArray(jsonObject.getJSONArray("requested_cab_types")));
        }
        if (jsonObject.has("requested_cab_desc")) {
            order.setCab_types_desc(jsonArrayParser.getParsedArray(jsonObject.getJSONArray("requested_cab_desc")));
        }
        if (jsonObject.has("city")) {
            order.setCity(jsonObject.getString("city"));
        }
        if (jsonObject.has("country")) {
            order.setCountry(jsonObject.getString("country"));
        }

        // The cab object goes to the driver parser first and is then read again here for the
        // category image id and the tracking URL.
        if (jsonObject.has(CAB) && !jsonObject.isNull(CAB)) {
            order.setDriver(driverJsonParser.parse(jsonObject.getJSONObject(CAB)));
            JSONObject cab = jsonObject.getJSONObject(CAB);
            if (cab.has("cab_category_type") && !cab.isNull("cab_category_type")) {
                JSONObject category = cab.getJSONObject("cab_category_type");
                if (category.has("image_id") && !category.isNull("image_id")) {
                    order.setImageId(category.getInt("image_id"));
                }
            }
            // A custom tracking URL is stored only when this flag exists and is false; a true or
            // missing flag leaves it unset.
            if (cab.has("use_pubnub_tracking") && !cab.isNull("use_pubnub_tracking")) {
                boolean usePubNub = cab.getBoolean("use_pubnub_tracking");
                if (!usePubNub) {
                    if (cab.has("other_tracking_url") && !cab.isNull("other_tracking_url")) {
                        order.setCustomTracking(cab.getString("other_tracking_url"));
                    }
                }
            }
        }


        // Actual distances, fare and times are stored exactly as sent, with no unit conversion.
        if (jsonObject.has(DAY_DIST) && !jsonObject.isNull(DAY_DIST)) {
            order.setActualDistanceDay(jsonObject.getDouble(DAY_DIST));
        }
        if (jsonObject.has(NIGHT_DIST) && !jsonObject.isNull(NIGHT_DIST)) {
            order.setActualDistanceNight(jsonObject.getDouble(NIGHT_DIST));
        }
        if (jsonObject.has(FARE) && !jsonObject.isNull(FARE)) {
            order.setActualFare(jsonObject.getDouble(FARE));
        }
        if (jsonObject.has(TIME) && !jsonObject.isNull(TIME)) {
            order.setActualTimeTotalStr(jsonObject.getString(TIME));
        }
        if (jsonObject.has(WAIT_TIME) && !jsonObject.isNull(WAIT_TIME)) {
            order.setActualWaitTimeStr(jsonObject.getString(WAIT_TIME));
        }
        if (jsonObject.has("act_base_fare") && !jsonObject.isNull("act_base_fare")) {
            order.setActBaseFare(jsonObject.getDouble("act_base_fare"));
        }

        return order;
    }


    /**
     * Builds a Stop from a location object: the five keys read first are required and throw
     * JSONException if absent, landmark is optional, and an Image is attached only for a non-null
     * "image" object, whose large and medium entries are each optional.
     */
    private Stop getStop(JSONObject jsonObject) throws JSONException {
        Stop stop = new Stop();
        stop.setId(jsonObject.getString("stop_point_id"));
        stop.setLat(jsonObject.getDouble("latitude"));
        stop.setLng(jsonObject.getDouble("longitude"));
        stop.setCode(jsonObject.getString("code"));
        stop.setName(jsonObject.getString("address"));
        if (jsonObject.has("landmark")) {
            stop.setLandmark(jsonObject.getString("landmark"));
        }

        if (jsonObject.has("image") && !jsonObject.isNull("image") && jsonObject.get("image") != null) {
            Image image = new Image();
            JSONObject imageJson = jsonObject.getJSONObject("image");
            if (imageJson.has("large")) {
                image.setLarge(imageJson.getString("large"));
            }
            if (imageJson.has("medium")) {
                image.setMedium(imageJson.getString("medium"));
            }
            stop.setImage(image);
        }
        return stop;
    }

    /**
     * Builds the booking request. The booking type and start location must be set, since equals
     * and placeJsonParser.asJson are called on them. org.json's put drops a key whose value is
     * null, so unset phone, email, name or promo code are simply left out.
     */
    public JSONObject asJson(Order order) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("order_type", order.getBookingType());
        jsonObject.put("phone", order.getPhone());
        jsonObject.put("email", order.getEmailId());
        jsonObject.put("name", order.getName());
        jsonObject.put("promotion_code", order.getPromoCode());
        jsonObject.put("requested_pickup_time", order.getRequestedPickupTime());
        jsonObject.put("start_location", placeJsonParser.asJson(order.getStartLocation()));
        // end_location is sent only for "p2p" with an end location, and package_type and days only
        // for "hourly"; other types send neither.
        if (order.getBookingType().equals("p2p") && order.getEndLocation() != null) {
            jsonObject.put("end_location", placeJsonParser.asJson(order.getEndLocation()));
        }
        if (order.getBookingType().equals("hourly")) {
            jsonObject.put("package_type", order.getPackageType());
            jsonObject.put("days", order.getDays());
        }
        jsonObject.put("requested_cab_types", new JSONArray(order.getCabTypes()));
        jsonObject.put("app_version", ApiConstants.CURRENT_APP_VERSION);
        jsonObject.put("language", HttpHandler.getLanguage());
        return jsonObject;
    }

    /**
     * Builds the bus booking request; pickup and destination stops must both be set because their
     * asJson is called directly.
     */
    public JSONObject asBusJson(Order order) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("order_type", order.getBookingType());
        jsonObject.put("phone", order.getPhone());
        jsonObject.put("email", order.getEmailId());
        jsonObject.put("name", order.getName());
        jsonObject.put("promotion_code", order.getPromoCode());
        jsonObject.put("start_location_attributes", order.getPickupStop().asJson());
        jsonObject.put("end_location_attributes", order.getDestinationStop().asJson());
        jsonObject.put("cab_trip_id", order.getCabTripId());

        // Only a waiting-list request sends the wait limit, divided by 1000 into seconds, e.g.
        // 90000 becomes 90.
        if (order.isRAC()) {
            jsonObject.put("wait_till_time", order.getWillWaitTime() / 1000);
            jsonObject.put("is_rac_request", true);
        }

        jsonObject.put("order_constant", order.getOrderConstant());
        jsonObject.put("app_version", ApiConstants.CURRENT_APP_VERSION);
        jsonObject.put("language", HttpHandler.getLanguage());

        return jsonObject;
    }

    /**
     * Updates and returns the same Order from a bus save response. "id" is always required. When
     * partial is false, the QR code URL is also required and seat, wallet and image id are read.
     * org.json's isNull is true for missing keys as well as JSON nulls, so each isNull guard
     * covers both cases.
     */
    public Order parseBusSave(Order order, JSONObject jsonObject, boolean partial) throws JSONException {
        order.setOrderId(jsonObject.getLong("id"));
        if (!partial) {
            order.setQr_code_url(jsonObject.getString("qr_code_url"));
            if (!jsonObject.isNull("seat_number")) {
                order.setSeatNumber(jsonObject.getString("seat_number"));
            }

            if (!jsonObject.isNull("customer")) {

                JSONObject customerJson = jsonObject.getJSONObject("customer");
                if (!customerJson.isNull("multi_currency_customer_moneys")) {
                    JSONArray walletArray = customerJson.getJSONArray("multi_currency_customer_moneys");
                    if (walletArray != null && walletArray.length() > 0) {
                        // Only the first wallet entry is used, and its amount and currency are
                        // kept as strings.
                        JSONObject walletJsonObject = walletArray.getJSONObject(0);
                        String walletAmount = walletJsonObject.getString("current_value");
                        String walletCrrency = walletJsonObject.getString("currency_code");
                        order.setWalletAmount(walletAmount);
                        order.setWalletCurrency(walletCrrency);
                    }
                }


            }
            if (!jsonObject.isNull("cab_category_type")) {
                JSONObject category = jsonObject.getJSONObject("cab_category_type");
                if (!category.isNull("image_id")) {
                    order.setImageId(category.getInt("image_id"));
                }
            }
        }

        if (!jsonObject.isNull("status")) {
            order.setStatus(jsonObject.getString("status"));
        }

        if (!jsonObject.isNull("start_location")) {
            order.setPickupStop(getStop(jsonObject.getJSONObject("start_location")));
        }

        if (!jsonObject.isNull("end_location")) {
            order.setDestinationStop(getStop(jsonObject.getJSONObject("end_location")));
        }
        if (!jsonObject.isNull("cab")) {
            JSONObject cabJson = jsonObject.getJSONObject("cab");

            // An existing Driver is reused, so fields set earlier by parse survive; only
            // registration and coordinates are overwritten.
            Driver driver = order.getDriver();

            if (driver == null) {
                driver = new Driver();
                order.setDriver(driver);
            }

            if (!cabJson.isNull("registration_number")) {
                driver.setRegistration(cabJson.getString("registration_number"));

            }

            if (!cabJson.isNull("location")) {
                JSONObject locationJson = cabJson.getJSONObject("location");
                // Division by 1000000d gives decimal degrees, e.g. 12345678 becomes 12.345678.
                MapCoordinates mapCoordinates = new MapCoordinates();
                // coordinates arrive as integer micro-degrees
                mapCoordinates.setLatitude((locationJson.getInt("latitude")) / 1000000d);
                mapCoordinates.setLongitude((locationJson.getInt("longitude")) / 1000000d);
                driver.setCoordinates(mapCoordinates);

            }
        }

        // Unlike parse, only a numeric value is accepted here; an ISO date string makes getLong
        // throw JSONException.
        if (!jsonObject.isNull("requested_pickup_time")) {
            order.setRequestedPickupTime(jsonObject.getLong((PICKUP_TIME_REQUESTED)));
        }

        // Only the trip status is refreshed; the driver-call flag set by parse is left unchanged.
        if (!jsonObject.isNull("cab_trip")) {
            JSONObject cab_trip = jsonObject.getJSONObject("cab_trip");
            Trip trip = order.getTrip();

            if (trip == null) {
                trip = new Trip();
                order.setTrip(trip);
            }
            if (!cab_trip.isNull("status")) {
                trip.setStatus(cab_trip.getString("status"));
            }
        }

        return order;
    }

    /**
     * Builds the promo check request. Every field except the app version is optional and skipped
     * when null. The promo code is sent as "coupon_code", not as "promotion_code" as in the
     * booking requests.
     */
    public JSONObject asPromoJson(Order order) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (order.getRequestedPickupTime() != null) {
            jsonObject.put("requested_pickup_time", order.getRequestedPickupTime());
        }
        if (order.getStartLocation() != null) {
            jsonObject.put("start_location", placeJsonParser.asJson(order.getStartLocation()));
        }
        if (order.getPromoCode() != null) {
            jsonObject.put("coupon_code", order.getPromoCode());
        }
        if (order.getCabTypes() != null) {
            jsonObject.put("requested_cab_types", new JSONArray(order.getCabTypes()));
        }
        jsonObject.put("app_version", ApiConstants.CURRENT_APP_VERSION);
        return jsonObject;
    }

    /**
     * True only for one or more digits, so "", "-5" and "12.0" are all false and go down the
     * date-parsing path in parse; a null argument throws NullPointerException.
     */
    public boolean isNumeric(String str) {
        return str.matches("\\d+");
    }
}
