/*
 * A started background service that carries out phone-number verification by SMS, driven by the
 * request code in each start intent. It either asks the web service to text a four-digit code to a
 * number or sends that text from the device itself, first storing the code and the number in a
 * private preferences file and registering a receiver for incoming SMS. Verification succeeds when
 * an incoming message with a known prefix contains the stored code, or when a code typed by the
 * user equals it, and the verified number is then prepended to a comma-separated list in the same
 * file. Outcomes are posted as success or failure events on the default EventBus, and static
 * helpers let other code query the verified list and reformat numbers.
 */
package com.calnovo.verification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.api.ApiConstants;
import com.calnovo.http.HttpHandler;
import com.calnovo.utils.NetworkUtils;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.security.SecureRandom;

import roboguice.service.RoboService;
import roboguice.util.SafeAsyncTask;

public class SmsProcessor extends RoboService {
    public static final String PREFS_FILE = "sms_auth_code";
    public static final String EXTRA_REQUEST_CODE = "request_code";
    /**
     * Values of EXTRA_REQUEST_CODE that onStartCommand dispatches on; any other value, including
     * the -1 used when the extra is absent, is ignored.
     */
    public static final int REQUEST_CODE_VERIFY = 1;
    public static final int REQUEST_CODE_SEND_VERIFICATION_CODE_BY_SERVER = 2;
    public static final int REQUEST_CODE_INCOMING_SMS_TIMEDOUT = 3;
    public static final int REQUEST_CODE_MANUAL_VERIFICATION = 4;
    public static final int REQUEST_CODE_SEND_VERIFICATION_CODE_BY_USER_PHONE = 5;
    public static final int AUTH_CODE_LENGTH = 4;
    public static final String EXTRA_AUTH_CODE = "auth_code";
    private static final String TAG = "SmsProcessor";
    /**
     * Recognized in incoming messages only; texts composed by this class use the alternate prefix
     * and suffix below.
     */
    public static final String VERIFICATION_SMS_TEXT_PREFIX = "CalnoVo SMS Validation Code - ";
    public static final String VERIFICATION_SMS_TEXT_PREFIX_ALTER = "Your Calnovo verification code is ";
    public static final String VERIFICATION_SMS_TEXT_SUFIX_ALTER = ". For any assistance please call us at 08000000000 or email us at care@helpdesk.example";

    /**
     * Registered for SMS_RECEIVED on the application context by registerSmsReceiver; isRegistered
     * tracks this so it is unregistered at most once per registration.
     */
    private BroadcastReceiver receiver = new IncomingSmsReceiver();
    /**
     * Injected by RoboGuice when the service is created; used only from the background task in
     * sendVerificationSMS.
     */
    @Inject
    private HttpHandler httpHandler;
    private boolean isRegistered = false;

    /**
     * Set only while a server request waits for connectivity, and replaced whenever a newer
     * request arrives while offline.
     */
    private BroadcastReceiver networkChangeReceiver;

    public SmsProcessor() {
        Log.d("SMS Verification", "SmsProcessor constructor");
    }

    /**
     * Returns null, so the service cannot be bound and is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns START_STICKY, so the system may restart the service with a null intent, which the
     * null check turns into a no-op. Throwables from any branch are logged and swallowed so one
     * failed request does not crash the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SMS Verification", "inside onHandleIntent()");
        if (intent != null) {
            try {
                switch (intent.getIntExtra(EXTRA_REQUEST_CODE, -1)) {
                    case REQUEST_CODE_VERIFY:
                        processIncomingSms(intent);
                        break;
                    case REQUEST_CODE_SEND_VERIFICATION_CODE_BY_SERVER:
                        handleSendingVerificationSmsByServer(intent);
                        break;
                    case REQUEST_CODE_SEND_VERIFICATION_CODE_BY_USER_PHONE:
                        handleSendingVerificationSmsByUserPhone(intent);
                        break;
                    case REQUEST_CODE_INCOMING_SMS_TIMEDOUT:
                        // Stopping the service leads to onDestroy, which drops both receivers and
                        // so ends the wait for an incoming code.
                        stopSelf();
                        break;
                    case REQUEST_CODE_MANUAL_VERIFICATION:
                        verifyManually(intent);
                        stopSelf();
                        break;
                }
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases both receivers; the SMS one is unregistered only if isRegistered says its
        // registration succeeded.
        super.onDestroy();
        Log.d("SMS Verification", "on destroy sms service");
        unregisterSmsReceiver();
        unregisterNetworkReceiver();
    }

    /**
     * Exceptions are swallowed because the field is not cleared after unregistering, so a later
     * call, such as from onDestroy after a pending send has completed, unregisters a receiver that
     * is no longer registered, which Android rejects with an IllegalArgumentException.
     */
    private void unregisterNetworkReceiver() {
        if (networkChangeReceiver != null) {
            try {
                unregisterReceiver(networkChangeReceiver);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Compares the typed code with the stored one; on a match the success event carries the stored
     * number, while the mobile_number extra is what gets added to the verified list.
     */
    private void verifyManually(Intent intent) {
        Log.d("SMS Verification", "verifyManually");
        String enteredCode = intent.getStringExtra(EXTRA_AUTH_CODE);
        String mobileNumber = intent.getStringExtra("mobile_number");
        if (enteredCode.equals(getPersistedAuthCode())) {
            persistAsVerifiedMobile(mobileNumber);
            EventBus.getDefault().post(new PhoneVerificationSuccessEvent(getPersistedMobileNumber(), enteredCode));
        } else {
            EventBus.getDefault().post(new PhoneVerificationFailureEvent());
        }
    }

    /**
     * The SMS receiver is registered before the request goes out so a reply arriving quickly is
     * not missed. The city extra may be null, in which case no city parameter is sent.
     */
    private void handleSendingVerificationSmsByServer(Intent intent) {
        Log.d("SMS Verification", "handleSendingVerificationSmsByServer");
        registerSmsReceiver();
        String mobileNumber = intent.getStringExtra("mobile_number");
        String city = intent.getStringExtra("city");
        sendVerificationSmsByServer(mobileNumber, city);
    }

    private void handleSendingVerificationSmsByUserPhone(Intent intent) {
        Log.d("SMS Verification", "handleSendingVerificationSmsByServer");
        registerSmsReceiver();

        String mobileNumber = intent.getStringExtra("mobile_number");
        sendVerificationSmsByUserPhone(mobileNumber);
    }

    /**
     * Uses the application context, so unregisterSmsReceiver must unregister there too; on failure
     * isRegistered stays false and onDestroy skips unregistering.
     */
    private void registerSmsReceiver() {
        Log.d("SMS Verification", "registerSmsReceiver");
        try {
            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            getApplicationContext().registerReceiver(receiver, filter);
            isRegistered = true;
        } catch (Exception e) {
            e.printStackTrace();
            isRegistered = false;
        }
    }

    private void unregisterSmsReceiver() {
        Log.d("SMS Verification", "unregisterSmsReceiver");
        if (isRegistered) {
            getApplicationContext().unregisterReceiver(receiver);
            isRegistered = false;
        }
    }

    private void sendVerificationSmsByServer(String mobileNumber, final String city) {
        Log.d("SMS Verification", "sendVerificationSmsByServer " + mobileNumber);
        String authCodeToPersist = getPersistedAuthCode(); // code for current target number
        String existingForMobile = getPersistedMobileNumber(); // mobile number for which authcode is persisted
        // A new code is drawn only when none is stored or the stored one belongs to a different
        // number; e.g. stored 4821 for 5551234 and a repeat request for 5551234 resends 4821,
        // while a request for 5559999 draws a fresh code. The comparison and storage use the
        // number as passed, before trimming and stripping separators.
        if (authCodeToPersist == null || (existingForMobile != null && !existingForMobile.equals(mobileNumber))) {
            authCodeToPersist = generateRandomCode();
        }

        persistAuthCode(authCodeToPersist, mobileNumber); // persist for new mobile
        final String filteredMobileNumber = PhoneNumberUtils.stripSeparators(mobileNumber.trim());
        final String authCode = authCodeToPersist;
        // When offline, any earlier pending receiver is dropped first so only the latest number
        // and code are sent once a connectivity broadcast finds the device connected, after which
        // the receiver unregisters itself.
        if (!NetworkUtils.isConnected(this)) {
            // send once the device comes back online
            unregisterNetworkReceiver();
            networkChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (NetworkUtils.isConnected(SmsProcessor.this)) {
                        sendVerificationSMS(authCode, filteredMobileNumber, city);
                        unregisterNetworkReceiver();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkChangeReceiver, intentFilter);
        } else {
            sendVerificationSMS(authCodeToPersist, filteredMobileNumber, city);
        }
    }

    /**
     * Issues a GET on a background thread and only logs the response, so nothing here reports
     * whether the text was sent. Only city is URL-encoded; e.g. phone 5551234, code 4821 and city
     * "New York" append sms_code?phone=5551234&code=4821&city=New+York to the API base URL.
     */
    private void sendVerificationSMS(final String authCodeToPersist, final String filteredMobileNumber, final String city) {
        new SafeAsyncTask<Void>() {
            @Override
            public Void call() throws Exception {
                String phoneAndCodeParamString = "sms_code?phone=" + filteredMobileNumber + "&code=" + authCodeToPersist;
                String response;
                if (city == null) {
                    response = httpHandler.getStringEntityFromWebservice(ApiConstants.API_URL + phoneAndCodeParamString);
                } else {
                    response = httpHandler.getStringEntityFromWebservice(ApiConstants.API_URL + phoneAndCodeParamString + "&city=" + URLEncoder.encode(city, "UTF-8"));
                }
                Log.d("SMS Verification", "" + response);
                return null;
            }
        }.execute();
    }

    private void sendVerificationSmsByUserPhone(String mobileNumber) {
        Log.d("SMS Verification", "sendVerificationSmsByUserPhone " + mobileNumber);
        // The code is keyed to the trimmed, separator-free number, but the text is addressed to
        // the number as given. With no sent or delivery intents there is no send result; a
        // SecurityException, as when the SMS permission is not granted, is only logged.
        String text = getValidationSmsText(PhoneNumberUtils.stripSeparators(mobileNumber.trim()));
        SmsManager smsManager = SmsManager.getDefault();
        try {
            smsManager.sendTextMessage(mobileNumber, null, text, null, null);
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Same reuse rule as the server path, but compared and stored against the stripped number,
     * then wrapped in the alternate prefix and suffix.
     */
    private String getValidationSmsText(String mobileNumber) {
        Log.d("SMS Verification", "getValidationSmsText");
        String authCodeToPersist = getPersistedAuthCode(); // code for current target number
        String existingForMobile = getPersistedMobileNumber(); // mobile number for which authcode is persisted
        if (authCodeToPersist == null || (existingForMobile != null && !existingForMobile.equals(mobileNumber))) {
            authCodeToPersist = generateRandomCode();
        }
        persistAuthCode(authCodeToPersist, mobileNumber); // persist for new mobile
        return VERIFICATION_SMS_TEXT_PREFIX_ALTER + authCodeToPersist + VERIFICATION_SMS_TEXT_SUFIX_ALTER;
    }

    private String generateRandomCode() {
        // nextInt(9000) gives 0 to 8999, so the code spans 1000 to 9999 and always has four
        // digits, e.g. 0 gives "1000" and 8999 gives "9999".
        int code = 1000 + new SecureRandom().nextInt(9000);
        return String.valueOf(code);
    }

    /**
     * Code and number are written together; apply writes to disk asynchronously but updates the
     * in-memory preferences at once, so the getPersisted methods see the new values immediately.
     */
    private void persistAuthCode(String authCodeToPersist, String mobileNumber) {
        Log.d("SMS Verification", "persistAuthCode: mobileNumber: " + mobileNumber);
        Context context = getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(SmsProcessor.PREFS_FILE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("auth_code", authCodeToPersist);
        editor.putString("mobile_number", mobileNumber);
        editor.apply();
    }

    private String getPersistedAuthCode() {
        SharedPreferences settings = getSharedPreferences(SmsProcessor.PREFS_FILE, MODE_PRIVATE);
        String code = settings.getString("auth_code", null);
        Log.d("SMS Verification", "getPersistedAuthCode");
        return code;
    }

    private String getPersistedMobileNumber() {
        SharedPreferences settings = getSharedPreferences(SmsProcessor.PREFS_FILE, MODE_PRIVATE);
        String mobileNumber = settings.getString("mobile_number", null);
        Log.d("SMS Verification", "getPersistedMobileNumber " + mobileNumber);
        return mobileNumber;
    }

    private void persistAsVerifiedMobile(String mobileNumber) {
        Log.d("SMS Verification", "persistAsVerifiedMobile " + mobileNumber);
        SharedPreferences settings = getSharedPreferences(SmsProcessor.PREFS_FILE, MODE_PRIVATE);

        // Prepends with a trailing comma, e.g. an empty list and 5551234 gives "5551234,", then
        // 5559999 gives "5559999,5551234,"; duplicates are not checked. The same string is also
        // written under the sms_auth_code key.
        String verifiedNumbersCSV = settings.getString("verified_numbers_csv", "");
        verifiedNumbersCSV = mobileNumber + "," + verifiedNumbersCSV;

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sms_auth_code", verifiedNumbersCSV);
        editor.putString("verified_numbers_csv", verifiedNumbersCSV);
        editor.apply();
    }

    /**
     * Each PDU is one part of a possibly multipart message: bodies are concatenated in order and
     * the sender is taken from the last part. Extras without pdus end the request without any
     * event.
     */
    private void processIncomingSms(Intent intent) {
        Log.d("SMS Verification", "processing Incoming SMS");
        Bundle bundle = intent.getExtras();
        SmsMessage[] msgs;
        String txtBody = "";
        String originatingAddress = "";
        if (bundle != null) {
            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus != null) {
                msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    originatingAddress = msgs[i].getOriginatingAddress();
                    txtBody += msgs[i].getMessageBody();
                }
                verifySms(originatingAddress, txtBody);
            }
        }
    }

    /**
     * Messages without a known prefix are ignored without any event. The success event carries the
     * SMS sender address rather than the stored number.
     */
    private void verifySms(String sender, String message) {
        Log.d("SMS Verification", "verifySms sender = " + sender);
        if (isExpectedSms(sender, message)) {
            String authCode = getPersistedAuthCode();
            if (!message.contains(authCode)) {
                EventBus.getDefault().post(new PhoneVerificationFailureEvent());
            } else {
                String mobileNumber = getPersistedMobileNumber();
                persistAsVerifiedMobile(mobileNumber);
                stopSelf();
                EventBus.getDefault().post(new PhoneVerificationSuccessEvent(sender, getPersistedAuthCode()));
            }
        }
    }

    /**
     * Acceptance depends only on the message text containing either prefix and on a number having
     * been stored, since the code is stored with it.
     */
    private boolean isExpectedSms(String sender, String message) {
        Log.d("SMS Verification", "isExpectedSms");
        String existingForMobile = getPersistedMobileNumber();
        if (message != null && existingForMobile != null && (message.contains(VERIFICATION_SMS_TEXT_PREFIX) || message.contains(VERIFICATION_SMS_TEXT_PREFIX_ALTER))) {
            return true;
        }
        return false;
    }

    /**
     * Static so callers can check without starting the service; this is a substring test on the
     * CSV, and returns false when nothing has been verified or the number is null.
     */
    public static boolean isPhoneVerified(Context context, String mobileNumber) {
        Log.d("SMS Verification", "isPhoneVerified");
        SharedPreferences settings = context.getSharedPreferences(SmsProcessor.PREFS_FILE,
                MODE_PRIVATE);
        String verifiedNumbersCSV = settings.getString("verified_numbers_csv", null);

        if (verifiedNumbersCSV != null && mobileNumber != null && verifiedNumbersCSV.contains(mobileNumber)) {
            return true;
        }
        return false;
    }

    /**
     * The constructor is package-private, so only code in this package creates failure events;
     * they carry no details.
     */
    public static class PhoneVerificationFailureEvent {

        PhoneVerificationFailureEvent() {
            Log.d("SMS Verification", "PhoneVerificationFailureEvent");
        }
    }

    /**
     * Mutable holder posted on success; phoneNumber is the SMS sender for automatic checks and the
     * stored number for manual ones.
     */
    public static class PhoneVerificationSuccessEvent {
        private String phoneNumber;
        private String code;

        public PhoneVerificationSuccessEvent(String phoneNumber, String code) {
            this.phoneNumber = phoneNumber;
            this.code = code;
            Log.d("SMS Verification", "PhoneVerificationSuccessEvent");
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }

    /**
     * Prefixes the country code unless the number already starts with '+', e.g. 5551234 with +1
     * gives +15551234; no separators are removed.
     */
    public static String getInternationalPhoneNumber(String mobile, String countryCode) {
        if(mobile == null) return null;
        if (mobile.startsWith("+")) return mobile;
        return countryCode + mobile;
    }

    public static String getTenDigitNumber(String phoneNumber) {
        Log.d("SMS Verification", "getTenDigitNumber");
        if (phoneNumber == null) {
            return null;
        }
        // Removes exactly three characters, e.g. +441234567890 becomes 1234567890; numbers without
        // '+' are returned unchanged.
        if (phoneNumber.startsWith("+")) {
            // drop the "+" and a two-digit country code
            phoneNumber = phoneNumber.substring(3);
            Log.d(TAG, "getTenDigitNumber: " + phoneNumber);
        }
        return phoneNumber;
    }
}
