/*
 * Shows a dialog-styled list of cancellation reasons and hands the chosen reason back to the
 * caller as an activity result. onCreate reads the optional fee, sizes the window, wires the
 * buttons and subscribes to a reasons source. The Subscriber then fills the adapter, and the
 * adapter's row clicks go to setUnsetReason. Picking "Other" swaps the list for a free-text panel
 * whose submit returns the comment instead. The caller tells the two outcomes apart by result
 * code: USER_CANCEL_REASON_CODE for a listed reason and USER_CANCEL_COMMENT_CODE for a comment,
 * both with the text under USER_CANCEL_REASON and the fee under EXTRA_CANCEL_FEE.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.CancelReasonsAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.ObservableFactory;
import com.calnovo.customer.models.CancelReasons;
import com.calnovo.widget.ToastFactory;

import rx.Observable;

public class CancelReasonActivity extends BaseCustomerRoboActivity {

    private static final String TAG = CancelReasonActivity.class.getSimpleName();

    /**
     * Result codes and extra keys shared with the caller; a listed reason and a typed comment come
     * back under the same key and differ only in the result code.
     */
    public static int USER_CANCEL_REQUEST = 1;
    public static int USER_CANCEL_REASON_CODE = 11;
    public static int USER_CANCEL_COMMENT_CODE = 12;
    public static String USER_CANCEL_REASON = "user_cancel_reason";
    public static String EXTRA_CANCEL_FEE = "cancel_fee";

    @Inject private AnalyticsProvider analyticsProvider;

    private ListView mReasons;
    private TextView mSubHeader;
    private View mOtherComments;
    private View mButtonPanel;
    private CancelReasonsAdapter mReasonsAdapter;
    /**
     * Text of the currently highlighted row, or null when nothing is picked; cancelOrder refuses
     * to finish while it is null.
     */
    private String mSelectedReason;
    /**
     * Whole-number fee taken from the float extra, or -1 when the extra is absent.
     */
    private int mCancelFee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (analyticsProvider != null) {
            analyticsProvider.logOpenScreenEvent("Cancel Reason");
        }
        // The cast truncates, so a fee of 49.9 becomes 49; a missing extra yields -1, which keeps
        // the default subtitle below.
        mCancelFee = (int) getIntent().getFloatExtra(EXTRA_CANCEL_FEE, -1);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cancel_reasons);

        // A transparent background, full width and wrapped height make the window look like a
        // floating panel over the previous screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.copyFrom(getWindow().getAttributes());
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.horizontalMargin = 20;
        getWindow().setAttributes(windowParams);

        mReasons = (ListView) findViewById(R.id.lv_reasons);
        mSubHeader = (TextView) findViewById(R.id.subtitle);
        if (mCancelFee > 0) {
            mSubHeader.setText(getString(R.string.cancel_fee_alert, mCancelFee));
        }
        mOtherComments = findViewById(R.id.others);
        mButtonPanel = findViewById(R.id.btn_panel);

        Button btnBack = (Button) mButtonPanel.findViewById(R.id.btn_back);
        Button btnSubmit = (Button) mButtonPanel.findViewById(R.id.btn_submit);
        btnBack.setOnClickListener(v -> finish());
        btnSubmit.setOnClickListener(v -> cancelOrder());

        CancelReasonActivity activityReference = this;
        // bindActivity ties the source to this activity and routes errors to the lambda, which
        // shows the list again and logs the failure.
        Observable<CancelReasons> obs = ObservableFactory.bindActivity(this, getCancellationReasons(),
                error -> {
                    hideProgressBar();
                    Log.e(TAG, "Error in getting cancellation reasons!", error);
                });

        // Loading is shown by hiding the list on subscribe and showing it again on completion; the
        // Subscriber fills it in between.
        ObservableFactory.subscribe(this,
                obs
                        .doOnSubscribe(() -> activityReference.showProgressBar())
                        .doOnCompleted(() -> activityReference.hideProgressBar())
                        .subscribe(new Subscriber()));
    }

    /**
     * Emits one freshly built CancelReasons and completes as soon as it is subscribed; the
     * Subscriber builds an adapter only if that object's getList() is non-null.
     */
    private Observable<CancelReasons> getCancellationReasons() {
        return Observable.create(new Observable.OnSubscribe<CancelReasons>() {
            @Override
            public void call(rx.Subscriber<? super CancelReasons> subscriber) {
                subscriber.onNext(new CancelReasons());
                subscriber.onCompleted();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * There is no separate spinner: loading is shown by hiding the list while it keeps its space
     * (INVISIBLE, not GONE).
     */
    private void showProgressBar() {
        mReasons.setVisibility(View.INVISIBLE);
    }

    private void hideProgressBar() {
        mReasons.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the list and the bottom buttons with the comment panel, and GONE collapses their
     * space so the panel takes their place. The submit lambda reads the EditText at click time, so
     * it returns whatever has been typed, including an empty string.
     */
    private void initCommentsView() {
        mReasons.setVisibility(View.GONE);
        mButtonPanel.setVisibility(View.GONE);
        mOtherComments.setVisibility(View.VISIBLE);
        final EditText comments = (EditText) mOtherComments.findViewById(R.id.comments);
        Button submit = (Button) mOtherComments.findViewById(R.id.submit);
        submit.setOnClickListener(v -> cancelWithComment(comments.getText().toString()));
    }

    /**
     * Toggles the selection: clicking the selected row clears it, and clicking another row
     * replaces it. For example, tapping "Late" twice leaves null. This is reachable only through
     * rows of mReasonsAdapter, so the adapter is set here.
     */
    private void setUnsetReason(View view) {
        RelativeLayout rl = (RelativeLayout) view;
        TextView categoryText = (TextView) rl.findViewById(R.id.tv_reason);
        String clickedReason = categoryText.getText().toString();
        if (clickedReason.equals(mSelectedReason)) {
            mSelectedReason = null;
        } else {
            mSelectedReason = clickedReason;
        }
        mReasonsAdapter.setSelectedReason(mSelectedReason);

        // An "Other" choice, matched ignoring case, goes straight to the comment panel; any other
        // change just redraws the rows so the highlight moves.
        if (mSelectedReason != null && "Other".equalsIgnoreCase(mSelectedReason)) {
            initCommentsView();
        } else {
            mReasonsAdapter.notifyDataSetChanged();
        }
    }

    private void cancelOrder() {
        if (mSelectedReason == null) {
            ToastFactory.showWarningToast(this, R.string.cancel_missing_reason);
        } else {
            cancelWithReason(mSelectedReason);
        }
    }

    private void cancelWithReason(String reason) {

        Intent returnIntent = new Intent();
        returnIntent.putExtra(USER_CANCEL_REASON, reason);
        // The fee goes back as a String built from the truncated int, so the caller reads it with
        // getStringExtra and gets "-1" when no fee was given.
        returnIntent.putExtra(EXTRA_CANCEL_FEE, String.valueOf(mCancelFee));
        setResult(USER_CANCEL_REASON_CODE, returnIntent);
        finish();
    }

    private void cancelWithComment(String comment) {

        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_CANCEL_FEE, String.valueOf(mCancelFee));
        returnIntent.putExtra(USER_CANCEL_REASON, comment);
        setResult(USER_CANCEL_COMMENT_CODE, returnIntent);
        finish();
    }

    /**
     * Receives the single CancelReasons emission; completion and errors need nothing here because
     * the callbacks chained in onCreate already handle list visibility.
     */
    private class Subscriber extends rx.Subscriber<CancelReasons> {

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable error) {
        }

        @Override
        public void onNext(CancelReasons cancelReasons) {
            // With a null result or null list no adapter is set, so the list stays empty and no
            // row can trigger setUnsetReason.
            if (cancelReasons != null && cancelReasons.getList() != null) {
                View.OnClickListener listener = v -> setUnsetReason(v);
                mReasonsAdapter = new CancelReasonsAdapter(CancelReasonActivity.this, cancelReasons.getList(), listener);
                mReasons.setAdapter(mReasonsAdapter);
            }
        }
    }
}
