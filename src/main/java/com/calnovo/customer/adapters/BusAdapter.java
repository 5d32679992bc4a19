/*
 * Turns a list of trips into list rows and decides, for each row, which action the rider gets:
 * reserve, reserve against cancellation, request another time, a notice of when booking opens, or
 * a notice that booking has closed. Callers set the fragment, stops, analytics provider and
 * display flags first. They then load trips through one of the two swapData overloads, which clear
 * the list, store the membership status, add the trips and log a summary event when any trip was
 * added. On each bind, getView reads this shared state and builds the booking window from the
 * largest of three limits. It compares that window with the minutes to departure from
 * getEtaInMinutes and starts per-row timers that refresh the countdown and can switch a row to the
 * closed state.
 */
package com.calnovo.customer.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.storage.DebugPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.BusTimeRequestActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.fragments.BusInfoFragment;
import com.calnovo.customer.models.AllTrip;
import com.calnovo.customer.models.Autobus;
import com.calnovo.customer.models.AutobusList;
import com.calnovo.customer.models.FareBreakup;
import com.calnovo.customer.models.TripSchedule;
import com.calnovo.customer.models.ValuePack;
import com.calnovo.customer.utils.DisplayUtils;
import com.calnovo.customer.utils.WordUtils;
import com.calnovo.customer.widgets.TextViewPeriodicallyUpdate;
import com.calnovo.entity.Stop;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.DecimalFormating;
import com.calnovo.utils.TimeUtils;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * List adapter for trip rows. isEnabled returns false for every row, so the list's own item clicks
 * are off and each row reacts only through listeners that getView and its helpers attach to the
 * row view and its buttons.
 */
@SuppressWarnings("deprecation")
public class BusAdapter extends ArrayAdapter<Autobus> {
    private static final String TAG = BusAdapter.class.getSimpleName();
    /**
     * Filled by Guice field injection after the constructor runs, and used by getView only when no
     * recycled row is available.
     */
    @Inject
    private LayoutInflater mInflater = null;
    /**
     * Source of the global minimum and maximum reserve times in seconds, which this class turns
     * into minutes by dividing by 60, and of the last working day used in schedule mode.
     */
    @Inject
    private PreferencesStorage mPreferencesStorage = null;
    /**
     * Not injected: it is set through setmAnalyticsProvider and must be in place before swapData
     * runs or any row is tapped, because both log through it directly.
     */
    private AnalyticsProvider mAnalyticsProvider;
    /**
     * Read once in the constructor. When true, getEtaInMinutes measures time from a stored debug
     * date instead of the clock or the last working day.
     */
    private boolean mDebugMode = false;
    /**
     * Receives onSubmit and onSubmitRAC, and its isTomorrow answer shifts every ETA by a day.
     * showTooltip calls it without a null test, so it must be set before a sold-out row with RAC
     * seats is bound.
     */
    private BusInfoFragment mFragment;
    /**
     * Schedule mode: rows show the total seat count, hide the timer container, always take the
     * booking-opens path, and ETAs are measured from the last working day.
     */
    private boolean viewSchedule;
    /**
     * Consulted only by bookingOpenDisplay in schedule mode, where it replaces the booking-opens
     * toast with a departed message.
     */
    private boolean departedSchedule;
    /**
     * When set in schedule mode, lets bookingOpenDisplay add a day label to the opening time.
     */
    private Date nextWorkingDay = null;
    /**
     * When true, the reserve and RAC buttons read "Modify", and the info icons open the cost
     * screen with the price difference from modifyButtonDisplayText.
     */
    private boolean shuffle;
    /**
     * Membership from the latest swapData. A plan's prior booking time can widen the booking
     * window both when classifying trips and when binding rows.
     */
    private ValuePack mStatus;
    /**
     * Subtracted from the trip price in modifyButtonDisplayText to give the approximate extra cost
     * of changing to that trip.
     */
    private int lastOrderCost;
    /**
     * Added to the trip price in modifyButtonDisplayText and also passed to the cost screen.
     */
    private int shuffleFee;
    /**
     * Pick-up and drop stops from setSrcDestCode. Their names go into the select event, and the
     * stops themselves go to the time-request screen.
     */
    private Stop mSelectedPickUpStop;
    private Stop mSelectedDestinationStop;
    /**
     * Defaults to the old row layout. It is applied last in getView, so it decides the final
     * visibility of the second price container.
     */
    private boolean showOldTripScreenLayout = true;
    /**
     * When true, and the trip has arrival text, the journey line shows the arrival time instead of
     * the journey duration.
     */
    private boolean showDropTime = false;
    /**
     * Becomes true once a row has claimed the RAC tooltip, and from then on only the row at
     * tipPosition shows it.
     */
    private boolean isFirstShowing = false;
    /**
     * Adapter position of the row that shows the RAC tooltip, or -1 when no row does.
     */
    private int tipPosition = -1;
    /**
     * Set by the schedule overload of swapData and passed to calculateMinimumRacConfirmTime, so it
     * changes which trips offer RAC.
     */
    private boolean tomorrow;
    private Animation mShake;
    /**
     * The row being built by the current getView call. Each call reassigns it, which is why
     * getView copies it to a local before the timer lambda captures it.
     */
    private View view;
    /**
     * Row tap handler for rows whose booking has closed. The minimum reserve time in seconds is
     * turned into minutes and formatted. For example, 1800 s gives 30, which becomes "30 min"
     * inside the warning text.
     */
    private View.OnClickListener timeoutClick = view -> {
        int value = (mPreferencesStorage.getMinAllowedTripReserveTime()) / 60;
        String stringValue = getAllowedString(value);
        stringValue = getContext().getString(R.string.time_out_template, stringValue);
        ToastFactory.showWarningToast(getContext(), stringValue);
    };
    /**
     * One minute in milliseconds, matching the whole-minute precision of getEtaInMinutes, so each
     * tick can change the countdown by at most one step.
     */
    private static final long UPDATE_TIME_PERIOD = 1 * 60 * 1000;

    /**
     * Passes 0 as the layout resource because getView inflates its own row layout and never uses
     * the adapter's default one.
     */
    @Inject
    public BusAdapter(Context context) {
        super(context, 0);
        // Captured once, so changing the debug date setting later does not affect an adapter that
        // already exists.
        mDebugMode = DebugPreferences.isCustomDate();
        this.mShake = AnimationUtils.loadAnimation(context, R.anim.shake);
    }

    /**
     * Set before rows are bound: the reserve and RAC listeners skip submission while this is null,
     * and the tooltip logic calls it unguarded.
     */
    public void setFragment(BusInfoFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Must be called before a reserve tap or a need-this tap, because the event log reads both
     * stop names directly and the request screen receives both stops.
     */
    public void setSrcDestCode(Stop src, Stop dstCode) {
        this.mSelectedPickUpStop = src;
        this.mSelectedDestinationStop = dstCode;
    }

    /**
     * Formats a count of minutes for the timeout toast. Values up to 90 stay in minutes, so 90
     * gives "90 min". Above 90, whole hours give "2 hr" for 120, and other values give hours plus
     * zero-padded minutes: 135 gives "2 hr 15 min" and 125 gives "2 hr 05 min".
     */
    private String getAllowedString(long value) {
        if (value > 90) {
            long rem = value % 60;
            if (rem == 0) {
                String result = Long.toString(value / 60);
                return result + " hr";
            } else {
                if (value > 60) {
                    long hr = value / 60;
                    String temp = Long.toString(rem);
                    // Pads the minute part to two digits, so a remainder of 5 prints as "05".
                    if (temp.length() == 1) {
                        temp = "0" + temp;
                    }
                    return hr + " hr " + temp + " min";
                } else {
                    String result = Long.toString(value);
                    return result + " min";
                }
            }
        } else {
            String result = Long.toString(value);
            return result + " min";
        }
    }

    /**
     * Builds two unstarted y-axis animators for the countdown: the counter moves down by the
     * dimension offset from its current y, and the unit moves from that offset above the counter's
     * y to the counter's y. Both positions come from the counter view, so the unit ends aligned
     * with where the counter started.
     */
    private List<Animator> getAnimationsForEta(Context context, TextViewPeriodicallyUpdate etaCounterView, TextViewPeriodicallyUpdate timeUnitView) {
        int moveVal = context.getResources().getDimensionPixelOffset(R.dimen.plan_trip_eta_animation_move_y);
        ObjectAnimator inEtaCounterAnimation = ObjectAnimator.ofFloat(etaCounterView, "y", etaCounterView.getY(), etaCounterView.getY() + moveVal);
        ObjectAnimator inEtaUnitAnimation = ObjectAnimator.ofFloat(timeUnitView, "y", etaCounterView.getY() - moveVal, etaCounterView.getY());
        List<Animator> animations = new ArrayList<>();
        animations.add(inEtaCounterAnimation);
        animations.add(inEtaUnitAnimation);
        return animations;
    }

    /**
     * Binds one trip to a row in a fixed order: journey text, booking window, listeners,
     * availability text and colours, vehicle icon, action area, route and company, times, via
     * text, prices, timers, and finally the layout choice. Later steps overwrite visibilities set
     * earlier, for example timeOutDisplay hiding availability after it was made visible. A
     * recycled row keeps whatever state its previous trip left, so most visibilities and colours
     * are set explicitly on each bind rather than assumed.
     */
    @SuppressLint({"StringFormatInvalid", "StringFormatMatches"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        view = convertView;
        // Only a brand new row is inflated. Its child lookups are stored in a ViewCache tag so
        // recycled rows skip findViewById.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_trip_list, parent, false);
            ViewCache viewCache = new ViewCache();
            viewCache.timerContainer = view.findViewById(R.id.rl_eta_container);
            viewCache.etaCounter = view.findViewById(R.id.tv_eta_counter);
            viewCache.timeUnit = view.findViewById(R.id.tv_eta_unit);
            viewCache.corporateInfo = view.findViewById(R.id.tv_corporate_info);
            viewCache.companyTv = view.findViewById(R.id.company_tv);
            viewCache.routeId = view.findViewById(R.id.tv_route_id);
            viewCache.iconsContainer = view.findViewById(R.id.ll_icons_container);
            viewCache.llRacReserve = view.findViewById(R.id.ll_rac_reserve);
            viewCache.originTime = view.findViewById(R.id.tv_origin_time);
            viewCache.destTime = view.findViewById(R.id.tv_destination_time);
            viewCache.viaText = view.findViewById(R.id.tv_via);
            viewCache.price = view.findViewById(R.id.tv_price);
            viewCache.falsePrice = view.findViewById(R.id.tv_false_price);
            viewCache.falsePriceContainer = view.findViewById(R.id.rl_false_price_container);
            viewCache.price2 = view.findViewById(R.id.tv_price2);
            viewCache.falsePrice2 = view.findViewById(R.id.tv_false_price2);
            viewCache.falsePriceContainer2 = view.findViewById(R.id.rl_false_price_container2);
            viewCache.availability = view.findViewById(R.id.tv_availability);
            viewCache.availability2 = view.findViewById(R.id.tv_availability2);
            viewCache.racInfo = view.findViewById(R.id.rac_info_iv);
            viewCache.reserve = view.findViewById(R.id.btn_reserve);
            viewCache.racReserve = view.findViewById(R.id.btn_rac_reserve);
            viewCache.needThis = view.findViewById(R.id.btn_need_this);
            viewCache.needThis2 = view.findViewById(R.id.rl_need_this2);
            viewCache.halfTransparentLayer = view.findViewById(R.id.half_transparent_layer);
            viewCache.companyLayout = view.findViewById(R.id.company_layout);
            viewCache.againstCancelTv = view.findViewById(R.id.against_cancel_tv);
            viewCache.bookingWindow = view.findViewById(R.id.tv_booking_window);
            viewCache.priceContainer = view.findViewById(R.id.price_container);
            viewCache.priceContainer2 = view.findViewById(R.id.price_container2);
            viewCache.modifyInfoReserve = view.findViewById(R.id.modify_info_reserve);
            viewCache.modifyInfoRACReserve = view.findViewById(R.id.modify_info_rac_reserve);
            viewCache.oldUiLl = view.findViewById(R.id.old_ui_ll);
            viewCache.completeUiLl = view.findViewById(R.id.complete_ui_ll);
            viewCache.newUiLl = view.findViewById(R.id.new_ui_rl);
            viewCache.routeInfoLl = view.findViewById(R.id.route_info_ll);
            viewCache.journeyTimeTv = view.findViewById(R.id.journey_time_tv);
            viewCache.cabTypeTv = view.findViewById(R.id.cab_type_tv);
            viewCache.bookingOpenInfoTv = view.findViewById(R.id.booking_open_info_tv);
            viewCache.pickupTimeTv = view.findViewById(R.id.pickup_time_tv);
            viewCache.pickUpTextTv = view.findViewById(R.id.pick_up_text);
            viewCache.bookingOpenInfoLayout = view.findViewById(R.id.booking_open_info_layout);
            viewCache.availabilityLayout = view.findViewById(R.id.availability_layout);
            viewCache.tooltipLayout = view.findViewById(R.id.tooltip_layout);
            viewCache.journeyTimeIv = view.findViewById(R.id.journey_time_iv);
            viewCache.cabTypeIv = view.findViewById(R.id.cab_type_iv);
            viewCache.companyIv = view.findViewById(R.id.company_iv);
            viewCache.tooltipTv = view.findViewById(R.id.tooltip_tv);
            viewCache.priceCutView = view.findViewById(R.id.price_cut);
            view.setTag(viewCache);
        }

        // Both this item and the cached views are captured by the listeners built below, so each
        // listener acts on the trip bound at that moment.
        final Autobus item = getItem(position);
        final ViewCache viewCache = (ViewCache) view.getTag();

        // Both price containers start visible here; the second container's final visibility is set
        // by the layout switch at the end of getView.
        if (shuffle) {
            viewCache.priceContainer.setVisibility(VISIBLE);
            viewCache.priceContainer2.setVisibility(VISIBLE);
        } else {
            viewCache.priceContainer.setVisibility(VISIBLE);
            viewCache.priceContainer2.setVisibility(VISIBLE);
        }

        // When the drop time is not chosen and the journey time is null, the journey text is left
        // untouched and shows whatever a recycled row held.
        if (showDropTime && !TextUtils.isEmpty(item.getArrivalTimeText())) {
            viewCache.journeyTimeTv.setText("You'll reach by " + item.getArrivalTimeText());
        } else {
            if (item.getJourneyTime() != null) {
                viewCache.journeyTimeTv.setText(DisplayUtils.convertSecondsToJourneyTime(item.getJourneyTime()));
            }
        }

        viewCache.cabTypeTv.setText(item.getDisplayCategoryName());


        //Check allowed booking time
        long bookingAllowedSeconds = mPreferencesStorage.getMaxAllowedTripReserveTime();
        long bookingAllowedSecondsByTripBookingWindow = 0;
        if (item.getBookingTimeWindow() != null) {
            bookingAllowedSecondsByTripBookingWindow = item.getBookingTimeWindow();
        }

        //for membership
        long bookingAllowedSecondsByTripBookingWindowByMembership = 0;
        if (mStatus != null) {
            if (mStatus.getMembership_plan() != null) {
                bookingAllowedSecondsByTripBookingWindowByMembership = mStatus.getMembership_plan().getPriorBookingTime();
            }
        }

        // The window is the largest of three limits in seconds: the global maximum, the trip's own
        // window and the membership prior booking time. A null trip window or a missing plan
        // contributes 0, so it never narrows the window. For example, 3600, 7200 and 0 give 7200
        // s, a 120-minute window.
        bookingAllowedSeconds = Math.max(bookingAllowedSeconds, bookingAllowedSecondsByTripBookingWindow);
        bookingAllowedSeconds = Math.max(bookingAllowedSeconds, bookingAllowedSecondsByTripBookingWindowByMembership);
        // Logs the 1-based position with the tap and asks the fragment to book only when a regular
        // seat remains. A tap with no fragment or no seats only logs.
        View.OnClickListener reserveListener = view1 -> {
            logTripSelectWebengageEvent(position);
            HashMap<Analytics.Parameter, String> analyticsParams = new HashMap<>();
            analyticsParams.put(Analytics.Parameter.POSITION, String.valueOf(position + 1));
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.TRIP_LIST_SELECT, analyticsParams);

            if (mFragment != null) {
                if (item.getAvailableSeats() > 0) {
                    mFragment.onSubmit(item);
                }
            }
        };
        // The logged RAC count, taken seats + 1, is the RAC number the rider would get. Submission
        // happens only when regular seats are gone and RAC seats remain.
        final View.OnClickListener racReserveListener = view12 -> {
            HashMap<Analytics.Parameter, String> analyticsParams = new HashMap<>();
            analyticsParams.put(Analytics.Parameter.POSITION, String.valueOf(position + 1));
            analyticsParams.put(Analytics.Parameter.RAC_COUNT, String.valueOf(item.getRacTakenSeats() + 1));
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.TRIP_LIST_RAC, analyticsParams);

            if (mFragment != null) {
                if (item.getAvailableSeats() <= 0 && item.getRacAvailableSeats() > 0) {
                    mFragment.onSubmitRAC(item);
                }
            }
        };

        // Colours and backgrounds are reset to neutral first, because a recycled row may still
        // carry the colours of a previous trip's state.
        viewCache.availability.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        viewCache.availability2.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        viewCache.availability2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));

        // The maximum seat count drives both the vehicle icon and the schedule-mode seat text.
        int busSeats = item.getMaximumSeats();

        viewCache.availability.setVisibility(VISIBLE);
        viewCache.availability2.setVisibility(VISIBLE);

        // Schedule mode shows the total capacity instead of live availability and hides the
        // countdown and tooltip.
        if (viewSchedule) {
            viewCache.availability.setText(getContext().getString(R.string.total_left_template, busSeats));
            viewCache.availability2.setText(getContext().getString(R.string.total_left_template, busSeats));
            viewCache.timerContainer.setVisibility(GONE);
            viewCache.tooltipLayout.setVisibility(GONE);
        } else {
            // With no availability label from the trip, the numeric count of free seats is shown
            // instead.
            if (TextUtils.isEmpty(item.getSeatsAvailability()) || viewSchedule) {
                viewCache.availability.setText(getContext().getString(R.string.seats_left_template, item.getAvailableSeats()));
                viewCache.availability2.setText(getContext().getString(R.string.seats_left_template, item.getAvailableSeats()));
            } else {
                viewCache.availability.setText(WordUtils.capitalize(item.getSeatsAvailability()));
                viewCache.availability2.setText(WordUtils.capitalize(item.getSeatsAvailability()));
                viewCache.tooltipLayout.setVisibility(GONE);
                // The trip's label is matched case-insensitively against string resources, so only
                // labels equal to one of those three strings get special colours. Any other label
                // keeps the black reset applied above.
                if (item.getSeatsAvailability().equalsIgnoreCase(getContext().getString(R.string.available))) {
                    viewCache.availability.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
                    viewCache.availability2.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_screen_available));
                    viewCache.availability2.setBackgroundResource(R.drawable.trip_screen_available_bg);

                    viewCache.againstCancelTv.setVisibility(GONE);
                    viewCache.tooltipLayout.setVisibility(GONE);
                    viewCache.halfTransparentLayer.setVisibility(GONE);

                    Log.d(TAG, "sold a4");
                    changeUiForSoldOut(viewCache, false);
                } else if (item.getSeatsAvailability().equalsIgnoreCase(getContext().getString(R.string.filling_fast))) {
                    viewCache.availability.setTextColor(ContextCompat.getColor(getContext(), R.color.orange_pumpkin));
                    viewCache.availability2.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_screen_filling_fast));
                    viewCache.availability2.setBackgroundResource(R.drawable.trip_screen_filling_fast_bg);

                    viewCache.againstCancelTv.setVisibility(GONE);
                    viewCache.tooltipLayout.setVisibility(GONE);
                    viewCache.halfTransparentLayer.setVisibility(GONE);

                    Log.d(TAG, "sold a5");
                    changeUiForSoldOut(viewCache, false);
                } else if (item.getSeatsAvailability().equalsIgnoreCase(getContext().getString(R.string.sold_out))) {
                    // A sold-out trip that still has RAC seats shows the RAC number in RAC
                    // colours, keeps normal row colours and may carry the one-time tooltip.
                    if (showRac(item)) {
                        viewCache.availability.setTextColor(ContextCompat.getColor(getContext(), R.color.yellow_orange));
                        viewCache.availability.setText(getContext().getString(R.string.rac_seats_left_template, item.getRacTakenSeats() + 1));
                        viewCache.availability2.setText(getContext().getString(R.string.rac_seats_left_template, item.getRacTakenSeats() + 1));
                        viewCache.availability2.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_screen_rac));
                        viewCache.availability2.setBackgroundResource(R.drawable.trip_screen_rac_bg);

                        viewCache.halfTransparentLayer.setVisibility(GONE);
                        Log.d(TAG, "sold a1");
                        changeUiForSoldOut(viewCache, false);
                        showTooltip(viewCache, position);
                        // Dismissing the tooltip stores false under the tooltip key, which
                        // showTooltip reads, so no row shows it again. commit writes synchronously
                        // before the tooltip is hidden.
                        viewCache.tooltipLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SharedPreferences.Editor editor = CalnovoApp.getInstance().getSharedPreferences("calnovo", Context.MODE_PRIVATE).edit();
                                editor.putBoolean("rac_tool_tip", false);
                                editor.putBoolean("is_first_rac_tooltip_showing", false);
                                editor.commit();
                                viewCache.tooltipLayout.setVisibility(GONE);
                            }
                        });
                    } else {
                        // A fully sold-out trip gets sold-out colours and the half-transparent
                        // palette from changeUiForSoldOut.
                        viewCache.availability.setTextColor(ContextCompat.getColor(getContext(), R.color.red_cinnabar));
                        viewCache.availability2.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_screen_sold));
                        viewCache.availability2.setBackgroundResource(R.drawable.trip_screen_sold_bg);

                        viewCache.againstCancelTv.setVisibility(GONE);
                        viewCache.tooltipLayout.setVisibility(GONE);

                        Log.d(TAG, "sold a2");
                        changeUiForSoldOut(viewCache, true);
                    }
                }
            }
        }

        // The icons container is emptied first, so a recycled row does not collect one extra icon
        // per bind.
        viewCache.iconsContainer.removeAllViews();
        ImageView busImageView = new ImageView(getContext());
        configureBusImage(busSeats, busImageView);
        viewCache.iconsContainer.addView(busImageView);


        // Whole minutes until departure. getEtaInMinutes returns 0 when departure has already
        // passed.
        long minutes = getEtaInMinutes(item.getDepartureTime());

        // Picks the action area. With a 120-minute window and a 15-minute minimum, a trip with
        // seats that leaves in 150 minutes shows when booking opens, one leaving in 10 minutes
        // shows the closed state, and one leaving in 60 minutes shows the reserve button. Trips
        // with no seats skip the time test and get either RAC or need-this.
        if (viewSchedule) {
            bookingOpenDisplay(view, item, viewCache, bookingAllowedSeconds);
        } else {
            if (item.getAvailableSeats() <= 0) {
                if (showRac(item)) {
                    viewCache.needThis.setVisibility(GONE);
                    viewCache.needThis2.setVisibility(GONE);
                    viewCache.reserve.setVisibility(GONE);
                    viewCache.llRacReserve.setVisibility(VISIBLE);
                    viewCache.bookingWindow.setVisibility(GONE);
                    viewCache.bookingOpenInfoLayout.setVisibility(GONE);
                    viewCache.availabilityLayout.setVisibility(VISIBLE);

                    // The button and the whole row share one listener, so a tap anywhere on the
                    // row makes the same RAC request.
                    viewCache.racReserve.setOnClickListener(racReserveListener);
                    view.setOnClickListener(racReserveListener);

                    // In shuffle mode the RAC button becomes "Modify" and its info icon opens the
                    // cost screen.
                    if (shuffle) {
                        modifyButtonDisplayText(item, viewCache.racReserve, viewCache);
                        viewCache.modifyInfoRACReserve.setVisibility(VISIBLE);
                    } else {
                        viewCache.modifyInfoRACReserve.setVisibility(GONE);
                    }
                } else {
                    viewCache.reserve.setVisibility(GONE);
                    viewCache.llRacReserve.setVisibility(GONE);
                    viewCache.needThis.setVisibility(VISIBLE);
                    viewCache.needThis2.setVisibility(VISIBLE);

                    Log.d(TAG, "sold a3");

                    viewCache.bookingWindow.setVisibility(GONE);
                    viewCache.bookingOpenInfoLayout.setVisibility(GONE);
                    viewCache.availabilityLayout.setVisibility(VISIBLE);

                    // The need-this button in each layout and the row itself all open the
                    // time-request screen for this trip.
                    setNewRequestListener(view, viewCache.needThis, item);
                    setNewRequestListener(view, viewCache.needThis2, item);
                }
            } else {
                // Both sides are whole minutes from integer division, so a window of 5430 s counts
                // as 90 minutes and the seconds are dropped.
                if (minutes > (bookingAllowedSeconds / 60)) {
                    // Booking has not opened yet: show when it opens

                    bookingOpenDisplay(view, item, viewCache, bookingAllowedSeconds);

                } else if (minutes <= (mPreferencesStorage.getMinAllowedTripReserveTime() / 60)) {
                    //Time out display
                    timeOutDisplay(view, viewCache);
                } else {
                    // Reservable state: only the reserve button and the availability area stay
                    // visible.
                    viewCache.needThis.setVisibility(GONE);
                    viewCache.needThis2.setVisibility(GONE);
                    viewCache.reserve.setVisibility(VISIBLE);
                    viewCache.llRacReserve.setVisibility(GONE);
                    viewCache.bookingWindow.setVisibility(GONE);
                    viewCache.bookingOpenInfoLayout.setVisibility(GONE);
                    viewCache.availabilityLayout.setVisibility(VISIBLE);

                    // The row and the button share the reserve listener, replacing any listener a
                    // recycled row carried.
                    viewCache.reserve.setOnClickListener(reserveListener);
                    view.setOnClickListener(reserveListener);

                    if (shuffle) {
                        modifyButtonDisplayText(item, viewCache.reserve, viewCache);
                        viewCache.modifyInfoReserve.setVisibility(GONE);
                    } else {
                        viewCache.modifyInfoReserve.setVisibility(GONE);
                    }
                }
            }
        }

        // A missing route code becomes empty so toUpperCase and the template still work.
        String routeCode = item.getRouteCode();
        if (routeCode == null) {
            routeCode = "";
        }

        viewCache.routeId.setText(getContext().getString(R.string.route_code_template, routeCode.toUpperCase()));

        // A display-category override takes priority over the company name. When either is shown
        // the tooltip uses the larger text size, and the smaller size when no company line
        // appears.
        if (!TextUtils.isEmpty(item.getDisplayCategoryNameOverride())) {
            viewCache.corporateInfo.setVisibility(VISIBLE);
            viewCache.corporateInfo.setText(item.getDisplayCategoryNameOverride());
            viewCache.companyLayout.setVisibility(VISIBLE);
            viewCache.companyTv.setText(item.getDisplayCategoryNameOverride());
            viewCache.tooltipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.rac_tooltip_txt));
        } else if (!TextUtils.isEmpty(item.getCompanyName())) {
            viewCache.corporateInfo.setVisibility(VISIBLE);
            viewCache.corporateInfo.setText(getContext().getString(R.string.company_text_template, item.getCompanyName()));
            viewCache.companyLayout.setVisibility(VISIBLE);
            viewCache.companyTv.setText(getContext().getString(R.string.company_text_template, item.getCompanyName()));
            viewCache.tooltipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.rac_tooltip_txt));
        } else {
            viewCache.corporateInfo.setVisibility(GONE);
            viewCache.companyLayout.setVisibility(GONE);
            viewCache.tooltipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.rac_tooltip_txt_small));
        }

        viewCache.originTime.setText(item.getDepartureTimeText());
        viewCache.pickupTimeTv.setText(item.getDepartureTimeText());
        viewCache.destTime.setText(item.getArrivalTimeText());

        // If the formatted via text contains neither "via" nor "Via", a "Via " prefix is added;
        // text that already has the word is shown as formatted.
        if (!TextUtils.isEmpty(item.getViaText())) {
            viewCache.viaText.setVisibility(VISIBLE);
            String via = getContext().getString(R.string.via_text_template, item.getViaText());
            if (!via.contains("via") && !via.contains("Via")) {
                viewCache.viaText.setText("Via " + via);
            } else {
                viewCache.viaText.setText(via);
            }
        } else {
            viewCache.viaText.setVisibility(GONE);
        }

        // When the trip has a displayed price, it appears in the secondary price field of both
        // layouts; otherwise both secondary fields are hidden.
        if (item.hasDisplayedPrice()) {
            viewCache.falsePriceContainer.setVisibility(VISIBLE);
            viewCache.falsePrice.setText(getContext().getString(R.string.rupees_string_template, DecimalFormating.getStringFormatted(item.getDisplayedPrice())));
            viewCache.falsePriceContainer2.setVisibility(VISIBLE);
            viewCache.falsePrice2.setText(getContext().getString(R.string.rupees_string_template, DecimalFormating.getStringFormatted(item.getDisplayedPrice())));
        } else {
            viewCache.falsePriceContainer.setVisibility(GONE);
            viewCache.falsePriceContainer2.setVisibility(GONE);
        }

        // When a fare breakup exists, its base fare replaces the trip price in both price fields.
        // The second field uses the template with a slash.
        double price = item.getPrice();
        FareBreakup fareBreakup = item.getFareBreakup();
        if (fareBreakup != null) {
            price = fareBreakup.getBaseFare();
        }
        viewCache.price.setText(getContext().getString(R.string.rupees_string_template, DecimalFormating.getStringFormatted(price)));
        viewCache.price2.setText(getContext().getString(R.string.rupees_string_template_with_slash, DecimalFormating.getStringFormatted(price)));

        // The field "view" is reused by later rows, so keep this row's view for the timer
        final View rowView = view;
        // Shared by both row timers. Each tick recomputes the ETA and, once it falls within the
        // minimum reserve time, switches the row to the closed state. A tick never moves a row
        // from the booking-opens state to reservable; that only changes when the row is bound
        // again. Text is replaced only when it differs.
        TextViewPeriodicallyUpdate.OnUpdateListener updateListener = view13 -> {
            if (view13 == null) {
                return;
            }

            final long eta = getEtaInMinutes(item.getDepartureTime());
            if (eta <= (mPreferencesStorage.getMinAllowedTripReserveTime() / 60)) {
                //Time out display
                timeOutDisplay(rowView, viewCache);
            }

            String etaDisplayString = getEtaDisplay(eta);
            if (viewCache.etaCounter.getText().toString().equals(etaDisplayString) == false) {
                viewCache.etaCounter.setText(etaDisplayString);
            }

            if (viewCache.timeUnit.getText().toString().equals(getEtaUnit(eta)) == false) {
                viewCache.timeUnit.setText(getEtaUnit(eta));
            }
        };

        // The countdown is filled at once so the row is not blank until the first timer tick.
        String etaDisplayString = getEtaDisplay(minutes);
        viewCache.etaCounter.setText(etaDisplayString);
        viewCache.etaCounter.startTimer(UPDATE_TIME_PERIOD, updateListener);

        viewCache.timeUnit.setText(getEtaUnit(minutes));
        viewCache.timeUnit.startTimer(UPDATE_TIME_PERIOD, updateListener);

        // Applied last so it overrides the earlier visibility of the second price container.
        if (showOldTripScreenLayout) {
            viewCache.newUiLl.setVisibility(GONE);
            viewCache.oldUiLl.setVisibility(VISIBLE);
            viewCache.priceContainer2.setVisibility(GONE);

        } else {
            viewCache.newUiLl.setVisibility(VISIBLE);
            viewCache.oldUiLl.setVisibility(GONE);
            viewCache.priceContainer2.setVisibility(VISIBLE);
        }

        return view;
    }

    /**
     * Builds the select-trip event with the 1-based index and, when the item exists, trip details.
     * The pick-up time is parsed from the operating date plus the departure text with the 12-hour
     * pattern shown; when parsing yields null the attribute is left out. The stop names are read
     * directly, so setSrcDestCode must have run.
     */
    private void logTripSelectWebengageEvent(int position) {

        final Autobus item = getItem(position);
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("index", position + 1);

        if (item != null) {
            attributes.put("trip_id", item.getId());
            attributes.put("route_code", item.getRouteCode());
            String date = item.getOperatingDate() + " " + item.getDepartureTimeText();
            Date d = MyWebengage.getDate(date, "yyyy-MM-dd hh:mm a");
            if (d != null) {
                attributes.put("pick_up_time", d);
            }
            attributes.put("pick_up_stop", mSelectedPickUpStop.getName());
            attributes.put("drop_stop", mSelectedDestinationStop.getName());
            attributes.put("vehicle", item.getDisplayCategoryName());
            attributes.put("fare", item.getPrice());
            attributes.put("status", item.getSeatsAvailability());
        }

        MyWebengage.logEvent("Trip Page: Select Trip", attributes);
    }

    /**
     * Sets the button to "Modify" and computes the approximate extra cost as price + fee - last
     * order cost, truncated to int. For example, 120.5 + 20 - 100 gives 40. Both info icons get
     * the listener, whichever button was changed.
     */
    private void modifyButtonDisplayText(Autobus item, Button approxFareCartBuyButton, ViewCache viewCache) {
        approxFareCartBuyButton.setText("Modify");

        int approxValue = (int) (item.getPrice() + shuffleFee - lastOrderCost);

        viewCache.modifyInfoReserve.setOnClickListener(modifyInfoClickListener(item, approxValue));
        viewCache.modifyInfoRACReserve.setOnClickListener(modifyInfoClickListener(item, approxValue));
    }

    @NonNull
    private OnClickListener modifyInfoClickListener(Autobus item, int approxValue) {
        return view -> Intents.openModifyCostActivity(getContext(), approxValue, item.getFareBreakup(), shuffleFee);

    }

    /**
     * RAC is offered only while RAC seats remain and the trip's minimum RAC confirm time, computed
     * for today or tomorrow from the stored flag, is not earlier than TimeUtils.getNow().
     */
    public boolean showRac(Autobus item) {
        return item.getRacAvailableSeats() > 0 &&
                item.calculateMinimumRacConfirmTime(tomorrow) >= TimeUtils.getNow();
    }

    /**
     * Closed state. Action buttons are hidden, the row is greyed, both booking texts say closed,
     * and a row tap shows the timeout warning. The first availability view is made INVISIBLE so it
     * keeps its space, while the second is removed.
     */
    private void timeOutDisplay(View view, ViewCache viewCache) {
        viewCache.reserve.setVisibility(GONE);
        viewCache.llRacReserve.setVisibility(View.GONE);
        viewCache.needThis.setVisibility(GONE);
        viewCache.needThis2.setVisibility(GONE);
        viewCache.bookingWindow.setVisibility(VISIBLE);
        viewCache.bookingOpenInfoLayout.setVisibility(View.INVISIBLE);
        changeColorBookingIsNotOpened(viewCache);
        viewCache.availabilityLayout.setVisibility(GONE);

        viewCache.bookingWindow.setText(getContext().getString(R.string.booking_window_closed));
        viewCache.bookingOpenInfoTv.setText(getContext().getString(R.string.booking_window_closed));

        viewCache.availability.setVisibility(View.INVISIBLE);
        viewCache.availability2.setVisibility(View.GONE);
        view.setOnClickListener(timeoutClick);

    }

    /**
     * Chooses the icon by capacity: 20 or more seats is a bus, 8 to 19 a minibus, 4 to 7 an MUV,
     * and fewer a sedan. For example, 12 seats gives the minibus icon.
     */
    private void configureBusImage(int busSeats, ImageView busImageView) {
        if (busSeats >= 20) {
            setImageResource(busImageView, R.drawable.ic_bus);
        } else if (busSeats >= 8) {
            setImageResource(busImageView, R.drawable.ic_minibus);
        } else if (busSeats >= 4) {
            setImageResource(busImageView, R.drawable.ic_muv);
        } else {
            setImageResource(busImageView, R.drawable.ic_sedan);
        }
    }

    /**
     * Uses the deprecated getDrawable(int), which the class-level deprecation suppression covers.
     */
    private void setImageResource(ImageView busImageView, int drawableID) {
        busImageView.setImageDrawable(getContext().getResources().getDrawable(drawableID));
    }

    /**
     * Countdown number for a minute count: below 0 gives "!", 0 gives "<1", 1 to 59 gives the
     * number itself, and 60 or more gives whole hours plus "+", so 135 gives "2+".
     */
    private String getEtaDisplay(long etaMinutes) {
        String value = "";
        if (etaMinutes < 0) {
            value = "!";
        } else if (etaMinutes == 0) {
            value = "<1";
        } else if (etaMinutes < 60) {
            value = String.valueOf(etaMinutes);
        } else if (etaMinutes >= 60) {
            value = String.valueOf(etaMinutes / 60) + "+";
        }

        return value;
    }

    /**
     * Shows when booking opens. Departure seconds from midnight and the window are each cut to
     * whole minutes, subtracted, turned into milliseconds, offset by TimeUtils.getMillisOfToDay()
     * and formatted from seconds. For example, departure 30600 s gives 510 minutes; minus a
     * 120-minute window gives 390 minutes, or 23,400,000 ms before the offset.
     */
    private void bookingOpenDisplay(View view, Autobus autobus, ViewCache viewCache, long bookingAllowedSeconds) {
        viewCache.reserve.setVisibility(GONE);
        viewCache.llRacReserve.setVisibility(View.GONE);
        viewCache.needThis.setVisibility(GONE);
        viewCache.needThis2.setVisibility(GONE);
        viewCache.bookingWindow.setVisibility(VISIBLE);
        viewCache.bookingOpenInfoLayout.setVisibility(View.INVISIBLE);
        changeColorBookingIsNotOpened(viewCache);
        viewCache.availabilityLayout.setVisibility(GONE);

        long departureTime = autobus.getDepartureTime();

        long correctDepartureTimeInMinute = departureTime / 60;
        long bookingAllowedSecondsInMinute = bookingAllowedSeconds / 60;

        long bookingOpenTimeinMillis = (correctDepartureTimeInMinute - bookingAllowedSecondsInMinute) * 60 * 1000;

        long bokkingOpenTimeDisplay = (bookingOpenTimeinMillis + TimeUtils.getMillisOfToDay()) / 1000;

        String bookingOpenTime = getContext().getString(R.string.booking_opens_template, DateUtils.formatTime(bokkingOpenTimeDisplay));
        String bookingOpenTimeDetailed = getContext().getString(R.string.booking_opens_template_large, DateUtils.formatTime(bokkingOpenTimeDisplay));

        if (viewSchedule) {
            if (nextWorkingDay != null) {
                // In schedule mode with a next working day, a full timestamp is built from that
                // day plus the departure time of day minus the window. It only supplies the day
                // label; the clock text still comes from the value computed above.
                long realBokkingOpenTime = nextWorkingDay.getTime() + (departureTime % 86400) * 1000 - bookingAllowedSeconds * 1000;
                bookingOpenTime = getContext().getString(R.string.booking_opens_template_day, DateUtils.formatTime(bokkingOpenTimeDisplay), DateUtils.getDay(realBokkingOpenTime));
                bookingOpenTimeDetailed = getContext().getString(R.string.booking_opens_template_large_day, DateUtils.formatTime(bokkingOpenTimeDisplay), DateUtils.getDay(realBokkingOpenTime));
            }
        }

        final String toast = bookingOpenTimeDetailed;

        viewCache.bookingWindow.setText(bookingOpenTime);
        viewCache.bookingOpenInfoTv.setText(bookingOpenTime);

        // A row tap shows the detailed opening time. In schedule mode for departed trips it shows
        // the departed message instead.
        if (!viewSchedule) {
            OnClickListener clickListener = view12 -> ToastFactory.showInfoToast(getContext(), toast);
            view.setOnClickListener(clickListener);
        } else {
            if (departedSchedule) {
                OnClickListener clickListener = view1 -> ToastFactory.showInfoToast(getContext(), getContext().getString(R.string.departed_click));
                view.setOnClickListener(clickListener);
            } else {
                OnClickListener clickListener = view12 -> ToastFactory.showInfoToast(getContext(), toast);
                view.setOnClickListener(clickListener);

            }

        }
    }

    /**
     * Opens the time-request screen with the trip id, its departure as a 24-hour hour and minute,
     * and both stops. The departure text must look like "h:mm AM" or "h:mm PM". For example, "7:05
     * PM" gives 19:05, "12:15 PM" gives 12:15 because 12 % 12 + 12 = 12, and "12:15 AM" gives
     * 0:15.
     */
    private void setNewRequestListener(View view, View newRequest, Autobus autobus) {
        OnClickListener newRequestListener = view1 -> {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.TRIP_LIST_NEED_THIS_CLICK);
            String departure = autobus.getDepartureTimeText();
            String[] splitData = departure.split(":");
            String[] splitHalf = splitData[1].split(" ");
            int hour;
            int min;
            if (splitHalf[1].equals("PM")) {
                hour = Integer.parseInt(splitData[0]) % 12 + 12;
                min = Integer.parseInt(splitHalf[0]);
            } else {
                hour = Integer.parseInt(splitData[0]) % 12;
                min = Integer.parseInt(splitHalf[0]);
            }

            Log.d(TAG, "NEED THIS? Departure time: " + departure);
            Log.d(TAG, "NEED THIS? Hour: " + hour + ", Minute: " + min);

            Intent intent = new Intent(getContext(), BusTimeRequestActivity.class);
            intent.putExtra(BusTimeRequestActivity.CAB_ID, autobus.getId());
            intent.putExtra(BusTimeRequestActivity.HOUR, hour);
            intent.putExtra(BusTimeRequestActivity.MINUTE, min);
            Bundle bundle = new Bundle();
            bundle.putSerializable(BusTimeRequestActivity.SELECTED_PICKUP_STOP, mSelectedPickUpStop);
            bundle.putSerializable(BusTimeRequestActivity.SELECTED_DESTINATION_STOP, mSelectedDestinationStop);
            intent.putExtra(BusTimeRequestActivity.SELECTED_STOP_DATA, bundle);

            getContext().startActivity(intent);
        };

        view.setOnClickListener(newRequestListener);
        newRequest.setOnClickListener(newRequestListener);
    }

    /**
     * Loads a fresh grow animation on each call and starts it on the given view.
     */
    private void animateListRow(View v) {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.listview_grow);
        v.startAnimation(animation);
    }

    /**
     * Minutes from a reference time to the trip's departure. The reference is the debug date, the
     * last working day in schedule mode, or the current time. Departure seconds are added to that
     * day's midnight, moved one day ahead when the fragment is on tomorrow. The result is
     * truncated to whole minutes and is 0 for a departure already passed. For example, 07:50:30 to
     * 08:30:00 gives 39.
     */
    private long getEtaInMinutes(long departure) {
        DateTime rightNow;
        DateTime todayAtMidNight;

        if (mDebugMode) {
            rightNow = TimeUtils.getDateTime(DebugPreferences.getDateTimeForTripsInMillis());
            todayAtMidNight = TimeUtils.getDateTime(DebugPreferences.getDateTimeForTripsInMillis()).withTimeAtStartOfDay();
        } else {
            if (viewSchedule) {
                rightNow = new DateTime(mPreferencesStorage.getLastWorkingDay());
                todayAtMidNight = new DateTime(mPreferencesStorage.getLastWorkingDay()).withTimeAtStartOfDay();
            } else {
                rightNow = TimeUtils.getDateTime();
                todayAtMidNight = TimeUtils.getDateTime().withTimeAtStartOfDay();
            }
        }

        if (mFragment != null && mFragment.isTomorrow()) {
            todayAtMidNight = todayAtMidNight.plusDays(1);
        }

        DateTime tripDepartTime = todayAtMidNight.plus(TimeUnit.SECONDS.toMillis(departure));
        long eta = 0;
        if (!tripDepartTime.isBefore(rightNow)) {
            Interval interval = new Interval(rightNow, tripDepartTime);
            eta = interval.toDuration().toStandardMinutes().getMinutes();
        }
        return eta;
    }

    /**
     * Replaces the rows with a trip list. The list is cleared first, so each early return leaves
     * it empty. Every trip is added, and trips are classified so that one event is logged:
     * available if any trip has seats and is inside its window, sold out if any other trip is
     * inside its window, otherwise scheduled.
     */
    public void swapData(AutobusList trip) {
        clear();
        if (trip == null) return;
        // The list is loaded only when this conversion returns non-null; otherwise the adapter
        // stays empty.
        if (trip.convertFromAutobaslistToApproximatedFareForType() == null) return;
        List<Autobus> data = trip.getSuccess().getBuses();
        mStatus = trip.getSuccess().getMembership();
        if (data == null) return;
        boolean showBookNow, showReserve, showNeedThis;
        showBookNow = showReserve = showNeedThis = false;
        for (Autobus item : data) {

            long eta = getEtaInMinutes(item.getDepartureTime());
            Log.d(TAG, "Eta = " + eta);

            //Check allowed booking time
            long bookingAllowedSeconds = mPreferencesStorage.getMaxAllowedTripReserveTime();
            long bookingAllowedSecondsByTripBookingWindow = 0;
            if (item.getBookingTimeWindow() != null) {
                bookingAllowedSecondsByTripBookingWindow = item.getBookingTimeWindow();
            }

            long bookingAllowedSecondsByTripBookingWindowByMembership = 0;
            if (mStatus != null && mStatus.getMembership_plan() != null) {
                bookingAllowedSecondsByTripBookingWindowByMembership = mStatus.getMembership_plan().getPriorBookingTime();
            }

            bookingAllowedSeconds = Math.max(bookingAllowedSeconds, bookingAllowedSecondsByTripBookingWindow);
            bookingAllowedSeconds = Math.max(bookingAllowedSeconds, bookingAllowedSecondsByTripBookingWindowByMembership);
            showBookNow = true;
            add(item);
            // The ETA is in minutes and the window in seconds, so the ETA is multiplied by 60
            // before comparing.
            if (item.getAvailableSeats() > 0 && eta * 60 <= bookingAllowedSeconds) {
                showReserve = true;
            } else if (eta * 60 <= bookingAllowedSeconds) {
                showNeedThis = true;
            }
        }
        if (showBookNow) {
            if (showReserve) {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.TRIP_LIST_AVAILABLE_TRIPS_DISPLAY);
            } else if (showNeedThis) {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.TRIP_LIST_SOLD_OUT_TRIPS_DISPLAY);
            } else {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.TRIP_LIST_SCHEDULED_TRIPS_DISPLAY);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Schedule variant of swapData. tripSchedule must be non-null. With tomorrow set, tomorrow's
     * trips are used. Otherwise the first non-null of today's, departed and scheduled lists is
     * used. The tomorrow flag is stored before any early return, so showRac uses it even when no
     * rows load.
     */
    public void swapData(TripSchedule tripSchedule, boolean tomorrow) {
        clear();
        AllTrip trips = tripSchedule.getTrips();
        this.tomorrow = tomorrow;
        List<Autobus> data;
        if(tomorrow){
            data=trips.getTomorrow();
        }else{
            if(trips.getToday()!=null){
                data=trips.getToday();
            }else if(trips.getDeparted()!=null){
                data=trips.getDeparted();
            }else if(trips.getSchedule()!=null){
                data=trips.getSchedule();
            }else{
                data=null;
            }

        }
        // The list is loaded only when the static conversion returns non-null; membership is
        // stored only after this check passes.
        if (AllTrip.convertFromAutobaslistToApproximatedFareForType(data) == null)
            return;
        mStatus = tripSchedule.getMembership();
        if (data == null) return;
        boolean showBookNow, showReserve, showNeedThis;
        showBookNow = showReserve = showNeedThis = false;
        for (Autobus item : data) {

            long eta = getEtaInMinutes(item.getDepartureTime());
            // The ETA is turned into seconds in place here, so the log and the comparisons below
            // use seconds while the other overload compares minutes times 60.
            eta = eta * 60;
            Log.d(TAG, "Eta = " + eta);

            //Check allowed booking time
            long bookingAllowedSeconds = mPreferencesStorage.getMaxAllowedTripReserveTime();
            long bookingAllowedSecondsByTripBookingWindow = 0;
            if (item.getBookingTimeWindow() != null) {
                bookingAllowedSecondsByTripBookingWindow = item.getBookingTimeWindow();
            }

            long bookingAllowedSecondsByTripBookingWindowByMembership = 0;
            if (mStatus != null) {
                if (mStatus.getMembership_plan() != null) {
                    bookingAllowedSecondsByTripBookingWindowByMembership = mStatus.getMembership_plan().getPriorBookingTime();
                }
            }

            bookingAllowedSeconds = Math.max(bookingAllowedSeconds, bookingAllowedSecondsByTripBookingWindow);
            bookingAllowedSeconds = Math.max(bookingAllowedSeconds, bookingAllowedSecondsByTripBookingWindowByMembership);
            showBookNow = true;
            add(item);
            if (item.getAvailableSeats() > 0 && eta <= bookingAllowedSeconds) {
                showReserve = true;
            } else if (eta <= bookingAllowedSeconds) {
                showNeedThis = true;
            }
        }
        if (showBookNow) {
            if (showReserve) {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.TRIP_LIST_AVAILABLE_TRIPS_DISPLAY);
            } else if (showNeedThis) {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.TRIP_LIST_SOLD_OUT_TRIPS_DISPLAY);
            } else {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.TRIP_LIST_SCHEDULED_TRIPS_DISPLAY);
            }
        }

        notifyDataSetChanged();
    }


    /**
     * Disables list selection and item clicks for every row; taps reach only the listeners set in
     * getView and its helpers.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Also changes the reference time in getEtaInMinutes, so it should be set before swapData,
     * which classifies trips with that ETA.
     */
    public void setViewSchedule(boolean viewSchedule) {
        this.viewSchedule = viewSchedule;
    }

    /**
     * Read only when schedule-mode rows are bound.
     */
    public void setDepartedSchedule(boolean departedSchedule) {
        this.departedSchedule = departedSchedule;
    }

    public void setmAnalyticsProvider(AnalyticsProvider mAnalyticsProvider) {
        this.mAnalyticsProvider = mAnalyticsProvider;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    /**
     * Read when shuffle-mode rows are bound to compute the modify amount.
     */
    public void setLastOrderCost(int lastOrderCost) {
        this.lastOrderCost = lastOrderCost;
    }

    public void setShuffleFees(int shuffleFees) {
        this.shuffleFee = shuffleFees;
    }

    /**
     * Used by bookingOpenDisplay only in schedule mode.
     */
    public void setNextWorkingDay(Date nextWorkingDay) {
        this.nextWorkingDay = nextWorkingDay;
    }

    /**
     * Read at the end of each getView, so rows already shown keep their layout until they are
     * bound again.
     */
    public void setShowOldTripScreenLayout(boolean showOldTripScreenLayout) {
        this.showOldTripScreenLayout = showOldTripScreenLayout;
    }

    public void setShowDropTime(boolean showDropTime) {
        this.showDropTime = showDropTime;
    }

    /**
     * Shows the RAC tooltip on one row of today's list while the stored flag, which defaults to
     * true, is on. Each call with the flag on records that the tooltip is showing. The first
     * qualifying row claims tipPosition, and later binds show the tooltip only at that position.
     * When the flag is off or the list is tomorrow's, tipPosition is reset to -1 and the tooltip
     * is hidden.
     */
    private void showTooltip(ViewCache viewCache, int position) {
        Log.d(TAG, "showtooltip");
        SharedPreferences preferences = CalnovoApp.getInstance().getSharedPreferences("calnovo", Context.MODE_PRIVATE);
        boolean showTooltip = preferences.getBoolean("rac_tool_tip", true);
        if (showTooltip && !mFragment.isTomorrow()) {
            Log.d(TAG, "today");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("is_first_rac_tooltip_showing", true);
            editor.commit();

            if (isFirstShowing) {
                if (position == tipPosition) {
                    viewCache.tooltipLayout.setVisibility(VISIBLE);
                } else {
                    viewCache.tooltipLayout.setVisibility(GONE);
                }
            } else {
                isFirstShowing = true;
                tipPosition = position;
                viewCache.tooltipLayout.setVisibility(VISIBLE);
            }
        } else {
            tipPosition = -1;
            Log.d(TAG, "false");
            viewCache.tooltipLayout.setVisibility(GONE);
        }
    }

    /**
     * Greys the row text and icons for rows whose booking has not opened or has closed. Recycled
     * rows are returned to normal colours through changeUiForSoldOut, which calls putInitialColor.
     */
    private void changeColorBookingIsNotOpened(ViewCache holder) {
        holder.pickUpTextTv.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_booking_not_open_other_txt));
        holder.pickupTimeTv.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_booking_not_open_other_txt));
        holder.journeyTimeTv.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_booking_not_open_other_txt));
        holder.cabTypeTv.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_booking_not_open_other_txt));
        holder.price2.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_booking_not_open_other_txt));
        holder.falsePrice2.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_booking_not_open_other_txt));
        holder.viaText.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_booking_not_open_other_txt));
        holder.routeId.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_booking_not_open_other_txt));
        holder.companyTv.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_booking_not_open_other_txt));
        holder.cabTypeIv.setColorFilter(ContextCompat.getColor(getContext(), R.color.trip_booking_not_open_other_txt));
        holder.journeyTimeIv.setColorFilter(ContextCompat.getColor(getContext(), R.color.trip_booking_not_open_other_txt));
        holder.companyIv.setColorFilter(ContextCompat.getColor(getContext(), R.color.trip_booking_not_open_other_txt));
    }

    /**
     * Restores the normal row colours that changeColorBookingIsNotOpened and the sold-out palette
     * replace.
     */
    private void putInitialColor(ViewCache holder) {
        holder.pickUpTextTv.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_pickup_text));
        holder.pickupTimeTv.setTextColor(ContextCompat.getColor(getContext(), R.color.trip__pickup_tv));
        holder.journeyTimeTv.setTextColor(ContextCompat.getColor(getContext(), R.color.trip__info_text));
        holder.cabTypeTv.setTextColor(ContextCompat.getColor(getContext(), R.color.trip__info_text));
        holder.price2.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_price));
        holder.falsePrice2.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_price_false));
        holder.viaText.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_route_info));
        holder.routeId.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_route_info));
        holder.companyTv.setTextColor(ContextCompat.getColor(getContext(), R.color.trip__info_text));
        holder.cabTypeIv.setColorFilter(ContextCompat.getColor(getContext(), R.color.trip__info_icon));
        holder.journeyTimeIv.setColorFilter(ContextCompat.getColor(getContext(), R.color.trip__info_icon));
        holder.companyIv.setColorFilter(ContextCompat.getColor(getContext(), R.color.trip__info_icon));

    }

    /**
     * With isComplete true, the row gets the half-transparent background and text palette,
     * including the price-cut line. With false, it goes back to a white background and normal
     * colours so a recycled row loses any earlier styling.
     */
    private void changeUiForSoldOut(ViewCache holder, boolean isComplete) {
        if (isComplete) {
            Log.d(TAG, "sold 1");
            holder.completeUiLl.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.trip_half_transparent_bg));
            holder.pickUpTextTv.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_half_transparent_txt));
            holder.pickupTimeTv.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_half_transparent_txt));
            holder.journeyTimeTv.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_half_transparent_txt));
            holder.cabTypeTv.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_half_transparent_txt));
            holder.price2.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_half_transparent_txt));
            holder.falsePrice2.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_half_transparent_txt));
            holder.viaText.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_half_transparent_txt));
            holder.routeId.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_half_transparent_txt));
            holder.companyTv.setTextColor(ContextCompat.getColor(getContext(), R.color.trip_half_transparent_txt));
            holder.priceCutView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.trip_half_transparent_txt));
            holder.cabTypeIv.setColorFilter(ContextCompat.getColor(getContext(), R.color.trip_half_transparent_txt));
            holder.journeyTimeIv.setColorFilter(ContextCompat.getColor(getContext(), R.color.trip_half_transparent_txt));
            holder.companyIv.setColorFilter(ContextCompat.getColor(getContext(), R.color.trip_half_transparent_txt));
        } else {
            Log.d(TAG, "sold 2");
            holder.completeUiLl.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            putInitialColor(holder);
        }
    }

    /**
     * Unit that goes with getEtaDisplay: 45 shows as "45" "mins", 135 as "2+" "hrs", 0 as "<1"
     * "mins", and a negative count gets an empty unit.
     */
    private String getEtaUnit(long etaMinutes) {
        String value = "";
        if (etaMinutes < 0) {
            value = "";
        } else if (etaMinutes < 60) {
            value = "mins";
        } else if (etaMinutes >= 60) {
            value = "hrs";
        }

        return value;
    }

    /**
     * Child views of one row, looked up once when the row is inflated and stored as the row's tag.
     * Every field is assigned at that point, so getView uses them without null checks.
     */
    private class ViewCache {
        public LinearLayout timerContainer;
        TextViewPeriodicallyUpdate etaCounter;
        TextViewPeriodicallyUpdate timeUnit;
        TextView corporateInfo;
        TextView routeId;
        LinearLayout iconsContainer;
        TextView originTime;
        TextView destTime;
        TextView viaText;
        TextView price;
        TextView falsePrice;
        View falsePriceContainer;
        View falsePriceContainer2;
        TextView price2;
        TextView falsePrice2;
        TextView availability;
        TextView availability2;
        ImageView racInfo;
        Button reserve;
        Button needThis;
        RelativeLayout needThis2;
        Button racReserve;
        LinearLayout llRacReserve;
        RelativeLayout halfTransparentLayer;
        RelativeLayout companyLayout;
        TextView companyTv;
        TextView againstCancelTv;
        TextView bookingWindow;
        LinearLayout priceContainer;
        RelativeLayout priceContainer2;
        ImageView modifyInfoReserve;
        ImageView modifyInfoRACReserve;
        LinearLayout oldUiLl;
        RelativeLayout completeUiLl;
        RelativeLayout newUiLl;
        LinearLayout routeInfoLl;
        TextView journeyTimeTv;
        TextView cabTypeTv;
        TextView bookingOpenInfoTv;
        TextView pickupTimeTv;
        TextView pickUpTextTv;
        RelativeLayout bookingOpenInfoLayout;
        RelativeLayout availabilityLayout;
        RelativeLayout tooltipLayout;
        ImageView journeyTimeIv;
        ImageView cabTypeIv;
        ImageView companyIv;
        TextView tooltipTv;
        View priceCutView;
    }

}
