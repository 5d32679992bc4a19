/*
 * Shows the routes for the user's preferred city in two view pager tabs: operational routes, and
 * non-operational ones listed for voting. onCreate sets up the header, tabs and search field,
 * starts loadRoutesList, and may open the new-route screen or acknowledge a notification from the
 * launch intent. loadRoutesList fetches routes on an IO thread, and on the main thread sorts them
 * into activeRouteList and voteToUnLockRouteList before initliazeViewPager rebuilds the adapter
 * and gives each list to its fragment. The search text in query is shared state: typing filters
 * both fragments once routes are loaded, and each pager rebuild reapplies it. Picking another city
 * in the header popup stores it, clears the search and reloads.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.PopupMenuAdapter;
import com.calnovo.customer.adapters.RoutesPagerAdapter;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.fragments.ItinerariesFragment;
import com.calnovo.customer.models.CountryCities;
import com.calnovo.customer.models.NotificationDelivery;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.MenuUtility;
import com.calnovo.entity.RouteNew;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@ContentView(R.layout.activity_routes)
public class RoutesActivity extends BaseCustomerActivity {

    @InjectView(R.id.header)
    private HeaderWidget headerWidget;
    @InjectView(R.id.view_pager_subscription)
    private ViewPager viewPager;
    @InjectView(R.id.tab_layout_routes)
    private TabLayout tabLayout;
    @InjectView(R.id.progress_relative_layout)
    private RelativeLayout progressBarContainer;
    @InjectView(R.id.progress_bar)
    private ProgressBar progressBar;
    @InjectView(R.id.search_address)
    private EditText mSearchField;
    @InjectView(R.id.clear_search)
    private ImageView clearSearch;

    @Inject
    private Api mApi = null;

    @Inject
    private PopupMenuAdapter popupMenuAdapter = null;
    /**
     * Built on the first city button click and reused after that; set back to null when no city
     * list can be found, so the next click tries again.
     */
    private ListPopupWindow popupWindow;
    /**
     * Launch extra; when true, onCreate may open the new-route screen, limited by the stored
     * display count.
     */
    @InjectExtra(optional = true, value = "show_request_route")
    private boolean mShowRequestRoute = false;
    /**
     * Launch extra that selects the second tab; initliazeViewPager uses it once and resets it, so
     * later rebuilds such as after a city change open on the first tab.
     */
    @InjectExtra(optional = true, value = "show_unlock_route")
    private boolean mShowUnlockRoute = false;

    @Inject
    private PreferencesStorage mPreferencesStorage;
    @Inject
    private AnalyticsProvider analyticsProvider;

    private RoutesPagerAdapter routesPagerAdapter;
    private static String TAG = "RoutesActivity";


    /**
     * Lowercased, trimmed search text; empty means no filter is applied on rebuild.
     */
    private String query = "";
    /**
     * Both lists are cleared and refilled from each response, and the same list objects are handed
     * to the fragments.
     */
    private ArrayList<RouteNew> voteToUnLockRouteList=new ArrayList<>();
    private ArrayList<RouteNew> activeRouteList=new ArrayList<>();

    /**
     * Whole latest response, including non-displayable and section entries; the search watcher
     * treats a non-empty list as routes being loaded.
     */
    private ArrayList<RouteNew> allRouteList=new ArrayList<>();

    @Inject
    private LoginPreferences mLoginPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (analyticsProvider != null){
            analyticsProvider.startLogOpenScreen("Routes list");
            analyticsProvider.logOpenScreenEvent("Routes list");
        }
        analyticsProvider.logEventWithCustomerId(Analytics.Event.ROUTE_LIST_SCREEN_DISPLAY);


        headerWidget.initialize(this, "single_mode_select_city",false, MenuUtility.MenuItem.ROUTES);
        // The city button in the header opens the city popup built by onSelectCityButtonClick.
        headerWidget.setSelectCityCallback(view->onSelectCityButtonClick(view));

        // Tints the indeterminate spinner green.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor
                (this, R.color.green), PorterDuff.Mode.MULTIPLY);

        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.gray_80), ContextCompat.getColor(this, R.color.white));
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_16));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Results come through the main thread scheduler, so onNext runs after this method has
        // finished and the listeners below are already set.
        loadRoutesList();
        int count = 0;
        // the request route screen is opened at most three times
        if (mShowRequestRoute) {
            count = mPreferencesStorage.getRequestRouteDisplayCount();
            // Stored counts 0, 1 and 2 open the screen and increment the count; e.g. a stored 2
            // gives 3 - 2 = 1 > 0, so 3 is stored and the screen opens, and the next launch reads
            // 3 and skips it.
            if (3 - count > 0) {
                mPreferencesStorage.setRequestRouteDisplayCount(count + 1);
                Intents.openNewRouteActivity(this, false);
            }
        }

        mSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lowercasing and trimming make "  Bus " and "bus" the same query.
                query = s.toString().toLowerCase().trim();
                // Typing before the first load arrives, or after a load with no routes, only
                // updates query. The next pager rebuild reapplies it.
                if(allRouteList!=null&&!(allRouteList.size()==0)) {
                    filterBothFragment(false);
                }


            }
        });
        // Clearing the editable fires afterTextChanged with empty text, so both fragments get an
        // empty query when routes are loaded.
        clearSearch.setOnClickListener(view -> {
            query = "";
            mSearchField.getEditableText().clear();
        });

        // initliazeViewPager also selects this tab once the adapter exists.
        if (mShowUnlockRoute){
            viewPager.setCurrentItem(1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A trail_id extra means the screen was opened from a notification, which is reported
            // back as clicked.
            if (intent.hasExtra("trail_id")) {
                acknowledgeNotification(intent.getStringExtra("trail_id"));
            }
        }

    }
    /**
     * Fetches routes for the city stored in mLoginPreferences; the progress overlay is shown at
     * subscription and hidden on completion or error.
     */
    private void loadRoutesList(){

        subscribe(mApi.getRouteGroupApi().getAllRoutes(mLoginPreferences.getPreferredCity(),true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(() -> showProgressDialog())
                        .subscribe(new NetworkSubscriber<List<RouteNew>>(this) {

                            @Override
                            public void onCompleted() {
                                hideProgressDialog();
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                hideProgressDialog();
                                Log.e(TAG, e.getMessage(), e);
                            }

                            @Override
                            public void onNext(List<RouteNew> routeNewList) {
                                // A response replaces allRouteList, and the two tab lists are
                                // cleared first so routes from an earlier load or city are not
                                // kept.
                                if (routeNewList != null) {
                                    allRouteList=(ArrayList<RouteNew>) routeNewList;
                                    voteToUnLockRouteList.clear();
                                    activeRouteList.clear();
                                    setprateActiveAndVoteToUnlockRoute(routeNewList);
                                    Log.d(TAG, "all route size:  " + routeNewList.size());


                                }

                                else {
                                    // With no routes, all lists are emptied and the pager is still
                                    // rebuilt, so the tabs show nothing instead of the previous
                                    // city's routes.
                                    allRouteList.clear();
                                    voteToUnLockRouteList.clear();
                                    activeRouteList.clear();
                                    initliazeViewPager();
                                    Log.d(TAG, "routes are null for current city ");
                                }
                            }
                        })
        );
    }

    /**
     * Keeps only displayable, non-section entries: non-operational ones go to the vote list, the
     * rest to the active list. E.g. [A operational, B non-operational, C section, D not
     * displayable] gives active [A] and vote [B]. It then rebuilds the pager.
     */
    private void setprateActiveAndVoteToUnlockRoute(List<RouteNew> routeNewList){

            for (int i = 0; i < routeNewList.size(); i++) {
                RouteNew routeNew = routeNewList.get(i);

                if (routeNew.isDisplayable()) {
                    if (routeNew.isNonOperational() && !routeNew.isSection()) {
                        voteToUnLockRouteList.add(routeNew);
                    }
                    else if(!routeNew.isNonOperational() && !routeNew.isSection()){
                        activeRouteList.add(routeNew);
                    }
                }

            }

        initliazeViewPager();


    }



    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Tab 0 logs the routes event; any other position logs the vote event.
     */
    private void logRoutesOpenWebengageevent(int position) {
        if (position == 0) {
            MyWebengage.logEvent("Routes: Open");
        } else {
            MyWebengage.logEvent("Vote To Unlock: Open");
        }
    }

    /**
     * The "dialog" is the overlay container in the layout, not a dialog window.
     */
    private void hideProgressDialog() {
        progressBarContainer.setVisibility(View.GONE);
    }

    private void showProgressDialog() {
        progressBarContainer.setVisibility(View.VISIBLE);
    }

    /**
     * instantiateItem reaches the fragment at each position, so both tabs are filtered, not only
     * the visible one.
     */
    private void filterBothFragment(boolean queryAvailabled) {
        ItinerariesFragment fragmentWithoutVote = (ItinerariesFragment) viewPager.getAdapter().instantiateItem(viewPager, 0);
        fragmentWithoutVote.filterRouteList(query, queryAvailabled);
        ItinerariesFragment itineraryFragmentWithVote = (ItinerariesFragment)
                viewPager.getAdapter().instantiateItem(viewPager, 1);
        itineraryFragmentWithVote.filterRouteList(query, queryAvailabled);
    }


    @Override
    public void onBackPressed() {
        // The header gets the first chance to consume back; otherwise the current tab's fragment
        // is told before default back handling.
        if (!headerWidget.onBackPressed()) {
            if (viewPager != null) {
                PagerAdapter pagerAdapter = viewPager.getAdapter();
                if (pagerAdapter != null) {
                    ItinerariesFragment fragment = (ItinerariesFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                    fragment.onBackPressed();
                }
                super.onBackPressed();
            }
        }
    }

    /**
     * The first click builds the popup from the app's cached city list, or copies the stored list
     * into that cache; with neither, no popup is shown. Later clicks only refresh the adapter and
     * show it again.
     */
    private void onSelectCityButtonClick(@NonNull View anchor) {
        if (popupWindow == null) {
            popupWindow = new ListPopupWindow(this);
            popupWindow.setAnchorView(anchor);
            popupWindow.setAdapter(popupMenuAdapter);

            List<CountryCities> countryCities;
            if (mApp.getCountryCityList() == null) {
                countryCities = mPreferencesStorage.getCountryCities();
                if (countryCities != null && countryCities.size() > 0) {
                    mApp.setCountriesCityList(countryCities);
                } else {
                    popupWindow = null;
                    return;
                }
            }

            // Only cities under the "India" key are offered.
            List<String> cities = mApp.getCities("India");
            popupMenuAdapter.swapData(cities);
            popupWindow.setWidth(getResources().getDimensionPixelOffset(R.dimen.popup_menu_width));
            popupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);

            popupWindow.setOnItemClickListener((parent, view, position, id) -> {
                if (cities != null) {
                    String city = cities.get(position);
                    String preferredCity = "";
                    if (mLoginPreferences != null) {
                        preferredCity = mLoginPreferences.getPreferredCity();
                    }
                    // The city changes only when a preferred city is already set and differs;
                    // choosing the current city just closes the popup.
                    boolean shouldCityChange = !preferredCity.isEmpty() && !preferredCity.equals(city);
                    if (shouldCityChange) {
                        mLoginPreferences.setPreferredCity(city);
                        mPreferencesStorage.setPreferredCity(city);
                        // Clearing the search empties query before the reload, so the rebuilt tabs
                        // are unfiltered.
                        mSearchField.getEditableText().clear();
                        loadRoutesList();
                    }
                    popupWindow.dismiss();
                }
            });
        } else {
            popupMenuAdapter.notifyDataSetChanged();
        }
        popupWindow.show();
    }

    /**
     * Creates a new two-page adapter on every load; page 0 holds active routes and page 1 the vote
     * list.
     */
    private void initliazeViewPager(){
        routesPagerAdapter = new RoutesPagerAdapter(getSupportFragmentManager(), 2);
        // Removes page listeners from earlier rebuilds so each tab change is logged once, not once
        // per rebuild.
        viewPager.clearOnPageChangeListeners();
        viewPager.setAdapter(routesPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(mShowUnlockRoute ? 1 : 0);
        mShowUnlockRoute = false;
        ((ItinerariesFragment) viewPager.getAdapter().instantiateItem(viewPager, 0)).setRouteList(activeRouteList);
        ((ItinerariesFragment) viewPager.getAdapter().instantiateItem(viewPager, 1)).setRouteList(voteToUnLockRouteList);
        // Reapplies a search typed before the routes arrived or kept across a reload.
        if (!query.isEmpty()) {
            filterBothFragment(false);
        }


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                logRoutesOpenWebengageevent(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start, so returning to the screen is tracked again.
        MyWebengage.trackScreen("Routes");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        headerWidget.onDestroy();
        // Closes the screen timing started in onCreate.
        analyticsProvider.endLogOpenScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }


    /**
     * Reports the notification as clicked; the result and any error are only logged and never
     * shown to the user.
     */
    private void acknowledgeNotification(String trailId) {
        Log.d(TAG + "acknowledgeNotification", "trailId " + trailId);

        mApi.getCustomerApi().acknowledgePushNotification(new NotificationDelivery(trailId, "clicked"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NotificationDelivery.Response>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("acknowledgeNotification", " " + e);
                    }

                    @Override
                    public void onNext(NotificationDelivery.Response response) {
                        Log.d("acknowledgeNotification", " response " + response);
                    }
                });
    }
}
