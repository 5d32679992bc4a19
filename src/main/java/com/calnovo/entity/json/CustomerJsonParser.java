/*
 * Converts between Customer objects and the JSON exchanged with the server. parse reads only name,
 * phone and email. toJSON builds a signup or login body from whichever customer fields are set,
 * then adds app version, OS, device details, notification state and, when complete, the OAuth
 * triple. The injected Context is needed only by toJSON, to read the Android ID and the
 * notification setting, so it must be injected before toJSON is called.
 */
package com.calnovo.entity.json;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.api.ApiConstants;
import com.calnovo.entity.Customer;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerJsonParser implements JsonParser<Customer> {
    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String CITY = "city";
    public static final String PREFERRED_CITY = "preferred_city";
    public static final String COUNTRY = "country";
    public static final String COUNTRY_CODE = "country_code";
    public static final String PASSWORD = "password";
    public static final String FB_ID = "facebook_id";
    public static final String GOOGLE_ID = "google_id";
    public static final String GENDER = "gender";

    public static final String REFERRAL_CODE = "referral_code";
    public static final String INVITE_CODE = "invite_code";

    public static final String UTM_SOURCE = "utm_source";
    public static final String UTM_CAMPAIGN = "utm_campaign";
    public static final String UTM_CONTENT = "utm_content";
    public static final String UTM_TERM = "utm_term";
    public static final String UTM_MEDIUM = "utm_medium";


    public static final String OTP_VERIFICATION_TOKEN = "otp_verification_token";

    public static final String SOCIAL = "social";
    public static final String MANUAL = "manual";
    public static final String OAUTH_ID = "oauth_id";
    public static final String OAUTH_TYPE = "oauth_type";
    public static final String OAUTH_TOKEN = "oauth_token";

    public static final String DEVICE_ID = "device_id";
    public static final String MANUFACTURE = "manufacture";
    public static final String MODEL = "model";
    public static final String OS_VERSION = "os_version";
    public static final String ARE_NOTIFICATIONS_ENABLED = "are_notifications_enabled";

    public static final String FACEBOOK = "facebook";
    public static final String GOOGLE = "google";
    public static final String TRUECALLER = "truecaller";

    public static final String PHLOG = "ph_log";
    public static final String MLOG = "mlog";
    public static final String TYPE_LOGIN = "mlog";
    public static final String TYPE_LOGIN_PHONE = "ph_log";

    public static final String APP_VERSION = "app_version";
    public static final String OS = "os";


    public static final String ANDROID = "android";

    /**
     * Supplied by Guice injection; it stays null if the parser is built without the injector, and
     * toJSON then throws at the first context call.
     */
    @Inject
    private Context context;

    @Override
    public Customer parse(JSONObject json) throws JSONException {
        Customer customer = new Customer();
        customer.setEmail(json.getString(EMAIL));
        customer.setPhone(json.getString(PHONE));
        customer.setName(json.getString(NAME));
        return customer;
    }

    public JSONObject toJSON(Customer customer) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (customer.getName() != null) {
            jsonObject.put(NAME, customer.getName());
        }
        if (customer.getPhone() != null) {
            jsonObject.put(PHONE, customer.getPhone());
        }

        // Email is put even when null, and org.json's put removes the key for a null value, so the
        // key is then absent.
        jsonObject.put(EMAIL, customer.getEmail());


        jsonObject.put(APP_VERSION, ApiConstants.CURRENT_APP_VERSION);
        jsonObject.put(OS, ANDROID);

        // isEmpty treats null and "" alike, so an empty referral code is left out. Fields checked
        // only against null, such as the invite code, still send "".
        if (!TextUtils.isEmpty(customer.getReferralCode())) {
            jsonObject.put(REFERRAL_CODE, customer.getReferralCode());
        }
        if (customer.getInviteCode() != null) {
            jsonObject.put(INVITE_CODE, customer.getInviteCode());
        }
        if (customer.getCountry() != null) {
            jsonObject.put(COUNTRY, customer.getCountry());
        }
        if (customer.getCountryCode() != null) {
            jsonObject.put(COUNTRY_CODE, customer.getCountryCode());
        }
        if (customer.getPass() != null) {
            jsonObject.put(PASSWORD, customer.getPass());
        }
        if (customer.getFb_id() != null) {
            jsonObject.put(FB_ID, customer.getFb_id());
        }
        if (customer.getGoogle_id() != null) {
            jsonObject.put(GOOGLE_ID, customer.getGoogle_id());
        }
        if (customer.getCity() != null) {
            jsonObject.put(CITY, customer.getCity());
        }
        if (customer.getPreferredCity() != null) {
            jsonObject.put(PREFERRED_CITY, customer.getPreferredCity());
        }

        if (customer.getGender() != null) {
            jsonObject.put(GENDER, customer.getGender());
        }

        // *****************************UTM Parameters*****************************************//

        if (!TextUtils.isEmpty(customer.getUtmSource())) {
            jsonObject.put(UTM_SOURCE, customer.getUtmSource());
        }
        if (!TextUtils.isEmpty(customer.getUtmCampaign())) {
            jsonObject.put(UTM_CAMPAIGN, customer.getUtmCampaign());
        }
        if (!TextUtils.isEmpty(customer.getUtmContent())) {
            jsonObject.put(UTM_CONTENT, customer.getUtmContent());
        }
        if (!TextUtils.isEmpty(customer.getUtmTerm())) {
            jsonObject.put(UTM_TERM, customer.getUtmTerm());
        }
        if (!TextUtils.isEmpty(customer.getUtmMedium())) {
            jsonObject.put(UTM_MEDIUM, customer.getUtmMedium());
        }

        // *****************************OTP Token*****************************************//

        if (!TextUtils.isEmpty(customer.getOtpToken())) {
            jsonObject.put(OTP_VERIFICATION_TOKEN, customer.getOtpToken());
        }

        // The phone login uses the ph_log key and the type login uses the mlog key, so both are
        // sent when both are set.
        if (!TextUtils.isEmpty(customer.getPhoneLogin())) {
            jsonObject.put(PHLOG, customer.getPhoneLogin());
        }
        if (customer.getTypeLogin() != null) {
            jsonObject.put(TYPE_LOGIN, customer.getTypeLogin());
        }

        // *****************************Device related information*****************************************//

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);


        if (androidId != null) {
            Log.d("CustomerJsonParser: ", androidId);
        } else {
            Log.d("CustomerJsonParser: ", "Device ID not found");
        }

        jsonObject.put(DEVICE_ID, androidId);
        // Appending "" turns a null build value into the text "null", so these keys are always
        // present.
        jsonObject.put(MANUFACTURE, Build.MANUFACTURER + "");
        jsonObject.put(MODEL, Build.MODEL + "");

        // Field containing the constant for the current version

        String fieldName = "";
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            fieldName = field.getName();
            int fieldValue = -1;
            try {
                // These fields are static, so reflection ignores the object passed here. On any
                // caught exception the value stays -1, which cannot equal the SDK level.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Stops at the first match. If nothing matches, fieldName keeps the name of the last
            // field examined.
            if (fieldValue == Build.VERSION.SDK_INT) {
                break;
            }
        }

        jsonObject.put(OS_VERSION, Build.VERSION.RELEASE + " (" + fieldName + ")");
        // Reports whether the user has allowed notifications for this app, as read through the
        // support library.
        jsonObject.put(ARE_NOTIFICATIONS_ENABLED, NotificationManagerCompat.from(context).areNotificationsEnabled());

        // *****************************OAuth Parameters*****************************************//

        if (customer.getOauthId() != null && customer.getOauthType() != null && customer.getOauthToken() != null) {
            jsonObject.put(OAUTH_ID, customer.getOauthId());
            jsonObject.put(OAUTH_TYPE, customer.getOauthType());
            jsonObject.put(OAUTH_TOKEN, customer.getOauthToken());
        }

        return jsonObject;
    }
}
