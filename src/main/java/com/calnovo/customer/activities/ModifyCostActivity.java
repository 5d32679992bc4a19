/*
 * Shows a popup-style window that compares an old order fare with a modified order's fare, the
 * modification fee and the net amount to pay or refund. onCreate reads the launching intent, which
 * carries either a discounted fare breakup or a plain fare breakup plus two int extras, and fills
 * the text views from whichever is present. An expandable detail section is offered only in the
 * discounted case. expandBreakupClick toggles that section and its arrow icon, and the OK button
 * simply finishes the activity.
 */
package com.calnovo.customer.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.models.DiscountedFareBreakup;
import com.calnovo.customer.models.FareBreakup;

import roboguice.inject.InjectView;

public class ModifyCostActivity extends BaseCustomerActivity {
    private static final String TAG = "ModifyCostActivity";

    @InjectView(R.id.expand_arrow_layout)
    private RelativeLayout expandArrowLayout;

    private TextView newOrderAmount;
    private TextView oldOrderFare;
    private TextView modifyFees;
    private TextView finalAmount;
    private TextView payableTv;
    private TextView taxes;
    @InjectView(R.id.expandBreakupIv)
    private ImageView expandBreakupIv;
    @InjectView(R.id.fareBreakupDetail)
    private LinearLayout fareBreakupDetail;
    @InjectView(R.id.newOrderFareLayout)
    private LinearLayout newOrderFareLayout;
    @InjectView(R.id.base_fare_text)
    private TextView baseFareTV;
    @InjectView(R.id.taxes_text)
    private TextView taxesTV;
    @InjectView(R.id.gst_text)
    private TextView gstText;
    @InjectView(R.id.total_text)
    private TextView totalTV;
    @InjectView(R.id.sub_total)
    private TextView subTotal;
    @InjectView(R.id.discount_layout)
    private LinearLayout discountLayout;
    @InjectView(R.id.discount_amount)
    private TextView discountAmount;
    @InjectView(R.id.fare_discount_text)
    private TextView fareDiscountText;

    Button submitButton;
    @Inject
    private AnalyticsProvider analyticsProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(analyticsProvider!=null) {
            analyticsProvider.logOpenScreenEvent("Modify Cost");
        }
        // requestWindowFeature has to run before setContentView or Android throws; the window is
        // then given a transparent background, full width and wrapped height so the layout reads
        // as a popup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.modify_cost_popup);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Copying the current attributes first means only width and height change and every other
        // window setting is kept.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        newOrderAmount = (TextView) findViewById(R.id.new_order_fare);
        taxes = (TextView) findViewById(R.id.taxes);
        oldOrderFare = (TextView) findViewById(R.id.old_order_fare);
        modifyFees = (TextView) findViewById(R.id.modify_fees);
        payableTv = (TextView) findViewById(R.id.payable_tv);
        finalAmount = (TextView) findViewById(R.id.final_amount);
        submitButton = (Button) findViewById(R.id.ok_btn);

        // The detail section starts hidden in both branches and is revealed only through
        // expandBreakupClick.
        fareBreakupDetail.setVisibility(View.GONE);
        DiscountedFareBreakup discountedFareBreakup = getIntent().getParcelableExtra("discounted_fare_breakup");
        int finalAmountVal;
        int modifyFeesVal;
        // When no discounted breakup is passed, the fare_breakup extra is dereferenced without a
        // null check, so callers must supply it.
        if (discountedFareBreakup == null) {
            fareBreakupDetail.setVisibility(View.GONE);
            expandArrowLayout.setVisibility(View.GONE);
            FareBreakup fareBreakup = getIntent().getParcelableExtra("fare_breakup");
            // Missing int extras default to 0.
            finalAmountVal = getIntent().getIntExtra("difference_amount", 0);
            modifyFeesVal = getIntent().getIntExtra("shuffle_fee", 0);
            newOrderAmount.setText(String.valueOf((int) (fareBreakup.getBaseFare() + fareBreakup.getTaxes())));
            // The old fare is derived backwards as new total plus fee minus difference; with base
            // 400, taxes 20, fee 30 and difference 50, the new fare shows 420 and the old fare
            // shows 420 + 30 - 50 = 400.
            oldOrderFare.setText(String.valueOf((int) ((fareBreakup.getBaseFare() + fareBreakup.getTaxes() + modifyFeesVal) - (double) finalAmountVal)));
        } else {
            expandArrowLayout.setVisibility(View.VISIBLE);
            // Amounts from the breakup are truncated by the int cast, so 149.9 is shown as 149.
            finalAmountVal = (int) (discountedFareBreakup.getFinalPayable());
            modifyFeesVal = (int) discountedFareBreakup.getShuffleFees();
            int discountPercentage = (int) (discountedFareBreakup.getDiscountPercent());
            // The discount row appears only for a whole-number percent above zero; a discount of
            // 0.5 percent truncates to 0 and hides the row.
            if (discountPercentage > 0) {
                discountLayout.setVisibility(View.VISIBLE);
                String discountText = discountPercentage + "%";
                // The discount type is added to the label only when it is non-null and non-empty.
                if (discountedFareBreakup.getDiscountType() != null && !discountedFareBreakup.getDiscountType().isEmpty()) {
                    fareDiscountText.setText(getString(R.string.fare_discount_text_with_type, discountedFareBreakup.getDiscountType(), discountText));
                } else {
                    fareDiscountText.setText(getString(R.string.fare_discount_text, discountText));
                }
                discountAmount.setText(getString(R.string.negative_rupee_amount, (int) discountedFareBreakup.getDiscountAmount()));
                subTotal.setText(getString(R.string.rupee_amount, (int) discountedFareBreakup.getSubTotal()));
            } else {
                discountLayout.setVisibility(View.GONE);
            }
            String taxesStr = (int) discountedFareBreakup.getTaxPercentage() + "%";
            baseFareTV.setText(getString(R.string.rupee_amount, (int) discountedFareBreakup.getBaseFare()));
            gstText.setText(getString(R.string.gst_text, taxesStr));
            totalTV.setText(getString(R.string.rupee_amount, (int) discountedFareBreakup.getTotal()));
            taxesTV.setText(getString(R.string.rupee_amount, (int) discountedFareBreakup.getTaxAmount()));
            newOrderAmount.setText(String.valueOf((int) discountedFareBreakup.getTotal()));
            oldOrderFare.setText(String.valueOf((int) discountedFareBreakup.getPreviousOrderTotal()));
        }
        expandBreakupIv.setOnClickListener(view -> expandBreakupClick());
        newOrderFareLayout.setOnClickListener(view -> expandBreakupClick());
        modifyFees.setText(String.valueOf(modifyFeesVal));
        // A negative final amount means money goes back to the customer: the label switches to
        // "Refund Amount" and the value is shown as positive, so -75 displays as 75.
        if (finalAmountVal >= 0) {
            finalAmount.setText(String.valueOf(finalAmountVal));
        } else {
            payableTv.setText("Refund Amount");
            finalAmount.setText(String.valueOf(finalAmountVal * -1));
        }


        submitButton.setOnClickListener(view -> ModifyCostActivity.this.finish());
    }

    /**
     * The arrow layout is visible only in the discounted case, so taps do nothing in the plain
     * case.
     */
    private void expandBreakupClick() {
        if (expandArrowLayout.getVisibility() == View.VISIBLE) {
            if (fareBreakupDetail.getVisibility() == View.VISIBLE) {
                fareBreakupDetail.setVisibility(View.GONE);
                expandBreakupIv.setImageResource(R.drawable.ic_keyboard_arrow_down);
            } else {
                fareBreakupDetail.setVisibility(View.VISIBLE);
                expandBreakupIv.setImageResource(R.drawable.ic_keyboard_arrow_up);
            }
        }
    }


}
