/*
 * Wraps a company details body in CompanyDetailsResponse. The whole element is deserialized as
 * CompanyDetailsResponse.Response through the calling context, so any adapter registered for that
 * inner type still applies, and the result goes to the wrapper's constructor.
 */
package com.calnovo.customer.api2.internal.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.calnovo.customer.models.CompanyDetailsResponse;

import java.lang.reflect.Type;

public class CompanyDetailsDeserializer implements JsonDeserializer<CompanyDetailsResponse> {
    @Override
    public CompanyDetailsResponse deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        CompanyDetailsResponse.Response resp = context.deserialize(jsonElement, CompanyDetailsResponse.Response.class);
        return new CompanyDetailsResponse(resp);
    }
}
