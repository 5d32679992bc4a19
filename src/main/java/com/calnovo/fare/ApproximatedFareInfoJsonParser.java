/*
 * Builds an ApproximatedFareInfo from one JSON fare response. Required keys are read with org.json
 * getters that throw JSONException when a key is absent, and the exception leaves parse with no
 * partial result. Optional text fields are copied only when present, and most absences are logged.
 * For each name from ApproximatedFareForType.getStringsOfAllTypes, parse creates one
 * ApproximatedFareForType from estimated_cost.<name>, merges in fares.<name> when a fares object
 * exists, and passes the collected list to setTypes, so the result follows that array's order.
 */
package com.calnovo.fare;

import android.util.Log;

import com.calnovo.entity.json.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Parse JSON data for the approximate fare available for each type. */
public class ApproximatedFareInfoJsonParser implements JsonParser<ApproximatedFareInfo>
{
    public static final String ESTIMATED_COST = "estimated_cost";
    public static final String ESTIMATED_DISTANCE = "estimated_distance";

    public static final String ESTIMATED_DURATION = "estimated_duration";
    public static final String TIME_FROM_ME_TAG = "duration";

    @Override
    public ApproximatedFareInfo parse(JSONObject jsonObject) throws JSONException {

        ApproximatedFareInfo info = new ApproximatedFareInfo();

        // Both are required integers. The JSON values are stored as they come, with no unit
        // conversion.
        info.setDistanceInMeters( jsonObject.getInt(ESTIMATED_DISTANCE) );
        info.setDurationInSeconds( jsonObject.getInt(ESTIMATED_DURATION) );

        // Unlike the three keys below, a missing economy_non_ac_cost is not logged. Each missing
        // text field stays null.
        if(jsonObject.has("economy_non_ac_cost")){
            String economyNonACCost = jsonObject.getString("economy_non_ac_cost");
            info.setEconomyNonACFare(economyNonACCost);
        }
        if(jsonObject.has("booking_fees")){
            info.setBookingFees(jsonObject.getString("booking_fees"));
        }else{
            Log.d("ApproximatedFareInfoJsonParser: parse", "Booking Fees not found");
        }
        if(jsonObject.has("disclaimer")){
            info.setDisclaimer((jsonObject.getString("disclaimer")));
        }else{
            Log.d("ApproximatedFareInfoJsonParser: parse", "disclaimer not found");
        }
        if(jsonObject.has("night_charges")){
            info.setNightCharges(jsonObject.getString("night_charges"));
        }else{
            Log.d("ApproximatedFareInfoJsonParser: parse", "night_charges not found");
        }
        String[] allTypesStr = ApproximatedFareForType.getStringsOfAllTypes();
        // estimated_cost is required and must hold an object for each of the four type names.
        // getJSONObject throws JSONException for a missing or non-object entry, which ends the
        // whole parse.
        JSONObject fareCostObject = jsonObject.getJSONObject(ESTIMATED_COST);
        JSONObject fareObject = null;
        // fares is optional. When it is absent, per-km night rates, initial fees and minimum stay
        // unset, and the day rate comes only from per_km.
        if(jsonObject.has("fares"))
            fareObject = jsonObject.getJSONObject("fares");
        List<ApproximatedFareForType> types = new ArrayList<>();
        for(String typeStr : allTypesStr) {
            JSONObject typeJSONObject = fareCostObject.getJSONObject(typeStr);
            if(typeJSONObject != null) {
                ApproximatedFareForType type = new ApproximatedFareForType();
                type.setType(typeStr);

                // BigDecimal.valueOf goes through the double's decimal string, so a JSON 120.5
                // becomes exactly 120.5 rather than a long binary expansion.
                type.setApproxCostDay(BigDecimal.valueOf(typeJSONObject.getDouble("day")));
                type.setApproxCostNight(BigDecimal.valueOf(typeJSONObject.getDouble("night")));
                if(typeJSONObject.has("fee"))
                    type.setFee(BigDecimal.valueOf(typeJSONObject.getDouble("fee")));
                else{
                    Log.d("ApproximatedFareInfoJsonParser: parse", "Fee not found");
                    // -1 marks a missing fee, so parsed objects never carry a null fee.
                    type.setFee(BigDecimal.valueOf(-1));
                }
                // per_km fills only the day rate, and the fares block below overwrites it with
                // fares.<type>.day whenever fares exists.
                if(typeJSONObject.has("per_km"))
                    type.setPerKmCostDay(BigDecimal.valueOf(typeJSONObject.getDouble("per_km")));
                if(fareObject != null) {
                    // When fares is present it must contain every type name, each with day and
                    // night values. Availability falls back to 0 when absent, and the initial fees
                    // and minimum stay unset when absent.
                    JSONObject fareTypeObject = fareObject.getJSONObject(typeStr);
                    if(fareTypeObject != null) {
                        type.setPerKmCostDay(BigDecimal.valueOf(fareTypeObject.getDouble("day")));
                        type.setPerKmCostNight(BigDecimal.valueOf(fareTypeObject.getDouble("night")));
                        if(fareTypeObject.has("availability"))
                            type.setAvailability(fareTypeObject.getInt("availability"));
                        else{
                            Log.d("ApproximatedFareInfoJsonParser: parse", "Availability not found");
                            type.setAvailability(0);
                        }
                        if(fareTypeObject.has("initial_fee_day"))
                            type.setInitialFeeDay(BigDecimal.valueOf(fareTypeObject.getDouble("initial_fee_day")));
                        if(fareTypeObject.has("initial_fee_night"))
                            type.setInitialFeeNight(BigDecimal.valueOf(fareTypeObject.getDouble("initial_fee_night")));
                        if(fareTypeObject.has("minimum"))
                            type.setMinimum(fareTypeObject.getInt("minimum"));
                    }
                }
                // Checking isNull as well as has means a JSON null duration leaves
                // approxTimeInSeconds at its -1 default instead of making getInt throw.
                if(typeJSONObject.has(TIME_FROM_ME_TAG) && !typeJSONObject.isNull(TIME_FROM_ME_TAG)){
                    type.setApproxTimeInSeconds(typeJSONObject.getInt(TIME_FROM_ME_TAG));
                }

                types.add(type);
            }
        }
        info.setTypes(types);
        return info;
    }
}
