/*
 * Shows a fare breakdown in a popup-style window, built entirely from intent extras. When a
 * "discounted_fare_breakup" extra is present, it supplies the discount row, the tax percentage and
 * the total. Otherwise a "fare_breakup" extra is combined with an int "total_price" extra. The
 * window is transparent, full width and non-modal, and it watches for touches outside itself, so
 * an outside touch finishes with result code 1. The OK button finishes without setting a result.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.DiscountedFareBreakup;
import com.calnovo.customer.models.FareBreakup;

import roboguice.inject.InjectView;

public class PassFareBreakupPopup extends BaseCustomerActivity {

    @InjectView(R.id.base_fare_text)
    private TextView  baseFareTV;

    @InjectView(R.id.taxes_text)
    private TextView  taxesTV;

    @InjectView(R.id.total_text)
    private TextView  totalTV;

    @InjectView(R.id.sub_total)
    private TextView  subTotal;

    @InjectView(R.id.gst_text)
    private TextView  gstText;

    @InjectView(R.id.discount_layout)
    private LinearLayout discountLayout;

    @InjectView(R.id.fare_discount_text)
    private TextView  fareDiscountText;
    @InjectView(R.id.discount_amount)
    private TextView  discountAmount;

    @InjectView(R.id.ok_btn)
    private Button    onButton;
    @Inject
    private AnalyticsProvider mAnalyticsProvider;
    @Inject
    private Api api;


    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; calling it after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pass_fare_breakup_popup);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Copies the current window attributes, then sets full width, content height and an x
        // offset of -20 pixels.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.x = -20;
        getWindow().setAttributes(layoutParams);
        // NOT_TOUCH_MODAL lets touches outside the popup reach the windows behind it, and
        // WATCH_OUTSIDE_TOUCH sends this activity an ACTION_OUTSIDE event for them, which
        // onTouchEvent handles.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        int totalPrice;
        FareBreakup fareBreakup;

        DiscountedFareBreakup  discountedFareBreakup = getIntent().getParcelableExtra("discounted_fare_breakup");
        // Without the discounted breakup the discount row is hidden and the plain breakup is used.
        if(discountedFareBreakup == null){
            discountLayout.setVisibility(View.GONE);
            fareBreakup = getIntent().getParcelableExtra("fare_breakup");
            // A missing "total_price" extra shows as 0.
            totalPrice = getIntent().getIntExtra("total_price", 0);

            // Amounts are truncated to int before formatting, so a base fare of 199.9 shows as
            // 199.
            baseFareTV.setText(getString(R.string.rupee_amount, (int) fareBreakup.getBaseFare()));
            taxesTV.setText(getString(R.string.gst_amount, (int) fareBreakup.getTaxes()));
            totalTV.setText(getString(R.string.rupee_amount, totalPrice));
            gstText.setText(getString(R.string.taxes));
            // The subtotal adds the two truncated parts, so 100.6 and 18.7 give 118. The total
            // shown comes from "total_price" on its own.
            int subTotalAmount = (int) fareBreakup.getBaseFare() + (int)fareBreakup.getTaxes();
            subTotal.setText(getString(R.string.rupee_amount, subTotalAmount));
        } else{
            // The percent is truncated, so 0.5 becomes 0 and the discount row is hidden.
            int discountPercent = (int)discountedFareBreakup.getDiscountPercent();

            if(discountPercent > 0){
                discountLayout.setVisibility(View.VISIBLE);
                String discountedPercentText = discountPercent + "%";
                // A non-empty discount type selects the string that includes the type name.
                if(discountedFareBreakup.getDiscountType() != null && !discountedFareBreakup.getDiscountType().isEmpty()){
                    fareDiscountText.setText(getString(R.string.fare_discount_text_with_type, discountedFareBreakup.getDiscountType(),  discountedPercentText));
                }
                else {
                    fareDiscountText.setText(getString(R.string.fare_discount_text, discountedPercentText));
                }
                discountAmount.setText(getString(R.string.negative_rupee_amount, (int)discountedFareBreakup.getDiscountAmount()));
            }
            else{
                discountLayout.setVisibility(View.GONE);
            }

            // Built from the truncated tax percentage, so 18.0 shows as "18%".
            String percentageGST = (int)discountedFareBreakup.getTaxPercentage() + "%";
            baseFareTV.setText(getString(R.string.rupee_amount, (int) discountedFareBreakup.getBaseFare()));
            gstText.setText(getString(R.string.gst_text, percentageGST));
            totalTV.setText(getString(R.string.rupee_amount, (int)discountedFareBreakup.getTotal()));
            taxesTV.setText(getString(R.string.gst_amount, (int) discountedFareBreakup.getTaxAmount()));
            // The subtotal is base fare plus tax amount, while the total comes from getTotal. For
            // example, base 500 and tax 90 show a subtotal of 590.
            int subTotalAmount = (int) discountedFareBreakup.getBaseFare() + (int)discountedFareBreakup.getTaxAmount();
            subTotal.setText(getString(R.string.rupee_amount, subTotalAmount));

        }

        if (mAnalyticsProvider != null) {
            mAnalyticsProvider.logOpenScreenEvent("Fare Breakup PopUp"); //TODO: Replace with const
        }

        onButton.setOnClickListener(view ->
                finish()
        );
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // ACTION_OUTSIDE arrives because of the watch-outside flag. Returning result 1 with an
        // empty intent lets the caller tell this apart from the OK button, which leaves the
        // default cancelled result.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            setResult(1, new Intent());
            finish();
        }
        // Returns true for every event, so all touches are consumed here.
        return true;
    }
}
