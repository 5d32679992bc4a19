/*
 * Shows the stops of one route as a tappable list so the user can pick a pickup and a destination,
 * then either looks up the next trip between them or runs a vote-to-unlock flow for the pair.
 * setRoute must be called before onActivityCreated, which reads the route's texts and hands its
 * stop list to the adapter. Each tap goes through setPickUpAndDestinationStop, which updates the
 * selection, the adapter and the host's map markers. loadAvailableTripList then chooses what the
 * detail card shows. Network results arrive on the main thread, and their subscriptions are handed
 * to the host activity when it is a BaseCustomerActivity.
 */
package com.calnovo.customer.fragments;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.BaseCustomerActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.ItinerariesStopSelectionActivity;
import com.calnovo.customer.activities.RecyclerItemClickListener;
import com.calnovo.customer.adapters.ItinerariesStopListAdapter;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.models.AutobusList;
import com.calnovo.customer.models.CabTripsPresent;
import com.calnovo.customer.models.Holiday;
import com.calnovo.customer.models.NewRoute;
import com.calnovo.entity.RouteNew;
import com.calnovo.entity.Stop;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.TimeUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.HttpException;

import roboguice.inject.InjectView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ItinerariesStopListingFragment extends BaseFragment {

    /**
     * Stops in route order; every index field in this class is a position in this list, and
     * selection checks compare Stop references with ==.
     */
    private List<Stop> mAllStops;
    private Stop pickupStop;
    private Stop currentStop;
    private Stop destinationStop;
    /**
     * -1 means no stop is chosen for that end; after every tap both indexes are recomputed from
     * the list with indexOf.
     */
    private int  pickUpIndex = -1;
    private int destinationIndex = -1;
    /**
     * Position of the most recent tap; setPickUpAndDestinationStop compares it against the stored
     * pickup and destination indexes.
     */
    private int currentIndex = -1;
    private ItinerariesStopListAdapter itinerariesStopListAdapter;
    private RouteNew route;
    private ItinerariesStopSelectionActivity itinerariesStopSelectionActivity;
    /**
     * Set by setRoute; when true, a valid pair shows the vote card instead of querying upcoming
     * trips.
     */
    private View view;private boolean isFromVoteToUnlock;
    /**
     * True once the vote panel has replaced the stop list; each tap resets it, and onBackPressed
     * reads it to decide whether to restore the list.
     */
    private boolean isMoreVoteRequiredUiConfigured;
    /**
     * Original label of the view-trips button, read from the layout before any branch relabels the
     * button, so the trip-present branch can restore it.
     */
    private CharSequence viewTripsButtonText;

    @Inject
    private PreferencesStorage preferencesStorage;

    @InjectView(R.id.btn_share_route_info)
    private Button shareRouteInfo;

    @Inject
    private AnalyticsProvider analyticsProvider;
    @InjectView(R.id.ll_single_btn_container)
    private LinearLayout singleButtonLayoutContainer;
    @InjectView(R.id.ll_two_btn_container)
    private LinearLayout twoButtonLayoutContainer;
    @InjectView(R.id.cv_trip_detail_container)
    private CardView tripDetailCardView;
    @InjectView(R.id.list_view_container)
    private LinearLayout listViewContainer;
    @InjectView(R.id.rv_stops_list)
    private RecyclerView stopListRecyclerView;
    @Inject
    private Api mApi = null;
    @InjectView(R.id.ll_progress_bar_container)
    private LinearLayout progreesBarContainer;
    @InjectView(R.id.progress_bar)
    private ProgressBar progressBar;
    @InjectView(R.id.tv_pick_up)
    private TextView pickUpStopName;
    @InjectView(R.id.tv_destination)
    private TextView destinationStopName;
    @InjectView(R.id.tv_trip_price)
    private TextView tripPrice;
    @InjectView(R.id.tv_travel_time)
    private TextView travelTime;
    @InjectView(R.id.tv_trip_availability_text)
    private TextView tripEstimatedETA;
    @InjectView(R.id.btn_view_trips)
    private Button viewTripsButton;
    @InjectView(R.id.btn_view_schedule)
    private Button viewSchedule;
    @InjectView(R.id.btn_view_alternative_trips)
    private Button viewAlternativeTrips;
    @InjectView(R.id.ll_pickup_dest_stop_container)
    private LinearLayout headerPickUpDestStopNameContainer;
    @InjectView(R.id.tv_route_from)
    private TextView routeFromText;
    @InjectView(R.id.tv_route_to)
    private TextView routeToText;
    @InjectView(R.id.close)
    private ImageView close;
    @InjectView(R.id.ll_vote_to_unlock_container)
    private ScrollView voteToUnlockContainer;
    @InjectView(R.id.ll_stop_list_container)
    private LinearLayout stopListContainer;
    @InjectView(R.id.tv_greeting_msg)
    private TextView greetingMsg;
    @InjectView(R.id.tv_vote_count)
    private TextView voteCounter;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_itineries_stop_list, container, false);
        this.view = view;
        return view;
    }

    /**
     * Must run before onActivityCreated, because that method reads route's from/to texts and
     * builds the adapter from the list stored here.
     */
    public void setRoute(RouteNew route, boolean isFromVoteToUnlock) {
        this.route = route;
        this.mAllStops = route.getAllStops();
        this.isFromVoteToUnlock = isFromVoteToUnlock;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This replaces the default handler for every thread in the process, not only this
        // fragment. Uncaught exceptions are logged and then passed to the previous handler.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Log.e("Error", "ItinerariesStopListingFragment" + "\n" + e.toString());
            e.printStackTrace();
            if (previousHandler != null)
                previousHandler.uncaughtException(thread, e);
        });
        // Captured before any configure method changes the label to "view alternatives" or the
        // vote text.
        viewTripsButtonText = viewTripsButton.getText();
        //Listeners not required for this layouts
        listViewContainer.setOnClickListener(v -> {
        });

        // Tints the indeterminate spinner green; MULTIPLY blends the colour with the drawable's
        // own pixels.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.green), PorterDuff.Mode.MULTIPLY);

        routeToText.setText(route.getToText());
        routeFromText.setText(route.getFromText());

        // The cast fails if the fragment is hosted by any other activity; later map and zoom calls
        // depend on this reference.
        itinerariesStopSelectionActivity = (ItinerariesStopSelectionActivity) getActivity();

        itinerariesStopListAdapter = new ItinerariesStopListAdapter(getActivity(), mAllStops);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        stopListRecyclerView.setLayoutManager(linearLayoutManager);
        stopListRecyclerView.setAdapter(itinerariesStopListAdapter);

        itinerariesStopSelectionActivity.setZoomAllowed(true);

        // Order matters here: the selection is updated first, because loadAvailableTripList reads
        // pickupStop and destinationStop, and the map bounds are adjusted last to fit the new
        // markers.
        stopListRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                isMoreVoteRequiredUiConfigured = false;
                setPickUpAndDestinationStop(position);
                loadAvailableTripList();
                ((ItinerariesStopSelectionActivity)getActivity()).adjustMapBounds();
            }

        }));
        // The close icon is rotated only when zoom is allowed, based on list visibility before the
        // flip: 180 while the list is visible, 0 otherwise. mapZoomFlip runs on every header tap.
        headerPickUpDestStopNameContainer.setOnClickListener(v -> {

            if(itinerariesStopSelectionActivity.isZoomAllowed()) {
                if (getStopListViewVisibility() == View.VISIBLE)
                    close.setRotation(180);
                else
                    close.setRotation(0);
            }

            itinerariesStopSelectionActivity.mapZoomFlip();
        });
    }

    /**
     * With two different stops, the path depends on isFromVoteToUnlock: the trip lookup when
     * false, the vote card when true. When one end is missing and the card is showing, the card is
     * animated away and hidden. Picking the same id twice, or tapping with the card already
     * hidden, does nothing.
     */
    private void loadAvailableTripList() {
        if(pickupStop!=null && destinationStop!=null
                && !pickupStop.getId().equals(destinationStop.getId())
                && !isFromVoteToUnlock){

            getUpcomingTrip(pickupStop.getId(),destinationStop.getId());

        }else if(pickupStop != null && destinationStop != null && !pickupStop.getId().equals(destinationStop.getId()) && isFromVoteToUnlock){

            configureCardForVoteToUnlock();

        }
        else if(tripDetailCardView.getVisibility() == View.VISIBLE && (pickupStop == null || destinationStop == null)){
            // The slide-down animation is started before the view is set to GONE.
            setFadeInAnimationOnCardView();
            tripDetailCardView.setVisibility(View.GONE);
        }
    }

    /**
     * The request is subscribed on a new thread and observed on the main thread, so the spinner
     * appears when the subscription starts and is hidden on completion or error. The UI work in
     * onNext runs on the UI thread.
     */
    private void getUpcomingTrip(String sourceStopId,String destinationStopId){
        Subscription subscription = mApi.getStopPointApi().getCabTripsPresent(sourceStopId, destinationStopId,true,1L).subscribeOn(Schedulers.newThread())
                .doOnSubscribe(() -> showLoading())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkSubscriber<CabTripsPresent>(getActivity(), true) {
                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        super.onError(e);
                    }

                    @Override
                    public void onCompleted() {
                        hideLoading();
                        super.onCompleted();
                    }

                    @Override
                    public void onNext(CabTripsPresent cabTripsPresent) {
                        configureUiForUpcomingTrip(cabTripsPresent);
                    }
                });
        // The subscription is registered with the host only when it is a BaseCustomerActivity;
        // otherwise nothing here keeps a reference to it.
        BaseCustomerActivity baseCustomerActivity = null;
        if (getActivity() instanceof BaseCustomerActivity)
            baseCustomerActivity = (BaseCustomerActivity) getActivity();
        if (baseCustomerActivity != null)
            baseCustomerActivity.subscribe(subscription);
    }

    /**
     * Handles three cases: a trip is available (single button, price, time, green ETA); no trip
     * and all trips departed (two buttons, orange text); no trip otherwise (two buttons on a
     * stored holiday, else a single "view alternatives" button). Every case ends with the slide-up
     * animation.
     */
    private void configureUiForUpcomingTrip(CabTripsPresent cabTripsPresent){
        if(cabTripsPresent.isCabTripPresent()){
            tripDetailCardView.setVisibility(View.VISIBLE);
            travelTime.setVisibility(View.VISIBLE);
            tripPrice.setVisibility(View.VISIBLE);
            pickUpStopName.setText(pickupStop.getCode());
            destinationStopName.setText(destinationStop.getCode());
            // Restores the label, because the no-trip branch may have changed this same button to
            // "view alternatives" on an earlier tap.
            viewTripsButton.setText(viewTripsButtonText);
            viewTripsButton.setOnClickListener(v -> {
                Intents.openBusBookingActivity(getActivity(), pickupStop, destinationStop, route.getId(),false);
                analyticsProvider.logEventWithCustomerId(Analytics.Event.ROUTE_LIST_TRIPS_AVAILABLE_VIEW_ALTERNATIVES);
                logRoutesConfirmWebengageEvent(cabTripsPresent);
            });
            // Price is shown as the rupee symbol resource followed directly by the value from the
            // response.
            tripPrice.setText(getResources().getString(R.string.rupee_symbol)+cabTripsPresent.getPrice());
            travelTime.setText(DateUtils.getReadableRemainingTime(cabTripsPresent.getTravellingtime()));
            twoButtonLayoutContainer.setVisibility(View.GONE);
            singleButtonLayoutContainer.setVisibility(View.VISIBLE);
            // The tomorrow flag makes getTime add one day to the departure offset.
            if(cabTripsPresent.isTomorrow()){
                tripEstimatedETA.setText("Next Trip: " + getTime(cabTripsPresent.getDepartureTime(),true));
            }else{
                tripEstimatedETA.setText("Next Trip: " + getTime(cabTripsPresent.getDepartureTime(),false));
            }
            tripEstimatedETA.setTextColor(ContextCompat.getColor(getActivity(),R.color.green));
        }
        else if(!cabTripsPresent.isCabTripPresent() && cabTripsPresent.isCabTripDeparted()){
            tripDetailCardView.setVisibility(View.VISIBLE);
            pickUpStopName.setText(pickupStop.getCode());
            destinationStopName.setText(destinationStop.getCode());
            travelTime.setVisibility(View.INVISIBLE);
            tripPrice.setVisibility(View.GONE);
            twoButtonLayoutContainer.setVisibility(View.VISIBLE);
            singleButtonLayoutContainer.setVisibility(View.GONE);
            tripEstimatedETA.setText(R.string.itineraries_all_trip_departed);
            tripEstimatedETA.setTextColor(ContextCompat.getColor(getActivity(),R.color.orange_pumpkin));
            // Alternatives reopen stop selection, seeded with both stops' positions and names.
            viewAlternativeTrips.setOnClickListener(v -> {
                Intents.openItinerariesStopSelectionActivity(getActivity(), pickupStop.getLatLng(), pickupStop.getName(), destinationStop.getLatLng(), destinationStop.getName());
                analyticsProvider.logEventWithCustomerId(Analytics.Event.ROUTE_LIST_ALL_DEPARTED_VIEW_ALTERNATIVES);
            });
            viewSchedule.setOnClickListener(v -> {
                Intents.openBusBookingActivity(getActivity(), pickupStop, destinationStop, route.getId(),false);
                analyticsProvider.logEventWithCustomerId(Analytics.Event.ROUTE_LIST_ALL_DEPARTED_VIEW_SCHEDULE);
            });
        }
        else if(!cabTripsPresent.isCabTripPresent()){
            tripDetailCardView.setVisibility(View.VISIBLE);
            pickUpStopName.setText(pickupStop.getCode());
            destinationStopName.setText(destinationStop.getCode());
            travelTime.setVisibility(View.INVISIBLE);
            tripPrice.setVisibility(View.GONE);

            // Holiday comes from stored preferences; it may be null, and only a holiday marked as
            // today switches to the two-button layout.
            Holiday holiday = preferencesStorage.getHoliday();
            if(holiday!=null && holiday.isToday()){
                twoButtonLayoutContainer.setVisibility(View.VISIBLE);
                singleButtonLayoutContainer.setVisibility(View.GONE);
                tripEstimatedETA.setText(R.string.itineraries_no_trip_found);
                tripEstimatedETA.setTextColor(ContextCompat.getColor(getActivity(),R.color.red_dark));
                tripPrice.setVisibility(View.GONE);
                viewAlternativeTrips.setOnClickListener(v -> {
                    Intents.openItinerariesStopSelectionActivity(getActivity(), pickupStop.getLatLng(), pickupStop.getName(), destinationStop.getLatLng(), destinationStop.getName());
                    analyticsProvider.logEventWithCustomerId(Analytics.Event.ROUTE_LIST_NO_TRIPS_VIEW_ALTERNATIVES);

                });
                viewSchedule.setOnClickListener(v -> {
                    Intents.openBusBookingActivity(getActivity(), pickupStop, destinationStop, route.getId(),false);
                    analyticsProvider.logEventWithCustomerId(Analytics.Event.ROUTE_LIST_NO_TRIPS_VIEW_SCHEDULE);
                });
            }else {
                // Reuses the single view-trips button and repurposes both its label and its click
                // action to open stop selection instead of booking.
                twoButtonLayoutContainer.setVisibility(View.GONE);
                singleButtonLayoutContainer.setVisibility(View.VISIBLE);
                viewTripsButton.setText(getString(R.string.view_alternatives));
                tripEstimatedETA.setText(R.string.itineraries_no_trip_found);
                tripEstimatedETA.setTextColor(ContextCompat.getColor(getActivity(),R.color.red_dark));
                tripPrice.setVisibility(View.GONE);
                viewTripsButton.setOnClickListener(v -> {
                    Intents.openItinerariesStopSelectionActivity(getActivity(), pickupStop.getLatLng(), pickupStop.getName(), destinationStop.getLatLng(), destinationStop.getName());
                    analyticsProvider.logEventWithCustomerId(Analytics.Event.ROUTE_LIST_NO_TRIPS_VIEW_ALTERNATIVES);
                });
            }
        }
        setFadeOutAnimationOnCardView();
    }

    /**
     * Builds today's midnight from DateUtils' calendar and treats departureTime as seconds after
     * midnight, adding 86400 more when isTomorrow. It then measures whole minutes from now.
     * Example: departureTime 30600 (08:30) with now at 07:45 gives 45, shown as "45 MINS". Any
     * difference up to 90 minutes, zero or negative included, is shown as a count; anything larger
     * is shown as a formatted clock time.
     */
    private String getTime(long departureTime, boolean isTomorrow){
        Calendar calendar = DateUtils.getCalender();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE , 0);
        calendar.set(Calendar.SECOND , 0);
        calendar.set(Calendar.MILLISECOND , 0);
        Log.d("midnight time::: ",""+calendar.getTimeInMillis());
        if(isTomorrow) {
            calendar.add(Calendar.SECOND, (int) departureTime + 24 * 60 * 60);
        }else{
            calendar.add(Calendar.SECOND, (int) departureTime);
        }
        long currentTime = TimeUtils.getNow();
        // Both times are first reduced to whole seconds, and the integer division then drops
        // partial minutes, so 45m59s shows as 45.
        long minutes = (((calendar.getTimeInMillis()/1000) - (currentTime/1000))/60);
        if(minutes<=90){
            return minutes + " MINS";
        }
        else {
            // formatTime receives seconds, not milliseconds; the " (Tomm)" suffix appears only in
            // this clock-time form.
            String time = DateUtils.formatTime(calendar.getTimeInMillis() / 1000);
            if (isTomorrow){
                time += " (Tomm)";
            }
            return time;
        }
    }

    /**
     * Opens a share chooser with plain text built from the string resource, the two stop names and
     * the route code; both stops must be set.
     */
    private void shareRoute() {
        Stop pickupStop = this.pickupStop;
        Stop destinationStop = this.destinationStop;

        startActivity(ShareCompat.IntentBuilder
                .from(getActivity())
                .setChooserTitle(R.string.bus_non_operational_share)
                .setText(getString(R.string.bus_non_operational_share_message_with_route_code, pickupStop.getName(), destinationStop.getName(),route.getCode()))
                .setType("text/plain")
                .createChooserIntent());
    }

    /**
     * Reuses the trip card for voting: the ETA, price and travel time are hidden, and the main
     * button is relabeled. A tap logs the confirm event, submits the vote and records analytics.
     */
    private void configureCardForVoteToUnlock() {
        tripDetailCardView.setVisibility(View.VISIBLE);
        pickUpStopName.setText(pickupStop.getCode());
        destinationStopName.setText(destinationStop.getCode());
        travelTime.setVisibility(View.INVISIBLE);

        tripEstimatedETA.setVisibility(View.GONE);
        tripPrice.setVisibility(View.GONE);
        viewTripsButton.setText(getString(R.string.itineraries_vote_to_unlock_btn_text));
        viewTripsButton.setOnClickListener(v -> {
            logVoteToUnlockConfirmWebengageEvent();
            submitVoteForRoute();
            analyticsProvider.logEventWithCustomerId(Analytics.Event.ROUTE_LIST_TAP_ON_VOTE_UNLOCK);
        });
        setFadeOutAnimationOnCardView();
    }

    /**
     * Records the chosen stop names and ids under a fixed event name through the custom event
     * logger.
     */
    private void logVoteToUnlockConfirmWebengageEvent()
    {
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("pick_up_stop", pickupStop.getName());
        eventMap.put("drop_stop", destinationStop.getName());
        eventMap.put("pick_up_stop_id", pickupStop.getId());
        eventMap.put("drop_stop_id", destinationStop.getId());
        MyWebengage.logEvent("Vote To Unlock: Confirm",eventMap);
    }

    /**
     * next_bus_at holds the same text the card shows ("45 MINS" or a clock time), recomputed from
     * the current time when the button is tapped.
     */
    private void logRoutesConfirmWebengageEvent(CabTripsPresent cabTripsPresent){
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("route_name", route.getName());
        eventMap.put("pick_up_stop", pickupStop.getName());
        eventMap.put("drop_stop", destinationStop.getName());
        eventMap.put("next_bus_at",cabTripsPresent.isTomorrow()? getTime(cabTripsPresent.getDepartureTime(),true): getTime(cabTripsPresent.getDepartureTime(),false));
        MyWebengage.logEvent("Routes: View Trips",eventMap);
    }

    /**
     * Sends the chosen pair as a new-route request. Either outcome that signals a recorded vote
     * leads to getVoteInformationFromServer. A normal response passes false for already voted; an
     * HTTP 422 error passes true.
     */
    private void submitVoteForRoute(){
        NewRoute newRoute = new NewRoute();
        newRoute.setPickup(pickupStop);
        newRoute.setDestination(destinationStop);

        Subscription subscription = mApi.getStopPointApi().requestNewRoute(newRoute)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> showLoading())
                .subscribe(new NetworkSubscriber<NewRoute.Response>(getActivity(), true) {
                    @Override
                    public void onCompleted() {
                        hideLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        // A 422 response is read as "already voted" and handled without the base
                        // error handling; every other error goes to NetworkSubscriber's onError.
                        if (!(e instanceof HttpException && ((HttpException) e).code() == 422)) {
                            super.onError(e);
                        } else {
                            Log.d("NewRoute", "error");
                            getVoteInformationFromServer(pickupStop.getId(),destinationStop.getId(),true);
                        }
                    }

                    @Override
                    public void onNext(NewRoute.Response response) {
                        Log.d("NewRoute response", response.toString());
                        getVoteInformationFromServer(pickupStop.getId(),destinationStop.getId(),false);
                    }
                });

        BaseCustomerActivity baseCustomerActivity = null;
        if (getActivity() instanceof BaseCustomerActivity)
            baseCustomerActivity = (BaseCustomerActivity) getActivity();
        if (baseCustomerActivity != null)
            baseCustomerActivity.subscribe(subscription);
    }

    /**
     * activeState is 0 for a non-operational route and 1 otherwise. The result decides between the
     * vote panel and opening booking.
     */
    private void getVoteInformationFromServer(String sourceStopId,String destinationStopId,boolean isUserAlreadyVoted){
        int activeState = route.isNonOperational()? 0:1;
        Subscription subscription = mApi.getStopPointApi().getAvailableTrips(sourceStopId, destinationStopId,activeState)
                .subscribeOn(Schedulers.newThread())
                .doOnSubscribe(() -> showLoading())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkSubscriber<AutobusList>(getActivity(), true) {
                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        super.onError(e);
                    }

                    @Override
                    public void onCompleted() {
                        hideLoading();
                        super.onCompleted();
                    }

                    @Override
                    public void onNext(AutobusList autobusList) {
                        configureUiForVoteToUnlock(autobusList,isUserAlreadyVoted);
                    }
                });
        BaseCustomerActivity baseCustomerActivity = null;
        if (getActivity() instanceof BaseCustomerActivity)
            baseCustomerActivity = (BaseCustomerActivity) getActivity();
        if (baseCustomerActivity != null)
            baseCustomerActivity.subscribe(subscription);
    }

    /**
     * If the response carries non-operation details, the stop list is swapped for the vote panel,
     * which shows the votes still required, and the flag is set so back can undo it. The greeting
     * changes only when the user had already voted. With no details, including a null list,
     * booking opens directly.
     */
    private void configureUiForVoteToUnlock(AutobusList autobusList,boolean isUserAlreadyVoted){
        if(autobusList!=null && autobusList.getNonOperation() != null){
            isMoreVoteRequiredUiConfigured = true;
            stopListContainer.setVisibility(View.GONE);
            voteToUnlockContainer.setVisibility(View.VISIBLE);
            if (isUserAlreadyVoted) {
                greetingMsg.setText(getString(R.string.itineraries_vote_to_unlock_tv1));
            }
            voteCounter.setTypeface(voteCounter.getTypeface(), Typeface.BOLD);
            voteCounter.setText(String.valueOf(autobusList.getNonOperation().getVotesRequired()));
            shareRouteInfo.setOnClickListener(v -> shareRoute());
        }
        else{
            Intents.openBusBookingActivity(getActivity(), pickupStop, destinationStop, route.getId(),false);
        }
    }

    /**
     * The slide-up animation plays whenever a configure method shows or refreshes the card.
     */
    private void setFadeOutAnimationOnCardView(){
        Animation animation = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_up);
        tripDetailCardView.startAnimation(animation);
    }

    /**
     * The slide-down animation is used only when loadAvailableTripList hides the card.
     */
    private void setFadeInAnimationOnCardView(){
        Animation animation = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_down);
        tripDetailCardView.startAnimation(animation);
    }

    private void hideLoading() {
        progreesBarContainer.setVisibility(View.GONE);
    }

    private void showLoading() {
        progreesBarContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Rules: tapping the current pickup or destination clears it. With no pickup, the tap becomes
     * the pickup. With no destination, a tap before the pickup moves the pickup, otherwise it sets
     * the destination. With both set, the end whose index is nearer moves, and a tie moves the
     * destination. Example: pickup 2, destination 7, tap 4: distances 2 and 3, so the pickup
     * becomes 4. updateRequired records which marker to refresh.
     */
    private void setPickUpAndDestinationStop(int position){
        int updateRequired = -1;//0 pickup changed or added;1 destination changed or added 2 for both
        this.currentIndex = position;
        this.currentStop = mAllStops.get(position);
        if(mAllStops!=null) {
            if (pickupStop == currentStop) {
                pickupStop = null;
                pickUpIndex = -1;
                updateRequired = 0;
            } else if (destinationStop == currentStop) {
                destinationStop = null;
                destinationIndex = -1;
                updateRequired = 1;
            } else if (pickupStop == null) {
                if (currentIndex < destinationIndex) {
                    pickupStop = currentStop;
                    pickUpIndex = currentIndex;
                    updateRequired = 0;
                } else if(currentIndex == destinationIndex){
                    destinationStop = null;
                    destinationIndex = -1;
                    pickupStop = currentStop;
                    pickUpIndex = currentIndex;
                    updateRequired = 0;

                }else {
                    pickupStop = currentStop;
                    pickUpIndex = currentIndex;
                    updateRequired = 0;
                }
            } else if (destinationStop == null) {
                if (currentIndex < pickUpIndex) {
                    pickupStop = currentStop;
                    pickUpIndex = currentIndex;
                    updateRequired = 0;
                } else if(currentIndex == pickUpIndex){
                    pickupStop = null;
                    pickUpIndex = -1;
                    destinationStop = currentStop;
                    destinationIndex = currentIndex;
                    updateRequired = 1;
                }else {
                    destinationStop = currentStop;
                    destinationIndex = currentIndex;
                    updateRequired = 1;
                }
            } else {
                //(pickupStop != null) && (destinationStop != null)
                int distancePickUpCurrent = Math.abs(pickUpIndex - currentIndex);
                int distanceDestinationCurrent = Math.abs(destinationIndex - currentIndex);
                if (distancePickUpCurrent < distanceDestinationCurrent) {
                    pickupStop = currentStop;
                    pickUpIndex = currentIndex;
                    updateRequired = 0;
                } else {
                    destinationStop = currentStop;
                    destinationIndex = currentIndex;
                    updateRequired = 1;
                }
            }
            // A cleared stop gives -1 here as long as the list holds no null. Recomputing also
            // makes the stored indexes match the stop references.
            pickUpIndex = mAllStops.indexOf(pickupStop);
            destinationIndex = mAllStops.indexOf(destinationStop);
            if(pickUpIndex>=0 && destinationIndex>=0){
                // Keeps the pickup before the destination in list order. Example: destination 3
                // with no pickup, tap 6: pickup becomes 6, then the swap gives pickup 3,
                // destination 6 and sets updateRequired to 2.
                if(destinationIndex < pickUpIndex){

                    Stop temp = pickupStop;
                    pickupStop = destinationStop;
                    destinationStop = temp;

                    int tempIndex = pickUpIndex;
                    pickUpIndex = destinationIndex;
                    destinationIndex = tempIndex;

                    updateRequired = 2;
                }
            }
        }
        // The adapter highlights rows from the final, possibly swapped, stops.
        itinerariesStopListAdapter.setCurrentSelectedStopIndex(this.pickupStop, this.destinationStop);
        // Code 2 refreshes both markers, 0 only the pickup, anything else the destination. After a
        // clear, the index passed is -1.
        if(updateRequired == 2){
            itinerariesStopSelectionActivity.updateStopMarker(pickUpIndex,true);
            itinerariesStopSelectionActivity.updateStopMarker(destinationIndex,false);
        }
        else if(updateRequired == 0){
            itinerariesStopSelectionActivity.updateStopMarker(pickUpIndex,true);
        }else {
            itinerariesStopSelectionActivity.updateStopMarker(destinationIndex,false);
        }
    }

    /**
     * Only undoes the vote panel shown in the vote flow. It returns nothing, so the host cannot
     * tell whether it acted.
     */
    public void onBackPressed() {
        if(isFromVoteToUnlock && isMoreVoteRequiredUiConfigured){
            voteToUnlockContainer.setVisibility(View.GONE);
            stopListContainer.setVisibility(View.VISIBLE);
        }
    }

    public int getVoteToUnlockContainerVisibility(){
        return voteToUnlockContainer.getVisibility();
    }

    public int getStopListViewVisibility() {
        return listViewContainer.getVisibility();
    }

    /**
     * Flips the list between VISIBLE and GONE. Any state other than VISIBLE, INVISIBLE included,
     * becomes VISIBLE.
     */
    public void setStopListVisibility() {
        if (listViewContainer.getVisibility() == View.VISIBLE)
            listViewContainer.setVisibility(View.GONE);
        else
            listViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Sums the card and header heights, plus the list height only while the list is visible. The
     * null checks let this run before the views are injected, returning 0 then.
     */
    public int getBaseHeight() {
        int height = 0;
        if (tripDetailCardView != null)
            height += tripDetailCardView.getHeight();

        if (headerPickUpDestStopNameContainer != null)
            height += headerPickUpDestStopNameContainer.getHeight();

        if (listViewContainer != null && listViewContainer.getVisibility() == View.VISIBLE)
            height += listViewContainer.getHeight();

        return height;
    }
    /**
     * Requires a chosen pickup stop; returns the preferred image URL of that stop's image.
     */
    public String getPickupUrl(){
        return pickupStop.getImage().getPreferredImage();
    }
    public String getDestinationUrl(){
        return destinationStop.getImage().getPreferredImage();
    }
}
