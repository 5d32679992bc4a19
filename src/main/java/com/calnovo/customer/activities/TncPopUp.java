/*
 * Shows terms and a refund-policy warning in a full-width, wrap-height window with a transparent
 * background, and closes when a touch lands outside it. onCreate sets up the window, shows the
 * "non modify" info block only when the starting intent carries a positive "order_id", and turns
 * part of two texts into green underlined links that open a web view with the cancel-policy or
 * terms URL. onTouchEvent handles the outside touch that the window flags make possible.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnovo.customer.CustomerConstants;
import com.calnovo.customer.R;

import roboguice.inject.InjectView;

public class TncPopUp extends BaseCustomerActivity {
    private long existingOrderId;
    @InjectView(R.id.tnc_text)
    private TextView tncText;
    @InjectView(R.id.booking_tnc_1)
    private TextView bookingTnc1;
    @InjectView(R.id.cancel_policy_layout)
    private RelativeLayout cancelPolicyLayout;
    @InjectView(R.id.non_modify_info_layout)
    private RelativeLayout nonModifyInfoLayout;
    @InjectView(R.id.info_deduct_layout)
    private RelativeLayout infoDeductLayout;
    @InjectView(R.id.info_non_layout)
    private RelativeLayout infoNonLayout;
    @InjectView(R.id.info_layout)
    private RelativeLayout infoLayout;
    @InjectView(R.id.tnc_text_layout)
    private RelativeLayout tncTextLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.tnc_popup);
        // A fully transparent background means only the layout's own views are drawn, so the
        // screen behind stays visible around them.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Shifts the window 20 pixels horizontally from its gravity-based position.
        params.x = -20;

        getWindow().setAttributes(params);


        // With NOT_TOUCH_MODAL, touches outside the window go to the windows behind it instead of
        // being held by this one.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // WATCH_OUTSIDE_TOUCH delivers an ACTION_OUTSIDE event for those outside touches, which
        // onTouchEvent uses to close the popup.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        // A missing extra gives 0, so the info block stays hidden unless a real order id above
        // zero was passed.
        existingOrderId = getIntent().getLongExtra("order_id", 0);
        if (existingOrderId > 0) {
            nonModifyInfoLayout.setVisibility(View.VISIBLE);
        } else {
            nonModifyInfoLayout.setVisibility(View.GONE);
        }
        SpannableString bookingTnc1String = new SpannableString(getString(R.string.warning_refund_policy));
        // The link is the last N characters, N being the link string's length, so the warning text
        // must end with that link text; for a 30-character warning and a 10-character link the
        // span covers indices 20 to 30.
        bookingTnc1String.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intents.openWebViewActivity(TncPopUp.this, CustomerConstants.URL_CANCEL_POLICY);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.green));
                ds.setUnderlineText(true);
            }
        }, bookingTnc1String.length() - getString(R.string.warning_refund_policy_link).length(),
                bookingTnc1String.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bookingTnc1.setText(bookingTnc1String);
        // ClickableSpan only receives clicks when the TextView uses LinkMovementMethod.
        bookingTnc1.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops the pressed link from being painted with a selection
        // color.
        bookingTnc1.setHighlightColor(Color.TRANSPARENT);


        // For a 5-character pretext, 4-character link and 6-character posttext the total is 17, so
        // the span runs from 17-4-6-1=6 to 17-6-1=10, exactly the link's four characters.
        SpannableString tncTextString =
                new SpannableString(getString(R.string.tncpop_tnc_pretext)
                        + " " + getString(R.string.tncpop_tnc_clickable_link) + " "
                        + getString(R.string.tncpop_tnc_posttext));
        // The link covers only the middle part, between the two separating spaces
        tncTextString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intents.openWebViewActivity(TncPopUp.this, CustomerConstants.URL_TERMS);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.green));
                ds.setUnderlineText(true);
            }
        }, tncTextString.length() - getString(R.string.tncpop_tnc_clickable_link).length()
                - getString(R.string.tncpop_tnc_posttext).length() - 1,
                tncTextString.length() - getString(R.string.tncpop_tnc_posttext).length() - 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tncText.setText(tncTextString);
        tncText.setMovementMethod(LinkMovementMethod.getInstance());
        tncText.setHighlightColor(Color.TRANSPARENT);
    }

    // A touch outside the popup closes it
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            // Result code 1 with an empty intent tells the caller the popup was dismissed by an
            // outside touch.
            setResult(1, new Intent());
            finish();
        }
        // Returning true consumes every touch event, not only the outside ones.
        return true;
    }

}
