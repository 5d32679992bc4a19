/*
 * Posts a bus booking Order through OrderManager in a RoboGuice task, whose call() runs off the UI
 * thread, and returns the Order that OrderManager gives back. The constructors differ only in
 * whether they set an existing order id and the useSelectVP flag, and call() picks the
 * OrderManager overload from these two values.
 */
package com.calnovo.customer.api;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.entity.Order;

import roboguice.util.RoboAsyncTask;

public class SubmitBusBookingTask extends RoboAsyncTask<Order> {

    private static final String TAG = "SubmitBusBookingTask";

    @Inject
    private OrderManager orderManager;

    private Order order;
    /**
     * Zero means no existing order; constructors without an id leave it at 0, and those without
     * the flag leave useSelectVP false.
     */
    private long existingOrderId;
    private boolean useSelectVP = false;

    public SubmitBusBookingTask(Context context, Order order) {
        super(context);

        this.order = order;
    }

    public SubmitBusBookingTask(Context context, Order order, long existingId) {
        super(context);

        this.order = order;
        this.existingOrderId = existingId;
    }

    public SubmitBusBookingTask(Context context, Order order, long existingId, boolean useSelectVP) {
        super(context);

        this.order = order;
        this.existingOrderId = existingId;
        this.useSelectVP = useSelectVP;
    }

    public SubmitBusBookingTask(Context context, Order order, boolean useSelectVP) {
        super(context);

        this.order = order;
        this.useSelectVP = useSelectVP;
    }

    @Override
    public Order call() throws Exception {

        Log.d("ordersubmission", "Order is being submitted");

        // For example, new SubmitBusBookingTask(ctx, order, true) keeps id 0 and uses the
        // two-argument submit, while an id of 42 routes to the overload that takes that id.
        if (existingOrderId == 0) {
            return orderManager.submitBusBooking(order, useSelectVP);
        } else {
            return orderManager.submitBusBooking(order, existingOrderId, useSelectVP);
        }
    }

    @Override
    protected void onSuccess(Order order) throws Exception {

    }
}
