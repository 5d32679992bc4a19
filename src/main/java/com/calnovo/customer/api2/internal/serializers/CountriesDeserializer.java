package com.calnovo.customer.api2.internal.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.calnovo.customer.models.Countries;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads GET /tradeareas/country_cities, an object from each country name to its city names:
 * {"India": ["Bangalore", "Chennai"], ...}. Countries keep the server's order.
 */
public class CountriesDeserializer implements JsonDeserializer<Countries> {

    private static final Type MAP_TYPE = new TypeToken<LinkedHashMap<String, List<String>>>() {
    }.getType();

    @Override
    public Countries deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json.isJsonNull()) {
            return null;
        }
        LinkedHashMap<String, List<String>> countries = context.deserialize(json, MAP_TYPE);
        return new Countries(countries);
    }
}
