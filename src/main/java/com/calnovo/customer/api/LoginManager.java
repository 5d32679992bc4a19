/*
 * Sends customer login, registration and profile calls to the web service and turns the replies
 * into entities. Social login and registration both post the customer JSON to sessions/connect. A
 * reply that matches a known error body or contains the text "error" yields null, and the raw
 * reply is stored on the shared NewPerson singleton. Successful replies are mapped with Gson, and
 * the lookup methods return null when the body is empty.
 */
package com.calnovo.customer.api;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.calnovo.api.ApiConstants;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.entity.Customer;
import com.calnovo.entity.NewPerson;
import com.calnovo.entity.Profile;
import com.calnovo.entity.json.CustomerJsonParser;
import com.calnovo.http.HttpHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    @Inject
    private HttpHandler httpHandler = null;

    @Inject
    private CustomerJsonParser customerJsonParser = null;

    @Inject
    private RegistrationResponseJsonParser registrationResponseJsonParser = null;

    /**
     * Shared singleton: responses written here are visible to every other holder of
     * NewPerson.getInstance().
     */
    private NewPerson mPerson = NewPerson.getInstance();

    /**
     * Posts with accessToken as the URL argument and no body. Returns the raw reply, or null when
     * the reply is null or empty.
     */
    @Nullable
    public String getTokenFromFacebook(String accessToken) throws IOException, JSONException {
        String json = httpHandler.executePost(accessToken, null);
        Log.i("verifySocialLogin", "token received=" + !TextUtils.isEmpty(json));
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            return json;
        }
    }
    @Nullable
    public RegistrationResponse verifySocialLogin(Customer customer) throws IOException,JSONException {
        JSONObject json = customerJsonParser.toJSON(customer);
        String jsonWithId =
                httpHandler.executePost(ApiConnector.API_URL + "sessions/connect", json.toString());
        // Parsed before the error check, so a reply that is not a JSON object throws JSONException
        // to the caller, even an error reply.
        JSONObject obj_ = new JSONObject(jsonWithId);
        Log.i("verifySocialLogin", "reply received=" + !TextUtils.isEmpty(jsonWithId));
        // Any reply containing the text "error" counts as a failure, which also covers the three
        // exact bodies listed before it.
        if (jsonWithId.equals("{\"errors\":{\"email\":[\"is already taken\"]}}") ||
                jsonWithId.equals("{\"errors\":{\"phone\":[\"is already taken\"]}}") ||
                jsonWithId.equals("{\"errors\":{\"phone\":[\"can't be blank\",\"is already taken\",\"is invalid\"]}}") ||
                jsonWithId.contains("error")) {
            mPerson.sessionConnectResponse = jsonWithId;
            return null;
        }
        mPerson.profileCreatedContent = jsonWithId;
        RegistrationResponse up = new Gson().fromJson(obj_.toString(), RegistrationResponse.class);

        // Storing the large image URL is best-effort. A missing image or any other exception is
        // swallowed, so the parsed response is still returned.
        try{
            LoginPreferences lp = new LoginPreferences();
            lp.setPhoto(up.getImage().getLargeUrl());
        }catch(Exception e){

        }


        return up;
    }

    @Nullable
    public RegistrationResponse registerOrUpdateCustomer(Customer customer) throws IOException,JSONException {
        Log.i("REFERRER", "referral code present=" + (customer.getReferralCode() != null));
        JSONObject json = customerJsonParser.toJSON(customer);
        Log.i("registerUpdateCustomer", "request built=" + (json != null));
        String jsonWithId =
                httpHandler.executePost(ApiConnector.API_URL + "sessions/connect", json.toString());
        // Stored before any check, so the raw reply is available after success and after failure
        // alike.
        mPerson.sessionConnectResponse = jsonWithId;
        Log.i("registerUpdateCustomer", "reply received=" + !TextUtils.isEmpty(jsonWithId));

        // Flags an invalid referral code on its own. All failures return null, so this flag is
        // what tells that case apart.
        if (jsonWithId.equals("{\"errors\":{\"referrer_code\":[\"is invalid\"]}}")) {
            mPerson.isReferrerCodeInvalid = true;
        }


        if (jsonWithId.equals("{\"errors\":{\"email\":[\"is already taken\"]}}") ||
                jsonWithId.equals("{\"errors\":{\"phone\":[\"is already taken\"]}}") ||
                jsonWithId.equals("{\"errors\":{\"referrer_code\":[\"is invalid\"]}}") ||
                jsonWithId.contains("error")) {
            return null;
        }

        mPerson.profileCreatedContent = jsonWithId;

        JSONObject obj_ = new JSONObject(jsonWithId);
        return new Gson().fromJson(obj_.toString(), RegistrationResponse.class);
    }

    /**
     * Retrieves profile information from the API.
     */
    @Nullable
    public Profile getProfile() throws IOException {
        // Returns null for a null or empty body; otherwise Gson maps it, and a malformed body
        // throws JsonSyntaxException.
        String content = httpHandler.getStringEntityFromWebservice(ApiConstants.API_URL +
                "customers/profile");
        Log.d("ReferDriverManager", "content=" + content);

        if (TextUtils.isEmpty(content)) {
            return null;
        } else {
            return new Gson().fromJson(content, Profile.class);
        }
    }

    /**
     * Posts the customer JSON to customers/update_profile. Returns a Profile only when the reply
     * is non-null, non-empty and free of the text "error"; otherwise returns null.
     */
    public Profile updateProfile(Customer customer) throws JSONException, IOException {
        JSONObject json = customerJsonParser.toJSON(customer);
        Log.d("ReferDriverManager", "json=" + json);
        String jsonWithId =
                httpHandler.executePost(ApiConnector.API_URL + "customers/update_profile", json.toString());
        Log.d("ReferDriverManager", "jsonWithId=" + jsonWithId);

        if(jsonWithId != null && !jsonWithId.equals("") && !jsonWithId.contains("error")) {
            return new Gson().fromJson(jsonWithId, Profile.class);
        }
        return null;
    }

    /**
     * Puts the code into the path as given, e.g. "AB12" requests API_URL +
     * "ref/AB12/install-screen"; empty or error replies give null.
     */
    @Nullable
    public ReferrerInvitee getRefInstallScreen(String code) throws IOException {
        String content = httpHandler.getStringEntityFromWebservice(ApiConstants.API_URL +
                "ref/" + code + "/install-screen");
        Log.d("ReferDriverManager", "content=" + content);

        if (TextUtils.isEmpty(content) || content.contains("error")) {
            return null;
        } else {
            return new Gson().fromJson(content, ReferrerInvitee.class);
        }
    }

}
