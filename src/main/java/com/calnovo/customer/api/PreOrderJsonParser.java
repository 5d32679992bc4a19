/*
 * Turns a PreOrder's start and end places into a JSON object under start_location and
 * end_location, using the injected place parser.
 */
package com.calnovo.customer.api;

import com.google.inject.Inject;
import com.calnovo.entity.json.JsonParser;
import com.calnovo.entity.json.PlaceJsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class PreOrderJsonParser implements JsonParser<PreOrder> {

    @Inject
    private PlaceJsonParser placeJsonParser;

    /**
     * Needs field injection first; a plain new instance has no place parser.
     */
    public JSONObject toJSON(PreOrder place) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("start_location", placeJsonParser.asJson(place.getStartLocation()));
        json.put("end_location", placeJsonParser.asJson(place.getEndLocation()));

        return json;
    }

    @Override
    public PreOrder parse(JSONObject object) throws JSONException {
        return null;
    }
}
