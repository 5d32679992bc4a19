/*
 * Holds one trends event as a map from string keys to values. The constructor seeds it with the
 * event name, a timestamp, a fixed version and format, and the city, session token, customer id
 * and device id that TrendsManager holds at that moment, so fields still read "unknown" until
 * TrendsManager.initialize has run. Subclasses and callers add more fields through add. toObject
 * turns the map into a JSON request body and gzips and Base64-encodes the RESULTS entry.
 */
package com.calnovo.customer.analytics.trends;

import com.calnovo.customer.analytics.trends.TrendsManager.Event;
import com.calnovo.customer.analytics.trends.TrendsManager.Parameter;
import com.calnovo.utils.DateUtils;

import io.fabric.sdk.android.services.network.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class Payload {

    /**
     * Keys are Parameter names; calling add with a name already present replaces the seeded value.
     */
    Map<String, Object> parameters = null;

    public Payload(Event event) {

        parameters = new HashMap<>();

        parameters.put(Parameter.EVENT_NAME.getName(), event.getName());
        parameters.put(Parameter.CREATED_AT.getName(), DateUtils.getAnalyticsTimestamp());
        parameters.put(Parameter.CITY.getName(), TrendsManager.USER_CITY);
        parameters.put(Parameter.VERSION.getName(), "4.0.4");
        parameters.put(Parameter.SSO.getName(), TrendsManager.SESSION_TOKEN);
        parameters.put(Parameter.CUSTOMER_ID.getName(), TrendsManager.USER_ID);
        parameters.put(Parameter.DEVICE_ID.getName(), TrendsManager.DEVICE_ID);
        parameters.put(Parameter.FORMAT.getName(), "json");

    }

    /**
     * Builds a JSON request body from the parameters; falls back to the bare JSON object on failure.
     */
    public Object toObject() {

        final JSONObject mObject = new JSONObject();

        try {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                // the session token is masked so it does not end up in the output
                Object printed = Parameter.SSO.getName().equals(entry.getKey()) ? "***" : entry.getValue();
                // Each entry is printed to standard output before any checks, with the session
                // token shown only as "***".
                System.out.printf("%s = %s\n", entry.getKey(), printed);

                // A null key is skipped because JSONObject cannot store a null name.
                if (entry.getKey() == null) continue;

                if (entry.getValue() == null) {
                    // A null value is stored as "NA", so the key still appears in the JSON instead
                    // of being left out.
                    mObject.put(entry.getKey(), "NA");
                    continue;
                }

                if (entry.getKey().equals(Parameter.RESULTS.getName())) {
                    // The RESULTS value is sent as the Base64 text of its gzipped toString output,
                    // not as a JSON array.
                    final String list = entry.getValue().toString();
                    mObject.put(entry.getKey(), compressString(list));
                } else {
                    mObject.put(entry.getKey(), entry.getValue());
                }

            }

            final String content = mObject.toString();
            // The result is either a UTF-8 JSON RequestBody or, after any exception, the bare
            // JSONObject holding only the entries put so far; hence the Object return type.
            return RequestBody.create(MediaType.parse("application/json"), content.getBytes("UTF-8"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mObject;
    }

    public String compressString(String str) throws IOException {
        ByteArrayOutputStream obj = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(obj);
        gzip.write(str.getBytes());
        gzip.close();
        return HttpRequest.Base64.encodeBytes(obj.toByteArray());
    }

    public void add(Parameter p, Object t) {
        parameters.put(p.getName(), t);
    }

    public String getEventName() {
        // Throws NullPointerException if the event name was replaced by a null value through add.
        return parameters.get(Parameter.EVENT_NAME.getName()).toString();
    }

    public class Response {
        String status;
    }
}
