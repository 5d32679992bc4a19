/*
 * Maps between Place objects and their JSON form. parse reads the id, address, coordinates and
 * code from a location object. asJson writes the address and coordinates back for requests, and
 * asString renders the coordinates as a start_location query string. OrderJsonParser uses parse
 * and asJson for order start and end locations.
 */
package com.calnovo.entity.json;

import com.calnovo.entity.MapCoordinates;
import com.calnovo.entity.Place;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceJsonParser implements JsonParser<Place> {

    public static final String ID = "id";
    public static final String ADDRESS = "address";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

    /**
     * The id becomes 0 when it is missing or null, and the address is required (a missing one
     * throws JSONException). Missing or null coordinates leave the MapCoordinates defaults, and
     * the code is optional.
     */
    @Override
    public Place parse(JSONObject jsonObject) throws JSONException {
        Place place = new Place();
        if (jsonObject.isNull(ID)) {
            place.setId(0L);
        } else {
            place.setId(jsonObject.getLong("id"));
        }
        place.setDescription(jsonObject.getString("address"));
        MapCoordinates mapCoordinates = new MapCoordinates();
        if (!jsonObject.isNull(LATITUDE)) {
            mapCoordinates.setLatitude(jsonObject.getDouble(LATITUDE));
        }
        if (!jsonObject.isNull(LONGITUDE)) {
            mapCoordinates.setLongitude(jsonObject.getDouble(LONGITUDE));
        }
        place.setMapCoordinates(mapCoordinates);
        if (!jsonObject.isNull("code")) {
            place.setCode(jsonObject.getString("code"));
        }
        return place;
    }

    public JSONObject asJson(Place place) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The address is omitted when null, while latitude and longitude are always written.
        if (place.getDescription() != null) {
            jsonObject.put("address", place.getDescription());
        }
        jsonObject.put("latitude", place.getLatitude());
        jsonObject.put("longitude", place.getLongitude());
        return jsonObject;
    }

    public String asString(Place place) throws JSONException {
        // Repeats one array-style key, latitude first and longitude second, e.g. 1.5 and 2.5 give
        // "start_location[location][]=1.5&start_location[location][]=2.5".
        return "start_location[location][]=" + place.getLatitude() + "&start_location[location][]=" + place.getLongitude();
    }

}
