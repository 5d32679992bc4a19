/*
 * Turns a registration JSONObject into a RegistrationResponse by reading each known key with
 * org.json getters and passing the value to the matching setter. The key constants equal the Gson
 * key names used in RegistrationResponse. Any failure inside parse is caught and logged, and the
 * caller gets null instead of a partly filled object.
 */
package com.calnovo.customer.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationResponseJsonParser {

    public static final String TOKEN = "sso_token";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String INVITE_CODE = "invite_code";
    public static final String CITY = "city";
    public static final String PREFERRED_CITY = "preferred_city";
    public static final String COMPANY_NAME = "company_name";
    public static final String HOME_LATITUDE = "home_latitude";
    public static final String HOME_LONGITUDE = "home_longitude";

    public static final String WORK_LOCATION = "work_location";

    public static final String HOME_LOCATION = "home_location";

    public static final String WORK_LATITUDE = "work_latitude";
    public static final String WORK_LONGITUDE = "work_longitude";

    public static final String GENDER = "gender";
    public static final String DOB = "dob";

    public static final String REACH_WORK_BY = "reach_work_by";
    public static final String LEAVE_WORK_BY = "leave_work_by";

    public static final String SERVER_BASED_SUGGESTIONS = "server_based_suggestions";

    public static final String HAS_ORDERS = "has_orders";

    public static final String LAST_WORKING_DAY = "last_working_day";

    public static final String HOLIDAY = "holiday";


    /**
     * Most keys are required, because getLong, getString and getBoolean throw when a key is
     * missing or has the wrong type. The catch turns that into a null result, so one absent field
     * such as gender discards the whole response. Country, image, wallet lists and the UI flags
     * other than the two booleans here are not read.
     */
    public RegistrationResponse parse(JSONObject object) throws JSONException {

        RegistrationResponse registrationResponse = null;
        try {
            registrationResponse = new RegistrationResponse();
            registrationResponse.setId(object.getLong(ID));
            registrationResponse.setToken(object.getString(TOKEN));
            registrationResponse.setEmail(object.getString(EMAIL));
            registrationResponse.setPhone(object.getString(PHONE));
            registrationResponse.setName(object.getString(NAME));
            registrationResponse.setCity(object.getString(CITY));
            registrationResponse.setPreferredCity(object.getString(PREFERRED_CITY));
            registrationResponse.setCompanyName(object.getString(COMPANY_NAME));
            registrationResponse.setHomeLocation(object.getString(HOME_LOCATION));
            registrationResponse.setHomeLatitude(object.getString(HOME_LATITUDE));
            registrationResponse.setHomeLongitude(object.getString(HOME_LONGITUDE));
            registrationResponse.setWorkLocation(object.getString(WORK_LOCATION));
            registrationResponse.setWorkLatitude(object.getString(WORK_LATITUDE));
            registrationResponse.setWorkLongitude(object.getString(WORK_LONGITUDE));
            registrationResponse.setTimeToReachWork(object.getString(REACH_WORK_BY));
            registrationResponse.setTimeToLeaveWork(object.getString(LEAVE_WORK_BY));
            registrationResponse.setDateOfBirth(object.getString(DOB));
            registrationResponse.setGender(object.getString(GENDER));
            registrationResponse.setServerBasedSuggestion(object.getBoolean(SERVER_BASED_SUGGESTIONS));
            registrationResponse.setHasOrders(object.getBoolean(HAS_ORDERS));
            // Only last_working_day and invite_code are checked with has() first: an absent
            // last_working_day becomes null, while an absent invite_code leaves the field
            // untouched.
            registrationResponse.setLastWorkingDay(object.has(LAST_WORKING_DAY) ? object.getString(LAST_WORKING_DAY) : null);
            // org.json's getString returns the text "null" for a JSON null, which this comparison
            // catches. Any other holiday value must be an object, or getJSONObject throws and
            // parse returns null; a missing holiday key already throws here.
            String str = object.getString(HOLIDAY);
            if (str.equals("null")){
                registrationResponse.setHoliday(null);
            } else {
                registrationResponse.setHoliday(object.getJSONObject(HOLIDAY));
            }

            if (object.has(INVITE_CODE)) {
                registrationResponse.setInvite_code(object.getString(INVITE_CODE));
            }
        }
        catch (Exception e) {
            Log.e("RegResponseJsonParser", e.getMessage());
            e.printStackTrace();

            return null;
        }

        return registrationResponse;
    }

}
