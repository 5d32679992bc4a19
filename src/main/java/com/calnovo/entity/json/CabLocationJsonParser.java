/*
 * Turns one cab entry from a server JSON response into a BusLocation. It copies scaled
 * coordinates, availability, an optional image id and the required cab type.
 */
package com.calnovo.entity.json;

import com.calnovo.entity.BusLocation;
import com.calnovo.entity.MapCoordinates;

import org.json.JSONException;
import org.json.JSONObject;

public class CabLocationJsonParser implements JsonParser<BusLocation> {
    public static final String CURRENT_LOCATION = "current_location";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String AVAILABILITY_STATUS = "current_status";
    public static final String TYPE = "cab_type";

    @Override
    public BusLocation parse(JSONObject json) throws JSONException {
        BusLocation cabLocation = new BusLocation();
        // isNull is true both for an absent key and a JSON null, so the coordinates are left unset
        // in either case.
        if (!json.isNull(CURRENT_LOCATION)) {
            JSONObject locationObj = json.getJSONObject(CURRENT_LOCATION);
            MapCoordinates coordinates = new MapCoordinates();
            // Coordinates arrive as integers scaled by a million, so 12971598 becomes 12.971598
            // degrees.
            coordinates.setLatitude(locationObj.getInt(LATITUDE) / 1e6);
            coordinates.setLongitude(locationObj.getInt(LONGITUDE) / 1e6);
            cabLocation.setCoordinates(coordinates);
        }
        if (json.has(AVAILABILITY_STATUS))
            cabLocation.setAvailabilityStatus(json.getString(AVAILABILITY_STATUS));
        else
            cabLocation.setAvailabilityStatus("1");
        if (json.has("image_id"))
            cabLocation.setImage_id(json.getInt("image_id"));
        // The cab type is required, and a missing key makes parse throw JSONException.
        cabLocation.setType(json.getString(TYPE));
        return cabLocation;
    }
}
