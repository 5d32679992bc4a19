/*
 * Lets the rider pick a pickup and a drop stop from a set of suggested itineraries, then shows the
 * trip status for that pair and its route on the host activity's map. setSuggestedItiniraries must
 * run before onActivityCreated. It flattens the upcoming, completed and no-trip itineraries into
 * one list, maps each (pickup, drop) pair to its index there, and builds de-duplicated pickup and
 * drop stop lists plus reachability maps. onActivityCreated binds those lists to two RecyclerViews
 * and a ListView adapter. Picking a pickup limits which drops can be chosen; once both ends are
 * set, the pair's index chooses one of three card layouts. The stop sequence for the chosen trip
 * is fetched in the background and handed to ItinerariesStopSelectionActivity to draw.
 */
package com.calnovo.customer.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.ItinerariesStopSelectionActivity;
import com.calnovo.customer.activities.RecyclerItemClickListener;
import com.calnovo.customer.adapters.ItinerariesPairListAdapter;
import com.calnovo.customer.adapters.StopsSuggestionAdapter;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.Autobus;
import com.calnovo.customer.models.FareBreakup;
import com.calnovo.customer.models.Holiday;
import com.calnovo.customer.models.Itinerary;
import com.calnovo.customer.models.StopPair;
import com.calnovo.customer.models.SuggestedItineraries;
import com.calnovo.customer.models.ValuePack;
import com.calnovo.customer.widgets.VerticalSpaceItemDecoration;
import com.calnovo.entity.Stop;
import com.calnovo.entity.StopDistance;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.Pair;
import com.calnovo.utils.TimeUtils;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ItinerariesPairListingFragment extends BaseFragment {
    /**
     * Spacing given to VerticalSpaceItemDecoration between the rows of both stop RecyclerViews.
     */
    private static final int VERTICAL_ITEM_SPACE = 1;
    @InjectView(R.id.rv_pickup_stops_list)
    private RecyclerView pickupStopListRecyclerView;
    @InjectView(R.id.rv_drop_stops_list)
    private RecyclerView dropStopListRecyclerView;
    @InjectView(R.id.details_layout)
    private LinearLayout detailsLayout;
    @InjectView(R.id.cv_trip_detail_container)
    private CardView tripDetailCardView;
    @InjectView(R.id.tv_pick_up)
    private TextView pickUpStopName;
    @InjectView(R.id.tv_destination)
    private TextView destinationStopName;
    @InjectView(R.id.tv_trip_availability_text)
    private TextView tripEstimatedETA;
    @InjectView(R.id.ll_single_btn_container)
    private LinearLayout singleButtonLayoutContainer;
    @InjectView(R.id.ll_two_btn_container)
    private View twoButtonLayoutContainer;
    @InjectView(R.id.tv_travel_time)
    private TextView travelTime;
    @InjectView(R.id.tv_trip_price)
    private TextView tripPrice;
    @InjectView(R.id.travel_indicator)
    private LinearLayout travelIndicator;
    @InjectView(R.id.trip_details_layout)
    private View tripDetailsLayout;
    @InjectView(R.id.other_stops_tv)
    private TextView otherStopsTv;
    @InjectView(R.id.btn_view_trips)
    private Button viewTripsButton;
    @InjectView(R.id.progress_bar)
    private ProgressBar progressBar;
    @InjectView(R.id.dual_view_header)
    private ViewGroup dualViewHeader;
    /**
     * Key is (pickupId, dropId) and value is the index in itineraries. If the same pair appears
     * twice, the later put overwrites the earlier one, so a lookup returns the last occurrence in
     * upcoming, completed, no-trip order.
     */
    HashMap<Pair<String, String>, Integer> suggestedItinerariesMap = new HashMap<>();
    /**
     * Pickup id to the drop ids that some itinerary links it to. Ids are appended without a check,
     * so a drop id repeats when several itineraries share the same pair.
     */
    HashMap<String, ArrayList<String>> selectableMap = new HashMap<>();
    /**
     * Drop id to the pickup id of the first itinerary that ends there. Later itineraries never
     * replace it. findBestPickup reads it when an unreachable drop is tapped.
     */
    HashMap<String, String> dropPickupMap = new HashMap<>();
    private StopDistance pickupStop;
    private StopDistance destinationStop;
    /**
     * -1 means nothing is selected yet. No row position is negative, so the first tap always gets
     * past the same-row check. selectables.contains(-1) is also false, so the first pickupSelected
     * always auto-selects a drop.
     */
    private int pickupSelectedPosition = -1;
    private int dropSelectedPosition = -1;
    private View view;
    /**
     * Adapter data for the drop list; an index here is the row position that click listeners,
     * selectables and destinationSelected use.
     */
    private List<StopDistance> mDropStopsDistance;
    /**
     * Adapter data for the pickup list, indexed by pickup row position in the same way.
     */
    private List<StopDistance> mPickupStopsDistance;
    private ArrayList<StopPair> mStopPairs;
    private SuggestedItineraries mSuggestedItineraries;
    private LinearLayoutManager pickupLayoutManager;
    private LinearLayoutManager dropLayoutManager;
    private String cabTripId;
    private boolean dualView = true;
    private ArrayList<Itinerary> itineraries;
    @InjectView(R.id.rv_pickup_drop_stops_list)
    private ListView pickupDropList;
    @InjectView(R.id.choose_pickup_tv)
    private TextView choosePickupTv;
    @InjectView(R.id.choose_drop_tv)
    private TextView chooseDropTv;
    @InjectView(R.id.choose_header)
    private LinearLayout chooseHeader;
    @InjectView(R.id.outer_fragment)
    private RelativeLayout outerLayout;
    @InjectView(R.id.dual_view_layout)
    private LinearLayout dualViewLayout;
    @InjectView(R.id.list_view_container)
    private LinearLayout listViewContainer;
    @InjectView(R.id.close)
    private ImageView closeIcon;
    private StopsSuggestionAdapter mSuggestionAdapter;
    private Map<String, Stop> mStopMap;
    /**
     * Assigned in onActivityCreated; getOrigin and every map call go through it, so none of them
     * may run earlier.
     */
    private ItinerariesStopSelectionActivity itinerariesStopSelectionActivity;
    /**
     * Row positions in mDropStopsDistance reachable from the current pickup, in drop-list order;
     * null until the first pickupSelected call.
     */
    private ArrayList<Integer> selectables;
    private ItinerariesPairListAdapter itinerariesPickupPairListAdapter;
    private ItinerariesPairListAdapter itinerariesDropPairListAdapter;
    /**
     * Index in itineraries where completed itineraries start. With 3 upcoming and 2 completed it
     * is 3, so indices 0 to 2 are upcoming.
     */
    private int completedPosition;
    /**
     * Index where no-trip itineraries start; in the same example it is 3 + 2 = 5, so 3 to 4 are
     * completed and 5 onward are no-trip.
     */
    private int noTripPosition;
    private StopsSuggestionAdapter.SelectItineraryCallback mSuggestionClick;

    @Inject
    private Api mApi = null;

    @Inject
    private AnalyticsProvider mAnalyticsProvider;

    @Inject
    private PreferencesStorage preferencesStorage;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_itineries_pair_list, container, false);
        return view;
    }

    /**
     * Must be called before onActivityCreated, whose adapters take the lists built here. The three
     * lists are recreated on each call, but the three HashMap fields are only added to, so a
     * second call merges into the earlier entries.
     */
    public void setSuggestedItiniraries(SuggestedItineraries mSuggestedItineraries) {
        this.mSuggestedItineraries = mSuggestedItineraries;
        mPickupStopsDistance = new ArrayList<>();
        mDropStopsDistance = new ArrayList<>();
        itineraries = new ArrayList<>();
        // The concatenation order (upcoming, completed, no-trip) is what makes the
        // completedPosition and noTripPosition ranges below valid.
        itineraries.addAll(mSuggestedItineraries.getUpcomingItineraries());
        itineraries.addAll(mSuggestedItineraries.getCompletedItineraries());
        itineraries.addAll(mSuggestedItineraries.getNoTripsItineraries());
        completedPosition = mSuggestedItineraries.getUpcomingItineraries().size();
        noTripPosition = completedPosition + mSuggestedItineraries.getCompletedItineraries().size();
        for (int positionIndex = 0; positionIndex < itineraries.size(); positionIndex++) {
            Itinerary itinerary = itineraries.get(positionIndex);
            String pickupId = itinerary.getPickupId();
            String dropId = itinerary.getDestinationId();
            // loadAvailableTripList builds a fresh Pair from the same ids to look this key up, so
            // the key is found only if Pair compares by its contents.
            Pair p = new Pair(pickupId, dropId);
            suggestedItinerariesMap.put(p, positionIndex);
            ArrayList<String> dropList;
            // Reuses the pickup's existing drop list, or starts one, and then puts it back into
            // the map.
            if (selectableMap.containsKey(pickupId)) {
                dropList = selectableMap.get(pickupId);
            } else {
                dropList = new ArrayList<>();
            }
            dropList.add(dropId);
            selectableMap.put(pickupId, dropList);
            // Only the first itinerary reaching a drop records its pickup here.
            if (!dropPickupMap.containsKey(dropId)) {
                dropPickupMap.put(dropId, pickupId);
            }
            // The LatLong lists are read as index 0 = latitude and index 1 = longitude, for both
            // the pickup and the drop.
            StopDistance stopDistance = new StopDistance().setId(pickupId).setCode(itinerary.getPickupCode())
                    .setName(itinerary.getPickupName()).setLandmark(itinerary.getPickupLandmark())
                    .setWalkingTime(itinerary.getPickupStopWalkTime()).setLat(itinerary.getPickupLatLong().get(0))
                    .setLng(itinerary.getPickupLatLong().get(1)).setImageUrl(itinerary.getPickupImageUrl());
            StopDistance dropDistance = new StopDistance().setId(dropId).setCode(itinerary.getDestinationCode())
                    .setName(itinerary.getDestinationName()).setLandmark(itinerary.getDestinationLandmark())
                    .setWalkingTime(itinerary.getDestinationStopWalkTime()).setLat(itinerary.getDestinationLatLong().get(0))
                    .setLng(itinerary.getDestinationLatLong().get(1)).setImageUrl(itinerary.getDestinationImageUrl());
            // De-duplication depends on StopDistance.equals. The first occurrence fixes each
            // stop's row position, so rows follow the order in which stops first appear across the
            // three groups.
            if (!mPickupStopsDistance.contains(stopDistance)) {
                mPickupStopsDistance.add(stopDistance);
            }
            if (!mDropStopsDistance.contains(dropDistance)) {
                mDropStopsDistance.add(dropDistance);
            }
        }
        // The page-open event is sent once the itinerary data is in place, so it reflects exactly
        // the list built above.
        logSelectTripPageOpenWebengageEvent();
    }

    /**
     * Builds the page-open analytics payload. For each itinerary it adds a map of 1-based index,
     * stop name and readable walking time to a pickup array and a drop array. It also builds
     * comma-joined summary strings of the same values under separate keys.
     */
    private void logSelectTripPageOpenWebengageEvent() {

        List<String> pickupStopList = new ArrayList<>();
        List<String> destinationStopList = new ArrayList<>();
        List<String> pickupStopListName = new ArrayList<>();
        List<String> destinationStopListName = new ArrayList<>();
        List<String> pickupStopAverageTime = new ArrayList<>();
        List<String> destinationStopAbverageTime = new ArrayList<>();
        Map<String, Object> eventAttributes = new HashMap();
        List<Map> pickupStopArray = new ArrayList();
        List<Map> destinationStopArray = new ArrayList();
        for (int index = 0; index < itineraries.size(); index++) {
            Itinerary itineraryObj = itineraries.get(index);
            if (itineraryObj != null) {
                Map<String, Object> pickupStopObj = new HashMap<>();
                pickupStopObj.put("index", index + 1);
                // The index is the 1-based position in itineraries, not a stop id, so the pickup
                // and drop index strings are always identical, such as "1,2,3".
                String pickupStopId = String.valueOf(index + 1);
                pickupStopList.add(pickupStopId);
                pickupStopObj.put("pick_up_stop", itineraryObj.getPickupName());
                // Commas in a name become spaces so the comma-joined list below stays splittable:
                // "Stop, Area" becomes "Stop  Area".
                String pickupStopName = itineraryObj.getPickupName().replaceAll(",", " ");
                pickupStopListName.add(pickupStopName);
                // Walking time is cast to long before DateUtils formats it, dropping any fraction.
                pickupStopObj.put("walking_distance", DateUtils.getReadableRemainingTime((long) itineraryObj.getPickupStopWalkTime()));
                String distanceFromPickupStop = DateUtils.getReadableRemainingTime((long) itineraryObj.getPickupStopWalkTime());
                pickupStopAverageTime.add(distanceFromPickupStop);
                pickupStopArray.add(pickupStopObj);

                Map<String, Object> destinationStopObj = new HashMap<>();
                destinationStopObj.put("index", index + 1);
                String stopIndex = String.valueOf(index + 1);
                destinationStopList.add(stopIndex);
                destinationStopObj.put("drop_stop", itineraryObj.getDestinationName());
                String destinationStopName = itineraryObj.getDestinationName().replaceAll(",", " ");
                destinationStopListName.add(destinationStopName);
                destinationStopObj.put("walking_distance", DateUtils.getReadableRemainingTime((long) itineraryObj.getDestinationStopWalkTime()));
                String destinationTime = DateUtils.getReadableRemainingTime((long) itineraryObj.getDestinationStopWalkTime());
                destinationStopAbverageTime.add(destinationTime);
                destinationStopArray.add(destinationStopObj);
            }
        }
        eventAttributes.put("stops_near_pickup", pickupStopArray);
        eventAttributes.put("stops_near_destination", destinationStopArray);

        // Each summary key is added only when its list has entries. With no itineraries, only the
        // two empty array attributes are sent.
        if (!pickupStopList.isEmpty()) {
            String pickupStopListStr = TextUtils.join(",", pickupStopList);
            eventAttributes.put("pick_up_stop_index", pickupStopListStr);
        }
        if (!pickupStopListName.isEmpty()) {
            String pickupStopListNameStr = TextUtils.join(",", pickupStopListName);
            eventAttributes.put("pick_up_stop", pickupStopListNameStr);
        }
        if (!pickupStopAverageTime.isEmpty()) {
            String pickupStopAverageTimeStr = TextUtils.join(",", pickupStopAverageTime);
            eventAttributes.put("pick_up_stop_walking_distance", pickupStopAverageTimeStr);
        }
        if (!destinationStopList.isEmpty()) {
            String destinationStopListStr = TextUtils.join(",", destinationStopList);
            eventAttributes.put("drop_stop_index", destinationStopListStr);
        }
        if (!destinationStopListName.isEmpty()) {
            String destinationStopListNameStr = TextUtils.join(",", destinationStopListName);
            eventAttributes.put("drop_stop", destinationStopListNameStr);
        }
        if (!destinationStopAbverageTime.isEmpty()) {
            String destinationStopAverageTimeStr = TextUtils.join(",", destinationStopAbverageTime);
            eventAttributes.put("drop_stop_walking_distance", destinationStopAverageTimeStr);
        }

        MyWebengage.logEvent("Select Stops Page: Open", eventAttributes);
    }

    /**
     * Runs on every start, so coming back to this screen tracks it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        MyWebengage.trackScreen("Select Stops");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the activity field, which is null before onActivityCreated.
     */
    private LatLng getOrigin() {
        return itinerariesStopSelectionActivity.getOrigin();
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This becomes the default handler for every thread in the process, not only for this
        // fragment. Uncaught exceptions are logged and then passed to the handler set before it.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler handler = (thread, ex) -> {
            Log.e("Error", "ItinerariesPairListingFragment\n" + ex.toString());
            ex.printStackTrace();
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // The empty listener makes the container clickable, so taps on its blank area are consumed
        // there and do not reach views behind it.
        listViewContainer.setOnClickListener(v -> {
        });
        // MULTIPLY blends the green color into the spinner drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.green),
                PorterDuff.Mode.MULTIPLY);
        // The cast requires the host to be ItinerariesStopSelectionActivity; any other host throws
        // ClassCastException.
        itinerariesStopSelectionActivity = (ItinerariesStopSelectionActivity) getActivity();
        // The boolean is true for the pickup adapter and false for the drop adapter; both share
        // the lists built in setSuggestedItiniraries.
        itinerariesPickupPairListAdapter = new ItinerariesPairListAdapter(getActivity(), mPickupStopsDistance, true);
        itinerariesDropPairListAdapter = new ItinerariesPairListAdapter(getActivity(), mDropStopsDistance, false);
        pickupLayoutManager = new LinearLayoutManager(getActivity());
        pickupStopListRecyclerView.setLayoutManager(pickupLayoutManager);
        pickupStopListRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        pickupStopListRecyclerView.setAdapter(itinerariesPickupPairListAdapter);
        dropLayoutManager = new LinearLayoutManager(getActivity());
        dropStopListRecyclerView.setLayoutManager(dropLayoutManager);
        dropStopListRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        dropStopListRecyclerView.setAdapter(itinerariesDropPairListAdapter);
        // Pairs are added in the same group order as itineraries, so entry i of mStopPairs and
        // itineraries describe the same itinerary.
        mStopPairs = new ArrayList<>();
        for (Itinerary itinerary : mSuggestedItineraries.getUpcomingItineraries()) {
            addStopPairs(itinerary);
        }
        for (Itinerary itinerary : mSuggestedItineraries.getCompletedItineraries()) {
            addStopPairs(itinerary);
        }
        for (Itinerary itinerary : mSuggestedItineraries.getNoTripsItineraries()) {
            addStopPairs(itinerary);
        }
        // Only select has behavior; the other callbacks of the single-column adapter do nothing
        // here.
        mSuggestionClick = new StopsSuggestionAdapter.SelectItineraryCallback() {
            @Override
            public void viewSchedule(Stop origin, Stop destination) {
            }

            @Override
            public void request(Stop origin, Stop destination) {
            }

            @Override
            public void bookNow(Stop origin, Stop destination, Autobus bus, ValuePack mValuePack, int position, boolean tomorrow) {
            }

            // Maps the chosen Stops back to StopDistance rows by id. The loops do not break, so
            // the last match wins, which is the only match when the lists are de-duplicated.
            // pickupSelectedPosition and dropSelectedPosition are not updated on this path.
            @Override
            public void select(Stop origin, Stop destination, int position, boolean tomorrow) {
                for (int i = 0; i < mPickupStopsDistance.size(); i++) {
                    StopDistance st = mPickupStopsDistance.get(i);
                    if (st.getId().equals(origin.getId())) {
                        pickupStop = st;
                    }
                }
                for (int i = 0; i < mDropStopsDistance.size(); i++) {
                    StopDistance st = mDropStopsDistance.get(i);
                    if (st.getId().equals(destination.getId())) {
                        destinationStop = st;
                    }
                }
                itinerariesStopSelectionActivity.setZoomAllowed(true);
                loadAvailableTripList();
                mSuggestionAdapter.notifyDataSetChanged();
            }

            @Override
            public void viewAlternatives(String originId, String destinationId, LatLng origin, LatLng destination, int count) {
            }
        };
        // mStopMap must already be filled by the addStopPairs loops above, since it is handed to
        // the adapter here.
        mSuggestionAdapter = new StopsSuggestionAdapter(getContext(), mStopPairs, mStopMap, getOrigin(), mSuggestedItineraries, preferencesStorage, itineraries, mSuggestionClick, mAnalyticsProvider, true);
        pickupDropList.setAdapter(mSuggestionAdapter);
        pickupStopListRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping the selected pickup again does nothing, avoiding a recompute of
                // selectables and a trip reload.
                if (position == pickupSelectedPosition) return;
                pickupSelected(position);
            }
        }));
        dropStopListRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Before any pickup is chosen, selectables is null and every tap takes the else
                // path.
                if (selectables != null && selectables.contains(position)) {
                    if (position == dropSelectedPosition) return;
                    destinationSelected(position);
                } else {
                    ToastFactory.showInfoToast(getContext(), R.string.no_route_exist_toast_message, Toast.LENGTH_LONG);
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_2C_DISABLED_STOP_CLICK);
                    destinationSelected(position);
                    int selectPickupPosition = findBestPickup();
                    if (selectPickupPosition != -1)
                        pickupSelected(selectPickupPosition);
                }
            }
        }));
        // Starts in the two-list layout with the single-column list hidden.
        dualViewLayout.setVisibility(View.VISIBLE);
        pickupDropList.setVisibility(View.GONE);
        dualViewHeader.setVisibility(View.VISIBLE);
        // With no itineraries nothing is preselected, so pickupSelected never indexes an empty
        // list here.
        if (itineraries.size() > 0) {
            if (preferencesStorage.getTwoColumn()) {
                //Select the first pickup stop by default for 2 col
                pickupSelected(0);
            } else {
                //Select the first pickup stop by default for 1 col
                pickupDropList.smoothScrollToPosition(0);
                mSuggestionAdapter.setPrevSelected(0);
            }
        }
        // The icon is rotated from the list visibility before the activity flips the map: 180
        // while the list shows, 0 otherwise. Rotation changes only when zoom is allowed, but
        // mapZoomFlip runs on every tap.
        chooseHeader.setOnClickListener(v -> {
            if (itinerariesStopSelectionActivity.isZoomAllowed()) {
                if (getStopListViewVisibility() == View.VISIBLE) {
                    closeIcon.setRotation(180);
                } else {
                    closeIcon.setRotation(0);
                }
            }
            itinerariesStopSelectionActivity.mapZoomFlip();
        });
    }

    /**
     * Appends the pair and records each end in mStopMap under its id. The map is created on first
     * use, and the first Stop seen for an id is kept.
     */
    private void addStopPairs(Itinerary itinerary) {
        final StopPair stopPair = new StopPair(itinerary);
        mStopPairs.add(stopPair);
        if (mStopMap == null) mStopMap = new HashMap<>();
        if (mStopMap.get(stopPair.getOriginId()) == null)
            mStopMap.put(stopPair.getOriginId(), stopPair.getOrigin());
        if (mStopMap.get(stopPair.getDestinationId()) == null)
            mStopMap.put(stopPair.getDestinationId(), stopPair.getDestination());
    }

    /**
     * Returns the pickup row for the first-recorded pickup of the current drop, or -1 if no row
     * has that id. destinationStop must be set before the call.
     */
    private int findBestPickup() {
        String bestPickupId = dropPickupMap.get(destinationStop.getId());
        int bestPosition = -1;
        for (int i = 0; i < mPickupStopsDistance.size(); i++) {
            if (bestPickupId.equals(mPickupStopsDistance.get(i).getId())) {
                bestPosition = i;
                return bestPosition;
            }
        }
        return bestPosition;
    }

    /**
     * Records the drop row, updates its adapter highlight, scrolls to it and, if a pickup is also
     * set, loads the pair's trip.
     */
    private void destinationSelected(int position) {
        dropSelectedPosition = position;
        destinationStop = mDropStopsDistance.get(position);
        itinerariesDropPairListAdapter.setSelected(position);
        // post queues the scroll on the view's message queue, so it runs after the current click
        // handling returns.
        dropStopListRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                dropLayoutManager.smoothScrollToPosition(dropStopListRecyclerView, null, position);
            }
        });
        setMapZoomButtomVisibility();
    }

    /**
     * Order matters: selectables must be computed before the drop adapter and the contains check
     * use them. If the current drop is unreachable, the topmost reachable one is picked. With
     * selectables [2, 5] and drop row 3 selected, row 2 becomes the drop.
     */
    private void pickupSelected(final int position) {
        pickupSelectedPosition = position;
        pickupStop = mPickupStopsDistance.get(position);
        findSelectables(pickupStop);
        itinerariesDropPairListAdapter.setSelectable(selectables);
        if(!selectables.contains(dropSelectedPosition)){
            //Select the first drop stop reachable from this pickup
            destinationSelected(selectables.get(0));
        }
        itinerariesPickupPairListAdapter.setSelected(position);
        pickupStopListRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                pickupLayoutManager.smoothScrollToPosition(pickupStopListRecyclerView, null, position);
            }
        });
        setMapZoomButtomVisibility();
    }

    /**
     * Scans the drop list in row order, so the result is ascending and get(0) is the topmost
     * reachable drop. It stores the result in selectables as well as returning it.
     */
    private ArrayList<Integer> findSelectables(StopDistance selectedPickupStop) {
        selectables = new ArrayList<>();
        ArrayList<String> idList = selectableMap.get(selectedPickupStop.getId());
        for (int i = 0; i < mDropStopsDistance.size(); i++) {
            StopDistance stopDistance = mDropStopsDistance.get(i);
            if (idList.contains(stopDistance.getId()))
                selectables.add(i);
        }
        return selectables;
    }

    /**
     * Allows map zoom only once both stops are chosen, and loads the pair's trip at that point.
     */
    private void setMapZoomButtomVisibility() {
        if (pickupStop != null && destinationStop != null) {
            loadAvailableTripList();
            itinerariesStopSelectionActivity.setZoomAllowed(true);
        } else {
            itinerariesStopSelectionActivity.setZoomAllowed(false);
        }
    }


    /**
     * A pair that is not among the suggestions leaves the current card and map unchanged.
     */
    private void loadAvailableTripList() {
        if (pickupStop != null && destinationStop != null) {
            if (suggestedItinerariesMap
                    .containsKey(new Pair(pickupStop.getId(), destinationStop.getId()))) {
                // The previous route and markers are cleared before the new pair's stops are
                // loaded.
                itinerariesStopSelectionActivity.removeRouteAndMarkerFromMap();
                configureUiForUpcomingTrip(suggestedItinerariesMap
                        .get(new Pair(pickupStop.getId(), destinationStop.getId())));
            }
        }
    }

    /**
     * Chooses one of three card layouts by where position falls: at or beyond noTripPosition means
     * no trip, at or beyond completedPosition means all trips departed, and anything lower is
     * upcoming. Each branch sets its own texts, colors and button action.
     */
    private void configureUiForUpcomingTrip(final int position) {
        final Itinerary itinerary = itineraries.get(position);
        // loadStopsData reads cabTripId, so it must be assigned first.
        cabTripId = itinerary.getCabTripId();
        loadStopsData();
        // In two-column mode the details panel is shown; in one-column mode the check after the
        // branches hides it.
        if(preferencesStorage.getTwoColumn()){
            detailsLayout.setVisibility(View.VISIBLE);
        }
        if (position >= noTripPosition) {
            tripDetailsLayout.setVisibility(View.GONE);
            otherStopsTv.setVisibility(View.VISIBLE);
            tripDetailCardView.setVisibility(View.VISIBLE);
            pickUpStopName.setText(pickupStop.getCode());
            destinationStopName.setText(destinationStop.getCode());
            travelTime.setVisibility(View.INVISIBLE);
            tripPrice.setVisibility(View.GONE);
            twoButtonLayoutContainer.setVisibility(View.GONE);
            singleButtonLayoutContainer.setVisibility(View.VISIBLE);
            Holiday todaysHoliday = preferencesStorage.getHoliday();
            // When today is a holiday, the button opens the schedule; otherwise it offers to
            // request the route.
            if(todaysHoliday != null && todaysHoliday.getId() != null && todaysHoliday.isToday()){
                viewTripsButton.setText(getString(R.string.view_schedule));
                otherStopsTv.setText(R.string.itineraries_no_trip_found_dont_try_other);
                viewTripsButton.setOnClickListener(v->{
                    Map attributes = new HashMap();
                    // 1-based position in the combined itineraries list.
                    attributes.put(Analytics.Parameter.POSITION, String.valueOf(position + 1));
                    // Sent as the string "true" or "false", depending on whether any upcoming
                    // itinerary exists.
                    attributes.put(Analytics.Parameter.UPCOMING_TRIPS, String.valueOf(mSuggestedItineraries.getUpcomingItineraries().size() > 0));
                    double distance = (itinerary.getPickupStopWalkTime() + itinerary.getDestinationStopWalkTime());
                    // The walk is rounded down to a multiple of 10 to form a 10-minute band.
                    // A combined walk of 7 + 8 = 15 gives "10-20".
                    attributes.put(Analytics.Parameter.WALKING_TIME, String.valueOf(((int) distance/10)*10 + "-" +(((int) distance/10) + 1)*10));
                    if(preferencesStorage.getTwoColumn()){
                        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_2C_NO_ROUTE_VIEW_SCHEDULE, attributes);
                    }else{
                        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_1C_NO_ROUTE_VIEW_SCHEDULE, attributes);
                    }
                    Intents.openBusBookingActivity(getActivity(),
                            mStopMap.get(pickupStop.getId()),
                            mStopMap.get(destinationStop.getId()),
                            null, false, false, true, "Stops selection");
                });
            }else {
                otherStopsTv.setText(R.string.itineraries_no_trip_found_try_other);
                viewTripsButton.setText(getString(R.string.request_this_route_button));
                // Opens the route request with both stop names and coordinates, read at click
                // time.
                viewTripsButton.setOnClickListener(v -> {
                    String start = pickupStop.getName();
                    String end = destinationStop.getName();
                    Intents.openNewRouteActivity(getContext(), start, pickupStop.getLatLng(), end, destinationStop.getLatLng(), true);
                });

            }

            otherStopsTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_dark));
            tripEstimatedETA.setText(R.string.itineraries_no_trip_found);
            tripEstimatedETA.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_dark));
            tripPrice.setVisibility(View.GONE);
        } else if (position >= completedPosition) {
            tripDetailsLayout.setVisibility(View.GONE);
            otherStopsTv.setVisibility(View.VISIBLE);
            twoButtonLayoutContainer.setVisibility(View.GONE);
            singleButtonLayoutContainer.setVisibility(View.VISIBLE);
            viewTripsButton.setText(getString(R.string.view_departed_trips));
            tripDetailCardView.setVisibility(View.VISIBLE);
            pickUpStopName.setText(pickupStop.getCode());
            destinationStopName.setText(destinationStop.getCode());
            travelTime.setVisibility(View.INVISIBLE);
            tripPrice.setVisibility(View.GONE);
            otherStopsTv.setText(R.string.itineraries_all_trip_departed_try_other);
            otherStopsTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange_pumpkin));
            tripEstimatedETA.setText(R.string.itineraries_all_trip_departed);
            tripEstimatedETA.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange_pumpkin));
            viewTripsButton.setOnClickListener(v->{
                Map attributes = new HashMap();
                attributes.put(Analytics.Parameter.POSITION, String.valueOf(position + 1));
                attributes.put(Analytics.Parameter.UPCOMING_TRIPS, String.valueOf(mSuggestedItineraries.getUpcomingItineraries().size() > 0));
                double distance = (itinerary.getPickupStopWalkTime() + itinerary.getDestinationStopWalkTime());
                // Same calculation as the no-trip branch: a walk of 15 gives the string
                // "10-20".
                attributes.put(Analytics.Parameter.WALKING_TIME, String.valueOf(((int) distance/10)*10 + "-" +(((int) distance/10) + 1)*10));
                if(preferencesStorage.getTwoColumn()){
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_2C_DEPARTED_VIEW_SCHEDULE, attributes);
                }else{
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_1C_DEPARTED_VIEW_SCHEDULE, attributes);
                }
                Intents.openBusBookingActivity(getActivity(),
                        mStopMap.get(pickupStop.getId()),
                        mStopMap.get(destinationStop.getId()),
                        null, false, false, true, "Stops selection");
            });
        } else {
            // Arrival seconds are converted to milliseconds; 1000L makes the multiplication long,
            // so an int seconds value cannot overflow.
            boolean arrivesAfterNow = DateUtils.isAfter(itinerary.getArrivalTime() * 1000L, TimeUtils.getNow());
            tripDetailsLayout.setVisibility(View.VISIBLE);
            otherStopsTv.setVisibility(View.GONE);
            tripDetailCardView.setVisibility(View.VISIBLE);
            travelTime.setVisibility(View.VISIBLE);
            tripPrice.setVisibility(View.VISIBLE);
            viewTripsButton.setText(R.string.view_timings);
            pickUpStopName.setText(pickupStop.getCode());
            destinationStopName.setText(destinationStop.getCode());
            // The listener captures arrivesAfterNow as computed when the card was configured, not
            // when the button is tapped.
            viewTripsButton.setOnClickListener(v -> {
                logViewTripsWenengageEvent();
                if(preferencesStorage.getTwoColumn()){
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_2C_VIEW_TRIPS);
                }else{
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_1C_VIEW_TRIPS);
                }
                Intents.openBusBookingActivity(getActivity(),
                        mStopMap.get(pickupStop.getId()),
                        mStopMap.get(destinationStop.getId()),
                        null, false, arrivesAfterNow, "Stops selection");
            });
            // The base fare from a fare breakup replaces the plain price when present. The int
            // cast truncates, so 149.9 shows as 149.
            double totalPrice = itinerary.getPrice();
            FareBreakup mFareBreakup = itinerary.getFareBreakup();
            if (mFareBreakup != null)
                totalPrice = mFareBreakup.getBaseFare();
            tripPrice.setText(getResources()
                    .getString(R.string.rupee_amount, ((int) totalPrice)));
            travelTime.setText(getContext().getResources().getString(R.string.journey_time_text, DateUtils.getReadableRemainingTime((long) itinerary.getTravelTime())));

            twoButtonLayoutContainer.setVisibility(View.GONE);
            singleButtonLayoutContainer.setVisibility(View.VISIBLE);
            // Only the first value of the returned pair, the display text, is used here.
            com.calnovo.utils.Pair<String, Long> timeString = StopsSuggestionAdapter.getTime(itinerary.getArrivalTime(), arrivesAfterNow);
            String nextTrip = getContext().getResources().getString(R.string.next_trip_text, timeString.getFirst());

            tripEstimatedETA.setText(nextTrip);
            tripEstimatedETA.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
        }
        if(!preferencesStorage.getTwoColumn()){
            detailsLayout.setVisibility(View.GONE);
        }
        // The slide_up animation replays each time a card is configured.
        setFadeOutAnimationOnCardView();
    }

    /**
     * Sends the selected stop names, 1-based row indices and readable walking times for the
     * current pair.
     */
    private void logViewTripsWenengageEvent() {
        Map<String, Object> eventAttributes = new HashMap<>();
        eventAttributes.put("pu_stop_selected",pickupStop.getName());
        eventAttributes.put("pu_index", pickupSelectedPosition+1);
        eventAttributes.put("pu_distance", DateUtils.getReadableRemainingTime((long) pickupStop.getWalkingTime()));
        eventAttributes.put("drop_selected", destinationStop.getName());
        eventAttributes.put("drop_index", dropSelectedPosition+1);
        eventAttributes.put("drop_distance", DateUtils.getReadableRemainingTime((long) destinationStop.getWalkingTime()));

        MyWebengage.logEvent("Select Stops Page: View Timings", eventAttributes);
    }

    /**
     * The fetch runs on a new thread and its result is delivered on the main thread. Errors are
     * already turned into null by getListOfStops, so updateStops also runs on failure.
     */
    private void loadStopsData() {
        subscribe(getListOfStops(cabTripId).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(stops -> {
                    updateStops(stops);
                }, throwable -> {
                    throwable.printStackTrace();
                }));


    }

    /**
     * Replaces the activity's stop list with the slice from the pickup to the drop, inclusive.
     * With stops A, B, C, D, E, pickup B (index 1) and drop D (index 3), it keeps B, C, D. If
     * either stop is missing, or the drop comes before the pickup, the list stays empty. A null
     * list gives just the two endpoints.
     */
    private void updateStops(List<Stop> stops) {
        ItinerariesStopSelectionActivity activity = (ItinerariesStopSelectionActivity) getActivity();
        activity.mStops = new ArrayList<>();
        if (stops != null) {
            // indexOf relies on Stop.equals matching a Stop built from the StopDistance.
            int start = stops.indexOf(new Stop(pickupStop));
            int end = stops.indexOf(new Stop(destinationStop));
            if (start != -1 && end != -1) {
                for (int i = start; i < end + 1; i++) {
                    activity.mStops.add(stops.get(i));
                }
            }
        } else {
            activity.mStops.add(new Stop(pickupStop));
            activity.mStops.add(new Stop(destinationStop));
        }
        activity.drawBusRoute();
        activity.updateStopMarker(true, pickupStop.getName(), pickupStop.getLatLng(), pickupStop.getCode());
        activity.updateStopMarker(false, destinationStop.getName(), destinationStop.getLatLng(), destinationStop.getCode());
    }

    private Observable<List<Stop>> getListOfStops(String cabTripId) {
        // Any API error becomes a single null emission, which updateStops treats as "draw pickup
        // and drop only".
        return mApi.getCabTrips().getStopPoints(cabTripId).onErrorResumeNext(throwable -> Observable.just(null));
    }

    private void setFadeOutAnimationOnCardView() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        tripDetailCardView.startAnimation(animation);
    }

    private void setFadeInAnimationOnCardView() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        tripDetailCardView.startAnimation(animation);
    }

    /**
     * Lets the host activity read whether the stop list container is showing.
     */
    public int getStopListViewVisibility() {
        return listViewContainer.getVisibility();
    }

    /**
     * Toggles the stop list between VISIBLE and GONE; GONE also removes it from layout and from
     * getBaseHeight.
     */
    public void flipListViewContainerVisibility() {
        if (listViewContainer.getVisibility() == View.VISIBLE) {
            listViewContainer.setVisibility(View.GONE);
        } else {
            listViewContainer.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Sums the trip card height and, when visible, the stop list height. View heights are 0 until
     * layout has run, so a call before then returns 0.
     */
    public int getBaseHeight() {
        int height = 0;
        if (tripDetailCardView != null) {
            height += tripDetailCardView.getHeight();
        }
        if (chooseHeader != null) {
            // header height is not counted
            chooseHeader.getHeight();
        }
        if(listViewContainer != null && listViewContainer.getVisibility() == View.VISIBLE)
            height += listViewContainer.getHeight();
        return height;
    }

    /**
     * Image URL of the selected pickup, or null if none is selected.
     */
    public String getPickupUrl() {
        if (pickupStop != null) {
            return pickupStop.getImageUrl();
        }
        return null;
    }

    /**
     * Image URL of the selected drop, or null if none is selected.
     */
    public String getDestinationUrl() {

        if (destinationStop != null) {
            return destinationStop.getImageUrl();
        }
        return null;
    }


}
