/*
 * Shows a floating prompt asking the user to rate the app on the Play Store. Each of its three
 * choices is logged to analytics and sent to the server as "later", "refuse" or "rated", and
 * "rated" also opens the Play Store. Every choice, a failed request, and a touch outside the
 * window all finish the activity with RESULT_FIRST_USER and an empty intent, so the caller cannot
 * tell them apart by result.
 */
package com.calnovo.customer.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.PlayStoreRatings;

import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class RateUsPopUs extends BaseCustomerActivity implements View.OnClickListener {
    @Inject
    private Api api;

    @Inject
    private AnalyticsProvider mAnalyticsProvider;

    @InjectView(R.id.ask_me_later_btn)
    Button askMeLaterButton;

    @InjectView(R.id.rate_now_btn)
    Button rateNowButton;

    @InjectView(R.id.dont_ask_again_tv)
    TextView dontAskAgainTv;

    @InjectView(R.id.star_text_tv)
    TextView starTextTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mAnalyticsProvider != null)
            mAnalyticsProvider.logOpenScreenEvent("Rate Us PopUp");
        // Window features must be requested before setContentView, and the injected views are used
        // only after it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_playstore_rate_us);
        // A transparent window background lets the layout's own shape show as a card.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copies the current attributes first, so only width, height and x change.
        layoutParams.copyFrom(this.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.x = -20;
        this.getWindow().setAttributes(layoutParams);

        // Not-touch-modal lets touches outside the window pass to the windows behind it;
        // watch-outside-touch sends them here as ACTION_OUTSIDE.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        starTextTv.setTypeface(starTextTv.getTypeface(), Typeface.BOLD);

        askMeLaterButton.setOnClickListener(this);
        rateNowButton.setOnClickListener(this);
        dontAskAgainTv.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (v == askMeLaterButton) {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.FEEDBACK_RATEAPP_lATER_BTN);
            sendUsersChoice("later");
        } else if (v == dontAskAgainTv) {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.FEEDBACK_RATEAPP_NEVER_BTN);
            sendUsersChoice("refuse");
        } else if (v == rateNowButton) {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.FEEDBACK_RATEAPP_RATENOW_BTN);
            sendUsersChoice("rated");
            Intents.openPlayStoreToApp(this);
        }

        setResult(Activity.RESULT_FIRST_USER, new Intent());
        // Finishes right after the request starts, without waiting for the server reply.
        finish();
    }

    private void sendUsersChoice(String rating) {
        // Success and next values are ignored; only an error does anything, and it sets the same
        // result as a normal close.
        subscribe(api.getCustomerApi().sendPlayStoreRatingChoice(new PlayStoreRatings(rating))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PlayStoreRatings.Response>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_FIRST_USER, intent);
                        finish();
                    }

                    @Override
                    public void onNext(PlayStoreRatings.Response response) {
                    }
                }));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //this is detected when the user touches outside the view
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            // An outside touch is logged the same way as "ask me later", but no choice is sent to
            // the server.
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.FEEDBACK_RATEAPP_lATER_BTN);
            setResult(Activity.RESULT_FIRST_USER, new Intent());
            finish();
        }
        // Returns true for every event, so all touches are consumed here.
        return true;
    }
}
