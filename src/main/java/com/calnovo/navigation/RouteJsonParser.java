/*
 * Turns a directions-style JSON response into a single Route. It sums leg durations, preferring
 * traffic durations, and step distances, and it appends each step's decoded polyline points in
 * order. A status of OVER_QUERY_LIMIT is raised as OverQueryLimitException. Any other failure is
 * printed and logged, and the Route built so far is returned.
 */
package com.calnovo.navigation;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.calnovo.entity.Route;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteJsonParser {

    public static final String LEGS = "legs";
    private static final String POLYLINE = "polyline";
    public static final String OVERVIEW_POLYLINE = "overview_polyline";
    private static final String STEPS = "steps";
    public static final String ROUTES = "routes";
    private static final String POINTS = "points";
    public  static final String DISTANCE = "distance";
    public static final String VALUE = "value";
    public static final String DURATION = "duration";
    private static final String DURATION_IN_TRAFFIC = "duration_in_traffic";
    private static final String OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";

    public Route parse(JSONObject jObject) throws JSONException {
        Route route = new Route();
        try {

                // Checked before the routes are read. The handler below rethrows this exception so
                // the catch-all does not absorb it.
                if (jObject.has("status") && OVER_QUERY_LIMIT.equals(jObject.getString("status"))) {
                    throw new OverQueryLimitException();
                }

                JSONArray jRoutes = jObject.getJSONArray(ROUTES);

                int time = 0;
                int distance = 0;

                /** Traversing all routes */
                for (int i = 0; i < jRoutes.length(); i++) {
                    JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray(LEGS);
                    for (int j = 0; j < jLegs.length(); j++) {
                        JSONObject jLeg = jLegs.getJSONObject(j);

                        // Both tests are needed: the key may be present but set to JSON null, and
                        // then the plain duration is used.
                        if (jLeg.has(DURATION_IN_TRAFFIC) && !jLeg.isNull(DURATION_IN_TRAFFIC)) {
                            time += jLeg.getJSONObject(DURATION_IN_TRAFFIC).getInt(VALUE);
                        } else {
                            time += jLeg.getJSONObject(DURATION).getInt(VALUE);
                        }

                        JSONArray jSteps = jLeg.getJSONArray(STEPS);
                        for (int k = 0; k < jSteps.length(); k++) {
                            JSONObject jStep = jSteps.getJSONObject(k);

                            // Distance is summed per step, while time is summed per leg.
                            distance += jStep.getJSONObject(DISTANCE).getInt(VALUE);

                            String polyline = jStep.getJSONObject(POLYLINE).getString(POINTS);
                            route.addAllPoints(decodePolyline(polyline));
                        }
                    }
                }
                // The totals are stored only after every loop has finished, so a failure partway
                // leaves the points added so far but none of this call's totals.
                route.setDistance(distance);
                route.setEstimatedPickupTime(0);
                route.setEstimatedArrivalTime(time);
            } catch (OverQueryLimitException e) {
                throw new OverQueryLimitException();
            } catch (Exception e) {
                // Missing keys and malformed polylines all end here; the caller then gets a partly
                // filled Route instead of an exception.
                e.printStackTrace();
                if (jObject != null) Log.d("RouteJsonParser: ", jObject.toString());
            }
        return route;
    }

    /**
     * Decodes an encoded polyline string into a list of coordinates.
     */
    private List<LatLng> decodePolyline(String encoded) {

        List<LatLng> poly = new ArrayList<>();
        // lat and lng hold running sums, because each pair in the string encodes a difference from
        // the previous point.
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character minus 63 gives five data bits plus the 0x20 continuation bit,
                // least significant group first. A string that ends mid-value throws, and parse's
                // catch-all absorbs that.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit carries the sign. For example, a result of 3 gives ~(3 >> 1) = -2, and a
            // result of 4 gives 2.
            int dLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dLat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dLng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dLng;

            // The sums are in units of 1e-5 degrees; for example, 1234567 becomes 12.34567.
            poly.add(new LatLng(((double) lat / 1E5), ((double) lng / 1E5)));
        }
        return poly;
    }
}
