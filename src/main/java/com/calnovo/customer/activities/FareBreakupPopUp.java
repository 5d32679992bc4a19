/*
 * Shows a fare breakdown in a transparent, full-width popup window and fills its rows from intent
 * extras. onCreate picks one of three views: a plain breakup built from a FareBreakup plus a
 * separate total price, a discounted view built from the selected option, or a credits view that
 * lists credits as a negative amount. showDiscountView and hideDiscountView toggle the discount
 * row, ride-fare row and separator that those views depend on. A touch outside the window closes
 * it with result code 1, while the OK button closes it without setting a result.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.DiscountedFareBreakup;
import com.calnovo.customer.models.FareBreakup;

import roboguice.inject.InjectView;

public class FareBreakupPopUp extends BaseCustomerActivity {

    @InjectView(R.id.base_fare_text)
    private TextView baseFareTV;
    @InjectView(R.id.taxes_text)
    private TextView taxesTV;
    @InjectView(R.id.total_text)
    private TextView totalTV;
    @InjectView(R.id.ok_btn)
    private Button onButton;
    @InjectView(R.id.gst_text)
    private TextView gstText;
    @InjectView(R.id.discount_layout)
    private ViewGroup layoutDiscount;
    @InjectView(R.id.discount_amount)
    private TextView discountAmount;
    @InjectView(R.id.fare_discount_text)
    private TextView fareDiscountText;
    @InjectView(R.id.sub_total)
    private TextView subTotal;
    @InjectView(R.id.viewSeperator)
    private View viewSeperator;
    @InjectView(R.id.tvBreakUpDetail)
    private TextView tvBreakUpDetail;
    @InjectView(R.id.layoutGst)
    private ViewGroup layoutGst;
    @InjectView(R.id.layout_ridefare)
    private ViewGroup layoutRidefare;
    @InjectView(R.id.tvTotalEst)
    private TextView tvTotalEst;


    @Inject
    private AnalyticsProvider mAnalyticsProvider;

    @Inject
    private Api api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android throws if a window feature is requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_fare_breakup);
        // A transparent window background means only the layout's own drawn area appears over the
        // screen behind it.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Copying the current attributes first keeps every other window setting and changes only
        // the width, the height and the horizontal offset of 20 pixels.
        WindowManager.LayoutParams L = new WindowManager.LayoutParams();
        L.copyFrom(this.getWindow().getAttributes());
        L.width = WindowManager.LayoutParams.MATCH_PARENT;
        L.height = WindowManager.LayoutParams.WRAP_CONTENT;
        L.x = -20;
        this.getWindow().setAttributes(L);

        // NOT_TOUCH_MODAL passes touches outside the window to the windows behind it.
        // WATCH_OUTSIDE_TOUCH makes this window still receive an ACTION_OUTSIDE event, which
        // onTouchEvent uses to close the popup.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);


        // If no discounted breakup was passed, the plain path reads the fare_breakup extra and
        // uses it without a null check, so callers must pass one of the two extras.
        DiscountedFareBreakup discountedFareBreakup = getIntent().getParcelableExtra("discounted_fare_breakup");
        if (discountedFareBreakup == null) {
            FareBreakup fareBreakup = getIntent().getParcelableExtra("fare_breakup");
            // If the extra is missing, the total row shows a zero amount.
            int totalPrice = getIntent().getIntExtra("total_price", 0);
            baseFareTV.setText(getString(R.string.rupee_amount, ((int) fareBreakup.getBaseFare())));
            taxesTV.setText(getString(R.string.gst_amount, ((int) fareBreakup.getTaxes())));
            totalTV.setText(getString(R.string.rupee_amount, totalPrice));
            gstText.setText(getString(R.string.taxes));
            // Each part is truncated before the addition. For example, a base of 100.9 and taxes
            // of 18.6 give 100 + 18 = 118, not 119.
            int finalsubTotal = (int) fareBreakup.getBaseFare() + (int) fareBreakup.getTaxes();
            subTotal.setText(getString(R.string.rupee_amount, finalsubTotal));
        } else {
            baseFareTV.setText(getString(R.string.rupee_amount, ((int) discountedFareBreakup.getBaseFare())));
            totalTV.setText(getString(R.string.rupee_amount, ((int) discountedFareBreakup.getTotal())));
            taxesTV.setText(getString(R.string.gst_amount, ((int) discountedFareBreakup.getTaxAmount())));
            // The checked flag defaults to true and the auto flag defaults to false, so when
            // neither extra is sent, only getChangePaymentMode decides the branch below.
            Boolean discountedFareBreakupChecked = getIntent().getBooleanExtra("discounted_fare_breakup_checked", true);
            Boolean discountedFareBreakupChecked_auto = getIntent().getBooleanExtra("discounted_fare_breakup_auto_checked", false);
            double cgst = discountedFareBreakup.getTaxPercentBreakUp().getCgst();
            double sgst = discountedFareBreakup.getTaxPercentBreakUp().getSgst();
            double igst = discountedFareBreakup.getTaxPercentBreakUp().getIgst();
            // The three percentages are added and later shown with a "%" suffix. For example, 2.5
            // + 2.5 + 0 is shown as "5.0%", because a double always prints its decimal part.
            double percentTaxAmount = cgst + sgst + igst;
            tvTotalEst.setText("Amount Payable");

            // The auto flag alone is enough to enter this branch. Otherwise both change-payment
            // mode and the checked flag must be true. For example, mode false, checked true and
            // auto false lead to the credits branch.
            if ((discountedFareBreakup.getChangePaymentMode() && discountedFareBreakupChecked) || discountedFareBreakupChecked_auto) {
                showDiscountView();
                fareDiscountText.setText(discountedFareBreakup.getSelectVP().getName() + " (" + discountedFareBreakup.getSelectVP().getDiscount() + ")");
                tvBreakUpDetail.setText("*Note: " + discountedFareBreakup.getSelectVP().getNote());
                int payBleTotalPrice = (int) discountedFareBreakup.getSelectVP().getPayableAmount();
                int rideFare = (int) discountedFareBreakup.getSelectVP().getDiscountedFare();
                String perTaxAmount = percentTaxAmount + "%";
                // These values replace the tax and total rows set a few lines above with the
                // selected option's figures.
                taxesTV.setText(getString(R.string.gst_amount, ((int) discountedFareBreakup.getSelectVP().getTaxAmount())));
                discountAmount.setText(getString(R.string.negative_rupee_amount, ((int) discountedFareBreakup.getSelectVP().getDiscountAmount())));
                totalTV.setText(getString(R.string.rupee_amount, payBleTotalPrice));
                subTotal.setText(getString(R.string.rupee_amount, rideFare));
                gstText.setText(getString(R.string.gst_text, perTaxAmount));

                // At a discount of 100 percent or more, the GST row, ride-fare row, separator and
                // note are hidden, and the discount and total rows stay visible.
                if (discountedFareBreakup.getDiscountPercent() >= 100) {
                    layoutGst.setVisibility(View.GONE);
                    layoutRidefare.setVisibility(View.GONE);
                    viewSeperator.setVisibility(View.GONE);
                    tvBreakUpDetail.setVisibility(View.GONE);
                }

            } else {
                // hideDiscountView also hides the discount row, so the next line shows it again.
                // The result is that credits appear in the discount row while the ride-fare row
                // and separator stay hidden.
                hideDiscountView();
                layoutDiscount.setVisibility(View.VISIBLE);
                fareDiscountText.setText("Credits*");
                tvBreakUpDetail.setVisibility(View.VISIBLE);
                String reason = discountedFareBreakup.getSelectNoVP().getNote();
                tvBreakUpDetail.setText("*Note: " + reason);
                // The note text is set first and then hidden when the reason is null or empty, so
                // "*Note: null" never shows.
                if (reason == null || reason.equals("")) {
                    tvBreakUpDetail.setVisibility(View.GONE);
                }

                double hideTaxAmount = discountedFareBreakup.getSelectNoVP().getTaxAmount();
                // The total is real money plus credits, truncated after the sum. For example, 150
                // real plus 50 credits shows 200 as the total and -50 in the discount row.
                double payAbleTotal = discountedFareBreakup.getSelectNoVP().getRealMoneny() + discountedFareBreakup.getSelectNoVP().getCredits();
                String perTaxAmount = percentTaxAmount + "%";
                totalTV.setText(getString(R.string.rupee_amount, ((int) payAbleTotal)));
                discountAmount.setText(getString(R.string.negative_rupee_amount, ((int) discountedFareBreakup.getSelectNoVP().getCredits())));
                taxesTV.setText(getString(R.string.gst_amount, ((int) hideTaxAmount)));
                gstText.setText(getString(R.string.gst_text, perTaxAmount));
                String newText = getString(R.string.rupees_int_template, ((int) discountedFareBreakup.getSelectNoVP().getRealMoneny())) + " Real Money | " + getString(R.string.rupees_int_template, ((int) discountedFareBreakup.getSelectNoVP().getCredits())) + " Credits*";


            }
        }


        if (mAnalyticsProvider != null) {
            mAnalyticsProvider.logOpenScreenEvent("Fare Breakup PopUp");
        }


        // finish here sets no result, so the caller gets the default cancelled result. This
        // differs from the code 1 used for an outside touch.
        onButton.setOnClickListener(v -> finish());


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE arrives only because of the watch-outside flag set in onCreate. Returning
        // true consumes every touch event, including the outside ones.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            setResult(1, new Intent());
            finish();
        }
        return true;
    }

    public void hideDiscountView() {
        layoutDiscount.setVisibility(View.GONE);
        layoutRidefare.setVisibility(View.GONE);
        viewSeperator.setVisibility(View.GONE);

    }

    public void showDiscountView() {
        layoutRidefare.setVisibility(View.VISIBLE);
        layoutDiscount.setVisibility(View.VISIBLE);
        viewSeperator.setVisibility(View.VISIBLE);

    }

}
