/*
 * Collects an emergency contact name and phone number in a dialog-styled window and returns them
 * to the caller. onCreate sizes the window. onResume attaches a watcher that mirrors the phone
 * field into phoneString and sets up the save button. Save accepts the entry only when phoneString
 * has exactly ten characters, then returns emergency_contact_name and emergency_contact_number
 * with RESULT_OK. The class also holds helpers that launch the phone-validation and generic
 * popups, finish with a plain RESULT_OK, and check Play services availability.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.entity.Customer;
import com.calnovo.entity.NewPerson;
import com.calnovo.widget.ToastFactory;

import de.greenrobot.event.EventBus;

import roboguice.inject.InjectView;

public class EmergencyContactPopup extends BaseCustomerRoboActivity {
	private static final String TAG = EmergencyContactPopup.class.getSimpleName();

    /**
     * Request codes for the popups started below, plus result codes exposed to callers.
     */
    private static final int CONFIRM_SMS_SENDING = 78;
    private static final int COUNT_DOWN_MAX = 10;
    public static final int RESULT_DRIVER_REFERAL_SENT = 920;
    public static final int CLOSE_POPUP_SMS = 555;

    @Inject private AnalyticsProvider analyticsProvider;
    @InjectView(R.id.et_name) private EditText nameEditText;
    @InjectView(R.id.et_phone) private EditText phoneEditText;
    @InjectView(R.id.save_button) private Button saveButton;

    /**
     * Latest phone text, kept in step by the watcher added in onResume and read by the save
     * button.
     */
    private String phoneString = "";
	@Inject private PreferencesStorage preferencesStorage = null;
	@Inject private LoginPreferences mLoginPreferences = null;
	@Inject private Analytics analytics = null;
    @Inject private WalletProvider walletProvider = null;
	
    @SuppressWarnings("unused")
	private boolean isHandleManualConfirmation = false;
    private boolean showValidationPopup = true;
    private boolean orderSubmitted;
    private String source;
    private NewPerson mPerson = NewPerson.getInstance();
    private boolean goMainActivity;
    private String mobileNumberWOCC;
    private Customer customer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (analyticsProvider != null) {
            analyticsProvider.logOpenScreenEvent("Emergency Contact Popup");
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_emergency_contact);

        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.copyFrom(getWindow().getAttributes());
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Offsets the window horizontally by -20 from its gravity position.
        windowParams.x = -20;
        getWindow().setAttributes(windowParams);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A watcher is attached on each resume; every one writes the same field, so the stored
        // value is still the latest text.
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                phoneString = s.toString();
            }
        });
        // Watchers fire only on later edits, so the current text is read once here to cover text
        // already in the field.
        phoneString = phoneEditText.getText().toString();

        saveButton.setOnClickListener(v -> {
                // The length counts raw characters, so "98765 43210" (eleven with the space) is
                // rejected while any ten characters pass.
                if (phoneString.length() != 10) {
                    ToastFactory.showErrorToast(EmergencyContactPopup.this, R.string.minimum_phone_length);
                } else {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("emergency_contact_name", nameEditText.getText().toString());
                    returnIntent.putExtra("emergency_contact_number", phoneString);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
        });
    }

    /**
     * Opens PopupPhoneValidation for a result under CONFIRM_SMS_SENDING, telling it through
     * SHOW_FOR_CALL which mode to use, with a slide-in transition.
     */
    private void showConfirmationPopup(boolean showForCall) {
        Intent i = new Intent(EmergencyContactPopup.this, PopupPhoneValidation.class);
        i.putExtra(PopupPhoneValidation.SHOW_FOR_CALL, showForCall);
        startActivityForResult(i, CONFIRM_SMS_SENDING);
        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

	/**
	 * Shows an information popup with only a confirm button that cannot be cancelled, and expects
	 * its result under CLOSE_POPUP_SMS.
	 */
	private void showPopup(String message) {
		Intent i = new Intent(EmergencyContactPopup.this, GenericPopup.class);
		i.putExtra("btn_yes", true);
		i.putExtra("yes_btn_txt", getString(R.string.refer_ok));
		i.putExtra("btn_no", false); // We don't want the No button.
		i.putExtra("title", getString(R.string.info_title));
		i.putExtra("mess", message);
		i.putExtra("is_cancel", false);
		startActivityForResult(i, CLOSE_POPUP_SMS);
		overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
	}

    /**
     * Does nothing once orderSubmitted is true; otherwise finishes with RESULT_OK and no data.
     */
    private void submitCustomerUpdate() {
        if (orderSubmitted) return;
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action, listed or not, is handed to the default handling.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP: {
                return super.onTouchEvent(event);
            }
        }
        return super.onTouchEvent(event);
    }

    public interface ActivityFinishListener {
        void closeActivity();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns true only when Play services report SUCCESS. A recoverable problem shows the
     * library's error dialog with request code 9000, and any other problem logs and closes this
     * screen; both cases return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
}
