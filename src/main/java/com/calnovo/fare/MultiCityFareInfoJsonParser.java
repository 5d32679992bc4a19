/*
 * Turns a fare-estimate JSON object into an ApproximatedFareInfo that holds trip-wide values and
 * one ApproximatedFareForType per vehicle category. Trip-wide fields such as distance, duration,
 * booking fees, disclaimer and night charges are copied when present. The per-category list is
 * built by walking the estimated_cost entries, or the fares entries when estimated_cost is absent.
 * Each category is then merged with the fares entry that has the same category. The fares array is
 * first indexed into a map by category so each estimate can find its rate card, and its first
 * entry supplies the country phone code.
 */
package com.calnovo.fare;

import android.util.Log;

import com.calnovo.entity.json.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiCityFareInfoJsonParser implements JsonParser<ApproximatedFareInfo> {

    public static final String ESTIMATED_DISTANCE = "estimated_distance";
    public static final String ESTIMATED_DURATION = "estimated_duration";
    public static final String CURRENCY = "currency";
    /**
     * Read from each estimated_cost entry, whereas the distance, duration and cost keys here are
     * read from the root object.
     */
    public static final String TIME_FROM_ME_TAG = "duration";
    public static final String ESTIMATED_COST = "estimated_cost";

    @Override
    public ApproximatedFareInfo parse(JSONObject root) throws JSONException {
        // Delegates with null days, so categories that match a fares entry get null for days.
        return parse(root, null);
    }

    public ApproximatedFareInfo parse(JSONObject root, String days) throws JSONException {
        ApproximatedFareInfo multicityFareInfo = new ApproximatedFareInfo();

        // getInt throws JSONException when the key exists but cannot be coerced to an int, which
        // aborts the whole parse; the same holds for every unguarded getter below.
        if (root.has(ESTIMATED_DISTANCE)) {
            multicityFareInfo.setDistanceInMeters(root.getInt(ESTIMATED_DISTANCE));
        }

        if (root.has(ESTIMATED_DURATION)) {
            multicityFareInfo.setDurationInSeconds(root.getInt(ESTIMATED_DURATION));
        }

        // A missing value here is skipped silently, while the three keys that follow log their
        // absence.
        if (root.has("economy_non_ac_cost")) {
            multicityFareInfo.setEconomyNonACFare(root.getString("economy_non_ac_cost"));
        }

        if (root.has("booking_fees")) {
            multicityFareInfo.setBookingFees(root.getString("booking_fees"));
        } else {
            Log.d("ApproximatedFareInfoJsonParser: parse", "Booking Fees not found");
        }

        if (root.has("disclaimer")) {
            multicityFareInfo.setDisclaimer(root.getString("disclaimer"));
        } else {
            Log.d("ApproximatedFareInfoJsonParser: parse", "disclaimer not found");
        }
        if (root.has("night_charges")) {
            multicityFareInfo.setNightCharges(root.getString("night_charges"));
        } else {
            Log.d("ApproximatedFareInfoJsonParser: parse", "night_charges not found");
        }

        JSONArray jsonArray = null;

        // estimated_cost may be an array or a single value. A single value is wrapped as a
        // one-element array so the loop below can index it, and it must still be a JSON object or
        // getJSONObject fails there.
        if (root.has(ESTIMATED_COST)) {
            Object object = root.get(ESTIMATED_COST);

            if (object instanceof JSONArray) {
                jsonArray = root.getJSONArray(ESTIMATED_COST);
            } else {
                jsonArray = new JSONArray();
                jsonArray.put(0, root.get(ESTIMATED_COST));
            }
        }

        JSONArray advanceFaresArray = null;
        // Keyed by category. If two fares entries share a category, the later one replaces the
        // earlier in the map; when estimated_cost is absent, both still produce a type, each
        // merged with that later entry.
        HashMap<String, JSONObject> advanceFaresMap = new HashMap<String, JSONObject>();
        if (root.has("fares")) {
            advanceFaresArray = root.getJSONArray("fares");

            for (int i = 0; i < advanceFaresArray.length(); i++) {
                JSONObject fareObject = advanceFaresArray.getJSONObject(i);
                advanceFaresMap.put(fareObject.getString("category"), fareObject);
                if (i == 0) {
                    // The country code comes only from the first fares entry; an empty fares array
                    // leaves it unset.
                    multicityFareInfo.setCountryCode(fareObject.getString("country_phone_code"));
                }
            }
        }

        List<ApproximatedFareForType> approximatedFaresForType = new ArrayList<ApproximatedFareForType>();

        // The estimates decide the number of types when present, otherwise the fares do. For
        // example, 2 estimates and 4 fares give 2 types, and the fares-only categories are
        // dropped; no estimates and 4 fares give 4 types with no day or night cost; neither key
        // gives an empty list.
        int nOfLengthForFares = (jsonArray != null) ? jsonArray.length() : (advanceFaresArray != null) ? advanceFaresArray.length() : 0;

        for (int i = 0; i < nOfLengthForFares; i++) {

            ApproximatedFareForType approximatedFareForType = new ApproximatedFareForType();
            JSONObject approximatedCostJson = null;

            String category = "";
            if (jsonArray != null) {
                approximatedCostJson = jsonArray.getJSONObject(i);
                category = approximatedCostJson.getString("category");
            } else {
                //fetch category and set it to default values if the estimated_cost response does not arrive
                JSONObject jobj = advanceFaresArray.getJSONObject(i);
                category = jobj.getString("category");
            }

            approximatedFareForType.setCategory(category);
            // Type and category both receive the raw category string; the readable name comes only
            // from the fares entry below.
            approximatedFareForType.setType(category);

            if (approximatedCostJson != null) {
                // day and night are required in every estimate entry, and a missing one throws
                // JSONException.
                approximatedFareForType.setApproxCostDay(BigDecimal.valueOf(approximatedCostJson.getDouble("day")));
                approximatedFareForType.setApproxCostNight(BigDecimal.valueOf(approximatedCostJson.getDouble("night")));

                if (approximatedCostJson.has("fee")) {
                    approximatedFareForType.setFee(BigDecimal.valueOf(approximatedCostJson.getDouble("fee")));
                } else {
                    Log.d("ApproximatedFareInfoJsonParser: parse", "Fee not found");
                    // A missing fee is stored as -1 rather than left unset, so it differs from an
                    // explicit 0.
                    approximatedFareForType.setFee(BigDecimal.valueOf(-1));
                }

                if (approximatedCostJson.has("per_km")) {
                    approximatedFareForType.setPerKmCostDay(BigDecimal.valueOf(approximatedCostJson.getDouble("per_km")));
                }
            }

            // Categories without a fares entry keep only the estimate fields. They also get no
            // days and no estimated distance, since both are set inside this block.
            if (advanceFaresMap.containsKey(category)) {
                JSONObject advanceFareObject = advanceFaresMap.get(category);
                // These seven keys are required in the fares entry; any missing one throws
                // JSONException and no result is returned.
                approximatedFareForType.setDisplayCategoryName(advanceFareObject.getString("display_category_name"));
                // This overwrites the per_km value taken from the estimate, so the fares day rate
                // wins whenever both exist.
                approximatedFareForType.setPerKmCostDay(BigDecimal.valueOf(advanceFareObject.getDouble("day")));
                approximatedFareForType.setPerKmCostNight(BigDecimal.valueOf(advanceFareObject.getDouble("night")));
                approximatedFareForType.setCurrency(advanceFareObject.getString("currency"));
                approximatedFareForType.setShowTotalFare(advanceFareObject.getInt("show_total_fare"));
                approximatedFareForType.setDayStartHr(advanceFareObject.getInt("start_day_hr"));
                approximatedFareForType.setNightStartHr(advanceFareObject.getInt("start_night_hr"));

                if (advanceFareObject.has("availability")) {
                    approximatedFareForType.setAvailability(advanceFareObject.getInt("availability"));
                } else {
                    Log.d("MultiCityFareInfoJsonParser: parse", "Availability not found");
                    // Missing availability defaults to 0 rather than staying unset.
                    approximatedFareForType.setAvailability(0);
                }

                if (advanceFareObject.has("initial_fee_day")) {
                    approximatedFareForType.setInitialFeeDay(BigDecimal.valueOf(advanceFareObject.getDouble("initial_fee_day")));
                }

                if (advanceFareObject.has("initial_fee_night")) {
                    approximatedFareForType.setInitialFeeNight(BigDecimal.valueOf(advanceFareObject.getDouble("initial_fee_night")));
                }

                if (advanceFareObject.has("minimum")) {
                    approximatedFareForType.setMinimum(advanceFareObject.getInt("minimum"));
                }

                if (advanceFareObject.has("wait_time_fare")) {
                    approximatedFareForType.setWaitTimeFare(BigDecimal.valueOf(advanceFareObject.getDouble("wait_time_fare")));
                }

                if (advanceFareObject.has("wait_time_duration")) {
                    approximatedFareForType.setWaitTimeMinutes(advanceFareObject.getInt("wait_time_duration"));
                }

                if (advanceFareObject.has("wait_time_unit")) {
                    approximatedFareForType.setWaitTimeUnit(advanceFareObject.getString("wait_time_unit"));
                }

                if (advanceFareObject.has("cab_model")) {
                    approximatedFareForType.setCabModel(advanceFareObject.getString("cab_model"));
                }

                if (advanceFareObject.has("image_id")) {
                    approximatedFareForType.setImageID(advanceFareObject.getInt("image_id"));
                }

                if (advanceFareObject.has("driver_charges")) {
                    approximatedFareForType.setDriverCharges(BigDecimal.valueOf(advanceFareObject.getDouble("driver_charges")));
                }

                if (advanceFareObject.has("car_capacity")) {
                    approximatedFareForType.setCarCapacity(advanceFareObject.getString("car_capacity"));
                }

                if (advanceFareObject.has("distance_unit")) {
                    approximatedFareForType.setDistanceUnit(advanceFareObject.getString("distance_unit"));
                }

                if (advanceFareObject.has("subsequent_dis_unit")) {
                    approximatedFareForType.setSubsequentDistUnit(advanceFareObject.getString("subsequent_dis_unit"));
                }

                if (advanceFareObject.has("minimum_fare_day")) {
                    approximatedFareForType.setMinFareDay(BigDecimal.valueOf(advanceFareObject.getDouble("minimum_fare_day")));
                }

                if (advanceFareObject.has("minimum_fare_night")) {
                    approximatedFareForType.setMinFareNight(BigDecimal.valueOf(advanceFareObject.getDouble("minimum_fare_night")));
                }

                if (advanceFareObject.has("default_selected")) {
                    approximatedFareForType.setDefaultSelected(advanceFareObject.getInt("default_selected"));
                }

                // The lookup keys must match the response text exactly: these two read wt_inital,
                // while wt_initial_unit below is spelled differently.
                if (advanceFareObject.has("wt_inital_fare")) {
                    approximatedFareForType.setWaitTimeInitialFare(BigDecimal.valueOf(advanceFareObject.getDouble("wt_inital_fare")));
                }

                if (advanceFareObject.has("wt_inital_duration")) {
                    approximatedFareForType.setWaitTimeInitialMinutes(advanceFareObject.getInt("wt_inital_duration"));
                }

                if (advanceFareObject.has("wt_initial_unit")) {
                    approximatedFareForType.setWaitTimeInitialUnit(advanceFareObject.getString("wt_initial_unit"));
                }

                if (advanceFareObject.has("fee_incl_initial_fee")) {
                    approximatedFareForType.setFeeInclInitialFee(advanceFareObject.getInt("fee_incl_initial_fee"));
                }

                if (advanceFareObject.has("hire_time_fare_day")) {
                    approximatedFareForType.setHireTimeFareDay(BigDecimal.valueOf(advanceFareObject.getDouble("hire_time_fare_day")));
                }

                if (advanceFareObject.has("hire_time_fare_night")) {
                    approximatedFareForType.setHireTimeFareNight(BigDecimal.valueOf(advanceFareObject.getDouble("hire_time_fare_night")));
                }

                if (advanceFareObject.has("show_distance")) {
                    approximatedFareForType.setShowDistance(advanceFareObject.getInt("show_distance"));
                }

                approximatedFareForType.setDays(days);

                // Each matched category gets its own copy of the trip distance, in addition to the
                // trip-wide value set at the top.
                if (root.has(ESTIMATED_DISTANCE)) {
                    approximatedFareForType.setEstimatedDistance(root.getInt(ESTIMATED_DISTANCE));
                }
            }

            if (approximatedCostJson != null && approximatedCostJson.has(TIME_FROM_ME_TAG)) {
                // A duration that is present but JSON null is skipped instead of failing getInt.
                // Categories built only from fares never get a time.
                if (!approximatedCostJson.isNull(TIME_FROM_ME_TAG)) {
                    approximatedFareForType.setApproxTimeInSeconds(approximatedCostJson.getInt(TIME_FROM_ME_TAG));
                }
            }

            approximatedFaresForType.add(approximatedFareForType);
        }

        multicityFareInfo.setTypes(approximatedFaresForType);
        return multicityFareInfo;
    }
}
