// Stand-in for the WebEngage SDK user profile com.webengage.sdk.android.User (not served here):
// keeps the attributes, opt-ins and the logged-in id it is given, and logs them.
package com.webengage.sdk.android;

import android.util.Log;

import com.webengage.sdk.android.utils.Gender;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class User {

    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final Map<Channel, Boolean> optIns = new EnumMap<Channel, Boolean>(Channel.class);
    private String userId;

    User() {
    }

    public void setEmail(String email) {
        setAttribute("we_email", email);
    }

    public void setBirthDate(String birthDate) {
        setAttribute("we_birth_date", birthDate);
    }

    public void setFirstName(String firstName) {
        setAttribute("we_first_name", firstName);
    }

    public void setPhoneNumber(String phoneNumber) {
        setAttribute("we_phone", phoneNumber);
    }

    public void setGender(Gender gender) {
        setAttribute("we_gender", gender);
    }

    public synchronized void setAttribute(String key, Object value) {
        attributes.put(key, value);
        Log.d(WebEngage.TAG, "user attribute " + key + "=" + value);
    }

    public synchronized void setOptIn(Channel channel, boolean optIn) {
        optIns.put(channel, optIn);
        Log.d(WebEngage.TAG, "user opt-in " + channel + "=" + optIn);
    }

    public synchronized void login(String userId) {
        this.userId = userId;
        Log.i(WebEngage.TAG, "login " + userId + " " + attributes + " " + optIns);
    }

    public synchronized void logout() {
        Log.i(WebEngage.TAG, "logout " + userId);
        userId = null;
        attributes.clear();
        optIns.clear();
    }
}
