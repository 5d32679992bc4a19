/*
 * Queries the Places web service for text autocomplete suggestions and for place details, and
 * turns the JSON replies into Suggestion objects and Place entities. autocomplete builds a query
 * URL, fetches it through downloadStuff and parses its "predictions" array. A chosen Suggestion's
 * reference then goes to location, which calls details and reads the name, formatted address and
 * coordinates from the "result" object. The only instance state is the API key given to the
 * constructor, which is appended to every request URL. downloadStuff reads each response
 * synchronously on the calling thread.
 */
package com.calnovo.utils;

import android.location.Address;
import android.text.TextUtils;
import android.util.Log;

import com.calnovo.entity.Place;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlaces {

    private static final String LOG_TAG = "MerchantApp";
    private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String TYPE_DETAILS = "/details";
    private static final String OUT_JSON = "/json";

    /**
     * Sent as the key query parameter on both autocomplete and details requests.
     */
    private String apiKey;

    public GooglePlaces(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * One autocomplete prediction: description is the display text, and reference is the token
     * that location later passes to details to fetch the place.
     */
    public static class Suggestion {
        public String description;
        public String reference;
    }

    /**
     * Returns the whole response body as a string, or null on a malformed URL or any I/O failure;
     * autocomplete treats an empty body the same as null, through TextUtils.isEmpty.
     */
    private static String downloadStuff(String url) {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            URL url2 = new URL(url);
            conn = (HttpURLConnection) url2.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            // Reads in 1024-char chunks and appends only the count actually read, so a short final
            // read adds no stale characters left in the buffer.
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return null;
        } finally {
            // Runs in finally so the connection is released on success and on both error paths.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return jsonResults.toString();
    }

    /**
     * Returns null when the single-query download is empty or fails, or when parsing fails before
     * the list is created; a JSON error after that returns the partly filled list. In the Delhi
     * NCR branch, a region whose download fails is skipped and the other regions still contribute.
     */
    public ArrayList<Suggestion> autocomplete(String input, Address address) {
        ArrayList<Suggestion> resultList = null;
        StringBuilder googlePlacesUrl = new StringBuilder(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
        // sensor=true comes first, so every later parameter can begin with '&'.
        googlePlacesUrl.append("?sensor=true" + "&key=" + apiKey);
        // Results are limited to the address's country code, or to "in" when there is no address
        // or country code.
        if (address != null && address.getCountryCode() != null) {
            NumberFormat formatter = NumberFormat.getInstance(Locale.ENGLISH);
            formatter.setMaximumFractionDigits(6);
            googlePlacesUrl.append("&components=country:" + address.getCountryCode().toLowerCase());
        } else {
            googlePlacesUrl.append("&components=country:in");
        }
        JSONObject jsonObj;
        try {
            String locality = "";
            if (address != null && address.getLocality() != null) {
                locality = address.getLocality();
            }
            // For the Delhi NCR locality, the input is searched once per listed region, prefixed
            // with the region name, and every region's predictions are concatenated in list order;
            // for input "mall", seven requests go out, from "Delhi mall" to the last region.
            if ("Delhi NCR".equalsIgnoreCase(locality)) {
                String commonUrl = googlePlacesUrl.toString();
                String[] delhi_ncr_regions = {"Delhi", "New Delhi", "Gurgaon", "Noida", "Greater Noida", "Ghaziabad", "Fariadabad"};
                resultList = new ArrayList<Suggestion>();
                for (String region_name : delhi_ncr_regions) {
                    // Each region restarts from the shared base URL, so each request carries only
                    // one input parameter.
                    googlePlacesUrl = new StringBuilder(commonUrl);
                    googlePlacesUrl.append("&input=" + URLEncoder.encode(region_name + " " + input, "utf8"));
                    String jsonStuff = downloadStuff(googlePlacesUrl.toString());
                    if (!TextUtils.isEmpty(jsonStuff)) {
                        jsonObj = new JSONObject(jsonStuff);
                        JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
                        for (int i = 0; i < predsJsonArray.length(); i++) {
                            JSONObject jobj = predsJsonArray.getJSONObject(i);
                            Suggestion sugeestionObj = new Suggestion();
                            sugeestionObj.description = jobj.getString("description");
                            sugeestionObj.reference = jobj.getString("reference");
                            resultList.add(sugeestionObj);
                        }
                    }
                }
            } else {
                // Otherwise the locality is prefixed to the input; with no locality the input
                // starts with a single space, so "mall" is sent encoded as "+mall".
                googlePlacesUrl.append("&input=" + URLEncoder.encode(locality + " " + input, "utf8"));
                // Keep the API key out of the log
                Log.i(LOG_TAG, googlePlacesUrl.toString().replace("&key=" + apiKey, "&key=***"));
                String rawStuff = downloadStuff(googlePlacesUrl.toString());
                if (TextUtils.isEmpty(rawStuff))
                    return null;
                jsonObj = new JSONObject(rawStuff);
                JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
                // Presized to the prediction count, since each prediction adds exactly one
                // Suggestion.
                resultList = new ArrayList<Suggestion>(predsJsonArray.length());
                for (int i = 0; i < predsJsonArray.length(); i++) {
                    JSONObject jobj = predsJsonArray.getJSONObject(i);
                    Suggestion sugeestionObj = new Suggestion();
                    sugeestionObj.description = jobj.getString("description");
                    sugeestionObj.reference = jobj.getString("reference");
                    resultList.add(sugeestionObj);
                }
            }
        } catch (UnsupportedEncodingException e1) {
            Log.e(LOG_TAG, "Error connecting to Places API", e1);
        } catch (JSONException | NullPointerException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }
        return resultList;
    }

    /**
     * Passes the Suggestion's reference and description through unchanged; suggestion must not be
     * null.
     */
    public Place location(Suggestion suggestion) {
        return location(suggestion.reference, suggestion.description);
    }

    /**
     * The Place takes its name from the caller's description, not from the details reply, and its
     * address from formatted_address; returns null if details fails or if result, geometry,
     * location, formatted_address, lat or lng is missing.
     */
    public Place location(String reference, String description) {
        Log.d("Manual Entry: reference", reference);
        Place result = null;
        JSONObject resultsObj = details(reference);
        if (resultsObj == null)
            return null;
        try {
            Log.d(LOG_TAG, resultsObj.toString());
            JSONObject jsonObj = resultsObj.getJSONObject("result");
            Log.d("Manual Entry: result", jsonObj.toString());
            JSONObject geoObj = jsonObj.getJSONObject("geometry");
            JSONObject locObj = geoObj.getJSONObject("location");
            String formattedAddress = jsonObj.getString("formatted_address");

            String addrName = description;
            double lat = locObj.getDouble("lat");
            double lon = locObj.getDouble("lng");

            result = new Place(addrName, formattedAddress, lat, lon);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }
        return result;
    }

    /**
     * Returns the raw details response object, or null if the download fails or the body is not
     * valid JSON.
     */
    public JSONObject details(String reference) {
        JSONObject resultsObj = null;
        StringBuilder googlePlacesUrl = new StringBuilder(PLACES_API_BASE + TYPE_DETAILS + OUT_JSON);
        googlePlacesUrl.append("?sensor=true" + "&key=" + apiKey);
        googlePlacesUrl.append("&reference=" + reference);
        try {
            String rawStuff = downloadStuff(googlePlacesUrl.toString());
            resultsObj = new JSONObject(rawStuff);
        } catch (JSONException | NullPointerException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }
        return resultsObj;
    }

}
