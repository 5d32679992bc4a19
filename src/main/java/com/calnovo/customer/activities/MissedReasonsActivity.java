/*
 * Full-screen, dialog-style form asking why the order passed in the "order" extra was missed.
 * Reasons from R.array.missed_reasons are listed through CancelReasonsAdapter. A tap toggles a
 * single selection, and choosing "App issues" swaps the list for a free-text comment box. Submit
 * posts a NotBoardedReason to the orders API; on success it marks feedback captured, clears the
 * pending order and shows the reaction at the same position in R.array.missed_reasons_reactions.
 * The Skip button, the final OK and the error path all leave through finishActivity, which opens
 * the new-booking screen before finishing.
 */
package com.calnovo.customer.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.CancelReasonsAdapter;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.NotBoardedReason;
import com.calnovo.entity.Order;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;
import java.util.Arrays;

import roboguice.inject.InjectExtra;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MissedReasonsActivity extends BaseCustomerActivity {

    private static final String TAG = "MissedReasonsActivity";

    @Inject
    private Api mApi = null;
    @Inject
    private PreferencesStorage mPreferencesStorage = null;

    private ListView mReasons;
    private String mSelectedReason;
    private EditText mOtherComments;
    private Button mSubmit;
    private Button mSkip;
    private NotBoardedReason mReason;
    /**
     * Optional window background colour; when the extra is absent it stays 0, which as an ARGB
     * colour is fully transparent.
     */
    @InjectExtra(value = "bg_color", optional = true) private int mBgColor = 0;
    private CancelReasonsAdapter mReasonsAdapter;
    private View mLoading;
    private Order mOrder;
    /**
     * Stays -1 until a row with a non-negative position tag is tapped. Deselecting a reason does
     * not reset it.
     */
    private int mReasonPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView; the platform rejects it once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reasons_missed);

        getWindow().setBackgroundDrawable(new ColorDrawable(mBgColor));
        // Copies the current window attributes so that only width, height and horizontal margin
        // change.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.horizontalMargin = 20;
        getWindow().setAttributes(params);

        TextView codeView = (TextView)findViewById(R.id.tv_order_ref);
        mReasons = (ListView) findViewById(R.id.lv_reasons);
        mOtherComments = (EditText)findViewById(R.id.et_comments);
        mSkip = (Button)findViewById(R.id.btn_skip);
        mSubmit = (Button)findViewById(R.id.btn_submit);
        mLoading = findViewById(R.id.rl_loading);
        mOrder = getIntent().getParcelableExtra("order");

        // Without an order there is no id to show or submit, so the user goes straight to the
        // booking screen.
        if(mOrder == null){
            Log.e(TAG, "Missing order information! Finishing activity...");
            finishActivity();
            return;
        }

        if(mPreferencesStorage.isFeedbackCaptured(mOrder.getOrderId())){
            Log.i(TAG, "Feedback already captured!");
            finishActivity();
        }

        codeView.setText(String.valueOf(mOrder.getOrderId()));
        mSkip.setOnClickListener(v-> {
            if(mOrder != null){ mPreferencesStorage.clearPendingOrder(mOrder.getOrderId());}
            finishActivity();
        });

        mSubmit.setOnClickListener(v-> submitNotBoardedReason());

        ArrayList<String> reasons = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.missed_reasons)));
        // The adapter gets this listener for its rows, so a tap on any reason reaches
        // setUnsetReason with the row view.
        View.OnClickListener clickListener = v -> setUnsetReason(v);
        mReasonsAdapter = new CancelReasonsAdapter(this, reasons, clickListener);
        mReasons.setAdapter(mReasonsAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies the left-in/right-out slide whenever the activity is paused, including when it
        // finishes.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    private void showLoading(){
        mLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        mLoading.setVisibility(View.GONE);
    }

    /**
     * The list hides and the comment box appears, while "App issues" stays selected. Skip becomes
     * Back and returns to the list.
     */
    private void initCommentsView(){
        mReasons.setVisibility(View.GONE);
        mSkip.setText(R.string.back);
        mSkip.setOnClickListener(v-> closeCommentsView());
        mOtherComments.setVisibility(View.VISIBLE);
    }

    /**
     * Skip gets back its original action: it clears the pending order and opens the booking
     * screen.
     */
    private void closeCommentsView(){
        // The comment text is emptied because submitNotBoardedReason reads the box whether or not
        // it is visible. Otherwise an "App issues" comment would be sent with a different reason.
        mReasons.setVisibility(View.VISIBLE);
        mSkip.setText(R.string.skip);
        mSkip.setOnClickListener(v-> {
            if(mOrder != null){ mPreferencesStorage.clearPendingOrder(mOrder.getOrderId());}
            finishActivity();
        });
        mOtherComments.setText("");
        mOtherComments.setVisibility(View.GONE);
    }

    private void setUnsetReason(View clicked) {
        // The reason text comes from the row's tv_reason label, and its list position from the tag
        // the adapter stored under the R.id.tv_reason key.
        String reason = ((TextView)((RelativeLayout)clicked).findViewById(R.id.tv_reason)).getText().toString();

        Integer reasonPosition = (Integer) clicked.getTag(R.id.tv_reason);

        if (reasonPosition != null && reasonPosition >= 0) {
            mReasonPosition = reasonPosition;
        }

        // Tapping the selected reason again clears it, and tapping another replaces it. For
        // example, tap "Late" and then "Late" leaves nothing selected, but mReasonPosition still
        // holds Late's index.
        if(reason.equals(mSelectedReason)){ mSelectedReason = null; }
        else{ mSelectedReason = reason; }

        mReasonsAdapter.setSelectedReason(mSelectedReason);
        mReasonsAdapter.notifyDataSetChanged();

        // The check is case-insensitive, so the array entry must read "App issues" in some casing
        // for the comment box to open.
        if(mSelectedReason != null && "App issues".equalsIgnoreCase(mSelectedReason)){
            initCommentsView();
        }

    }

    private void submitNotBoardedReason() {
        if(mSelectedReason == null) {
            ToastFactory.showWarningToast(this, R.string.cancel_missing_reason);
            return;
        }

        String userInput = mOtherComments.getText().toString();
        // An empty comment box is sent as a null comment rather than "".
        String comment = (TextUtils.isEmpty(userInput))?null:userInput;
        mReason = new NotBoardedReason(mSelectedReason, comment);

         submitRequest();
    }

    private void submitRequest(){
        // doOnSubscribe shows the loading view when the request is subscribed. On success,
        // onCompleted swaps the form for the canned reaction.
        subscribe(mApi.getOrdersApiNew()
                       .submitNotBoardedReason(mOrder.getOrderId(), mReason)
                       .subscribeOn(Schedulers.io())
                       .observeOn(AndroidSchedulers.mainThread())
                       .doOnSubscribe(()-> showLoading())
                       .subscribe(new Subscriber<Void>() {
                           @Override public void onCompleted() {
                               displayCannedResponse();
                           }

                           @Override
                           public void onError(Throwable e) {
                               // Even on failure the pending order is cleared and the user goes to
                               // booking, so this screen does not retry.
                               Log.e(TAG, "Error in submitting not boarded feedback!", e);
                               if(mOrder != null){ mPreferencesStorage.clearPendingOrder(mOrder.getOrderId());}
                               hideLoading();
                               finishActivity();
                           }

                           @Override public void onNext(Void response) {
                               Log.i(TAG, "Not boarded feedback submitted");
                               mPreferencesStorage.setFeedbackCaptured(mOrder.getOrderId(), true);
                               if(mOrder != null){ mPreferencesStorage.clearPendingOrder(mOrder.getOrderId());}
                               hideLoading();
                           }
                       }));
    }
    /**
     * The reactions array is indexed by mReasonPosition, so it must line up with missed_reasons:
     * the reason at position 2 shows reaction 2. With no recorded position, the reaction view
     * keeps its layout text. The form is hidden, Skip becomes invisible and Submit becomes an OK
     * that leaves.
     */
    private void displayCannedResponse(){
        TextView reaction = (TextView)findViewById(R.id.tv_reaction);
        View feedbackSection = findViewById(R.id.ll_main_container);

        if (mReasonPosition >= 0) {
            String reactionText = new ArrayList<String>(Arrays.asList(getResources()
                                                                              .getStringArray(R.array.missed_reasons_reactions))).get(mReasonPosition);

            reaction.setText(reactionText);
        }

        feedbackSection.setVisibility(View.GONE);
        reaction.setVisibility(View.VISIBLE);
        mSkip.setVisibility(View.INVISIBLE);
        mSubmit.setText(R.string.ok);
        mSubmit.setOnClickListener(v-> finishActivity());
    }

    /**
     * Opens the new-booking screen (with false as its flag) before finish(), so each exit lands
     * there.
     */
    private void finishActivity(){
        Intents.openNewBookingScreen(mPreferencesStorage, this, false);
        finish();
    }

}
