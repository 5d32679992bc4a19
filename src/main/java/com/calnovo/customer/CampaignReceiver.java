package com.calnovo.customer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receives the Play Store's INSTALL_REFERRER broadcast and stores its campaign values (utm_source,
 * utm_medium, utm_term, utm_content, utm_campaign) and any referral_code in LoginPreferences.
 */
public class CampaignReceiver extends BroadcastReceiver {

    private static final String TAG = "CampaignReceiver";
    private static final String EXTRA_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra(EXTRA_REFERRER);
        Log.d(TAG, "referrer=" + referrer);
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        LoginPreferences loginPreferences = new LoginPreferences();
        try {
            // The Play Store sends the referrer URL-encoded, e.g. "utm_source%3Dfriend%26...".
            referrer = URLDecoder.decode(referrer, "UTF-8");
            loginPreferences.setUtmReferral(referrer);
            String referralCode = splitQuery(referrer).get(LoginPreferences.KEY_REFERRAL_CODE);
            if (!TextUtils.isEmpty(referralCode)) {
                loginPreferences.setReferralCode(referralCode);
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Splits "a=1&b=x%20y" into {a=1, b=x y}. A part without "=" maps to "".
     */
    public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int index = pair.indexOf('=');
            String key = index > 0 ? pair.substring(0, index) : pair;
            String value = index > 0 ? pair.substring(index + 1) : "";
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }
}
