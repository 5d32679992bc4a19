/*
 * Reads a StopsList. JSON null gives null, an empty array gives a fresh empty StopsList, and
 * anything else is handed to a plain Gson.
 */
package com.calnovo.customer.api2.internal.serializers;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.calnovo.customer.models.StopsList;

import java.lang.reflect.Type;

public class PickupsDestinationsDeserializer implements JsonDeserializer<StopsList> {
    /**
     * Its own Gson keeps the context out of the call, since the context would route StopsList back
     * into this same deserializer.
     */
    private final Gson gson = new Gson();

    @Override
    public StopsList deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        if (jsonElement.isJsonNull()) {
            return null;
        }
        if (jsonElement.isJsonArray() && jsonElement.getAsJsonArray().size() == 0) {
            return new StopsList();
        }
        return gson.fromJson(jsonElement, StopsList.class);
    }
}
