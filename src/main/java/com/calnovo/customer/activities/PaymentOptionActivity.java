/*
 * Shows a dialog-styled screen listing two payment choices, a wallet recharge and a pay-later
 * option, and returns the one the user picks to the caller. onCreate builds the list and hands
 * this activity to PaymentOptionAdapter as its selection callback. Each tap reaches
 * paymentOptionSelected, which records the row index in paymentOptionPosition and refreshes the
 * list. The submit button then reads that index. With nothing picked it shows a warning and stays
 * open. Otherwise it puts the chosen PaymentOption into the result under "payment_option", sets
 * RESULT_OK and closes.
 */
package com.calnovo.customer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.PaymentOptionAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.PaymentOption;
import com.calnovo.entity.Stop;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;

public class PaymentOptionActivity extends BaseCustomerActivity implements PaymentOptionAdapter.PaymentOptionSelectCallback {
    private static final String TAG = "PaymentOptionActivity";
    private PaymentOptionAdapter paymentOptionAdapter;
    @Inject
    private AnalyticsProvider analyticsProvider;
    String cabId = null;
    private ExpandableHeightListView listTime;
    Button cancelButton;
    TextView pickUpStopName;
    TextView destinationStopName;
    Button submitButton;
    String header;
    TextView headerTv;
    TextView bodyTv;
    RelativeLayout relativeLayout;
    LinearLayout linearLayout;
    LinearLayout stopInfoLayout;
    TimePicker timePicker;
    int hour;
    int minutes;
    Stop selectedPickup;
    Stop selectedDestination;

    ProgressBar progressBar;
    private Dialog progressDialog;
    private ArrayList<PaymentOption> paymentOptionArrayList;
    /**
     * Index of the chosen row in paymentOptionArrayList; -1 means no choice yet, and
     * submitPaymentOption refuses to close while it holds that value.
     */
    private int paymentOptionPosition = -1;

    @Inject
    private com.calnovo.customer.api2.Api api;

    @Inject
    private LoginPreferences loginPreferences;


    @Override
    protected void onCreate(Bundle b) {

        super.onCreate(b);
        // The title bar has to be dropped before setContentView, because Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.request_payment_option_popup);

        getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        if (analyticsProvider != null)
            analyticsProvider.logOpenScreenEvent("Payment Option");

        // Copies the current window attributes and changes only width and height, so the popup
        // spans the screen width while its height follows the content.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);


        listTime = (ExpandableHeightListView) findViewById(R.id.list_time);

        submitButton = (Button) findViewById(R.id.submit_new_bus_request);


        // The order of these adds fixes the row indices: 0 is the wallet option and 1 the
        // pay-later option, and the index the adapter reports back selects from this list.
        paymentOptionArrayList = new ArrayList<PaymentOption>();
        paymentOptionArrayList.add(new PaymentOption().setName(getString(R.string.payment_option_calnovo)).setDisplayText(getString(R.string.recharge_calnovo_wallet)).setDrawable(R.drawable.wallet));
        paymentOptionArrayList.add(new PaymentOption().setName(getString(R.string.payment_option_simple)).setDisplayText(getString(R.string.ride_now_pay_later)).setDrawable(R.drawable.simpl));
        paymentOptionAdapter = new PaymentOptionAdapter(this, paymentOptionArrayList,this);
        listTime.setAdapter(paymentOptionAdapter);
        listTime.setExpanded(true);

        if (paymentOptionArrayList.size() == 1) {
            paymentOptionAdapter.setPrevSelected(0);
        }

        submitButton.setOnClickListener((view) ->
                submitPaymentOption()
        );
    }


    @Override
    protected void onStart() {
        super.onStart();
        MyWebengage.trackScreen("Payment Gateway");

    }

    private void submitPaymentOption(){

        Intent data = new Intent();
        // Without a selection no result is set and the activity stays open, so the caller gets
        // RESULT_OK only with an option attached.
        if (paymentOptionPosition == -1) {
            ToastFactory.showWarningToast(this, R.string.please_select_payment_option);
        } else {
            data.putExtra("payment_option", paymentOptionArrayList.get(paymentOptionPosition));
            setResult(RESULT_OK, data);
            finish();
        }
    }


    @Override
    public void paymentOptionSelected(int position) {
        // Repeated taps on the row already chosen skip the refresh; a new index is stored and
        // notifyDataSetChanged makes the list rebind its rows.
        if(position !=paymentOptionPosition){
            paymentOptionPosition = position;
            paymentOptionAdapter.notifyDataSetChanged();
        }
    }
}
