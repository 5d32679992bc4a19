/*
 * Builds one object of type T from a JSON object.
 */
package com.calnovo.entity.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonParser<T> {
    T parse(JSONObject json) throws JSONException;
}
