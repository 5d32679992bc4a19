/*
 * Turns one driver entry from a server JSON response into a Driver. Only the id is required. Other
 * fields are copied when present and not JSON null, and the name defaults to an empty string.
 * Category details come from a nested object. Location coordinates reuse the key names and
 * million-based scaling of CabLocationJsonParser.
 */
package com.calnovo.entity.json;

import com.calnovo.entity.Driver;
import com.calnovo.entity.MapCoordinates;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverJsonParser implements JsonParser<Driver> {
    public static final String NAME = "name";
    private static final String ID = "id";
    private static final String PHONE = "phone";
    private static final String CAB_TYPE = "cab_type";
    private static final String REGISTRATION_NUMBER = "registration_number";
    public static final String COMPANY_NAME = "company_name";
    public static final String IMAGE_LINK = "driver_img_link";
    private static final String CAR = "car";
    public static final String CAB_CATEGORY_TYPE = "cab_category_type";
    public static final String DISPLAY_CATEGORY_NAME = "display_category_name";
    public static final String START_DAY_HR = "start_day_hr";
    public static final String START_NIGHT_HR = "start_night_hr";
    public static final String COUNTRY_PHONE_CODE = "country_phone_code";
    public static final String CURRENCY = "currency";
    public static final String SMS_BASED = "sms_based";
    public static final String INACTIVE = "inactive";

    @Override
    public Driver parse(JSONObject json) throws JSONException {
        Driver driver = new Driver();
        // Checking has and isNull together means both an absent key and a JSON null give an empty
        // name rather than leaving it unset.
        if (json.has(NAME) && !json.isNull(NAME))
            driver.setName(json.getString(NAME));
        else driver.setName("");

        // The id is required: a missing or non-numeric value makes parse throw JSONException.
        driver.setCabId(json.getLong(ID));
        if (json.has(PHONE) && !json.isNull(PHONE))
            driver.setPhone(json.getString(PHONE));
        if (json.has(CAB_TYPE) && !json.isNull(CAB_TYPE))
            driver.setCabType(json.getString(CAB_TYPE));
        if (json.has(CAR) && !json.isNull(CAR))
            driver.setCar(json.getString(CAR));
        if (json.has(REGISTRATION_NUMBER) && !json.isNull(REGISTRATION_NUMBER))
            driver.setRegistration(json.getString(REGISTRATION_NUMBER));
        // isNull also covers an absent key, so this check is enough; a non-numeric value still
        // throws from getInt.
        if (!json.isNull(SMS_BASED))
            driver.setSmsBased(json.getInt(SMS_BASED));

        if (!json.isNull(INACTIVE))
            driver.setInactive(json.getInt(INACTIVE));


        // Day and night start hours, dial code and currency sit inside this nested object and are
        // read only when it is present.
        if (!json.isNull(CAB_CATEGORY_TYPE)) {
            JSONObject jsonObject = json.getJSONObject(CAB_CATEGORY_TYPE);

            if (!jsonObject.isNull(DISPLAY_CATEGORY_NAME)) {
                driver.setDisplayCategoryName(jsonObject.getString(DISPLAY_CATEGORY_NAME));
            }

            if (!jsonObject.isNull(START_DAY_HR)) {
                driver.setStartDayHr(jsonObject.getInt(START_DAY_HR));
            }

            if (!jsonObject.isNull(START_NIGHT_HR)) {
                driver.setStartNightHr(jsonObject.getInt(START_NIGHT_HR));
            }
            if (!jsonObject.isNull(COUNTRY_PHONE_CODE)) {
                driver.setCountryPhoneCode(jsonObject.getString(COUNTRY_PHONE_CODE));
            }
            if (!jsonObject.isNull(CURRENCY)) {
                driver.setCurrency(jsonObject.getString(CURRENCY));
            }
        }


        if (!json.isNull(COMPANY_NAME)) {
            driver.setCompanyName(json.getString(COMPANY_NAME));
        }
        if (!json.isNull(IMAGE_LINK)) {
            driver.setDriverImageLink(json.getString(IMAGE_LINK));
        }
        // Same layout as the cab location: integers divided by a million, so 77594566 becomes
        // 77.594566.
        if (!json.isNull("location")) {

            JSONObject jsonObject = json.getJSONObject("location");

            MapCoordinates coordinates = new MapCoordinates();
            coordinates.setLatitude(jsonObject.getInt(CabLocationJsonParser.LATITUDE) / 1e6);
            coordinates.setLongitude(jsonObject.getInt(CabLocationJsonParser.LONGITUDE) / 1e6);
            driver.setCoordinates(coordinates);

        }

        return driver;
    }
}
