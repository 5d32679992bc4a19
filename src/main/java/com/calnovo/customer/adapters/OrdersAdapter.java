/*
 * Renders a list of orders that mixes section header rows and order rows, using getItemViewType to
 * pick one of two layouts for each position. For an order row, getView fills a cached ViewHolder
 * with the id, cost, pickup time, pickup place and either the destination or a package summary,
 * and wires the action buttons to click listeners. It then calls setStatus, which turns the order
 * status (and, for some cases, the trip status) into a label resource id and passes that id to
 * setLayoutButtons to show or hide the buttons. The invoice action casts the stored context to
 * TripHistoryActivity, so the adapter must be built with that activity as its context.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.TripHistoryActivity;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.entity.Order;
import com.calnovo.entity.Trip;
import com.calnovo.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OrdersAdapter extends ArrayAdapter<Order> {

    /**
     * View type ids double as indexes into ListView's recycler, so they must stay in the range 0
     * to getViewTypeCount() - 1.
     */
    private static final int VIEW_SECTION = 0;
    private static final int VIEW_ITEM = 1;

    @Inject
    private Api api;

    private Context context;

    @Inject
    private LayoutInflater layoutInflater;

    @Inject
    private PreferencesStorage preferencesStorage;

    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MMM/yyyy");
    private SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("hh:mm aa");

    /**
     * Starts true, so every order row fades in on each bind until setShouldAnimate(false) is
     * called.
     */
    private boolean shouldAnimate = true;

    @Inject
    private AnalyticsProvider mAnalyticsProvider = null;

    /**
     * The context is also kept in its own field because the invoice and feedback listeners and
     * setStatus use it directly, and the invoice listener casts it to TripHistoryActivity.
     */
    @Inject
    public OrdersAdapter(Context context) {
        super(context, R.layout.item_order_list_latest);

        this .context = context;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Relies on every position holding a non-null Order, because isSection() is called on it
        // right away.
        Order order = getItem(position);

        return order.isSection() ? VIEW_SECTION : VIEW_ITEM;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View result = null;

        int viewType = getItemViewType(position);
        ViewHolder viewHolder;

        if (viewType == VIEW_ITEM) {
            // Inflates and looks up child views only once per new row, then caches them in a
            // ViewHolder stored as the view's tag. ListView hands back only recycled views of the
            // same type, so the tag read in the else branch belongs to an order row.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_order_list_latest, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.id = (TextView) convertView.findViewById(R.id.booking_id);
                viewHolder.date= (TextView) convertView.findViewById(R.id.booking_date);
                viewHolder.time= (TextView) convertView.findViewById(R.id.booking_time);
                viewHolder.pickup = (TextView) convertView.findViewById(R.id.pickup_address);
                viewHolder.destination = (TextView) convertView.findViewById(R.id.destination_address);
                viewHolder.status = (TextView) convertView.findViewById(R.id.statusText);
                viewHolder.action = (TextView) convertView.findViewById(R.id.actionBtn);
                viewHolder.cost = (TextView) convertView.findViewById(R.id.cost);

                viewHolder.track = (LinearLayout) convertView.findViewById(R.id.track);
                viewHolder.changeTime = (LinearLayout) convertView.findViewById(R.id.change_time);
                viewHolder.rebook = (LinearLayout) convertView.findViewById(R.id.rebook);
                viewHolder.invoice = (LinearLayout) convertView.findViewById(R.id.invoice);
                viewHolder.feedback = (LinearLayout) convertView.findViewById(R.id.feedback);
                viewHolder.share = (LinearLayout) convertView.findViewById(R.id.share);
                viewHolder.reachOut = (LinearLayout) convertView.findViewById(R.id.reach_out);

                // Spacer views beside some buttons. setLayoutButtons hides several of them,
                // depending on which buttons it shows.
                viewHolder.reachOutLeft = convertView.findViewById(R.id.reach_out_left);
                viewHolder.feedbackLeft = convertView.findViewById(R.id.feedback_left);
                viewHolder.trackRight = convertView.findViewById(R.id.track_right);
                viewHolder.shareRight = convertView.findViewById(R.id.share_right);
                viewHolder.rebookRight = convertView.findViewById(R.id.rebook_right);

                viewHolder.orderAdditionalInfo = (TextView) convertView.findViewById(R.id.order_additional_info);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Order order = getItem(position);
            // Without both stops the row gets no action button and no listeners. Every listener is
            // cleared explicitly because a recycled row may still carry the listeners of the order
            // it showed before. This also keeps the track and rebook listeners from running, since
            // their event logging reads both stop names.
            if(order == null || order.getPickupStop() == null || order.getDestinationStop() == null){
                viewHolder.action.setVisibility(View.GONE);
                convertView.setOnClickListener(null);
                viewHolder.track.setOnClickListener(null);
                viewHolder.changeTime.setOnClickListener(null);
                viewHolder.rebook.setOnClickListener(null);
                viewHolder.invoice.setOnClickListener(null);
                viewHolder.feedback.setOnClickListener(null);
                viewHolder.reachOut.setOnClickListener(null);
                viewHolder.share.setOnClickListener(null);
            }else {
                viewHolder.action.setVisibility(View.VISIBLE);
                // Each listener captures this row's order and position, so it is rebuilt on every
                // bind rather than cached in the ViewHolder.
                View .OnClickListener trackListener = new View .OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logMyRidesWebengageEvent("My Rides: Track", position, order);
                        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MYRIDES_TRACK);

                        Intents.openTrackingTripActivity(getContext(), order);
                    }
                };

                View.OnClickListener rebookListener = new View .OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logMyRidesWebengageEvent("My Rides: Rebook", position, order);
                        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MYRIDES_REBOOK);

                        // Passing null as the order id opens booking for a new ride between the
                        // same two stops.
                        Intents.openBusBookingActivity(getContext(), order.getPickupStop(), order.getDestinationStop(), null, false);
                    }
                };

                // change time listener
                View.OnClickListener changeTimeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MYRIDES_CHANGE_TIME);

                        // Differs from rebook only by passing the existing order id instead of
                        // null.
                        Intents.openBusBookingActivity(getContext(), order.getPickupStop(), order.getDestinationStop(), order.getOrderId(), false);
                    }
                };

                View.OnClickListener invoiceListener = new View .OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MYRIDES_SEND_INVOICE);

                        ((TripHistoryActivity)context).sendInvoice(order.getOrderId());
                    }
                };

                View.OnClickListener feedbackListner = new View .OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MYRIDES_FEEDBACK);

                        Intents.openFeedbackActivity(context, order);
                    }
                };

                View.OnClickListener reachOutListener = new View .OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MYRIDES_REACH_OUT);

                        Intents.openFaqsActivity(getContext());
                    }
                };

                View.OnClickListener shareListener = new View .OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MYRIDES_SHARE);

                        Intents.openRideShareActivity(getContext(), order);
                    }
                };

                // Cleared first and then set just below, so a tap on the whole row always matches
                // this order's upcoming state.
                convertView.setOnClickListener(null);
                viewHolder.track.setOnClickListener(trackListener);
                viewHolder.changeTime.setOnClickListener(changeTimeListener);
                viewHolder.rebook.setOnClickListener(rebookListener);
                viewHolder.invoice.setOnClickListener(invoiceListener);
                viewHolder.feedback.setOnClickListener(feedbackListner);
                viewHolder.reachOut.setOnClickListener(reachOutListener);
                viewHolder.share.setOnClickListener(shareListener);

                // A tap on the whole row opens tracking for upcoming orders and rebooking for all
                // others. It uses the same listener objects as the matching buttons, so the same
                // events are logged.
                if(order .isUpcoming()) {
                    convertView.setOnClickListener(trackListener);
                } else {
                    convertView.setOnClickListener(rebookListener);
                }
            }

            viewHolder.id.setText(String.valueOf(order.getOrderId()));

            // Orders whose status is "canceled" or "Not Accepted" show the amount charged. All
            // others show the final price, formatted through the rupee_amount string.
            if (!"canceled".equals(order.getStatus()) && !"Not Accepted".equals(order.getStatus()) && !"Not Accepted".equals(order.getStatus())) {
                viewHolder.cost.setText(context.getString(R.string.rupee_amount, order.getFinalPrice()));
            } else {
                viewHolder.cost.setText(context.getString(R.string.rupee_amount, order.getAmountCharged()));
            }
            // The date and time are cleared when no pickup time is set, so a recycled row does not
            // show the previous order's values.
            if (order.getRequestedPickupTime() != null) {
                viewHolder.date.setText(DateUtils.formatShortDateWithoutYear(order.getRequestedPickupTime()));
                viewHolder.time.setText(DateUtils.formatTime(order.getRequestedPickupTime()));
            } else {
                viewHolder.date.setText("");
                viewHolder.time.setText("");
            }
            if (order.getStartLocation() != null) {
                viewHolder.pickup.setText(order.getStartLocation().getDescription());
            } else {
                viewHolder.pickup.setText("");
            }
            // non point-to-point booking: show the package instead of a destination
            if (order.getBookingType() != null && !order.getBookingType().equals("p2p")) {
                // The package type is the default summary, and only "FULL DAY", "4 HOURS" and "8
                // HOURS" are rewritten. Example in an English locale: FULL DAY with 2 days and 300
                // estimated km gives "2 DAYS @300 " followed by the km_formatted and per_day
                // strings. "4 HOURS" with 40 km gives "4 HOURS /40 " followed by km_formatted.
                String packageType = order.getPackageType();
                String totalDistanceString = packageType;
                // Compared ignoring case. This flag also chooses the " @" per-day separator over "
                // /" further down.
                boolean fullDay = packageType.equalsIgnoreCase("FULL DAY");
                if (fullDay) {
                    int day = order.getDays();
                    String total = " DAY";
                    // Only a count of exactly 1 gets the singular form, so 0 days reads "0 DAYS".
                    if (day != 1) {
                        total = " DAYS";
                    }
                    totalDistanceString = day + total;
                    // In non-English locales, the localized days string replaces the English
                    // suffix, for example "3 " plus the days resource.
                    if (!Locale.getDefault().getLanguage().equals("en")) {
                        totalDistanceString = day + " " + getContext().getString(R.string.days);
                    }
                } else if (packageType.equals("4 HOURS")) {
                    totalDistanceString = packageType;
                    if (!Locale.getDefault().getLanguage().equals("en")) {
                        // The localized text starts with a space here, unlike the English value it
                        // replaces.
                        totalDistanceString = " " + getContext().getString(R.string.hours_4);
                    }
                } else if (packageType.equals("8 HOURS")) {
                    totalDistanceString = packageType;
                    if (!Locale.getDefault().getLanguage().equals("en")) {
                        totalDistanceString = " " + getContext().getString(R.string.hours_8);
                    }
                }

                // The distance is appended only when the estimate is positive, so a zero estimate
                // leaves just the package text.
                if (order.getDistanceEstimatedKilometers() > 0 && !fullDay) {
                    totalDistanceString += " /" + order.getDistanceEstimatedKilometers() + " " + getContext().getString(R.string.km_formatted);
                } else if (order.getDistanceEstimatedKilometers() > 0 && fullDay) {
                    totalDistanceString += " @" + order.getDistanceEstimatedKilometers() + " " + getContext().getString(R.string.km_formatted) + " " + getContext().getString(R.string.per_day);
                }

                // setCompoundDrawablesWithIntrinsicBounds takes left, top, right, bottom. In
                // Arabic the clock icon goes to the right; in every other locale it goes to the
                // left.
                if (Locale.getDefault().getLanguage().equals("ar")) {
                    viewHolder.destination.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.iv_popup_received_time, 0);
                } else {
                    viewHolder.destination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iv_popup_received_time, 0, 0, 0);
                }

                viewHolder.destination.setText(totalDistanceString);
                viewHolder.destination.setVisibility(View.VISIBLE);
            } else if (order.getEndLocation() != null) {
                // The end location description is compared with the literal text "null", and a
                // match hides the destination instead of printing that word.
                if (!order.getEndLocation().getDescription().equals("null")) {
                    viewHolder.destination.setText(order.getEndLocation().getDescription());
                    viewHolder.destination.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.destination.setVisibility(View.GONE);
                }
            }

            // Runs after the text fields are set. It decides both the status label and which
            // action buttons are visible for this order.
            setStatus(viewHolder, order.getTrip(), order);

            // Runs on every bind, including when rows are rebound during scrolling, not only on
            // first display.
            if (shouldAnimate) {
                animate(convertView);
            }

            result = convertView;
        } else {
            // The section layout's root view is itself the TextView, which is why convertView is
            // cast directly below.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_order_list_section, parent, false);
            }

            ((TextView)convertView).setText(getItem(position).getSectionText());

            result = convertView;
        }

        return result;
    }

    /**
     * Sends a named event with the row's 1-based index (position 0 is sent as 1), the order id as
     * a string, status, stop names and final price. It reads the order status and both stops
     * without null checks. Its only callers are the track and rebook listeners, which are attached
     * only when both stops are present.
     */
    private void logMyRidesWebengageEvent(String event, int position, Order order){
        Map<String, Object> properties = new HashMap<>();

        properties.put("index", position + 1);
        properties.put("order_id", String.valueOf(order.getOrderId()));
        properties.put("order_status", order.getOrderStatus().getStatus());
        properties.put("pick_up_stop", order.getPickupStop().getName());
        properties.put("drop_stop", order.getDestinationStop().getName());
        properties.put("fare", order.getFinalPrice());

        MyWebengage.logEvent(event, properties);
    }

    /**
     * Takes the status label's string resource id, not text, and sets button visibility for four
     * groups of statuses. An id outside these groups leaves every visibility as the recycled row
     * had it.
     */
    public void setLayoutButtons(ViewHolder viewHolder, int statusText) {
        // Active orders (accepted, delayed, pending, started) get reach out and track. Change time
        // is added only when PreferencesStorage allows shuffling.
        if (statusText == R.string.order_status_accepted || statusText == R.string.order_status_delayed || statusText == R.string.order_status_pending || statusText == R.string.order_status_started) {
            viewHolder.reachOut.setVisibility(View.VISIBLE);
            viewHolder.reachOutLeft.setVisibility(View.GONE);

            if(preferencesStorage .isShuffleAllowed()) {
                viewHolder.changeTime.setVisibility(View.VISIBLE);
            } else {
                viewHolder.changeTime.setVisibility(View.GONE);
            }

            viewHolder.track.setVisibility(View.VISIBLE);
            viewHolder.trackRight.setVisibility(View.GONE);

            viewHolder.rebook.setVisibility(View.GONE);
            viewHolder.invoice.setVisibility(View.GONE);
            viewHolder.feedback.setVisibility(View.GONE);
            viewHolder.share.setVisibility(View.GONE);
        } else if (statusText == R.string.order_status_boarded) {
            viewHolder.reachOut.setVisibility(View.VISIBLE);
            viewHolder.reachOutLeft.setVisibility(View.GONE);
            viewHolder.share.setVisibility(View.VISIBLE);
            viewHolder.track.setVisibility(View.VISIBLE);
            viewHolder.trackRight.setVisibility(View.GONE);

            viewHolder.rebook.setVisibility(View.GONE);
            viewHolder.invoice.setVisibility(View.GONE);
            viewHolder.changeTime.setVisibility(View.GONE);
            viewHolder.feedback.setVisibility(View.GONE);
        } else if (statusText == R.string.order_status_finished) {
            viewHolder.feedback.setVisibility(View.VISIBLE);
            viewHolder.feedbackLeft.setVisibility(View.GONE);
            viewHolder.invoice.setVisibility(View.VISIBLE);
            viewHolder.rebook.setVisibility(View.VISIBLE);
            viewHolder.rebookRight.setVisibility(View.GONE);

            viewHolder.share.setVisibility(View.GONE);
            viewHolder.reachOut.setVisibility(View.GONE);
            viewHolder.changeTime.setVisibility(View.GONE);
            viewHolder.track.setVisibility(View.GONE);
        } else if (statusText == R.string.order_status_canceled || statusText == R.string.order_status_elapsed || statusText == R.string.order_status_no_service) {
            viewHolder.feedback.setVisibility(View.VISIBLE);
            viewHolder.feedbackLeft.setVisibility(View.GONE);
            viewHolder.invoice.setVisibility(View.VISIBLE);
            viewHolder.rebook.setVisibility(View.VISIBLE);
            viewHolder.rebookRight.setVisibility(View.GONE);

            viewHolder.share.setVisibility(View.GONE);
            viewHolder.reachOut.setVisibility(View.GONE);
            viewHolder.changeTime.setVisibility(View.GONE);
            viewHolder.track.setVisibility(View.GONE);
        }
    }

    /**
     * Takes effect from the next getView call. Rows already on screen are not affected.
     */
    public void setShouldAnimate(boolean shouldAnimate) {
        this.shouldAnimate = shouldAnimate;
    }

    private void animate(View v) {
        // Loads a fresh Animation on each call, because a single instance started on several rows
        // would be shared by them.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.list_item_fade_in);
        v.startAnimation(animation);
    }

    /**
     * Resets the text color and hides the extra info line first, because only the pending-with-RAC
     * case sets them and a recycled row could still show them. The order of checks matters. Final
     * order states come first; then the trip status overrides an accepted order; then a finished
     * trip overrides any remaining order status. For example, an "accepted" order with a "delayed"
     * trip is labeled delayed, and a "pending" order whose trip is "finished" is labeled finished.
     */
    private void setStatus(ViewHolder viewHolder, Trip trip,Order order) {
        String status = order.getStatus();

        viewHolder.status.setTextColor(context.getResources().getColor(R.color.black));
        viewHolder.orderAdditionalInfo.setText("");
        viewHolder.orderAdditionalInfo.setVisibility(View.INVISIBLE);

        // The server status "Not Accepted" is shown to the user as elapsed.
        if (status.equals("Not Accepted")) {
            viewHolder.status.setText(R.string.order_status_elapsed);
            setLayoutButtons(viewHolder, R.string.order_status_elapsed);
        } else if (status.equals("canceled")) {
            viewHolder.status.setText(R.string.order_status_canceled);
            setLayoutButtons(viewHolder, R.string.order_status_canceled);
        } else if (status.equals("finished")) {
            viewHolder.status.setText(R.string.order_status_finished);
            setLayoutButtons(viewHolder, R.string.order_status_finished);
        } else if (trip != null && trip.getStatus() != null && trip.getStatus().equals("started") && status.equals("accepted")) {
            viewHolder.status.setText(R.string.order_status_started);
            setLayoutButtons(viewHolder, R.string.order_status_started);
        } else if (trip != null && trip.getStatus() != null && trip.getStatus().equalsIgnoreCase("delayed") && status.equals("accepted")) {
            viewHolder.status.setText(R.string.order_status_delayed);
            setLayoutButtons(viewHolder, R.string.order_status_delayed);
        } else if (trip != null && trip.getStatus() != null && trip.getStatus().equalsIgnoreCase("finished")) {
            viewHolder.status.setText(R.string.order_status_finished);
            setLayoutButtons(viewHolder, R.string.order_status_finished);
        } else if (status.equals("accepted")) {
            viewHolder.status.setText(R.string.order_status_accepted);
            setLayoutButtons(viewHolder, R.string.order_status_accepted);
        } else if (status.equals("pending")) {
            viewHolder.status.setText(R.string.order_status_pending);
            // With a positive RAC number, the pending label is replaced by an orange seats-left
            // text filled with that number. The extra line then shows the wait time formatted by
            // DateUtils.formatTime. The buttons stay those of a pending order.
            if (order.getRacNumber() > 0) {
                viewHolder.status.setTextColor(context.getResources().getColor(R.color.yellow_orange));
                viewHolder.status.setText(getContext().getString(R.string.rac_seats_left_template, order.getRacNumber()));
                viewHolder.orderAdditionalInfo.setText(getContext().getString(R.string.rac_wait_time_template, DateUtils.formatTime(order.getWillWaitTime())));
                viewHolder.orderAdditionalInfo.setVisibility(View.VISIBLE);
            }
            setLayoutButtons(viewHolder, R.string.order_status_pending);
        } else if (status.equals("started")) {
            // An order whose own status is "started" is labeled boarded, not started. The started
            // label comes only from the trip status check above.
            viewHolder.status.setText(R.string.order_status_boarded);
            setLayoutButtons(viewHolder, R.string.order_status_boarded);
        } else if (status.equals("Not Accepted")) {
            viewHolder.status.setText(R.string.order_status_no_service);
            setLayoutButtons(viewHolder, R.string.order_status_no_service);
        }
    }

    /**
     * Holds one order row's child views so getView can skip findViewById on recycled rows. It is
     * created only for VIEW_ITEM rows and stored as the row's tag.
     */
    private static class ViewHolder {

        public TextView id;
        public TextView cost;
        public TextView date;
        public TextView time;
        public TextView pickup;
        public TextView destination;
        public TextView orderAdditionalInfo;
        public TextView status;
        public TextView action;

        public LinearLayout track;
        public LinearLayout changeTime;
        public LinearLayout rebook;
        public LinearLayout invoice;
        public LinearLayout feedback;
        public LinearLayout share;
        public LinearLayout reachOut;

        /**
         * Spacer views beside the buttons. Only the ones setLayoutButtons touches change
         * visibility.
         */
        public View trackRight;
        public View rebookRight;
        public View shareRight;
        public View feedbackLeft;
        public View reachOutLeft;
    }

}
