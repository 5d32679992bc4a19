/*
 * Shows the bus trips between the pickup and destination chosen in the parent BusBookingActivity,
 * and switches between a trip list, a message panel, an empty-times panel and a route-voting
 * panel. The list is filled in one of two ways. A TripSchedule handed over through setBusList is
 * applied in onActivityCreated through setAdapter, or reloadBusList fetches an AutobusList through
 * getTripForDate and BusListSubscriber reacts to its response type. setParams is expected before
 * the view is created, because the flags it stores decide the list header, which API call is used
 * and how dates and schedules are labelled. The injected adapter, membershipStatus and those flags
 * are shared by both paths, and onSubmit and onSubmitRAC carry a chosen trip on to trip
 * confirmation.
 */
package com.calnovo.customer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.storage.DebugPreferences;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.BusBookingActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.adapters.BusAdapter;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.ObservableFactory;
import com.calnovo.customer.constants.CityConfig;
import com.calnovo.customer.models.Autobus;
import com.calnovo.customer.models.AutobusList;
import com.calnovo.customer.models.AutobusNonOperations;
import com.calnovo.customer.models.AutobusOperations;
import com.calnovo.customer.models.NewRoute;
import com.calnovo.customer.models.TripSchedule;
import com.calnovo.customer.models.ValuePack;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.entity.Order;
import com.calnovo.entity.Stop;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.TimeUtils;

import java.util.Date;

import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Each layout area is held as an injected view, and every display path toggles the visibility of
 * the same group of panels (busListWithHeader, busLaunchingDate, emptyBusTimes, nonOperation), so
 * each branch must set all of them to leave exactly the intended one showing.
 */
public class BusInfoFragment extends RoboListFragment {

    @Inject
    private LoginPreferences loginPreferences = null;

    @Inject
    private PreferencesStorage preferencesStorage = null;

    @InjectView(R.id.black_header)
    private ViewGroup blackHeader;

    @InjectView(R.id.bus_non_operation)
    private ViewGroup nonOperation;

    @InjectView(R.id.non_operational_share_advice)
    private TextView nonOperationalShareAdvice;

    @InjectView(R.id.non_operational_grateful)
    private TextView nonOperationalGrateful;

    @InjectView(R.id.non_operational_unlock_message)
    private TextView nonOperationalUnlockMessage;

    @InjectView(R.id.non_operational_action)
    private Button nonOperationalAction;

    @InjectView(R.id.non_operation_progress_bar)
    private ProgressBar nonOperationalProgressBar;

    @InjectView(R.id.votes_required)
    private TextView votesRequired;

    @InjectView(R.id.votes_header)
    private TextView votesHeader;

    @InjectView(R.id.view_alternatives_message)
    private TextView viewAlternativesMessage;

    /**
     * Both fill paths write to this one adapter instance; it is attached to the list in
     * onActivityCreated and given a reference to this fragment there.
     */
    @Inject
    private BusAdapter adapter = null;

    @InjectView(R.id.bus_launching_date)
    private ViewGroup busLaunchingDate;

    @InjectView(R.id.launching_date)
    private TextView launchingDate;

    @InjectView(R.id.bus_list_header)
    private ViewGroup busListWithHeader;

    @InjectView(R.id.empty_bus_times)
    private ViewGroup emptyBusTimes;

    @InjectView(R.id.retry)
    private Button retry;

    @InjectView(R.id.view_alternatives)
    private RelativeLayout viewAlternatives;

    @InjectView(R.id.schedule_tv)
    private TextView scheduleTv;

    @InjectView(R.id.btn_request_cab)
    private Button requestCab;

    @InjectView(R.id.progress_bar)
    private ProgressBar progressBar;

    @Inject
    private Api api = null;

    @Inject
    private AnalyticsProvider mAnalyticsProvider;

    /**
     * Null until a successful response or a preloaded schedule arrives; whatever value it holds at
     * tap time is passed on to the confirm-trip screen.
     */
    private ValuePack membershipStatus;

    private CalnovoApp mApp = CalnovoApp.getInstance();

    /**
     * Set either by setParams or lazily by getParentActivity; onSubmitRAC reads it directly, so
     * one of those must have run first.
     */
    private BusBookingActivity mActivity = null;

    /**
     * Only applied if set before onActivityCreated; setBusList by itself does not refresh an
     * already created list.
     */
    private TripSchedule mTripSchedule;

    private String nextWorkingDay,pageDate;

    /**
     * Defaults used when the shorter setParams overloads are called: viewSchedule and
     * departedSchedule fall back to false there.
     */
    private boolean mIsTomorrow = false, viewSchedule = false, departedSchedule = false, showTripTomorrowInfo = false;

    //@formatter:off


    @Nullable @Override public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                                                 @Nullable final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_bus_info, container, false);
    }


    @Override public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds an order from a trip plus the parent's current stops; returns null when either stop
     * is missing, so callers must check the result before using it.
     */
    private Order createOrder(final Autobus trip) {

        final Stop pickup = getParentActivity().getSelectedPickup();
        final Stop destination = getParentActivity().getSelectedDestination();

        if (pickup == null || destination == null) {
            return null;
        }

        final Order order = new Order();
        order.setCabTripId(trip.getId());
        order.setPickupStop(pickup);
        order.setDestinationStop(destination);
        order.setPickupTimeText(trip.getDepartureTimeText());

        order.setActBaseFare(trip.getPrice());
        order.setImageId(trip.getImageId());
        return order;
    }

    /**
     * Converts the dp spacing values to pixels for the current screen; on a density of 2.0, 5dp
     * becomes 10px and 8dp becomes 16px.
     */
    @Override public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                                      getResources().getDisplayMetrics());

        int topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,
                                                         getResources().getDisplayMetrics());

        int bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                                            getResources().getDisplayMetrics());

        int dividerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                                                            getResources().getDisplayMetrics());

        final BusInfoFragment fragment = this;
        // The stops are read when the button is tapped, not when the listener is set, so the
        // current selection is used; both stops must be non-null at that moment.
        viewAlternatives.setOnClickListener(view ->
                                                    Intents.openItinerariesStopSelectionActivity(
                                                            fragment.getActivity(),
                                                                    fragment.getParentActivity()
                                                            .getSelectedPickup()
                                                            .getLatLng(),
                                                                    fragment.getParentActivity()
                                                            .getSelectedPickup()
                                                            .getName(),
                                                                    fragment.getParentActivity()
                                                            .getSelectedDestination()
                                                            .getLatLng(),
                                                                    fragment.getParentActivity()
                                                            .getSelectedDestination()
                                                            .getName()));

        getListView().setPadding(padding, topPadding, padding, bottomPadding);
        getListView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_solitude));
        getListView().setDivider(null);
        getListView().setDividerHeight(dividerHeight);

        final View view = new View(getActivity());
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, padding / 2));

        // The header must be added before setAdapter because ListView before API 19 rejects
        // addHeaderView once an adapter is set; this flag therefore has to come from setParams
        // before this point.
        if(showTripTomorrowInfo) {
            View tripTmrView = LayoutInflater.from(getContext()).inflate(R.layout.trip_tomorrow_info_layout, null);
            getListView().addHeaderView(tripTmrView);
        }
        getListView().setAdapter(adapter);
        // Gives the adapter a reference back to this fragment; onDestroy clears it again.
        adapter.setFragment(this);
        adapter.setmAnalyticsProvider(mAnalyticsProvider);

        getListView().smoothScrollToPosition(0);
        getListView().setSelection(0);

        // A preloaded schedule is applied only now, because setAdapter touches injected views that
        // exist only after the view has been created.
        if(mTripSchedule != null) {
            setAdapter(mTripSchedule);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the adapter's reference so it no longer points at a destroyed fragment.
        adapter.setFragment(null);
    }

    public boolean isTomorrow() {
        return mIsTomorrow;
    }

    /**
     * Opens trip confirmation for the chosen trip; the parent's flagChangeActivity is set first so
     * the parent knows a screen change is under way.
     */
    public void onSubmit(Autobus trip) {

        MyFirebaseAnalaytics.logEvent(this.getContext(), "select_trip", new Bundle());

        getParentActivity().flagChangeActivity = true;
        // A nonzero mOrderId means an existing order is being changed, and the charge is the new
        // price plus the shuffle fee minus what was already paid. For example, a price of 60, a
        // fee of 10 and a last cost of 50 give (int) 20. This branch needs mTripSchedule to be
        // set, and the result can be negative when the last cost is larger.
        if(getParentActivity().mOrderId != 0) {
            int fares = (int) (trip.getPrice()+mTripSchedule.getShuffleFee()-mTripSchedule.getLastOrderCost());
            Intents.openConfirmTripActivity(getActivity(), trip, membershipStatus,
                    getParentActivity().getSelectedPickup(),
                    getParentActivity().getSelectedDestination(),
                    isTomorrow(),getParentActivity().mOrderId,fares,mTripSchedule.getShuffleFee(), "Trips");
        }else {
            Intents.openConfirmTripActivity(getActivity(), trip, membershipStatus,
                    getParentActivity().getSelectedPickup(),
                    getParentActivity().getSelectedDestination(),
                    isTomorrow(),"Trips");
        }
    }

    /**
     * If the RAC flow was already completed, the time is updated on the activity and the trip goes
     * straight to onSubmit; otherwise the activity shows its RAC confirmation view and onSubmit is
     * not called here.
     */
    public void onSubmitRAC(Autobus trip) {
        if(preferencesStorage.hasCompletedRACFlow()){
            mActivity.updateRACTime(trip, isTomorrow());
            onSubmit(trip);
        }else{
            mActivity.showRACConfirmView(trip, isTomorrow());
        }
    }

    /**
     * The null check covers calls made before the views are injected. Every content panel is
     * hidden so only the spinner shows; nonOperation uses INVISIBLE, which keeps its layout space
     * unlike GONE.
     */
    public void showProgressDialog() {
        if(progressBar!=null) {
            progressBar.setVisibility(View.VISIBLE);
            busListWithHeader.setVisibility(View.GONE);
            emptyBusTimes.setVisibility(View.GONE);
            busLaunchingDate.setVisibility(View.GONE);
            nonOperation.setVisibility(View.INVISIBLE);
            retry.setVisibility(View.GONE);
        }
    }

    /**
     * Only the spinner is hidden here; the result handler decides which panel becomes visible.
     */
    public void hideProgressDialog() {
        if(progressBar!=null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a vote for the selected route and updates the non-operation panel in place; it does
     * nothing if either stop is missing.
     */
    private void requestNewRoute() {
        final Stop pickup = getParentActivity().getSelectedPickup();
        final Stop destination = getParentActivity().getSelectedDestination();

        if(pickup != null && destination != null) {

            final NewRoute route = new NewRoute();
            route.setPickup(pickup);
            route.setDestination(destination);

            final BusInfoFragment fragment = this;
            // The action button is swapped for its spinner while the request runs, and the
            // throwable handler given alongside the request swaps them back so the user can retry.
            ObservableFactory.subscribe(this, ObservableFactory
                    .bindFragment(this, this.api.getStopPointApi()
                            .requestNewRoute(route), throwable -> {
                        fragment.nonOperationalAction.setVisibility(View.VISIBLE);
                        fragment.nonOperationalProgressBar.setVisibility(View.INVISIBLE);
                    })
                    .doOnSubscribe(() -> {
                        fragment.nonOperationalAction.setVisibility(View.INVISIBLE);
                        fragment.nonOperationalProgressBar.setVisibility(View.VISIBLE);
                    })
                    .doOnCompleted(() -> {
                        fragment.nonOperationalAction
                                .setText(fragment.getString(R.string.bus_non_operational_share));
                        fragment.nonOperationalAction.setOnClickListener(fragment1 -> fragment.shareRoute());

                        fragment.nonOperationalGrateful.setVisibility(View.VISIBLE);
                        fragment.nonOperationalUnlockMessage.setVisibility(View.VISIBLE);
                        fragment.nonOperationalShareAdvice.setVisibility(View.VISIBLE);
                        fragment.nonOperationalAction.setVisibility(View.VISIBLE);
                        fragment.nonOperationalProgressBar.setVisibility(View.INVISIBLE);
                        // Decrements the count shown on screen, not a server value; the text must
                        // be numeric, which onNext ensures by writing getVotesRequired there. For
                        // example, "3" becomes 2, and "0" would become -1 and is clamped to 0.
                        int requiredVotes = Integer
                                .parseInt(fragment.votesRequired.getText().toString());
                        requiredVotes = --requiredVotes;
                        if (requiredVotes < 0) {
                            requiredVotes = 0;
                        }

                        fragment.votesRequired.setText(String.valueOf(requiredVotes));

                        // Once the count reaches zero the header changes to the no-more-votes
                        // text, matching what onNext shows for getVotesRequired() <= 0.
                        if (requiredVotes == 0) {
                            fragment.votesHeader
                                    .setText(fragment.getString(R.string.bus_non_operational_header_text_in_case_no_more_votes_required));
                        } else {
                            fragment.votesHeader.setText(fragment.getString(R.string.plan_trip_non_operation_message_short));
                        }
                    })
                    .subscribe(response -> {
                    }, throwable -> {
                    }));
        }
    }

    /**
     * Opens a system chooser with a plain-text message built from both stop names; both stops must
     * be selected, since getName is called on each.
     */
    private void shareRoute() {
        Stop pickup = getParentActivity().getSelectedPickup();
        Stop destination = getParentActivity().getSelectedDestination();

        final Intent intent = ShareCompat.IntentBuilder
                .from(getActivity())
                .setChooserTitle(R.string.bus_non_operational_share)
                .setText(getString(R.string.bus_non_operational_share_message, pickup
                        .getName(), destination.getName()))
                .setType("text/plain")
                .createChooserIntent();
        startActivity(intent);
    }

    /**
     * Picks one of five API calls. Debug custom date settings take priority, with or without a
     * custom time. Otherwise viewSchedule asks for the stored last working day, then tomorrow and
     * today each have their own call. Outside debug mode hideOperations is sent as 1 or 0, while
     * the debug branches always send 1.
     */
    private Observable<AutobusList> getTripForDate(final String pickup, final String destination,
                                                   boolean hideOperations) {
        if (DebugPreferences.isCustomDate()) {
            String selectedDate = DebugPreferences.getDateForTrips(mIsTomorrow);
            if (DebugPreferences.isCustomTime()) {
                return api.getStopPointApi()
                        .getAvailableTrips(pickup, destination, 1L,
                                DebugPreferences
                                        .isCustomAllDisplay(),
                                selectedDate,
                                DebugPreferences.getTimeForTrips());
            } else {
                return api.getStopPointApi()
                        .getAvailableTrips(pickup, destination, 1L,
                                DebugPreferences
                                        .isCustomAllDisplay(),
                                selectedDate);
            }
        } else {
            String prefLastWorkingDay = preferencesStorage.getLastWorkingDay();
            if (viewSchedule) {
                return api.getStopPointApi()
                        .getAvailableTrips(pickup, destination, hideOperations ? 1 : 0L, true, prefLastWorkingDay, true);
            } else {
                if (mIsTomorrow) {
                    return api.getStopPointApi()
                            .getAvailableTrips(pickup, destination, hideOperations ? 1 : 0L, true, true);
                } else {
                    return api.getStopPointApi()
                            .getAvailableTrips(pickup, destination, hideOperations ? 1 : 0L, true);
                }
            }
        }
    }

    /**
     * Checks the stops in a fixed order before fetching. Both missing, then destination missing,
     * then pickup missing each show their own message, and identical ids show the invalid-pair
     * message. For example, choosing the same stop for both ends never reaches the API.
     */
    public void reloadBusList() {
        Stop pickup = getParentActivity().getSelectedPickup();
        Stop destination = getParentActivity().getSelectedDestination();
        boolean hideOperations = getParentActivity().getHideOperation();

        if (pickup == null && destination == null) {
            showCustomMessage(R.string.select_origin_destination);
            return;
        } else if (destination == null) {
            showCustomMessage(R.string.select_destination);
            return;
        } else if (pickup == null) {
            showCustomMessage(R.string.select_origin);
            return;
        }
        if (destination.getId().equals(pickup.getId())){
            showCustomMessage(R.string.invalid_pickup_destination);
            return;
        }

        // Results are moved to the main thread because the subscriber changes views. doOnSubscribe
        // shows the spinner as the request starts, and the subscription is handed to the parent
        // activity to manage.
        final Subscription subscription = getTripForDate(pickup.getId(),
                destination.getId(), hideOperations)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showProgressDialog)
                .subscribe(new BusListSubscriber(pickup, destination));
        getParentActivity().subscribe(subscription);
    }

    /**
     * Keeps the stops the request was made for, so the adapter gets the codes that match this
     * response even if the selection changes while it is in flight.
     */
    private class BusListSubscriber extends Subscriber<AutobusList> {

        Stop pickup = null, destination = null;

        BusListSubscriber(Stop pickup, Stop destination) {
            this.pickup = pickup;
            this.destination = destination;
        }

        /**
         * The success and error paths both restart the parent's list-expiry timer, so it runs
         * again after every finished request.
         */
        @Override
        public void onCompleted() {
            hideProgressDialog();
            getParentActivity().setBusListExpireTimer();
        }

        @Override
        public void onError(Throwable e) {
            // On failure any previous trips are removed and the retry button appears; the other
            // panels stay as showProgressDialog left them.
            adapter.clear();
            retry.setVisibility(View.VISIBLE);
            hideProgressDialog();
            getParentActivity().setBusListExpireTimer();
        }

        @Override
        public void onNext(AutobusList busList) {
            // A null item is skipped, with no analytics and no UI change.
            if (busList == null) {
                return;
            }
            getParentActivity().sendAnalytics(busList);

            if (busList.getResponseType() == AutobusList.ResponseType.Success) {
                // The non-short-circuit | evaluates both sides; schedule mode is on if the
                // fragment asked for it or the server reports the trips as departed.
                adapter.setViewSchedule(viewSchedule | busList.getSuccess().getDeparted());

                adapter.setSrcDestCode(pickup, destination);
                adapter.swapData(busList);
                membershipStatus = busList.getSuccess().getMembership();

                // Header views count as list rows, so the list has trips only when the count is
                // larger than the header count. For example, one tomorrow-info header and no trips
                // gives 1 > 1, which is false, and leads to the no-trips message.
                if (getListView().getCount() > getListView().getHeaderViewsCount()) {
                    emptyBusTimes.setVisibility(View.GONE);
                    busLaunchingDate.setVisibility(View.GONE);
                    nonOperation.setVisibility(View.GONE);
                    if (viewSchedule | busList.getSuccess().getDeparted()) {

                        // The stored last working day is compared with now: an earlier date gives
                        // the indicative label, otherwise the header reads as the schedule for
                        // today's date.
                        String day = preferencesStorage.getLastWorkingDay();
                        String scheduleFor;
                        Date today = DateUtils.formatDate(day);

                        if (DateUtils.isBefore(today.getTime(), TimeUtils.getNow())) {
                            scheduleFor = getString(R.string.indicative_schedule);
                        } else {
                            scheduleFor = getString(R.string.schedule_for_text,
                                    DateUtils.formatDisplayString(
                                            DateUtils.getToday()));
                        }

                        scheduleTv.setText(scheduleFor);
                        blackHeader.setVisibility(View.VISIBLE);
                    } else {
                        blackHeader.setVisibility(View.GONE);
                    }
                    busListWithHeader.setVisibility(View.VISIBLE);
                    // Puts the selection on the first trip row instead of the header.
                    getListView().setSelectionAfterHeaderView();
                } else {
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.TRIP_LIST_NO_TRIPS_DISPLAY);
                    showCustomMessage(R.string.bus_no_upcoming_route_trips);
                }

                getParentActivity().setFooterVisibility(BusInfoFragment.this, false, true);

            } else {
                getParentActivity().setFooterVisibility(BusInfoFragment.this, false, false);
                // A non-success response with a null type is treated as a route that does not
                // exist.
                if (busList.getResponseType() == null) {
                    showCustomMessage(R.string.bus_no_route_exist);
                } else {
                    // Any stale trips are cleared and the list is hidden before one of the
                    // type-specific panels is shown.
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    busListWithHeader.setVisibility(View.GONE);

                    if (busList.getResponseType() ==
                            AutobusList.ResponseType.Launching) {
                        busLaunchingDate.setVisibility(View.VISIBLE);
                        emptyBusTimes.setVisibility(View.GONE);
                        nonOperation.setVisibility(View.GONE);
                        // The server's launching date is placed into the same text view that
                        // showCustomMessage uses for its messages.
                        launchingDate.setText(getString(R.string.bus_launching_date, busList
                                .getLaunching()
                                .getLaunchingDate()));
                    } else if (busList.getResponseType() ==
                            AutobusList.ResponseType.Operations) {
                        busLaunchingDate.setVisibility(View.GONE);
                        emptyBusTimes.setVisibility(View.VISIBLE);
                        nonOperation.setVisibility(View.GONE);
                    } else if (busList.getResponseType() ==
                            AutobusList.ResponseType.HideOperations) {
                        busLaunchingDate.setVisibility(View.GONE);
                        emptyBusTimes.setVisibility(View.VISIBLE);
                        nonOperation.setVisibility(View.GONE);
                        // The server may supply its own empty-state message and support number;
                        // the number is stored in the preferred city's configuration for use
                        // elsewhere.
                        TextView noTripText = (TextView) emptyBusTimes.findViewById(R.id.no_trip_text);

                        TextView activeTimeStampText = (TextView) emptyBusTimes.findViewById(R.id.tv_request_time);
                        AutobusOperations autobusOperations = busList.getOperations();
                        String message = null, supportNumber =null;
                        if (autobusOperations != null) {
                            message = autobusOperations.getMessage();
                            supportNumber = autobusOperations.getSupportPhones();
                        }
                        if (message != null) {
                            noTripText.setText(message);
                        }
                        if (supportNumber != null) {
                            CityConfig.getFor(loginPreferences.getPreferredCity()).setCustomerSupportNumber(supportNumber);
                        }
                        // This check runs after the server message is set, so for tomorrow the
                        // fixed no-trips-tomorrow text replaces it and the request-time text and
                        // cab button are hidden.
                        if (isTomorrow()) {
                            noTripText.setText(R.string.bus_no_trips_tomorrow);
                            activeTimeStampText.setVisibility(View.INVISIBLE);
                            requestCab.setVisibility(View.INVISIBLE);
                        } else {
                            activeTimeStampText.setVisibility(View.VISIBLE);
                            requestCab.setVisibility(View.VISIBLE);
                        }
                    } else if (busList.getResponseType() ==
                            AutobusList.ResponseType.NonOperation) {
                        busLaunchingDate.setVisibility(View.GONE);
                        emptyBusTimes.setVisibility(View.GONE);
                        nonOperation.setVisibility(View.VISIBLE);
                        AutobusNonOperations nonOperations = busList.getNonOperation();
                        // The header depends on votes: zero or fewer needed shows the
                        // no-more-votes text; otherwise a user who has not voted sees the full
                        // message and one who has voted sees the short one.
                        if (nonOperations.getVotesRequired() <= 0) {
                            votesHeader
                                    .setText(getString(R.string.bus_non_operational_header_text_in_case_no_more_votes_required));
                        } else if (!nonOperations.isVoted()) {
                            votesHeader.setText(getString(R.string.plan_trip_non_operation_message));
                        } else {
                            votesHeader.setText(getString(R.string.plan_trip_non_operation_message_short));
                        }
                        // This text is later parsed by requestNewRoute, which is why it is written
                        // as a plain number.
                        votesRequired.setText(String.valueOf(nonOperations.getVotesRequired()));

                        // A user who already voted gets share mode right away; otherwise the
                        // button casts a vote through requestNewRoute.
                        if (nonOperations.isVoted()) {
                            nonOperationalGrateful.setVisibility(View.VISIBLE);
                            nonOperationalUnlockMessage.setVisibility(View.VISIBLE);
                            nonOperationalShareAdvice.setVisibility(View.VISIBLE);

                            nonOperationalAction
                                    .setText(getString(R.string.bus_non_operational_share));
                            nonOperationalAction.setOnClickListener(v -> shareRoute());
                        } else {
                            nonOperationalGrateful.setVisibility(View.GONE);
                            nonOperationalUnlockMessage.setVisibility(View.GONE);
                            nonOperationalShareAdvice.setVisibility(View.GONE);

                            nonOperationalAction
                                    .setText(getString(R.string.bus_non_operational_vote_for_this_route));
                            nonOperationalAction.setOnClickListener(v -> requestNewRoute());
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the launching-date panel as a general message area; the spinner is left untouched, so
     * callers on the loading path rely on hideProgressDialog.
     */
    public void showCustomMessage(@StringRes int messageRes) {
        busLaunchingDate.setVisibility(View.VISIBLE);
        emptyBusTimes.setVisibility(View.GONE);
        nonOperation.setVisibility(View.GONE);
        busListWithHeader.setVisibility(View.GONE);
        launchingDate.setText(messageRes);
    }

    /**
     * Shorter overloads pass false for viewSchedule and then for departedSchedule.
     */
    public void  setParams(boolean showTripTomorrowInfo, BusBookingActivity activity, boolean isTomorrow) {
        setParams(showTripTomorrowInfo, activity,isTomorrow,false);
    }
    public void setParams(boolean showTripTomorrowInfo, BusBookingActivity activity, boolean isTomorrow, boolean viewSchedule) {
        setParams( showTripTomorrowInfo,  activity,  isTomorrow,  viewSchedule,false);
    }

    /**
     * Only stores state; nothing is redrawn, so it must be called before the view is created to
     * affect the list header and first load.
     */
    public void setParams(boolean showTripTomorrowInfo, BusBookingActivity activity, boolean isTomorrow, boolean viewSchedule, boolean departedSchedule) {
        this.mActivity = activity;
        this.viewSchedule = viewSchedule;
        this.departedSchedule = departedSchedule;
        this.mIsTomorrow = isTomorrow;
        this.showTripTomorrowInfo = showTripTomorrowInfo;
        // The time is divided by 1000 before formatting, and for tomorrow 24*60*60 = 86400 is
        // added to that divided value to move it one day ahead.
        pageDate = DateUtils.formatDate(TimeUtils.getNow()/1000);
        if(mIsTomorrow) {
            pageDate = DateUtils.formatDate(TimeUtils.getNow()/1000 + 24*60*60);
        }
    }

    /**
     * Caches the host activity on first use; it returns null when the fragment is not attached to
     * a BusBookingActivity, and most callers dereference the result directly.
     */
    private BusBookingActivity getParentActivity() {
        if(mActivity == null) {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof BusBookingActivity) {
                mActivity = (BusBookingActivity) getActivity();
            }
        }
        return mActivity;
    }

    /**
     * Only stores the schedule; onActivityCreated applies it.
     */
    public void setBusList(TripSchedule autoBusLists) {
        this.mTripSchedule = autoBusLists;
    }

    /**
     * Configures every adapter option before swapData so rows are built with the right schedule,
     * shuffle and fee settings. nextWorkingDate stays null when the schedule has no trips object,
     * and the adapter receives that null.
     */
    private void setAdapter(final TripSchedule autobusList) {
        Date nextWorkingDate = null;
        if(mTripSchedule != null && mTripSchedule.getTrips() != null) {
            String nextWorkingDay = mTripSchedule.getTrips().getNextWorkingDay();
            nextWorkingDate = DateUtils.formatDate(nextWorkingDay);
        }
        adapter.setViewSchedule(this.viewSchedule);
        adapter.setNextWorkingDay(nextWorkingDate);
        adapter.setShuffle(autobusList.isShuffle());
        adapter.setLastOrderCost(autobusList.getLastOrderCost());
        adapter.setShuffleFees(autobusList.getShuffleFee());
        adapter.setDepartedSchedule(departedSchedule);
        adapter.setSrcDestCode(getParentActivity().getSelectedPickup(), getParentActivity().getSelectedDestination());

        adapter.swapData(autobusList,isTomorrow());
        adapter.setShowDropTime(mTripSchedule.isShowDropTime());
        adapter.setShowOldTripScreenLayout(mTripSchedule.isShowOldTripScreenLayout());
        membershipStatus = autobusList.getMembership();
        if (getListView().getCount() > getListView().getHeaderViewsCount()) {

            emptyBusTimes.setVisibility(View.GONE);
            busLaunchingDate.setVisibility(View.GONE);
            nonOperation.setVisibility(View.GONE);

            // In schedule mode the header defaults to the indicative label and adds the weekday
            // when a next working date is known. departedSchedule replaces it with today's date
            // and shows the view-alternatives option, which opens itinerary selection for the same
            // stops.
            if (viewSchedule) {
                String scheduleFor = getString(R.string.indicative_schedule);
                if (nextWorkingDate != null) {
                    scheduleFor = getString(R.string.indicative_schedule_day, DateUtils.getDay(nextWorkingDate));
                }
                if(!departedSchedule){
                    viewAlternativesMessage.setVisibility(View.GONE);
                    viewAlternatives.setVisibility(View.GONE);
                }else{
                    viewAlternativesMessage.setVisibility(View.VISIBLE);
                    viewAlternatives.setVisibility(View.VISIBLE);
                    scheduleFor = getString(R.string.schedule_for_text,DateUtils.formatMonthThreeString(DateUtils.getToday()));
                }
                scheduleTv.setText(scheduleFor);
                blackHeader.setVisibility(View.VISIBLE);
            } else {
                blackHeader.setVisibility(View.GONE);
            }
            busListWithHeader.setVisibility(View.VISIBLE);
            getListView().setSelectionAfterHeaderView();
        } else {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.TRIP_LIST_NO_TRIPS_DISPLAY);
            showCustomMessage(R.string.bus_no_upcoming_route_trips);
        }  

        // The footer is set the same way as in a successful network load.
        getParentActivity().setFooterVisibility(BusInfoFragment.this, false, true);
    }

}
