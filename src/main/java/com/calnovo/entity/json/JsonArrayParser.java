package com.calnovo.entity.json;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Turns a JSON array into a list, either taking the elements as they are or building each one
 * with a JsonParser.
 */
public class JsonArrayParser<T> {

    /**
     * Each element is cast to T as org.json holds it (String, Integer, JSONObject...).
     */
    @SuppressWarnings("unchecked")
    public ArrayList<T> getParsedArray(JSONArray jsonArray) throws JSONException {
        ArrayList<T> list = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add((T) jsonArray.get(i));
        }
        return list;
    }

    /**
     * Each element must be a JSON object; the parser builds one T from it.
     */
    public ArrayList<T> getParsedArray(JSONArray jsonArray, JsonParser<T> parser) throws JSONException {
        ArrayList<T> list = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(parser.parse(jsonArray.getJSONObject(i)));
        }
        return list;
    }
}
