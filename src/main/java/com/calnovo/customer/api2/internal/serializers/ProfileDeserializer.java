/*
 * Reads a Profile, but first checks whether the phone field came back as an error array. An
 * element that is not an object, or one with no phone key, yields null; otherwise the whole
 * element is parsed by a plain Gson, which avoids recursing into this deserializer.
 */
package com.calnovo.customer.api2.internal.serializers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.calnovo.customer.api2.errors.PhoneIsAlreadyTakenException;
import com.calnovo.entity.Profile;

import java.lang.reflect.Type;

public class ProfileDeserializer  implements JsonDeserializer<Profile> {
	private final Gson gson = new Gson();

	/**
	 * Compared, ignoring case, against only the first phone error string.
	 */
	private static final String PHONE_IS_ALREADY_TAKEN_ERROR = "is already taken";

	@Override
	public Profile deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		if (!json.isJsonObject()) {
			return null;
		}
		JsonObject jsonObject = json.getAsJsonObject();
		if (!jsonObject.has("phone")) {
			return null;
		}
		if (jsonObject.get("phone").isJsonArray()) {
			JsonArray phoneErrors = jsonObject.getAsJsonArray("phone");
			// So {"phone":["Is already taken"]} throws PhoneIsAlreadyTakenException. An empty
			// array or any other first message falls through to normal parsing, and a non-string
			// first element makes getAsString throw.
			if (phoneErrors.size() > 0 && PHONE_IS_ALREADY_TAKEN_ERROR.equalsIgnoreCase(phoneErrors.get(0).getAsString())) {
				throw new PhoneIsAlreadyTakenException();
			}
		}

		return gson.fromJson(json,Profile.class);
	}
}
