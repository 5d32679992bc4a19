/*
 * Lists the city's routes in a RecyclerView with a text filter, a no-routes state and a footer for
 * requesting a new route. routes keeps the full list from setRouteList, while routesAll is the
 * list the adapter shows; filterRouteList rebuilds routesAll from routes, and setErrorText then
 * picks the empty or the normal state. Tapping a row logs analytics and opens stop selection for
 * that route, in vote-to-unlock or normal mode as set by the is_vote_to_unlock argument. When
 * setRouteList and filterRouteList update the list they call the adapter created in
 * onActivityCreated, so they must come after it.
 */
package com.calnovo.customer.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.BaseCustomerActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.RecyclerItemClickListener;
import com.calnovo.customer.activities.RoutesActivity;
import com.calnovo.customer.adapters.ItinerariesAdapter;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.constants.CityConfig;
import com.calnovo.entity.RouteNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ItinerariesFragment extends RoboFragment {
    private static final String TAG = ItinerariesFragment.class.getSimpleName();

    public static ItinerariesFragment newInstance() {
        return new ItinerariesFragment();
    }

    @InjectView(R.id.itinerary_expandable_list)
    private RecyclerView itineraryExpandableList;
    @InjectView(R.id.itinerary_error)
    private TextView itineraryError;
    @InjectView(R.id.btn_no_routes_found)
    private Button suggestNewRouteButton;
    @InjectView(R.id.footer)
    private ViewGroup footer;

    @Inject
    private AnalyticsProvider mAnalyticsProvider;
    @Inject
    private LoginPreferences loginPreferences = null;

    private ItinerariesAdapter itinerariesAdapter;
    private RecyclerViewExpandableItemManager expandableItemManager;
    private List<RouteNew> routes;
    /**
     * The list given to the adapter; it is cleared and refilled in place so the adapter keeps the
     * same reference.
     */
    private List<RouteNew> routesAll;
    private int lastExpandadedGroupPosition = -1;
    private boolean isVoteToUnLockRoutes;
    private CalnovoApp mApp;


    /**
     * Both lists exist from construction, so they are non-null before the view is created.
     */
    public ItinerariesFragment() {
        expandableItemManager = new RecyclerViewExpandableItemManager(null);
        routes = new ArrayList<>();
        routesAll = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mApp = CalnovoApp.getInstance();
        return inflater.inflate(R.layout.fragment_itineries_expandable_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // For this one city the footer gets a fixed replacement text.
        if (CityConfig.JAIPUR.is(loginPreferences.getPreferredCity())) {
            ((TextView) footer.findViewById(R.id.tv_footer_request_route)).setText("Request a new route");
        }

        Bundle b = getArguments();
        if (b != null) {
            // Without arguments the flag keeps its default of false.
            isVoteToUnLockRoutes = b.getBoolean("is_vote_to_unlock");
        }
        itinerariesAdapter = new ItinerariesAdapter();
        itinerariesAdapter.init(getActivity(), routesAll, isVoteToUnLockRoutes);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        itineraryExpandableList.setLayoutManager(mLayoutManager);
        itineraryExpandableList.setAdapter(itinerariesAdapter);
        itineraryExpandableList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Map<Analytics.Parameter, String> params = new HashMap<>();
                // Positions are logged one-based: the first row is sent as "1".
                params.put(Analytics.Parameter.POSITION, String.valueOf(position + 1));
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.ROUTE_LIST_SELECT_ROUTE, params);
                logRouteOrVoteToUnlockEvent(position);
                // position indexes routesAll, so after filtering it points into the filtered list,
                // not the full one.
                Intents.openItinerariesStopSelectionActivity(getActivity(), routesAll.get(position), isVoteToUnLockRoutes);
                hideKeyBoard();
            }
        }));

        suggestNewRouteButton.setOnClickListener(i -> {
            Intents.openNewRouteActivity(getActivity(), false);
        });
        footer.setOnClickListener(i -> {
            Intents.openNewRouteActivity(getActivity(), false);
        });
    }

    /**
     * Logs the selected route's one-based index, name and code, plus via when present, under a
     * vote-to-unlock or a routes event name depending on the mode.
     */
    private void logRouteOrVoteToUnlockEvent(int position) {
        RouteNew routeNew = routesAll.get(position);
        Map<String, Object> properties = new HashMap<>();
        properties.put("index", position +1);
        properties.put("route_name", routeNew.getName());
        properties.put("route_code", routeNew.getCode());
        if (routeNew.getVia() != null) {
            properties.put("via", routeNew.getVia());
        }
        if (isVoteToUnLockRoutes) {
            MyWebengage.logEvent("Vote To Unlock: Select Route", properties);
        } else {
            MyWebengage.logEvent("Routes: Select Route", properties);
        }
    }

    /**
     * An empty list only switches to the no-routes layout and leaves the lists and adapter as they
     * were; otherwise both lists are refilled with the input and the adapter is re-initialised
     * with routesAll.
     */
    public void setRouteList(ArrayList<RouteNew> routes1) {
        if (routes1.size() == 0) {
            setVisibilityForNoRoutesLayout();
        } else {
            this.routes.clear();
            this.routes.addAll(routes1);
            this.routesAll.clear();
            this.routesAll.addAll(routes1);

            itinerariesAdapter.init(getActivity(), this.routesAll, isVoteToUnLockRoutes);
            itinerariesAdapter.notifyDataSetChanged();
        }
    }

    private void setVisibilityForNoRoutesLayout() {
        suggestNewRouteButton.setVisibility(View.VISIBLE);
        itineraryError.setVisibility(View.VISIBLE);
        itineraryError.setText(R.string.no_routes_for_city);
        itineraryExpandableList.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);
    }

    /**
     * Resets to the normal state (list footer shown, error and button hidden), then switches to
     * the no-search-result state when the filter left routesAll empty.
     */
    private void setErrorText() {
        itineraryError.setVisibility(View.GONE);
        suggestNewRouteButton.setVisibility(View.GONE);

        footer.setVisibility(View.VISIBLE);

        if (routesAll.size() == 0) {
            itineraryError.setVisibility(View.VISIBLE);
            suggestNewRouteButton.setVisibility(View.VISIBLE);
            itineraryError.setText(R.string.no_search_result_found);
            footer.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when a route request screen is being opened. Otherwise a query shorter than
     * three characters restores the full list, and a longer one keeps only routes whose
     * searchString matches: "ab" shows every route, "abc" only matches.
     */
    public void filterRouteList(final String charSequence, boolean isOpenRouteRequestActivity) {
        if (!isOpenRouteRequestActivity) {
            routesAll.clear();
            if (charSequence.length() < 3) {
                if (routesAll != null)
                    routesAll.addAll(routes);
                setErrorText();
                itinerariesAdapter.notifyDataSetChanged();
            } else {
                routesAll.clear();
                if (routesAll != null) {
                    for (final RouteNew route : routes) {
                        if (route.searchString(charSequence)) {
                            routesAll.add(route);
                        }
                    }
                }
                setErrorText();
                itinerariesAdapter.notifyDataSetChanged();
            }
        }
    }

    private void hideKeyBoard() {
        final BaseCustomerActivity baseCustomerActivity = (getActivity() instanceof BaseCustomerActivity) ? ((BaseCustomerActivity) getActivity()) : null;
        if (baseCustomerActivity != null) {
            baseCustomerActivity.hideKeyboard();
        }
    }

    /**
     * Only a RoutesActivity host gets its keyboard hidden; the press is not consumed or passed on
     * here.
     */
    public void onBackPressed() {
        if (getActivity() instanceof RoutesActivity) {
            ((RoutesActivity) getActivity()).hideKeyboard();
        }
    }
}
