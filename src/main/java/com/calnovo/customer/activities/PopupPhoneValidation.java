/*
 * Popup shown during phone verification. By default it tells the user to press OK and continue;
 * when the SHOW_FOR_CALL extra is true it reports a failure and offers call and email buttons
 * instead. Each button closes the popup with its own result code so the opener can tell them
 * apart: RESULT_FIRST_USER for OK, and Constants.RESULT_EMAIL or Constants.RESULT_CALL for the
 * other two. Between onCreate and onDestroy the activity listens on the default EventBus and
 * closes itself when a PhoneVerificationSuccessEvent arrives.
 */
package com.calnovo.customer.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.inject.Inject;
import com.calnovo.Constants;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.verification.SmsProcessor;

import de.greenrobot.event.EventBus;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PopupPhoneValidation extends Activity {

    /**
     * Intent extra key read in onCreate; when the extra is absent it defaults to false, which
     * selects the alert layout.
     */
    public static String SHOW_FOR_CALL = "show_for_call";
    Button okBtn;
    TextView mainMsg, failMsg, prefix, actionText, sufix;

    Button callBtn;
    Button emailBtn;
    View callBtnsContainer;

    @Inject
    private AnalyticsProvider analyticsProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        super.onCreate(savedInstanceState);

        boolean showForCall = getIntent().getBooleanExtra(SHOW_FOR_CALL,false);

        // Dropping the title must come before setContentView, or the window feature request is
        // rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_phone_validation);
        getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        LayoutParams params = new LayoutParams();
        params.copyFrom(this.getWindow().getAttributes());
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        okBtn = (Button) findViewById(R.id.button_ok);
        callBtn = (Button)findViewById(R.id.button_call);
        emailBtn = (Button)findViewById(R.id.button_email);
        callBtnsContainer = findViewById(R.id.call_btns_cntnr);
        mainMsg = (TextView) findViewById(R.id.tv_popup_mess_2);
        failMsg= (TextView)findViewById(R.id.tv_popup_mess_1);
        prefix = (TextView) findViewById(R.id.tv_popup_mess_press);
        actionText = (TextView) findViewById(R.id.tv_popup_mess_ok);
        sufix = (TextView) findViewById(R.id.tv_popup_mess_continue);

        // This registration is paired with the unregister in onDestroy; without it the bus would
        // keep delivering events to a finished activity.
        EventBus.getDefault().register(this);

        if(analyticsProvider!=null)
         analyticsProvider.logOpenScreenEvent("Popup Phone Validation");


        //If for call then show call Ui
        if(showForCall){

            updateUIForCall();

        }else {

            //For alert phone validation
            updateUIForAlert();
        }

        okBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The transition is overridden right after finish so the close uses the top-in and
                // bottom-out animations instead of the default.
                setResult(RESULT_FIRST_USER);
                finish();

                overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
            }
        });

        emailBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                setResult(Constants.RESULT_EMAIL);
                finish();

                overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
            }
        });

        callBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                setResult(Constants.RESULT_CALL);
                finish();

                overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
            }
        });

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus calls this on the main thread when verification succeeds. It closes without setting
     * a result, so the opener receives RESULT_CANCELED.
     */
    public void onEventMainThread(SmsProcessor.PhoneVerificationSuccessEvent event){
        finish();
    }

    /**
     * The two update methods set the same views to opposite visibilities and each sets mainMsg, so
     * either one alone fully defines the layout for its mode.
     */
    private void updateUIForAlert(){

        failMsg.setVisibility(View.GONE);
        callBtnsContainer.setVisibility(View.GONE);
        okBtn.setVisibility(View.VISIBLE);
        mainMsg.setText(R.string.popup_phone_validation_message_2);
        sufix.setVisibility(View.VISIBLE);
        actionText.setVisibility(View.VISIBLE);
        prefix.setVisibility(View.VISIBLE);
    }

    private void updateUIForCall(){
        failMsg.setVisibility(View.VISIBLE);
        callBtnsContainer.setVisibility(View.VISIBLE);
        okBtn.setVisibility(View.GONE);
        sufix.setVisibility(View.GONE);
        actionText.setVisibility(View.GONE);
        prefix.setVisibility(View.GONE);
        mainMsg.setText(R.string.popup_phone_validation_message_3);
    }


    /**
     * Wrapping the base context with Calligraphy lets custom fonts declared in the layouts be
     * applied to this activity's views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
