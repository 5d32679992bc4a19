/*
 * A fragment that collects a star rating, optional complaint tags and a free-text comment, then
 * posts them either as a driver rating for the order passed in its arguments or as general
 * feedback when there is no order. onViewCreated reads the order, starts a trip log upload and
 * wires the rating bar, complaint rows and send button. The rating listener keeps ratingNum and
 * slides the complaints panel in or out around a threshold of 4. Sending shows a progress bar, and
 * showPopup stores the outcome in preferences and opens a result screen whose return in
 * onActivityResult opens the booking screen and finishes the host activity.
 */
package com.calnovo.customer.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.LogFileManager;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.GenericPopup;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.RateUsPopUs;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.ObservableFactory;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.models.DriverRating;
import com.calnovo.customer.models.Feedback;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.entity.Order;
import com.calnovo.http.HttpHandler;
import com.calnovo.widget.ToastFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import rx.android.schedulers.AndroidSchedulers;

public class FeedbackFragment extends RoboFragment {

    private static final String TAG = FeedbackFragment.class.getSimpleName();

    @InjectView(R.id.rate_label)                   private TextView rateLabel;
    @InjectView(R.id.complaints_label)             private TextView complaintsLabel;
    @InjectView(R.id.booking_id)                   private TextView bookingId;
    @InjectView(R.id.tv_booking_id)                private View bookingIdWrapper;
    @InjectView(R.id.progress_bar)                 private ProgressBar progressBar;
    @InjectView(R.id.send)                         private Button send;
    @InjectView(R.id.rating_bar)                   private RatingBar ratingBar;
    @InjectView(R.id.lv_reasons)                   private LinearLayout complaints;
    @InjectView(R.id.comments)                     private EditText comments;
    @Inject                                        private Api api;
    @Inject                                        private PreferencesStorage preferencesStorage;
    @Inject                                        private HttpHandler httpHandler;
    @Inject private DatabaseHelper databaseHelper;
    @InjectView(R.id.parent_scroll_view)
    ScrollView scrollView;
    private RelativeLayout parentView;
    @Inject private AnalyticsProvider mAnalyticsProvider;
    // --------------------------------------------------------------------------------------------

    private Order order;
    /**
     * -1 means no rating has been chosen yet; the send click refuses to submit while it is -1, and
     * ratingChanged treats -1 like a high rating so that the first low rating opens the complaints
     * panel.
     */
    private int ratingNum = -1;

    /**
     * Texts of the currently selected complaint rows; being a set, a row toggled on then off
     * leaves nothing behind, and the entries are joined with ", " into the request.
     */
    private Set<String> badComments = new HashSet<>();

    /**
     * The order is stored under the key "order" that onViewCreated reads back; passing null gives
     * general feedback mode.
     */
    public static FeedbackFragment newInstance(Order order) {
        FeedbackFragment fragment = new FeedbackFragment();
        // send some arguments
        Bundle bundle = new Bundle();
        bundle.putParcelable("order", order);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a RelativeLayout for this cast; parentView is also used as a
        // non-null check in the comment text watcher.
        parentView = (RelativeLayout) inflater.inflate(R.layout.fragment_feedback, container, false);
        return parentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments or an order, order stays null, so the booking id is not shown, the
        // label asks to rate the app and sending goes to sendUsualFeedback.
        if (getArguments() != null) {
            order = getArguments().getParcelable("order");
            if (order != null) {

                // Runs each time the view is created; the log file name is built from the order id
                // and its requested pickup time.
                sendTripLogFileToServer(getContext(), preferencesStorage.getLogFileName(getContext(), order.getOrderId(), order.getRequestedPickupTime()), httpHandler);
            }
        }

        send.setOnClickListener(v -> {
            Log.d(TAG, "Rating: " + ratingNum);

            // Skips the click entirely once the fragment is detached, since the toast and the
            // popups need an activity.
            if (getActivity() != null) {
                if (ratingNum == -1) {
                    ToastFactory.showWarningToast(getActivity(), R.string.rate_dr);
                } else {
                    sendFeedback();
                }
            }
        });

        if(order != null) {
            bookingIdWrapper.setVisibility(View.VISIBLE);
            bookingId.setText(String.valueOf(order.getOrderId()));
        }

        ratingBar.setOnRatingBarChangeListener(ratingChanged);

        rateLabel.setText(order == null ? R.string.ratedriver_rate_us : R.string.ratedriver_q);

        View.OnClickListener complaintsListener = v -> {
            onSelectComplaint(v);
        };

        // Every child of the reasons list is cast to LinearLayout; only rows with two or more
        // children get listeners, on their first two children, so one-child rows stay inert.
        for(int i = 0; i < complaints.getChildCount(); i++) {
            LinearLayout parent = (LinearLayout)complaints.getChildAt(i);
            if(parent.getChildCount() > 1) {
                parent.getChildAt(0).setOnClickListener(complaintsListener);
                parent.getChildAt(1).setOnClickListener(complaintsListener);
            }
        }

        comments.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Each time the text is about to change, the scroll view is moved down by the
                // comment field's height.
                if(parentView != null && scrollView!= null) {
                    scrollView.smoothScrollBy(0,comments.getHeight());
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes end the same way and resultCode is ignored, so however the popup is
        // closed the user lands on the new booking screen.
        if (requestCode == Intents.FEEDBACK_OK && getActivity() != null) {
            Intents.openNewBookingScreen(preferencesStorage, getActivity(),false);
            getActivity().finish();
        } else if (requestCode == Intents.RATE_US_ON_PLAYSTORE_POPUP && getActivity() != null) {
            Intents.openNewBookingScreen(preferencesStorage, getActivity(),false);
            getActivity().finish();
        }
    }

    /**
     * Compares the new rating with the previous ratingNum before storing it; for example -1 to 2
     * opens the panel, 2 to 3 does nothing, 3 to 5 closes it, and 5 to 4 does nothing.
     */
    private RatingBar.OnRatingBarChangeListener ratingChanged = (ratingBar, rating, fromUser) -> {

        // Rating changes that arrive without a view or activity are dropped, so ratingNum keeps
        // its old value.
        if (getView() == null || getActivity() == null) {
            return;
        }
        ViewGroup complaintsLayout = (ViewGroup) getView().findViewById(R.id.complaints_layout);

        Animation anim = null;
        if (rating < 4 && (ratingNum >= 4 || ratingNum == -1)) {
            anim = getAnimationToOpenComplaints(complaintsLayout);
        } else if (rating >= 4 && ratingNum < 4) {
            anim = getAnimationToCloseComplaints(complaintsLayout);
        }
        if (anim != null) {
            complaintsLayout.startAnimation(anim);
        }

        // Must come after the comparisons above, which rely on the previous value; fractional
        // ratings are truncated, so 3.5 becomes 3.
        ratingNum = (int) rating;
    };

    @NonNull
    private Animation getAnimationToOpenComplaints(ViewGroup complaintsLayout) {
        Animation anim;
        anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                complaintsLabel.setVisibility(View.GONE);
                complaintsLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return anim;
    }

    @NonNull
    private Animation getAnimationToCloseComplaints(ViewGroup complaintsLayout) {
        Animation anim;
        anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                complaintsLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                complaintsLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return anim;
    }

    /**
     * Loads orders on the IO schedulers and replaces order with a fresh Order that carries only
     * the chosen id.
     */
    public void createDummyOrder() {
        databaseHelper.queryOrders()
                .compose(ObservableUtils.applyIoSchedulers())
                .subscribe(new NetworkSubscriber<List<Order>>(getActivity()) {
                    @Override
                    public void onNext(List<Order> orders) {
                        long lastOrderId = getLastFinishedOrderId(orders);
                        order = new Order();
                        order.setOrderId(lastOrderId);
                    }
                });
    }

    /**
     * Returns the id of the first order in list order whose status is Finished; if none is
     * finished it returns the fixed fallback id.
     */
    private long getLastFinishedOrderId(List<Order> orders) {
        Order order;
        for (int i = 0; i < orders.size(); i++) {
            order = orders.get(i);
            if (order.getOrderStatus() == Order.Status.Finished) {
                return order.getOrderId();
            }
        }
        return 123456;
    }

    private void showProgressBar() {
        // The button becomes INVISIBLE rather than GONE, so the layout does not shift and it
        // cannot be tapped again while a request is running.
        send.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        send.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The presence of an order decides which endpoint is used.
     */
    private void sendFeedback() {
        if (order == null) {
            sendUsualFeedback();
        } else {
            sendDriverFeedback();
        }
    }

    private void sendUsualFeedback() {
        String comment = comments.getText().toString();
        // Rating, joined complaint texts and comment go into a single Feedback; a null response on
        // success shows no popup.
        final Feedback feedback = new Feedback(ratingNum, TextUtils.join(", ", badComments), comment);

        // The progress bar appears on subscribe and is hidden on completion; on error showPopup
        // hides it.
        ObservableFactory.subscribe(this, api.getCustomerApi()
                .sendFeedback(feedback)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showProgressBar)
                .doOnCompleted(this::hideProgressBar)
                .subscribe(response -> { // onSuccess
                    if (response != null) {
                        showPopup(true, false);
                    }

                }, e -> { // onFail
                    showPopup(false, false);
                }));

    }

    private void sendDriverFeedback() {
        // Returns silently with no request and no popup when there is no order.
        if (order == null) {
            return;
        }

        String comment = comments.getText().toString();
        final DriverRating driverRating = new DriverRating(order.getOrderId(), comment, TextUtils.join(", ", badComments),
                ratingNum);


        ObservableFactory.subscribe(this, api.getCustomerApi()
                .sendDriverRating(driverRating)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showProgressBar)
                .doOnCompleted(this::hideProgressBar)
                .doOnError(e -> hideProgressBar())
                .subscribe(response -> {

                    Log.d(TAG, (response != null && response.isShowRatingPopUp()) + " ");

                    // The Webengage event and the popup happen only for a non-null response; the
                    // response's isShowRatingPopUp flag decides whether the rate-us screen may
                    // appear.
                    if (response != null) {
                        logOrderFeedbackEvent(order.getOrderId(), driverRating.getBadComments(), driverRating.getRating(), driverRating.getComments());
                        showPopup(true, response.isShowRatingPopUp());
                    }
                    Log.d(TAG, "1");
                    Log.d(TAG, "2");
                }, e -> {
                    Log.d(TAG, "3 error");
                    showPopup(false, false);
                }));

    }

    /**
     * Logs the submit event for both outcomes and starts from the failure title and message, which
     * success replaces. Preference updates are made before the activity check, so they persist
     * even if the fragment is detached.
     */
    private void showPopup(boolean isSuccess, boolean isShowRatingPopup) {

        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.FEEDBACK_TRIPFEEDBACK_SUBMIT);

        hideProgressBar();

        String title = getResources().getString(R.string.info);
        String message = getResources().getString(R.string.feedback_received_failed);

        if (isSuccess) {
            title = getResources().getString(R.string.thanks);
            message = getResources().getString(R.string.feedback_received);

            if (order != null) {
                // On success the order is marked as captured, the forced-feedback flag is cleared
                // and the order is removed from pending.
                preferencesStorage.setFeedbackCaptured(order.getOrderId(), true);
            }

            preferencesStorage.setForceFeedback(false);
            if(order != null) {
                preferencesStorage.clearPendingOrder(order.getOrderId());
            }
        }

        if (getActivity() == null) {
            return;
        }

        // For example, 5 stars with the flag set opens RateUsPopUs; 5 stars without the flag, or 3
        // stars, opens the generic popup. Failures always pass false, so they always get the
        // generic popup.
        if (ratingNum >= 4 && isShowRatingPopup) {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.FEEDBACK_RATEAPP_DISPLAY_API);
            Intent intent = new Intent(getActivity(), RateUsPopUs.class);
            startActivityForResult(intent, Intents.RATE_US_ON_PLAYSTORE_POPUP);
            getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
        } else {
            // Extras configure GenericPopup as a single OK-button dialog that cannot be cancelled,
            // showing the chosen title and message.
            Intent intent = new Intent(getActivity(), GenericPopup.class);
            intent.putExtra("popup_resource", R.layout.new_popup_dialog);
            intent.putExtra("btn_yes", true);
            intent.putExtra("yes_btn_txt", getResources().getString(R.string.ok));
            intent.putExtra("btn_no", false);
            intent.putExtra("title", title);
            intent.putExtra("mess", message);
            intent.putExtra("is_cancel", false);
            startActivityForResult(intent, Intents.FEEDBACK_OK);
            getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
        }
    }

    /**
     * Toggles selection on the clicked view and finds its icon and label by the tags "image" and
     * "text"; the label text is the complaint string, and views without both tags change selection
     * but do not touch badComments.
     */
    private void onSelectComplaint(View v) {
        v.setSelected(!v.isSelected());

        ImageView image = (ImageView) v.findViewWithTag("image");
        TextView text = (TextView) v.findViewWithTag("text");

        if (image != null && text != null) {
            String badComment = text.getText().toString();
            if (v.isSelected()) {
                badComments.add(badComment);
                // Selected complaints get a white tint and unselected ones have the filter
                // cleared.
                image.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
            } else {
                badComments.remove(badComment);
                image.clearColorFilter();
            }
        }
    }

    public void askPermission()
    {

    }
    /**
     * On API 23 and above the upload runs only if read external storage access is already granted,
     * and no request for it is made here, so without it nothing is uploaded. Below 23 it uploads
     * directly.
     */
    public static void sendTripLogFileToServer(Context context, String fileName, HttpHandler httpHandler) {

        // Check permissions
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
            {
                uploadTripWithPermission(context, fileName, httpHandler);
            }
        }
        else
        {
            uploadTripWithPermission(context, fileName, httpHandler);
        }
    }

    /**
     * The payload holds the order id as a string, the star count as an int, the comment, and the
     * joined complaint texts as reason, and it is sent as the "Order Feedback" event.
     */
    private void logOrderFeedbackEvent(long order_id,String reason,int star,String comments) {
        Map<String, Object> payload = new HashMap<>();

        payload.put("order_id",String.valueOf(order_id));
        payload.put("stars",star);
        payload.put("comments", comments);
        payload.put("reason",reason);

        MyWebengage.logEvent("Order Feedback",payload);
    }


    /**
     * A new LogFileManager is created on each call and passed to its own upload method together
     * with the file name and HTTP handler.
     */
    public static void uploadTripWithPermission(Context context, String fileName, HttpHandler httpHandler)
    {
        LogFileManager logFileManager = new LogFileManager();
        logFileManager.uploadLogFile(context, logFileManager, fileName, httpHandler);
        Log.d(TAG, "file is uploading");
    }
}
