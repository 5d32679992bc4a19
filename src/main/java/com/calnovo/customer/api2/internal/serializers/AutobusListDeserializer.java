/*
 * Turns one trip-listing response into an AutobusList, choosing the shape by inspecting the JSON.
 * The response may be an empty array, an array whose first object carries a voted key, or a plain
 * array of trips. It may also be an object holding trips, a launching date, a text notice, or a
 * per-day schedule. Trips are built field by field with the JsonUtils getters, while the voted
 * object and the membership pack go through a plain Gson. parseEntry and parseTimings serve only
 * the schedule case, turning each day's am and pm arrays into DayData.
 */
package com.calnovo.customer.api2.internal.serializers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.calnovo.customer.models.Autobus;
import com.calnovo.customer.models.AutobusLaunching;
import com.calnovo.customer.models.AutobusList;
import com.calnovo.customer.models.AutobusNonOperations;
import com.calnovo.customer.models.AutobusOperations;
import com.calnovo.customer.models.ValuePack;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.calnovo.utils.JsonUtils.getAsFloatOrZero;
import static com.calnovo.utils.JsonUtils.getAsIntOrZero;
import static com.calnovo.utils.JsonUtils.getAsStringOrEmpty;

public class AutobusListDeserializer implements JsonDeserializer<AutobusList> {
    /**
     * A bare Gson without the adapters registered on the outer Gson, so AutobusNonOperations and
     * ValuePack are read by its own default handling, not through the calling context.
     */
    private final Gson gson = new Gson();

    /**
     * Builds one DayData from a day's object. An absent am or pm key skips that setter and leaves
     * DayData's own default. For example, {"am":["07:30"]} gets am timings ["07:30"] and no pm
     * setter call.
     */
    private static AutobusOperations.DayData parseEntry(JsonElement jsonElement) {
        AutobusOperations.DayData dayData = new AutobusOperations.DayData();
        JsonObject dayDataJson = jsonElement.getAsJsonObject();
        List<String> amTimings = parseTimings(dayDataJson, "am");
        if (amTimings != null) {
            dayData.setAmTimings(amTimings);
        }
        List<String> pmTimings = parseTimings(dayDataJson, "pm");
        if (pmTimings != null) {
            dayData.setPmTimings(pmTimings);
        }
        return dayData;
    }

    /**
     * Returns null, not an empty list, when the key is missing, so parseEntry can skip the setter.
     * Otherwise each element is read with getAsString in order, so ["07:30","08:15"] becomes a
     * two-item list.
     */
    private static List<String> parseTimings(JsonObject scheduleData, String key) {
        if (scheduleData.get(key) == null) {
            return null;
        }
        JsonArray timingsJson = scheduleData.get(key).getAsJsonArray();
        List<String> timings = new ArrayList<>();
        for (int i = 0; i < timingsJson.size(); ++i) {
            timings.add(timingsJson.get(i).getAsString());
        }
        return timings;
    }

    /**
     * Checks run in a fixed order and the first match wins: empty array, voted array, any other
     * array. For an object the order is trips, launching_date, text, and finally the schedule map.
     * An object with both trips and text therefore yields a trip list.
     */
    @Override
    public AutobusList deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // An empty array becomes an AutobusList built with no arguments, and returning here keeps
        // the next check from reaching get(0).
        if (jsonElement.isJsonArray() && jsonElement.getAsJsonArray().size() == 0) {
            return new AutobusList();
        }

        // Only the first element is inspected. If it has a voted key, even one with a JSON null
        // value, the whole response becomes that single AutobusNonOperations and the other
        // elements are ignored. A first element that is not an object makes getAsJsonObject throw
        // IllegalStateException.
        if (jsonElement.isJsonArray() && jsonElement.getAsJsonArray().size() > 0 && jsonElement.getAsJsonArray().get(0).getAsJsonObject().get("voted") != null) {
            AutobusNonOperations operations = gson.fromJson(jsonElement.getAsJsonArray().get(0).getAsJsonObject(), AutobusNonOperations.class);

            return new AutobusList(operations);
        }
        // Any other non-empty array is a flat list of trips. Each element must be an object and
        // yields one Autobus, kept in array order.
        if (jsonElement.isJsonArray()) {
            // This is list of available autobuses.
            JsonArray jsonBuses = jsonElement.getAsJsonArray();
            List<Autobus> autobuses = new ArrayList<>();
            for (int i = 0; i < jsonBuses.size(); ++i) {
                JsonObject json = jsonBuses.get(i).getAsJsonObject();

                Autobus autobus = new Autobus();
                // id, the departure and arrival texts and times, available_seats and maximum_seats
                // are read without a presence check, so a trip missing any of them throws a
                // NullPointerException. The keys guarded by has are optional.
                autobus.setId(json.get("id").getAsString());
                autobus.setTripName(getAsStringOrEmpty(json.get("trip_name")));

                if (json.has("route_code")) {
                    autobus.setRouteCode(getAsStringOrEmpty(json.get("route_code")));
                }
                if (json.has("cab_id")) {
                    autobus.setCabId(json.get("cab_id").getAsLong());
                }
                if (json.has("operating_date")) {
                    autobus.setOperatingDate(getAsStringOrEmpty(json.get("operating_date")));
                }

                autobus.setTripStatus(getAsStringOrEmpty(json.get("status")));
                if (json.has("trip_via")) {
                    autobus.setViaText(json.get("trip_via").getAsString());
                }
                // Unlike the other optional keys in this branch, booking_time_window is also
                // skipped when its value is JSON null, so getAsLong is never called on it.
                if (json.has("booking_time_window") && !json.get("booking_time_window").isJsonNull()) {
                    autobus.setBookingTimeWindow(json.get("booking_time_window").getAsLong());
                }
                if (json.has("company_name")) {
                    autobus.setCompanyName(json.get("company_name").getAsString());
                }
                autobus.setDisplayCategoryName(getAsStringOrEmpty(json.get("display_category_name")));
                autobus.setDisplayCategoryNameOverride(getAsStringOrEmpty(json.get("display_category_name_override")));
                autobus.setImageId(getAsIntOrZero(json.get("image_id")));
                autobus.setCurrency(getAsStringOrEmpty(json.get("currency")));
                autobus.setPrice(getAsFloatOrZero(json.get("price")));
                autobus.setDisplayedPrice(getAsFloatOrZero(json.get("displayed_price")));
                autobus.setDepartureTimeText(json.get("departure_time_text").getAsString());
                autobus.setDepartureTime(json.get("departure_time").getAsLong());
                autobus.setArrivalTimeText(json.get("arrival_time_text").getAsString());
                autobus.setArrivalTime(json.get("arrival_time").getAsLong());
                autobus.setAvailableSeats(json.get("available_seats").getAsInt());
                if (json.has("seats_availablity")) {
                    autobus.setSeatsAvailability(json.get("seats_availablity").getAsString());
                }
                // maximum_seats is required in this branch, but in the trips-object branch below
                // it is set only when present.
                autobus.setMaximumSeats(json.get("maximum_seats").getAsInt());
                autobuses.add(autobus);
            }

            return new AutobusList(autobuses);
        }

        if (jsonElement.isJsonObject()) {

            JsonObject json = jsonElement.getAsJsonObject();
            // An object with a trips array produces trips, a membership pack and an optional
            // departed flag. Per-trip parsing mirrors the array branch, with a few differences in
            // which keys are required.
            if (json.get("trips") != null) {

                JsonArray jsonBuses = json.get("trips").getAsJsonArray();
                List<Autobus> autobuses = new ArrayList<>();
                for (int i = 0; i < jsonBuses.size(); ++i) {
                    JsonObject tripJson = jsonBuses.get(i).getAsJsonObject();

                    Autobus autobus = new Autobus();
                    autobus.setId(tripJson.get("id").getAsString());
                    autobus.setTripStatus(getAsStringOrEmpty(tripJson.get("status")));
                    autobus.setTripName(getAsStringOrEmpty(tripJson.get("trip_name")));
                    autobus.setRouteCode(getAsStringOrEmpty(tripJson.get("route_code")));
                    // cab_id is required here, whereas the array branch sets it only when present;
                    // a trip without it throws a NullPointerException.
                    autobus.setCabId(tripJson.get("cab_id").getAsLong());

                    if (tripJson.has("trip_via") && !tripJson.get("trip_via").isJsonNull()) {

                        autobus.setViaText(tripJson.get("trip_via").getAsString());
                    }
                    if (tripJson.has("operating_date")) {
                        autobus.setOperatingDate(getAsStringOrEmpty(tripJson.get("operating_date")));
                    }
                    // booking_time_window is set only when it is present, not JSON null and not
                    // the string "null". A numeric value such as 30 reads as "30" through
                    // getAsString, so it passes and is then read with getAsLong.
                    if (tripJson.has("booking_time_window") && !tripJson.get("booking_time_window").isJsonNull() && !"null".equals(tripJson.get("booking_time_window").getAsString())) {
                        autobus.setBookingTimeWindow(tripJson.get("booking_time_window").getAsLong());
                    }
                    if (tripJson.has("company_name")) {
                        autobus.setCompanyName(tripJson.get("company_name").getAsString());
                    }
                    autobus.setDisplayCategoryName(getAsStringOrEmpty(tripJson.get("display_category_name")));
                    autobus.setDisplayCategoryNameOverride(getAsStringOrEmpty(tripJson.get("display_category_name_override")));
                    autobus.setImageId(getAsIntOrZero(tripJson.get("image_id")));
                    autobus.setCurrency(getAsStringOrEmpty(tripJson.get("currency")));
                    autobus.setPrice(getAsFloatOrZero(tripJson.get("price")));
                    autobus.setDisplayedPrice(getAsFloatOrZero(tripJson.get("displayed_price")));
                    autobus.setDepartureTimeText(tripJson.get("departure_time_text").getAsString());
                    autobus.setDepartureTime(tripJson.get("departure_time").getAsLong());
                    autobus.setArrivalTimeText(tripJson.get("arrival_time_text").getAsString());
                    autobus.setArrivalTime(tripJson.get("arrival_time").getAsLong());
                    autobus.setAvailableSeats(tripJson.get("available_seats").getAsInt());
                    if (tripJson.has("seats_availablity")) {
                        autobus.setSeatsAvailability(tripJson.get("seats_availablity").getAsString());
                    }
                    if (tripJson.has("maximum_seats")) {
                        autobus.setMaximumSeats(tripJson.get("maximum_seats").getAsInt());
                    }
                    autobuses.add(autobus);
                }

                // membership must be present as an object, or this line throws. An object with no
                // id key is replaced by null, and Gson's fromJson returns null for a null element,
                // so pack ends up null rather than an empty ValuePack.
                JsonObject membership = json.get("membership").getAsJsonObject();
                if (!membership.has("id")) {
                    membership = null;
                }
                ValuePack pack = gson.fromJson(membership, ValuePack.class);

                AutobusList autobusList = new AutobusList(autobuses, pack);
                // departed is optional. When it is present, the list is rebuilt with the
                // three-argument constructor; otherwise the two-argument constructor's default
                // stands.
                if (json.has("departed")) {
                    boolean isDeparted = json.get("departed").getAsBoolean();
                    autobusList = new AutobusList(autobuses, pack, isDeparted);
                }


                return autobusList;
            } else if (json.get("launching_date") != null) {
                AutobusLaunching autobusLaunching = new AutobusLaunching(getAsStringOrEmpty(json.get("launching_date")));
                return new AutobusList(autobusLaunching);
            } else if (json.has("text")) {
                String text = null;
                boolean hasText = false;
                JsonElement textElement = json.get("text");
                if (textElement != null) {
                    text = textElement.getAsString();
                    hasText = true;
                }

                String trade_area = null;
                if (json.has("tradearea")) {
                    JsonElement trade_areaElement = json.get("tradearea");
                    if (trade_areaElement != null) {
                        trade_area = trade_areaElement.getAsString();
                    }
                }
                String support_time = null;
                if (json.has("support_time")) {
                    JsonElement support_timeElement = json.get("support_time");
                    if (support_timeElement != null) {
                        support_time = support_timeElement.getAsString();
                    }
                }
                String support_days = null;
                if (json.has("support_days")) {
                    JsonElement support_daysElement = json.get("support_days");
                    if (support_daysElement != null) {
                        support_days = support_daysElement.getAsString();
                    }
                }
                String assistance_phone = null;
                if (json.has("assistance_phone")) {
                    JsonElement assistance_phoneElement = json.get("assistance_phone");
                    if (assistance_phoneElement != null) {
                        assistance_phone = assistance_phoneElement.getAsString();
                    }
                }
                // The true flag marks this AutobusOperations as the text notice; the schedule map
                // below is wrapped with false.
                if (hasText) {
                    return new AutobusList(new AutobusOperations(trade_area,support_time,support_days,assistance_phone,text), true);

                }
            }

            // Any other object is read as a schedule, with every key mapped to the DayData that
            // parseEntry builds from its value. So {"mon":{"am":["07:30"]},"tue":{}} yields two
            // entries, the second with no timings set. Each value must be an object, or
            // getAsJsonObject throws.
            Map<String, AutobusOperations.DayData> operationsMap = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                operationsMap.put(entry.getKey(), parseEntry(entry.getValue()));
            }
            return new AutobusList(new AutobusOperations(operationsMap), false);
        }
        // Reached for an element that is neither an array nor an object, such as a bare string or
        // number.
        return null;
    }

}
