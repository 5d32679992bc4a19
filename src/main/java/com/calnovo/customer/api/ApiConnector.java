/*
 * Fetches data from the web service and adds the stored SSO token to outgoing OkHttp requests. The
 * interceptor reads the token from login preferences on each request. getSingleCabLocation builds
 * its URL from the shared API base, passes it to the injected HTTP handler and hands the returned
 * JSON to the cab location parser. Collaborators arrive by field injection, so instances need to
 * come from the injector; plain construction leaves these fields null.
 */
package com.calnovo.customer.api;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.api.ApiConstants;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.entity.BusLocation;
import com.calnovo.entity.json.CabLocationJsonParser;
import com.calnovo.entity.json.JsonArrayParser;
import com.calnovo.entity.json.OrderJsonParser;
import com.calnovo.http.HttpHandler;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiConnector {

    public static final String API_URL = ApiConstants.API_URL;

    @Inject
    private HttpHandler httpHandler;

    @Inject
    private Context context;

    @Inject
    private JsonArrayParser<BusLocation> jsonArrayParser;

    @Inject
    private CabLocationJsonParser cabLocationJsonParser;

    @Inject
    private OrderJsonParser orderJsonParser;

    /**
     * Reads the token on every call, so a token saved after login applies to the next request
     * without rebuilding the client.
     */
    public static class TokenAuthorizator implements Interceptor {

        private static final String TAG = "ApiConnector$TokenAuthorizator";

        @Inject
        LoginPreferences preferences;

        @Override
        public Response intercept(Chain chain) throws IOException {
            Log.d("retr Apiconnect token", "inside TokenAuthorizator");

            String token = preferences.getSsoToken();

            Request request = chain.request();

            Log.d(TAG, "Token present: " + (token != null));

            Log.d("retr Apiconnect token", " x " + (token != null));

            // A null or empty token takes the else branch, where the request goes out with its
            // headers unchanged.
            if(token != null && !token.isEmpty()){
                Request.Builder builder = request.newBuilder();

                // Replace any existing Authorization header with the SSO token
                builder.removeHeader("Authorization");
                builder.header("Authorization", token);

                // Content-Type is set only when a token is attached; unauthenticated requests keep
                // whatever type they were built with.
                builder.header("Content-Type", "application/json");
                request = builder.build();

                return chain.proceed(request);

            }
            else{
                request = request.newBuilder().build();

                return chain.proceed(request);
            }

        }
    }

    /**
     * Builds cabs/{id}, e.g. id 42 requests API_URL + "cabs/42", and parses the reply into a
     * BusLocation; I/O and JSON errors propagate to the caller.
     */
    public BusLocation getSingleCabLocation(long id)
            throws IOException, JSONException {
        JSONObject request = httpHandler.getJSONFromWebservice(API_URL + "cabs/" + id);
        return cabLocationJsonParser.parse(request);
    }

}
