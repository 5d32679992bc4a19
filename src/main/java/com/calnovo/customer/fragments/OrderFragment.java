package com.calnovo.customer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.google.inject.Inject;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.CancelReasonActivity;
import com.calnovo.customer.activities.SlidingPanelCallback;
import com.calnovo.customer.activities.TrackingTripActivity;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.customer.widgets.PanelSlideListenerAdapter;
import com.calnovo.entity.Order;
import com.calnovo.utils.DateUtils;

import roboguice.inject.InjectView;

/**
 * The booked order's panel on the tracking screen: pickup, drop, vehicle and seat, with the cancel
 * action. The order is reloaded from the database, where the screen stores the server's latest
 * copy, and handed to the screen through OnOrderLoaded. The host must be a TrackingTripActivity.
 */
public class OrderFragment extends BaseFragment {

    private static final String ARG_ORDER = "order";

    public interface OnOrderLoaded {
        void onOrderLoaded(Order order);
    }

    /**
     * The server's fee for cancelling the order now.
     */
    public static class CancellationFee {
        @SerializedName("cancelation_fee")
        private float fee;

        public float getFee() {
            return fee;
        }
    }

    @Inject
    private Api api;

    @Inject
    private DatabaseHelper databaseHelper;

    @InjectView(R.id.collapsed_container)
    private LinearLayout collapsedContainer;
    @InjectView(R.id.pickup_time)
    private TextView pickupTime;
    @InjectView(R.id.pickup_name)
    private TextView pickupName;
    @InjectView(R.id.drop_name)
    private TextView dropName;
    @InjectView(R.id.order_id)
    private TextView orderId;
    @InjectView(R.id.vehicle_number)
    private TextView vehicleNumber;
    @InjectView(R.id.seat_number)
    private TextView seatNumber;
    @InjectView(R.id.cancel_button)
    private Button cancelButton;

    private Order order;
    private OnOrderLoaded onOrderLoaded;
    private SlidingUpPanelLayout.PanelSlideListener panelSlideListener;

    public static OrderFragment newInstance(Order order) {
        OrderFragment fragment = new OrderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ORDER, order);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        order = getArguments().getParcelable(ARG_ORDER);
        return inflater.inflate(R.layout.fragment_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelButton.setOnClickListener(v -> requestCancellation());
        // The collapsed summary sets the height the panel keeps while collapsed.
        collapsedContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            TrackingTripActivity activity = (TrackingTripActivity) getActivity();
            if (activity != null && bottom - top != activity.collapsedViewHeight) {
                activity.collapsedViewHeight = bottom - top;
                activity.updatePanelHeight();
            }
        });
        if (order == null) {
            return;
        }
        showOrder(order);
        // The stored copy is newer than the one in the arguments when the screen refreshed it.
        subscribe(databaseHelper.queryOrderAsync(order.getOrderId())
                .defaultIfEmpty(order)
                .compose(ObservableUtils.applyIoSchedulers())
                .subscribe(loaded -> {
                    order = loaded;
                    showOrder(loaded);
                    if (onOrderLoaded != null) {
                        onOrderLoaded.onOrderLoaded(loaded);
                    }
                }, error -> {
                    if (onOrderLoaded != null) {
                        onOrderLoaded.onOrderLoaded(order);
                    }
                }));
    }

    private void showOrder(@NonNull Order order) {
        if (order.getRequestedPickupTime() != null) {
            pickupTime.setText(DateUtils.formatTime(order.getRequestedPickupTime()));
        }
        if (order.getPickupStop() != null) {
            pickupName.setText(order.getPickupStop().getName());
        }
        if (order.getDestinationStop() != null) {
            dropName.setText(order.getDestinationStop().getName());
        }
        orderId.setText(String.valueOf(order.getOrderId()));
        if (order.getDriver() != null) {
            vehicleNumber.setText(order.getDriver().getRegistration());
        }
        seatNumber.setText(order.getSeatNumber());
        cancelButton.setVisibility(order.isCancelable() ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks the server for the fee, then lets the user pick a reason. The screen receives the result
     * and cancels the order. The button stays disabled until the screen calls setButtonClickable.
     */
    private void requestCancellation() {
        TrackingTripActivity activity = (TrackingTripActivity) getActivity();
        if (activity == null || order == null) {
            return;
        }
        cancelButton.setClickable(false);
        subscribe(api.getCustomerApi()
                .getCancellationFee(order.getOrderId(), activity.getAppETAForRefundCalculationOnly())
                .compose(ObservableUtils.applyIoSchedulers())
                .subscribe(new NetworkSubscriber<CancellationFee>(activity) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        setButtonClickable();
                    }

                    @Override
                    public void onNext(CancellationFee cancellationFee) {
                        if (getActivity() == null) {
                            return;
                        }
                        Intent intent = new Intent(getActivity(), CancelReasonActivity.class);
                        intent.putExtra(CancelReasonActivity.EXTRA_CANCEL_FEE, cancellationFee.getFee());
                        getActivity().startActivityForResult(intent, CancelReasonActivity.USER_CANCEL_REQUEST);
                    }
                }));
    }

    public void setOnOrderLoaded(OnOrderLoaded onOrderLoaded) {
        this.onOrderLoaded = onOrderLoaded;
    }

    public void setButtonClickable() {
        if (cancelButton != null) {
            cancelButton.setClickable(true);
        }
    }

    public int getCollapsedContainerHeight() {
        return collapsedContainer == null ? 0 : collapsedContainer.getHeight();
    }

    /**
     * Returns true when the press only closed the expanded panel.
     */
    public boolean onBackPressed() {
        TrackingTripActivity activity = (TrackingTripActivity) getActivity();
        if (activity != null && activity.getSlidingPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            ((SlidingPanelCallback) activity).closePanel();
            return true;
        }
        return false;
    }

    /**
     * Created once and reused. The summary stays visible only while the panel is collapsed.
     */
    public SlidingUpPanelLayout.PanelSlideListener getPanelSlideListener() {
        if (panelSlideListener == null) {
            panelSlideListener = new PanelSlideListenerAdapter() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    if (collapsedContainer != null) {
                        collapsedContainer.setAlpha(1 - slideOffset);
                    }
                }
            };
        }
        return panelSlideListener;
    }
}
