/*
 * Shows the bus trips between a chosen pickup and destination stop and lets the customer change
 * either stop, swap them, or pick a waiting time for a reserved (RAC) seat. reloadBusList fetches
 * a TripSchedule, either a fresh schedule or, when an order id is present, the shuffle schedule
 * for modifying that order. The result sets a group of flags that configureHeader and
 * DayViewPagerAdapter read to build zero, one or two day pages of BusInfoFragment. The list is
 * reloaded after stop changes, after returning from other screens, after more than five minutes
 * paused, and every three minutes through a keyed timer subscription. The RAC panel and its date
 * and time pickers write the chosen wait deadline and wait duration into PreferencesStorage before
 * the active fragment receives the submit.
 */
package com.calnovo.customer.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.calnovo.customer.storage.DebugPreferences;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.adapters.PopupMenuAdapter;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.fragments.BusInfoFragment;
import com.calnovo.customer.models.AllTrip;
import com.calnovo.customer.models.Autobus;
import com.calnovo.customer.models.AutobusList;
import com.calnovo.customer.models.Holiday;
import com.calnovo.customer.models.TripSchedule;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.RangeTimePickerDialog;
import com.calnovo.entity.RouteNew;
import com.calnovo.entity.Stop;
import com.calnovo.navigation.LocationProvider;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.TimeUtils;
import com.calnovo.widget.ToastFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import roboguice.inject.InjectView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BusBookingActivity extends BaseCustomerActivity {
    @InjectView(R.id.holiday_banner)
    private TextView holidayBanner;
    @Inject
    private LoginPreferences mLoginPreferences = null;
    @Inject
    private PreferencesStorage mPreferencesStorage = null;
    @Inject
    private WalletProvider mWalletProvider = null;
    @Inject
    private Context mContext = null;
    @Inject
    private Analytics mAnalytics = null;
    @Inject
    private AnalyticsProvider analyticsProvider = null;
    @Inject
    private DatabaseHelper mDatabaseHelper = null;
    @Inject
    private Api api = null;
    @Inject
    private LocationProvider locationProvider = null;
    @Inject
    private PopupMenuAdapter popupMenuAdapter = null;
    @Inject
    private AnalyticsProvider mAnalyticsProvider = null;

    @InjectView(R.id.arrow_switch)
    private ImageView switchPickupAndDest;

    @InjectView(R.id.rl_loading)
    private RelativeLayout mLoading;
    @InjectView(R.id.tv_loading_message)
    private TextView mLoadingMessage;

    @InjectView(R.id.ll_footer_container)
    private LinearLayout mSuggestRouteFooter;
    @InjectView(R.id.ll_footer_timing)
    private LinearLayout mSuggestRouteTimingFooter;

    /**
     * Opens the screen for suggesting a new route; the footer carrying this listener is hidden by
     * showLoading and shown again only through setFooterVisibility.
     */
    private View.OnClickListener suggestNewRoute = view -> startActivity(new Intent(BusBookingActivity.this, NewRouteActivity.class));
    /**
     * Passes the current pickup and destination to the timing request screen as Serializable
     * entries of a nested Bundle stored under SELECTED_STOP_DATA, so the receiver must read that
     * bundle first and then the two stop keys.
     */
    private View.OnClickListener suggestNewRouteTiming = view -> {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.TRIP_LIST_REQUEST_TIME);
            Intent intent  = new Intent(BusBookingActivity.this, BusTimeRequestActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(BusTimeRequestActivity.SELECTED_PICKUP_STOP,BusBookingActivity.this.selectedPickup);
            bundle.putSerializable(BusTimeRequestActivity.SELECTED_DESTINATION_STOP,BusBookingActivity.this.selectedDestination);
            intent.putExtra(BusTimeRequestActivity.SELECTED_STOP_DATA,bundle);
            startActivity(intent);
    };
    /**
     * Kept so switchDestinationAndPickup can ignore taps while a previous swap animation is still
     * running.
     */
    private AnimatorSet switchDestinationAnimator = null;
    /**
     * mExtra* come from the launching intent and mSavedInstance* from the saved state; the restore
     * methods consume the saved pair once and fall back to the extras.
     */
    private Stop mExtraPickup, mExtraDestination, mSavedInstancePickup,
            mSavedInstanceDestination;
    /**
     * Set when the user picks a stop that differs from the current one; sendAnalytics logs once
     * and clears it, and onActivityResult resets it at the start of every result.
     */
    private boolean isSelectedNewStops = false;

    /**
     * Read through getHideOperation and set back to true on every pickup and destination swap.
     */
    private boolean hideOperation = true;
    private RouteNew mExtraRoute;
    private TripSchedule mTripSchedule;
    /**
     * mExtraTomorrow decides which pager page onActivityResult selects; viewSchedule only triggers
     * the schedule display event in onCreate.
     */
    private boolean mExtraTomorrow = false, viewSchedule = false;
    private static final String TAG = BusBookingActivity.class.getSimpleName();
    /**
     * Request codes for the stop search screen, used to tell a destination result from a pickup
     * result in onActivityResult.
     */
    private static final int CHOOSE_DESTINATION = 80;
    private static final int CHOOSE_PICKUP = 81;
    private static final String KEY_SELECTED_DESTINATION = "selected_destination";
    private static final String KEY_SELECTED_PICKUP = "selected_pickup";
    /**
     * Starts at Long.MAX_VALUE so the first onResume after onCreate never passes the five minute
     * check, because MAX_VALUE is never less than now minus 300000; onCreate has already started a
     * load by then.
     */
    private long mPauseTime = Long.MAX_VALUE;
    /**
     * Key of the repeating reload subscription, so setBusListExpireTimer can replace it and
     * onPause can stop it by name.
     */
    private static final String KEY_LIST_EXPIRY_COUNTER = "bus_list_expiry_counter";

    private Stop selectedPickup = null;
    private Stop selectedDestination = null;
    private CalnovoApp mApp = CalnovoApp.getInstance();

    /**
     * Filled only by fetchAllStops; the stop search screen is opened with the selected stop rather
     * than this list.
     */
    private ArrayList<Stop> mAllStops = null;
    /**
     * Zero means a new booking; a positive id switches reloadBusList to the shuffle schedule and
     * makes configureHeader show the modify title.
     */
    public long mOrderId;

    /**
     * When true, the next onResume reloads the list regardless of the pause length, then clears
     * it.
     */
    public boolean flagChangeActivity = false;

    @InjectView(R.id.reserve_ll) private LinearLayout reserveLL;
    @InjectView(R.id.rac_tnc_ll) private LinearLayout racTncLL;
    @InjectView(R.id.select_time_rl) private RelativeLayout selectTimeRL;
    @InjectView(R.id.rac_timing_ll) private LinearLayout racTimingLL;
    private ListPopupWindow popupWindow;
    @InjectView(R.id.rac_rl) private RelativeLayout racRL;
    @InjectView(R.id.blank) private View blankView;
    @InjectView(R.id.rac_count_tv) private TextView racCountTv;
    @InjectView(R.id.pickup_time_tv) private TextView pickupTimeTV;
    @InjectView(R.id.select_time) private TextView selectTime;
    @InjectView(R.id.select_wait_time) private Button selectWaitTime;
    @InjectView(R.id.confirm_wait_time) private Button confirmWaitTime;

    /**
     * Produces a prefix such as "March 05," to which the RAC screens append a formatted time,
     * giving text like "March 05, 6:25 PM".
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd,");
    /**
     * Captured when the activity is created and used in openDatePicker as the base day for
     * computing dayDiff.
     */
    Calendar currentDay = DateUtils.getCalender();

    @InjectView(R.id.view_pager_day_mode)
    private ViewPager viewPager;
    @InjectView(R.id.tab_layout_day_mode)
    private TabLayout tabLayout;
    private TabLayout.TabLayoutOnPageChangeListener tabPageChangeListener;
    /**
     * Written by DayViewPagerAdapter.getCount each time the pager asks for the page count.
     */
    int viewPagerCount;
    /**
     * Outcome flags of the last schedule load; resetFlags clears them before each new result, and
     * the adapter and configureHeader read them to pick the pages, titles and header.
     */
    private boolean tripsPresent;
    private boolean bothDayTripsPresent;
    private boolean tripsDeparted;
    private boolean tripsIndicationSchedule;
    private boolean noTripsPresent;
    /**
     * Trips of the last error free schedule, used by getPageTitle to decide which single day the
     * one page represents.
     */
    private AllTrip trips;

    private View.OnClickListener openPickupSelectClick = view -> showStopsList(mAllStops, selectedPickup, true);
    private View.OnClickListener openDestinationSelectClick = view -> showStopsList(mAllStops, selectedPickup, false);

    @InjectView(R.id.rl_pickup_select)
    private RelativeLayout mPickupClickArea;
    @InjectView(R.id.rl_drop_select)
    private RelativeLayout mDestinationClickArea;

    @InjectView(R.id.tv_city_selected_value)
    private TextView destinationStopName;
    @InjectView(R.id.tv_country_selected_value)
    private TextView pickupStopName;
    @InjectView(R.id.header_widget)
    private HeaderWidget mHeaderWidget;

    @InjectView(R.id.pencil_destination)
    private ImageView pencilDestination;
    @InjectView(R.id.pencil_origin)
    private ImageView pencilOrigin;

    @InjectView(R.id.retry_layout)
    private RelativeLayout retryLayout;
    @InjectView(R.id.retry)
    private Button retry;

    @InjectView(R.id.pick_stop_code)
    private TextView pickupStopCode;
    @InjectView(R.id.drop_stop_code)
    private TextView destinationStopCode;

    /**
     * Reads the stops either from the intent extras on first creation or from the saved state
     * after recreation, wires the click handlers, fills the stop labels, styles the tabs and
     * starts the first load. The stop restore calls must run before reloadBusList, because that
     * method shows an error toast and loads nothing while either stop is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bus_booking);
        if (analyticsProvider != null) {
            analyticsProvider.startLogOpenScreen("Bus booking list");
            mAnalyticsProvider.logOpenScreenEvent("Bus booking list");
        }
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mExtraPickup = extras.getParcelable("pickup");
                mExtraDestination = extras.getParcelable("destination");
                // An absent order id defaults to 0, which selects the normal schedule rather than
                // the shuffle schedule.
                mOrderId = extras.getLong("order_id", 0);
                mExtraRoute = extras.getParcelable("route");
                mExtraTomorrow = extras.getBoolean("tomorrow", false);
                viewSchedule = extras.getBoolean("view_schedule", false);
                if(viewSchedule) {
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SCHEDULE_DISPLAY);
                }
            }
        } else {
            // The saved pickup and destination are kept apart from the selected ones until
            // restorePickupData and restoreDestinationData copy and clear them.
            mSavedInstancePickup = mSavedInstanceDestination = null;
            mSavedInstancePickup = savedInstanceState
                    .getParcelable(KEY_SELECTED_PICKUP);
            mSavedInstanceDestination = savedInstanceState
                    .getParcelable(KEY_SELECTED_DESTINATION);
        }

        mPickupClickArea.setOnClickListener(openPickupSelectClick);
        mDestinationClickArea.setOnClickListener(openDestinationSelectClick);

        mSuggestRouteFooter.setOnClickListener(suggestNewRoute);
        mSuggestRouteTimingFooter.setOnClickListener(suggestNewRouteTiming);

        switchPickupAndDest.setOnClickListener(view -> switchDestinationAndPickup());

        restorePickupData();
        restoreDestinationData();

        Holiday.checkAndUpdateHoliday(this,mPreferencesStorage, holidayBanner);

        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.gray_57),ContextCompat.getColor(this, R.color.white));
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_16));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Retry first tries to fill a missing stop from saved state or extras and reloads only
        // when both stops are present, so tapping retry with no stops does nothing visible.
        retry.setOnClickListener(v -> {
            if(getSelectedPickup()==null) {
                restorePickupData();
            }
            if(getSelectedDestination()==null) {
                restoreDestinationData();
            }
            if (getSelectedDestination()!=null && getSelectedPickup()!= null) {
                reloadBusList();
            }
        });

        reloadBusList();

        // Tapping the dimmed area behind the RAC panel closes the panel, and the panel itself gets
        // a null listener so taps on it stay inside it.
        blankView.setOnClickListener(view -> hideRACConfirmView());
        reserveLL.setOnClickListener(null);
    }

    /**
     * Fills the RAC timing section for one bus: the departure label, the seat count shown as taken
     * seats plus one, and the default wait deadline. If the RAC flow was never completed the wait
     * time is preset to 15 minutes (15 * 60 * 1000 = 900000 ms) before the deadline is computed.
     * When now is already past the computed RAC time, the minimum confirm time for the route is
     * shown and stored instead, so the stored deadline and the label always match.
     */
    private void configureSelectTime(final Autobus autobus, boolean tomorrow) {
        Calendar cal = DateUtils.getCalender();
        if(tomorrow) {
            cal.add(Calendar.DATE, 1);
        }
        pickupTimeTV.setText(String.format("%s %s", dateFormat.format(cal.getTime()), DateUtils.formatTime(autobus.getDepartureTimeInMillis(tomorrow)/1000)));
        // The count passed to the template is taken seats plus one, the seat this customer would
        // occupy; the confirm button logs the same value.
        racCountTv.setText(getString(R.string.rac_seats_left_template, autobus.getRacTakenSeats() + 1));
        if (!mPreferencesStorage.hasCompletedRACFlow()){
            mPreferencesStorage.setRacWaitTime(15 * 60 * 1000);
        }
        long calculatedRACBusTime = autobus.calculateRacConfirmTime(mPreferencesStorage, tomorrow,true);
        long calculatedMinimumRacConfirmTimeForSelectedRoute = autobus.calculateMinimumRacConfirmTime(tomorrow);
        if (TimeUtils.getNow() > calculatedRACBusTime) {
            Log.d(TAG, " ractime now 1 " + TimeUtils.getNow() + "   calculatedMinimumRacConfirmTime " + calculatedMinimumRacConfirmTimeForSelectedRoute);
            selectTime.setText(String.format("%s %s", dateFormat.format(cal.getTime()), DateUtils.formatTime(calculatedMinimumRacConfirmTimeForSelectedRoute/1000)));
            mPreferencesStorage.setRacWaitDateTime(calculatedMinimumRacConfirmTimeForSelectedRoute);
        } else {
            Log.d(TAG, " ractime now 2 " + TimeUtils.getNow() + "   calculatedRACBusTime " + calculatedRACBusTime);
            selectTime.setText(String.format("%s %s", dateFormat.format(cal.getTime()), DateUtils.formatTime(calculatedRACBusTime/1000)));
            mPreferencesStorage.setRacWaitDateTime(calculatedRACBusTime);
        }
        // Confirm logs the seat count and the stored wait time in whole minutes (900000 ms gives
        // 15), closes the panel and hands the bus to the fragment on the current page.
        confirmWaitTime.setOnClickListener(view -> {
            HashMap<Analytics.Parameter,String> params1 = new HashMap<>();
            params1.put(Analytics.Parameter.RAC_COUNT,String.valueOf(autobus.getRacTakenSeats() + 1));
            params1.put(Analytics.Parameter.TIME_DIFFERENCE,String.valueOf(mPreferencesStorage.getRACWaitTime() / (1000 * 60)));
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.TAP_ON_RAC_DONE,params1);
            hideRACConfirmView();
            getActiveFragment().onSubmit(autobus);
        });
        // A tomorrow bus opens the date picker first so the user can wait until today or tomorrow;
        // a today bus goes straight to the time picker with dayDiff 0.
        selectTimeRL.setOnClickListener(v -> {
                if (tomorrow) {
                    openDatePicker(tomorrow, autobus, cal);
                } else {
                    openTimePickerDialog(tomorrow, DateUtils.getCalender(), autobus, 0);
                }
        });
    }

    /**
     * Stores as the RAC deadline the departure time minus 15 minutes, placed on today or tomorrow.
     * Example: a tomorrow departure at 18:40 gives 18:25, which is set on tomorrow's date; seconds
     * and milliseconds stay those of the moment of the call because only hour and minute are
     * replaced.
     */
    public void updateRACTime(final Autobus autobus, boolean tomorrow) {
        Calendar cal = DateUtils.getCalender();
        if(tomorrow) {
            cal.add(Calendar.DATE, 1);
        }
        Calendar cal2 = DateUtils.getCalender();
        cal2.setTimeInMillis(autobus.getDepartureTimeInMillis(tomorrow));
        cal2.add(Calendar.MINUTE,-15);
        cal.set(Calendar.HOUR_OF_DAY,cal2.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE,cal2.get(Calendar.MINUTE));
        mPreferencesStorage.setRacWaitDateTime(cal.getTimeInMillis());
    }

    /**
     * Used when there are no pages to show or when the schedule came back with an error; only the
     * header title changes and the pager is not rebuilt.
     */
    private void configureHeader(String title) {
        mHeaderWidget.initialize(this, "single_mode", true
                , title);
    }

    /**
     * Chooses the header title and tab visibility from the flags, then builds a fresh
     * DayViewPagerAdapter, so every call drops the fragments cached by the previous adapter. The
     * tab indicator colour is green when both days are present and gray otherwise, with height 0.
     * The old page change listener is removed before a new one is added, so repeated reloads do
     * not stack listeners on the pager, and the three minute reload timer is restarted at the end.
     */
    private void configureHeader() {
        if (mOrderId > 0) {
            mHeaderWidget.initialize(this, "single_mode", true
                    , getResources().getString(R.string.modify_booking_header));
            tabLayout.setVisibility(View.VISIBLE);
            if (!bothDayTripsPresent) {
                tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this,R.color.gray_16));
            } else {
                tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this,R.color.green));
            }
            tabLayout.setSelectedTabIndicatorHeight(0);
        } else {
            if(tripsPresent) {
                mHeaderWidget.initialize(this, "single_mode", true
                        , getResources().getString(R.string.trip_list_heading));
                tabLayout.setVisibility(View.VISIBLE);

                if (!bothDayTripsPresent) {
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this,R.color.gray_16));
                } else {
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this,R.color.green));
                }
                tabLayout.setSelectedTabIndicatorHeight(0);
            }else {
                mHeaderWidget.initialize(this, "single_mode", true
                        , getResources().getString(R.string.schedule_heading));
                tabLayout.setVisibility(View.GONE);
            }
        }

        // The wallet sync runs on every successful header build, that is after each trip load that
        // produced pages.
        mWalletProvider.sync();
        viewPager.setVisibility(View.VISIBLE);

        DayViewPagerAdapter adapter = new DayViewPagerAdapter(getSupportFragmentManager());
        String pickupId = null, destId = null, routeId = null;
        if (mExtraPickup != null) {
            pickupId = mExtraPickup.getId();
        }
        if (mExtraDestination != null) {
            destId = mExtraDestination.getId();
        }
        if (mExtraRoute != null) {
            routeId = mExtraRoute.getId();
        }
        adapter.setExtrasIds(pickupId, destId, routeId, mExtraTomorrow);

        viewPager.setAdapter(adapter);
        // setupWithViewPager creates the tabs from getCount and getPageTitle, so the flags must be
        // set before this point.
        tabLayout.setupWithViewPager(viewPager);

        adapter.notifyDataSetChanged();
        if (tabPageChangeListener != null) {
            viewPager.removeOnPageChangeListener(tabPageChangeListener);
        }
        tabPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(tabPageChangeListener);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
               viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        setBusListExpireTimer();
    }

    /**
     * Sends the trip page open event with one map per trip for today's trips only, plus the same
     * fields joined into comma separated strings. Commas inside vehicle and stop names become
     * spaces so the joined lists still split correctly; "Main St, Gate 2" is sent as "Main St
     * Gate 2". A trip whose date and departure text do not parse with "yyyy-MM-dd hh:mm a" is left
     * out of the pick_up_time list only, so that list can be shorter than the others. Empty lists
     * are omitted, but "routes" is always sent, even when empty. The selected stops are read
     * without null checks, which holds here because reloadBusList loads only when both are set.
     */
    private void logTripWebengageEvent(TripSchedule schedule) {
        String webengageSource = null;
        List<String> indexList = new ArrayList<>();
        List<String> tripIdList = new ArrayList<>();
        List<String> routeCodeList = new ArrayList<>();
        List<String> pickupTimeList = new ArrayList<>();
        List<String> vehicleList = new ArrayList<>();
        List<String> fareList = new ArrayList<>();
        List<String> statusList = new ArrayList<>();
        List<String> pickupStopList = new ArrayList<>();
        List<String> dropStopList = new ArrayList<>();

        if(getIntent() != null){
            webengageSource = getIntent().getStringExtra("source");
        }
        Map<String,Object> eventAttrData = new HashMap<>();
        List<Map> routes = new ArrayList<>();
        if(schedule != null && schedule.getTrips().getToday() != null && schedule.getTrips().getToday().size() > 0){
            List<Autobus> trips = schedule.getTrips().getToday();
            for(int i=0;i<trips.size();i++){
                Autobus trip = trips.get(i);
                Map<String, Object> route = new HashMap<>();
                route.put("index",i+1);
                indexList.add(String.valueOf(i+1));
                route.put("trip_id",trip.getId());
                tripIdList.add(trip.getId());
                route.put("route_code",trip.getRouteCode());
                routeCodeList.add(trip.getRouteCode());
                Date pickupDate = MyWebengage.getDate(trip.getOperatingDate()+" "+trip.getDepartureTimeText(),"yyyy-MM-dd hh:mm a");
                if(pickupDate != null) {
                    route.put("pick_up_time", pickupDate);
                    pickupTimeList.add(pickupDate.toString());
                }
                route.put("vehicle",trip.getDisplayCategoryName());
                vehicleList.add(trip.getDisplayCategoryName().replaceAll(",", " "));
                route.put("fare",trip.getPrice());
                fareList.add(String.valueOf(trip.getPrice()));
                route.put("status",trip.getSeatsAvailability());
                statusList.add(trip.getSeatsAvailability());
                route.put("pick_up_stop",selectedPickup.getName());
                pickupStopList.add(selectedPickup.getName().replaceAll(",", " "));
                route.put("drop_stop",selectedDestination.getName());
                dropStopList.add(selectedDestination.getName().replaceAll(",", " "));
                routes.add(route);
            }
        }
        eventAttrData.put("routes",routes);
        if(webengageSource != null) {
            eventAttrData.put("source", webengageSource);
        }
        if(!indexList.isEmpty()){
            eventAttrData.put("index", TextUtils.join(",", indexList));
        }
        if(!tripIdList.isEmpty()) {
            eventAttrData.put("trip_id", TextUtils.join(",", tripIdList));
        }
        if(!routeCodeList.isEmpty()) {
            eventAttrData.put("route_code", TextUtils.join(",", routeCodeList));
        }
        if(!pickupTimeList.isEmpty()) {
            eventAttrData.put("pick_up_time", TextUtils.join(",", pickupTimeList));
        }
        if(!vehicleList.isEmpty()) {
            eventAttrData.put("vehicle", TextUtils.join(",", vehicleList));
        }
        if(!fareList.isEmpty()) {
            eventAttrData.put("fare", TextUtils.join(",", fareList));
        }
        if(!statusList.isEmpty()) {
            eventAttrData.put("status", TextUtils.join(",", statusList));
        }
        if(!pickupStopList.isEmpty()) {
            eventAttrData.put("pick_up_stop", TextUtils.join(",", pickupStopList));
        }
        if(!dropStopList.isEmpty()) {
            eventAttrData.put("drop_stop", TextUtils.join(",", dropStopList));
        }
        MyWebengage.logEvent("Trip Page: Open",eventAttrData);
    }

    /**
     * Loads the trip schedule for the selected stops and routes the result to one of several
     * outcomes. Both days present sets bothDayTripsPresent and tripsPresent. Exactly one day
     * present sets tripsPresent only. No days but departed trips sets tripsDeparted, and no days
     * but a schedule sets tripsIndicationSchedule. Nothing at all redirects to itinerary stop
     * selection and finishes. When an order is being modified, every outcome without shuffleable
     * trips shows a toast and goes back instead. A non-null error skips the flags entirely and
     * shows the error, or the blocked popup for the blacklisted message.
     */
    void reloadBusList() {
        if (getSelectedPickup() == null || getSelectedDestination()==null) {
            ToastFactory.showErrorToast(this, getString(R.string.error_try_again));
        } else {
            final Observable<TripSchedule> observable;
            // The trailing 1 is passed through to getTripsSchedule as given; a positive order id
            // uses the shuffle schedule for that order instead.
            if (mOrderId == 0) {
                observable = api.getStopPointApi()
                        .getTripsSchedule(getSelectedPickup().getId(), getSelectedDestination().getId(),1);
            } else {
                observable = api.getStopPointApi().getShuffleSchedule(mOrderId, getSelectedPickup().getId(),
                        getSelectedDestination().getId());
            }
            // showLoading runs on subscribe, hiding the pager, tabs, retry layout and both footers
            // until a result or error arrives; the footers come back only through
            // setFooterVisibility.
            subscribe(observable.observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(() -> showLoading(R.string.fetching_trips)).subscribe(new NetworkSubscriber<TripSchedule>(this) {
                        @Override
                        public void onCompleted() {
                            hideLoading();
                        }

                        @Override
                        public void onError(Throwable e) {
                            hideLoading();
                            retryLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onNext(final TripSchedule tripSchedule) {
                            mTripSchedule = tripSchedule;
                            logTripWebengageEvent(tripSchedule);
                            if (tripSchedule.getError() == null) {
                                trips = mTripSchedule.getTrips();
                                // Clears the flags from the previous load first, so a page layout
                                // from an earlier result cannot leak into the adapter built for
                                // this one.
                                resetFlags();
                                if (tripSchedule.getTrips().getToday() != null && tripSchedule.getTrips().getTomorrow() != null) {
                                    // For a modification both days count only when the server
                                    // marks the schedule as shuffleable.
                                    if(mOrderId == 0 || (mOrderId > 0 && tripSchedule.isShuffle())){
                                        bothDayTripsPresent = true;
                                        tripsPresent = true;
                                        configureHeader();
                                    } else{
                                        ToastFactory.showInfoToast(BusBookingActivity.this, R.string.no_trips_for_shuffle);
                                        onBackPressed();
                                    }

                                } else if (tripSchedule.getTrips().getToday() == null && tripSchedule.getTrips().getTomorrow() == null) {
                                    if (tripSchedule.getTrips().getDeparted() != null) {
                                        if (mOrderId == 0) {
                                            tripsDeparted = true;
                                            configureHeader();
                                        } else {
                                            ToastFactory.showInfoToast(BusBookingActivity.this, R.string.no_trips_for_shuffle);
                                            onBackPressed();
                                        }
                                    } else if (tripSchedule.getTrips().getSchedule() != null) {
                                        if (mOrderId == 0) {
                                            tripsIndicationSchedule = true;
                                            configureHeader();
                                        } else {
                                            ToastFactory.showInfoToast(BusBookingActivity.this, R.string.no_trips_for_shuffle);
                                            onBackPressed();
                                        }
                                    } else {
                                        if(mOrderId == 0) {
                                            noTripsPresent = true;
                                            configureHeader("");
                                            // The loading overlay stays on with the redirect
                                            // message while the itinerary screen opens and this
                                            // activity finishes.
                                            showLoading(R.string.redirecting);
                                            Intents.openItinerariesStopSelectionActivity(BusBookingActivity.this, getSelectedPickup().getLatLng(), getSelectedPickup().getName(),
                                                        getSelectedDestination().getLatLng(), getSelectedDestination().getName(), true);
                                            finish();
                                        } else {
                                            ToastFactory.showInfoToast(BusBookingActivity.this, R.string.no_trips_for_shuffle);
                                            onBackPressed();
                                        }
                                    }
                                } else {
                                    if(mOrderId == 0 || (mOrderId > 0 && tripSchedule.isShuffle())){
                                        tripsPresent = true;
                                        configureHeader();
                                    } else{
                                        ToastFactory.showInfoToast(BusBookingActivity.this, R.string.no_trips_for_shuffle);
                                        onBackPressed();
                                    }
                                }
                            } else {
                                configureHeader("");
                                // The error text itself is compared with string resources to
                                // choose between the blocked popup and a plain toast, and then
                                // between going back and showing retry.
                                if (tripSchedule.getError().equals(getResources().getString(R.string.black_listed))){
                                    showBlockListPopup();
                                } else {
                                    ToastFactory.showErrorToast(BusBookingActivity.this, tripSchedule.getError());
                                }
                                if (tripSchedule.getError().equals(getResources().getString(R.string.order_not_shuffle))) {
                                    onBackPressed();
                                } else {
                                    retryLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }));
        }
    }

    /**
     * Opens a popup with email and call buttons that cannot be cancelled; onActivityResult treats
     * result 1 as the email choice and 0 as the call choice, and finishes after either.
     */
    private void showBlockListPopup() {
        Intent intent = new Intent(this,  GenericPopup.class);
        intent.putExtra("popup_resource", R.layout.new_popup_dialog);
        intent.putExtra("btn_yes", true);
        intent.putExtra("yes_btn_txt", getResources().getString(R.string.email_us));
        intent.putExtra("btn_no", true);
        intent.putExtra("yes_no_txt", getResources().getString(R.string.call_us));
        intent.putExtra("title",getResources().getString(R.string.account_blocked));
        intent.putExtra("mess",getResources().getString(R.string.block_message));
        intent.putExtra("is_cancel", false);
        intent.putExtra("disable_touch", true);
        startActivityForResult(intent, Intents.BLOCKED_CUSTOMER);
    }

    /**
     * Must run before any flag is set for a new result, because each branch of reloadBusList sets
     * only its own flags.
     */
    private void resetFlags() {
        bothDayTripsPresent  = false;
        tripsPresent = false;
        tripsDeparted = false;
        tripsIndicationSchedule = false;
        noTripsPresent = false;
    }

    /**
     * Reloads when another screen asked for it through flagChangeActivity or when more than 300000
     * ms (5 minutes) passed since onPause. Example: paused at 10:00:00 and resumed at 10:06:00
     * gives a pause time below now minus 5 minutes, so the list reloads; resumed at 10:04:00 it
     * does not.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (flagChangeActivity || mPauseTime < TimeUtils.getNow()
                - 300000L) {
            reloadBusList();
        }
        flagChangeActivity = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mPauseTime = TimeUtils.getNow();
        // Stops the repeating reload while the screen is not visible; configureHeader starts it
        // again after the next successful load.
        unsubscribe(KEY_LIST_EXPIRY_COUNTER);
    }

    /**
     * Back first closes an open RAC panel, then lets the header widget consume it, and only then
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if(racRL.getVisibility() == View.VISIBLE) {
            hideRACConfirmView();
        } else if (!mHeaderWidget.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHeaderWidget.onDestroy();
        // Closes the screen timing that onCreate started with startLogOpenScreen.
        analyticsProvider.endLogOpenScreen();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        // Only stops that are set are saved, so after recreation the missing one reads back as
        // null and the restore methods fall back to the intent extras.
        if (selectedPickup != null)
            outState.putParcelable(KEY_SELECTED_PICKUP, selectedPickup);
        if (selectedDestination != null)
            outState.putParcelable(KEY_SELECTED_DESTINATION,
                    selectedDestination);
        super.onSaveInstanceState(outState);
    }

    /**
     * Swaps pickup and destination when both are set and no swap animation is running, records
     * each as a recent stop for the preferred city, updates the labels, animates, and reloads. The
     * analytics event is logged before the swap but with the names already crossed, so PICKUP
     * carries the stop that becomes the new pickup.
     */
    public void switchDestinationAndPickup() {
        if (switchDestinationAnimator != null && switchDestinationAnimator.isRunning()) {
            return;
        }
        if(selectedDestination != null && selectedPickup != null) {
            mAnalytics.logEvent(Analytics.Event.SWITCH_DESTINATION_AND_PICKUP, Analytics.Parameter.PICKUP,
                    selectedDestination.getName(), Analytics.Parameter.DESTINATION, selectedPickup.getName());
            Stop tmp = selectedPickup;
            selectedPickup = selectedDestination;
            selectedDestination = tmp;
            String city = mLoginPreferences.getPreferredCity();
            if(selectedPickup != null) {
                mPreferencesStorage
                        .setRecentStopIds(
                                selectedPickup.getId(), true, city);
                pickupStopName.setText(selectedPickup.getName());
                pickupStopCode.setText(selectedPickup.getCode());
            }
            if(selectedDestination != null) {
                mPreferencesStorage
                        .setRecentStopIds(
                                selectedDestination.getId(), false, city);
                destinationStopName.setText(selectedDestination.getName());
                destinationStopCode.setText(selectedDestination.getCode());
            }
            animateSwitchingDestinationAndPickup();
            setSelectStopsUI();
            setHideOperation(true);
            reCreateHeader();
        }
    }

    /**
     * Opens the stop search screen with the stop to preselect; the request code tells
     * onActivityResult which side the chosen stop replaces.
     */
    private void showStopsList(List<Stop> stops, Stop selectedStop, boolean isPickup) {
        Intents.openSearchStopsActivity(this, selectedStop, isPickup, isPickup ? CHOOSE_PICKUP : CHOOSE_DESTINATION);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Handles the popup, stop search and wallet recharge results, then selects the page and
     * reloads the list. The blocked customer branch returns early and finishes, so it neither
     * reloads nor touches the pager. A chosen stop replaces the current one only when its id
     * differs; when no stop was selected the old id is null, so any choice counts as new and sets
     * isSelectedNewStops. A cancelled search leaves the selection as it was but still reloads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isSelectedNewStops = false;
        hideLoading();
        if (requestCode == Intents.BLOCKED_CUSTOMER) {
            if (resultCode == 1) {
                // The email body holds the name line and the phone line, and the subject is filled
                // only when a name exists, otherwise it stays empty.
                StringBuilder builder = new StringBuilder();
                String subject = "";
                if (mLoginPreferences != null) {
                    if (mLoginPreferences.getName() != null) {
                        builder.append(getString(R.string.email_template_name,mLoginPreferences.getName()));
                        builder.append("\n");
                        subject = getString(R.string.email_template_title_blocked,mLoginPreferences.getName(),mLoginPreferences.getPreferredCity());
                    }
                    if (mLoginPreferences.getPhoneNumber() != null)
                        builder.append(getString(R.string.email_template_contact,mLoginPreferences.getPhoneNumber()));
                }
                Intents.sendEmailCustomerCare(this, subject, builder.toString());
                finish();
            }else if (resultCode == 0){
                Intents.callCustomerCare(this,mLoginPreferences.getPreferredCity(),mPreferencesStorage);
                finish();
            }
            return;
        }  else if (requestCode == CHOOSE_DESTINATION) {
            if (resultCode == RESULT_OK && data != null) {
                String oldDestinationId = null;
                if (selectedDestination != null)
                    oldDestinationId = selectedDestination.getId();
                Stop newDestination = data.getExtras()
                        .getParcelable("choice");
                if (newDestination != null
                        && !newDestination.getId().equals(oldDestinationId)) {
                    isSelectedNewStops = true;
                    selectedDestination = newDestination;
                    mPreferencesStorage
                            .setRecentStopIds(
                                    newDestination.getId(), false,
                                    mLoginPreferences.getPreferredCity());
                    setDestinationUI();
                }
            }
            // Shows the select placeholder on any side that is still empty after the search
            // result.
            setSelectStopsUI();
        } else if (requestCode == CHOOSE_PICKUP) {
            if (resultCode == RESULT_OK && data != null) {
                String oldPickupId = null;
                if (selectedPickup != null)
                    oldPickupId = selectedPickup.getId();
                Stop newPickup = data.getExtras().getParcelable("choice");
                if (newPickup != null
                        && !newPickup.getId().equals(oldPickupId)) {
                    isSelectedNewStops = true;
                    selectedPickup = newPickup;
                    mPreferencesStorage
                            .setRecentStopIds(
                                    newPickup.getId(), true,
                                    mLoginPreferences.getPreferredCity());
                    setPickupUI();
                }
            }
            setSelectStopsUI();
        } else if (requestCode == Intents.RECHARGE_WALLET) {
            mAnalytics.logEvent(Analytics.Event.TRIP_CONFIRM_LOW_BALANCE_RECHARGE);
            Intents.openPaymentActivitySameActivity(this);
        }

        // Page 1 exists only when both days are present; otherwise the pager has a single page.
        if (mExtraTomorrow) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
        }
        reCreateHeader();
    }

    /**
     * Reloads the list; the header and pager are rebuilt in configureHeader when the new result
     * arrives.
     */
    private void reCreateHeader() {
        reloadBusList();
    }

    /**
     * instantiateItem returns the fragment already attached for the current position or asks the
     * adapter for one, so this is the page the user sees. The cast holds because the adapter
     * creates only BusInfoFragment instances.
     */
    private BusInfoFragment getActiveFragment() {
        PagerAdapter pagerAdapter = viewPager.getAdapter();
        return (BusInfoFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
    }

    /**
     * Replays the swap visually: the pickup name and code slide in from one width to the right,
     * the destination name and code from one width to the left, and the arrow turns 180 degrees,
     * all together over 600 ms. Start positions are read from the current x values, so the labels
     * end where they already were.
     */
    private void animateSwitchingDestinationAndPickup() {
        switchDestinationAnimator = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(pickupStopName, "x", pickupStopName.getX()+pickupStopName.getWidth(), pickupStopName.getX());
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(pickupStopCode, "x", pickupStopCode.getX()+pickupStopCode.getWidth(), pickupStopCode.getX());
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(destinationStopName, "x", destinationStopName.getX()-destinationStopName.getWidth(), destinationStopName.getX());
        ObjectAnimator animator4 = ObjectAnimator.ofFloat(destinationStopCode, "x", destinationStopCode.getX()-destinationStopCode.getWidth(), destinationStopCode.getX());
        ObjectAnimator animator5 = ObjectAnimator.ofFloat(switchPickupAndDest, "rotation", 0, 180);
        switchDestinationAnimator.playTogether(animator1, animator2, animator3, animator4, animator5);
        switchDestinationAnimator.setDuration(600);
        switchDestinationAnimator.start();
    }

    public HeaderWidget getHeaderWidgetView() {
        return mHeaderWidget;
    }

    private void setPickupUI() {
        if (selectedPickup != null) {
            pickupStopName.setText(selectedPickup.getName());
            pickupStopCode.setText(selectedPickup.getCode());
        }
    }

    /**
     * Picks the pickup in order of priority: the saved state value, consumed once and cleared so
     * later calls fall through, then the intent extra. If neither exists the current selection
     * stays as it is, so a retry keeps a stop the user picked.
     */
    public void restorePickupData() {
        Stop savedSelectedPickup = null;
        if (mSavedInstancePickup != null) {
            savedSelectedPickup = mSavedInstancePickup;
            mSavedInstancePickup = null;
        }
        if (savedSelectedPickup == null && mExtraPickup != null) {
            savedSelectedPickup = mExtraPickup;
        }
        if (savedSelectedPickup != null)
            selectedPickup = savedSelectedPickup;
        setPickupUI();
    }

    private void setDestinationUI() {
        if (selectedDestination != null) {
            destinationStopName.setText(selectedDestination.getName());
            destinationStopCode.setText(selectedDestination.getCode());
        }
    }

    /**
     * Only empty sides are reset to the select text; sides with a stop keep the labels set by
     * setPickupUI and setDestinationUI.
     */
    private void setSelectStopsUI() {
        if (selectedDestination == null) {
            destinationStopCode.setText(R.string.select);
            destinationStopName.setText("");
        }
        if (selectedPickup == null) {
            pickupStopCode.setText(R.string.select);
            pickupStopName.setText("");
        }
    }

    /**
     * Same priority as restorePickupData, saved state first and then the intent extra, except that
     * without a saved value selectedDestination is assigned the extra directly, so a missing extra
     * sets it to null.
     */
    public void restoreDestinationData() {
        Stop savedSelectedDestination = null;
        if (mSavedInstanceDestination != null) {
            savedSelectedDestination = mSavedInstanceDestination;
            mSavedInstanceDestination = null;
        }
        if (savedSelectedDestination == null) {
            selectedDestination = mExtraDestination;
            if (selectedDestination != null)
                savedSelectedDestination = selectedDestination;
        }
        if (savedSelectedDestination != null) {
            selectedDestination = savedSelectedDestination;
        }
        setDestinationUI();
    }

    public Stop getSelectedPickup() {
        return selectedPickup;
    }

    public Stop getSelectedDestination() {
        return selectedDestination;
    }

    public boolean getHideOperation() {
        return hideOperation;
    }

    public void setHideOperation(boolean hideOperation) {
        this.hideOperation = hideOperation;
    }

    /**
     * Loads the stops matching the given name off the main thread, keeps them in mAllStops, and
     * opens the stop search screen once the request completes; on error the loading overlay is
     * hidden and the base subscriber handles the error.
     */
    private void fetchAllStops(String name, final Stop selectedStop, final boolean isPickupSelection) {
        subscribe(api.getStopPointApi()
                .getPickups(name)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> showLoading(R.string.loading_stops))
                .subscribe(new NetworkSubscriber<ArrayList<Stop>>(this) {
                               @Override
                               public void onCompleted() {
                                   hideLoading();
                                   showStopsList(mAllStops, selectedStop, isPickupSelection);
                               }

                               @Override
                               public void onError(Throwable e) {
                                   hideLoading();
                                   super.onError(e);
                               }

                               @Override
                               public void onNext(ArrayList<Stop> result) {
                                   mAllStops = result;
                               }
                           }
                ));
    }

    /**
     * Logs one SELECT_NEW_STOPS event per new stop choice and clears the flag afterwards, so later
     * calls log nothing until the user picks another stop. The response type maps to a readable
     * label, with null logged as "No route exist". Both selected stops are read by name, so they
     * must be set when the flag is on.
     */
    public void sendAnalytics(AutobusList autobusList) {
        if(isSelectedNewStops) {
            Map<Analytics.Parameter, String> params = new HashMap<>();
            if(mLoginPreferences != null) {
                params.put(Analytics.Parameter.CUSTOMER_ID, mLoginPreferences.getId());
            }
            params.put(Analytics.Parameter.PICKUP, selectedPickup.getName());
            params.put(Analytics.Parameter.DESTINATION, selectedDestination.getName());
            LatLng location = locationProvider.getLastLocation();
            if(location != null) {
                params.put(Analytics.Parameter.LOCATION, location.toString());
            }
            params.put(Analytics.Parameter.TIME,DateUtils.formatDate(DateUtils.getToday()));
            if(autobusList.getResponseType() == null){
                params.put(Analytics.Parameter.TYPE, "No route exist");
            }else {
                switch (autobusList.getResponseType()) {
                    case Success:
                        params.put(Analytics.Parameter.TYPE, "Bus trips shown");
                        break;
                    case NonOperation:
                        params.put(Analytics.Parameter.TYPE, "Non operational");
                        break;
                    case Launching:
                        params.put(Analytics.Parameter.TYPE, "Launching");
                        break;
                    case Operations:
                        params.put(Analytics.Parameter.TYPE, "Operations");
                        break;
                    case HideOperations:
                        params.put(Analytics.Parameter.TYPE, "Hide operations");
                        break;
                }
            }
            mAnalytics.logEvent(Analytics.Event.SELECT_NEW_STOPS, params);
            isSelectedNewStops = false;
        }
    }

    /**
     * Hides the pager, tabs, retry layout and both footers while the overlay shows the given
     * message; hideLoading removes only the overlay, leaving the rest to configureHeader, the
     * retry path or setFooterVisibility.
     */
    private void showLoading(@StringRes  int message) {
        viewPager.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        mSuggestRouteFooter.setVisibility(View.GONE);
        mSuggestRouteTimingFooter.setVisibility(View.GONE);
        mLoadingMessage.setText(message);
        mLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }

    /**
     * Called by a fragment to show or hide the two footers; calls from a page that is not the
     * current one are ignored, so an off screen page cannot override the visible page's footers.
     */
    public void setFooterVisibility(BusInfoFragment busInfoFragment, Boolean showSuggest, boolean showTiming) {
        if (busInfoFragment != getActiveFragment()) return;
        if(showSuggest) {
            mSuggestRouteFooter.setVisibility(View.VISIBLE);
        } else {
            mSuggestRouteFooter.setVisibility(View.GONE);
        }
        if(showTiming) {
            mSuggestRouteTimingFooter.setVisibility(View.VISIBLE);
        } else {
            mSuggestRouteTimingFooter.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any running reload timer with one that reloads the list every 180 seconds, the
     * first reload coming 180 seconds after the call. Ticks that arrive while the main thread is
     * still busy are dropped rather than queued, and the unsubscribe is wrapped so a missing
     * subscription does not stop the new one being added.
     */
    public void setBusListExpireTimer() {
        try {
            unsubscribe(KEY_LIST_EXPIRY_COUNTER);
        } catch (Exception ignored) {
        }

        subscribe(KEY_LIST_EXPIRY_COUNTER, Observable.interval(180, 180, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> reloadBusList()));
    }

    /**
     * Builds the day pages from the activity's flags and mTripSchedule, keeping one fragment each
     * for today, tomorrow and the schedule view. Because configureHeader creates a new adapter per
     * load, this cache lasts only for one load, and each request re-applies params and the current
     * schedule to the cached fragment.
     */
    private class DayViewPagerAdapter extends FragmentStatePagerAdapter {
        String pickupId = null, destinationId = null, routeId = null;
        BusInfoFragment todayFragment = null, tomorrowFragment = null,scheduleFragment = null;

        public DayViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Stores the ids from the intent extras on the adapter; the tomorrow argument is not
         * stored.
         */
        public void setExtrasIds(String pickupId, String destinationId, String routeId, boolean tomorrow) {
            this.pickupId = pickupId;
            this.destinationId = destinationId;
            this.routeId = routeId;
        }

        /**
         * Without trips the single page is the schedule fragment, returned when trips have
         * departed or a schedule exists. With both days, position 0 is today and 1 is tomorrow.
         * With one day, the only page is whichever day is non-null, today first.
         */
        @Override
        public Fragment getItem(int position) {
            if (!tripsPresent) {
                if(scheduleFragment == null) {
                    scheduleFragment = new BusInfoFragment();
                }
                scheduleFragment.setParams(false,BusBookingActivity.this,false,!tripsPresent,tripsDeparted);
                if (tripsDeparted) {
                    scheduleFragment.setBusList(mTripSchedule);
                    return scheduleFragment;
                }else if(tripsIndicationSchedule){
                    scheduleFragment.setBusList(mTripSchedule);
                    return scheduleFragment;
                }
            } else {
                if(bothDayTripsPresent) {
                    if (position == 0) {
                        return  getTodayFragment();
                    } else {
                        return getTomorrowFragment();
                    }
                } else {
                    // Switch day mode and if index 0 is empty then index 1 will be the single page and vice versa
                    if (mTripSchedule.getTrips().getToday()!= null) {
                        return  getTodayFragment();
                    }else if(mTripSchedule.getTrips().getTomorrow()!= null) {
                        return  getTomorrowFragment();
                    }
                }

            }
            return null;
        }

        /**
         * The first setParams argument is true only when tomorrow is the single day shown; with
         * both days, or no tomorrow list, it is false.
         */
        private Fragment getTomorrowFragment() {
            if(tomorrowFragment == null) {
                tomorrowFragment = new BusInfoFragment();
            }
            if (bothDayTripsPresent || mTripSchedule.getTrips().getTomorrow() == null) {
                tomorrowFragment.setParams(false, BusBookingActivity.this,true);
            } else {
                tomorrowFragment.setParams(true, BusBookingActivity.this,true);
            }
            tomorrowFragment.setBusList(mTripSchedule);
            return tomorrowFragment;
        }

        private Fragment getTodayFragment() {
            if(todayFragment == null){
                todayFragment = new BusInfoFragment();
            }
            todayFragment.setParams(false,BusBookingActivity.this,false);
            todayFragment.setBusList(mTripSchedule);
            return todayFragment;
        }

        /**
         * Gives 0 pages when nothing could be shown, 2 when both days are present, and 1
         * otherwise, which also covers the departed and schedule cases.
         */
        @Override
        public int getCount() {
            if (!noTripsPresent) {
                if (!bothDayTripsPresent) {
                    viewPagerCount = 1;
                } else {
                    viewPagerCount = 2;
                }
            } else {
                viewPagerCount = 0;
            }
            return viewPagerCount;
        }

        /**
         * Titles follow the same page layout as getItem; the schedule page gets an empty title,
         * and so does a single page when neither day list is set.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if(tripsPresent) {
                if (bothDayTripsPresent) {
                    if (position == 0) {
                        return getTodayString();
                    }
                    return getTomorrowString(false);
                } else {
                    if (trips.getToday() != null) {
                        return getTodayString();
                    } else if (trips.getTomorrow()!= null) {
                        return getTomorrowString(true);
                    }
                }
            }
            return "";
        }

        /**
         * A custom debug date overrides the title; otherwise a lone tomorrow page shows the date
         * 24 hours from now through the tomorrow_date template, and with both days present the
         * plain tomorrow label is used.
         */
        private CharSequence getTomorrowString(boolean onlyTomorrow) {
            if(DebugPreferences.isCustomDate()){
                return DebugPreferences.getDateForTrips(true);
            }
            if(onlyTomorrow){
                return mContext.getResources().getString(R.string.tomorrow_date, DateUtils.formatMonthThreeString(DateUtils.add24Hours(TimeUtils.getNow())));

            }
            return mContext.getResources().getString(R.string.tomorrow);
        }

        private CharSequence getTodayString() {
            if(DebugPreferences.isCustomDate()){
                return DebugPreferences.getDateForTrips(false);
            }
            return mContext.getResources().getString(R.string.today);
        }
    }

    /**
     * Slides the RAC panel to translation 0 and, as the slide starts, shows it with the terms
     * section and fades in the dim background; the timing section stays hidden. Choosing a wait
     * time logs the seat count, fills the timing section for this bus through configureSelectTime
     * and switches from the terms section to the timing one.
     */
    public void showRACConfirmView(final Autobus autobus, final boolean tomorrow) {
        final Animation animFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animFadeIn.setStartOffset(0);
        animFadeIn.setDuration(200);

        reserveLL.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                blankView.clearAnimation();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                reserveLL.setVisibility(View.VISIBLE);
                racRL.setVisibility(View.VISIBLE);
                blankView.setVisibility(View.VISIBLE);
                racTimingLL.setVisibility(View.GONE);
                racTncLL.setVisibility(View.VISIBLE);
                blankView.startAnimation(animFadeIn);
            }
        });

        selectWaitTime.setOnClickListener(v -> {
            HashMap<Analytics.Parameter,String> params = new HashMap<Analytics.Parameter, String>();
            params.put(Analytics.Parameter.RAC_COUNT,String.valueOf(autobus.getRacTakenSeats()+1));
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.TAP_ON_TIME_LIMIT,params);
            configureSelectTime(autobus, tomorrow);
            racTncLL.setVisibility(View.GONE);
            racTimingLL.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Slides the panel down by the RAC container's height and fades the background out; when the
     * slide ends all parts are hidden and the terms section is made visible again, so the next
     * open starts on the terms rather than the timing.
     */
    public void hideRACConfirmView() {
        final Animation animFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        reserveLL.animate().translationY(racRL.getHeight()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                reserveLL.setVisibility(View.GONE);
                racRL.setVisibility(View.GONE);
                racTimingLL.setVisibility(View.GONE);
                racTncLL.setVisibility(View.VISIBLE);
                blankView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                blankView.startAnimation(animFadeOut);
            }
        });
    }

    /**
     * Lets a tomorrow bus wait until either today or tomorrow: the picker starts on the given date
     * and allows only from now to 24 hours later. The chosen date goes to openTimePickerDialog
     * with dayDiff counted from currentDay by DateUtils.daysBetween, where 0 stands for today and
     * a positive value for tomorrow.
     */
    public void openDatePicker(final boolean tomorrow, final Autobus autobus, final Calendar calendarTomorrow) {
        Calendar calDate = DateUtils.getCalender();
        int year = calendarTomorrow.get(Calendar.YEAR);
        int month = calendarTomorrow.get(Calendar.MONTH);
        int day = calendarTomorrow.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view1, year1, month1, dayOfMonth) -> {
            Calendar calDate1 = DateUtils.getCalender();
            calDate1.set(Calendar.YEAR, year1);
            calDate1.set(Calendar.MONTH, month1);
            calDate1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            openTimePickerDialog(tomorrow,calDate1, autobus, (int) DateUtils.daysBetween(currentDay, calDate1));
        }, year, month, day);
        datePickerDialog.getDatePicker().setMinDate(calDate.getTimeInMillis());
        calDate.add(Calendar.DATE,1);
        datePickerDialog.getDatePicker().setMaxDate(calDate.getTimeInMillis());
        datePickerDialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        datePickerDialog.show();
        datePickerDialog.getDatePicker().bringToFront();
        datePickerDialog.setOnCancelListener(dialog -> {
        });
    }

    /**
     * Opens a time picker bounded by the wait window and stores the chosen deadline and wait
     * duration. For a tomorrow bus with today chosen (dayDiff 0) the window is now to 23:59; with
     * tomorrow chosen it is 00:00 to departure minus 15 minutes; for a today bus it is now to
     * departure minus 15 minutes. The initial time is 23:59 in the first case and departure minus
     * 15 minutes otherwise.
     */
    public void openTimePickerDialog(final boolean tomorrow, final Calendar calendarDate, final Autobus autobus, final int dayDiff) {
        TimePickerDialog.OnTimeSetListener timePickerListener = (view, hourOfDay, minute) -> {
            Calendar cal2 = DateUtils.getCalender();
            cal2.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal2.set(Calendar.MINUTE, minute);
            selectTime.setText(
                    String.format("%s %s",
                            dateFormat.format(calendarDate.getTime()),
                            DateUtils.formatTime(cal2.getTimeInMillis() / 1000)));

            // The difference is taken against today's date at the chosen time, so for a tomorrow
            // bus it can exceed a day and 24 hours are taken off. Example: departure tomorrow
            // 09:00 and 08:00 chosen gives 25 hours, 90000000 ms, stored as 90000000 - 86400000 =
            // 3600000 ms, one hour; a today departure at 09:00 with 08:00 chosen stores 3600000
            // directly.
            long timeDiff = autobus.getDepartureTimeInMillis(tomorrow) - cal2.getTimeInMillis();
            // The deadline itself uses the date the user chose, unlike the difference above, so it
            // lands on today or tomorrow as picked.
            calendarDate.set(Calendar.HOUR_OF_DAY,hourOfDay);
            calendarDate.set(Calendar.MINUTE,minute);
            mPreferencesStorage.setRacWaitDateTime(calendarDate.getTimeInMillis());
            if (timeDiff > 86400000L) {
                mPreferencesStorage.setRacWaitTime(timeDiff - 86400000L);
            } else {
                mPreferencesStorage.setRacWaitTime(timeDiff);
            }
        };

        Calendar cal2 = DateUtils.getCalender();
        if (tomorrow && dayDiff == 0) {
            cal2.set(Calendar.HOUR_OF_DAY, 23);
            cal2.set(Calendar.MINUTE, 59);
        } else {
            Calendar cal3 = DateUtils.getCalender();
            cal3.setTimeInMillis(autobus.getDepartureTimeInMillis(tomorrow));
            cal3.add(Calendar.MINUTE,-15);
            cal2.set(Calendar.HOUR_OF_DAY,cal3.get(Calendar.HOUR_OF_DAY));
            cal2.set(Calendar.MINUTE,cal3.get(Calendar.MINUTE));
        }

        RangeTimePickerDialog dialog = new RangeTimePickerDialog(this, timePickerListener, cal2.get(Calendar.HOUR_OF_DAY)
                , cal2.get(Calendar.MINUTE), false,
                2);
        // A positive dayDiff on a tomorrow bus means the wait ends tomorrow, so the earliest
        // allowed time is midnight; in every other case waiting cannot end before the current
        // time.
        if(tomorrow && dayDiff > 0) {
            Calendar cal4 = DateUtils.getCalender();
            cal4.set(Calendar.HOUR_OF_DAY, 0);
            cal4.set(Calendar.MINUTE, 0);
            dialog.setMin(cal4.get(Calendar.HOUR_OF_DAY), cal4.get(Calendar.MINUTE));
        } else {
            Calendar cal4 = DateUtils.getCalender();
            dialog.setMin(cal4.get(Calendar.HOUR_OF_DAY), cal4.get(Calendar.MINUTE));
        }

        if (tomorrow && dayDiff == 0) {
            dialog.setMax(23, 59);
        } else {
            Calendar cal3 = DateUtils.getCalender();
            cal3.setTimeInMillis(autobus.getDepartureTimeInMillis(tomorrow));
            cal3.add(Calendar.MINUTE,-15);
            dialog.setMax(cal3.get(Calendar.HOUR_OF_DAY),cal3.get(Calendar.MINUTE));
        }
        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the trips screen to MyWebengage each time the activity becomes visible,
        // separately from the open event sent after each load.
        MyWebengage.trackScreen("Trips");
    }
}
