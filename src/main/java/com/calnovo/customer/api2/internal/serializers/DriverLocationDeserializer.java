/*
 * Extracts a single DriverLocation from either a bare object or a doubly nested array, and returns
 * null for any other shape.
 */
package com.calnovo.customer.api2.internal.serializers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.calnovo.customer.models.DriverLocation;

import java.lang.reflect.Type;

public class DriverLocationDeserializer implements JsonDeserializer<DriverLocation> {
    /**
     * A plain Gson is used instead of the context, because asking the context for DriverLocation
     * would dispatch straight back into this deserializer.
     */
    private Gson gson = new Gson();

    @Override
    public DriverLocation deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Only the nested form [[{...}, ...], ...] is accepted, and the first element of the first
        // inner array is read when it is not a primitive. A flat array [{...}], an empty array or
        // a primitive first entry all give null.
        if (jsonElement.isJsonArray()) {
            // Take the first entry.
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            if (jsonArray.size() > 0) {
                JsonElement entry = jsonArray.get(0);
                if (entry.isJsonArray()) {
                    JsonArray entryArray = entry.getAsJsonArray();
                    if (entryArray.size() > 0 && !entryArray.get(0).isJsonPrimitive()) {
                        return gson.fromJson(entryArray.get(0), DriverLocation.class);
                    }
                }
            }
        } else if (jsonElement.isJsonObject()) {
            return gson.fromJson(jsonElement, DriverLocation.class);
        }
        return null;
    }
}
