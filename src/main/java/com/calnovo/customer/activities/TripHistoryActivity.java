/*
 * Shows the customer's trips in a two-tab pager, with upcoming trips at position 0 and past trips
 * at position 1. On each resume it first reads cached orders from the local database and builds
 * the pager adapter from them. Only then does it fetch page 1 from the network and push the result
 * into the existing list fragments; later pages come from subsequentApiCall, which uses pageNumber
 * as advanced by setUpPageCounter. Every batch is merged into mAllOrders by order id and split
 * afresh into upcomingOrders and pastOrders. A broadcast receiver, active between onResume and
 * onPause, reloads orders from the database when trip-status broadcasts arrive.
 */
package com.calnovo.customer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.TripHistroyPagerAdapter;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api.cached.CachingOrderManager;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.internal.models.Message;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.fragments.OrdersListFragment;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.MenuUtility;
import com.calnovo.customer.widgets.CalnoVoProgressBar;
import com.calnovo.entity.Order;
import com.calnovo.widget.ToastFactory;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@ContentView (value = R.layout.activity_trip_history)
public class TripHistoryActivity extends BaseCustomerActivity {
    private static final String TAG = TripHistoryActivity.class.getSimpleName();
    public static final String TAB_NAME = "tab_name";
    public static final String IS_UPCOMING = "is_upcoming";
    public static final String ORDER_LIST = "order_list";

    @InjectView (R.id.view_pager_trip_histroy)
    private ViewPager viewPager;
    @InjectView (R.id.tab_layout)
    private TabLayout tabLayout;
    @InjectView (R.id.header)
    private HeaderWidget mHeaderWidget;

    // Created in onCreate with a page count of 2, but attached to viewPager only by the database
    // pass in handlePaginatedOnNext; refreshBothFragment reads the adapter back from viewPager, so
    // it needs that pass to have run first.
    private TripHistroyPagerAdapter tripHistroyPagerAdapter;
    @Inject
    private DatabaseHelper mDatabaseHelper = null;
    @Inject
    private AnalyticsProvider mAnalyticsProvider = null;
    @Inject
    private PreferencesStorage mPreferencesStorage = null;
    @Inject
    private LoginPreferences mLoginPreferences = null;
    @Inject
    private CachingOrderManager mCachedOrderManager = null;
    @Inject
    private PreferencesStorage preferencesStorage;
    @Inject
    private Api api;
    private CalnoVoProgressBar mProgressBar;
    // One instance, registered in onResume and unregistered in onPause.
    private Receiver mReceiver = new Receiver();
    // Set to true once a loaded batch holds any past order, and never set back to false in this
    // class.
    private boolean allUpcomingOrderLoad;
    // Both lists are replaced on every batch, so they hold the split of the latest batch only, not
    // of all pages loaded so far.
    private List<Order> upcomingOrders;
    private List<Order> pastOrders;
    // Starts empty so that a database read that emits nothing still hands a non-null list to
    // handlePaginatedOnNext, which then builds the adapter with empty tabs.
    private List<Order> ordersFromDb = new ArrayList<>();
    // Null until the first batch arrives; that first list is kept by reference, and later batches
    // are merged into it.
    private List<Order> mAllOrders;
    // Starts true and is rewritten only after each network page; database and broadcast loads
    // leave it unchanged.
    private boolean isNetworkCallRequired = true;
    // firstApiCall always asks for page 1 and subsequentApiCall asks for pageNumber, so
    // setUpPageCounter must run before each subsequentApiCall, or the same page is requested
    // again.
    private int pageNumber = 1;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        if ( mAnalyticsProvider != null ) {
            mAnalyticsProvider.startLogOpenScreen( "Trip history" );
            mAnalyticsProvider.logOpenScreenEvent( "Trip History" );
        }
        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MYRIDES_PAGE_OPEN);

        mHeaderWidget.initialize( this, "single_mode", false, MenuUtility.MenuItem.BOOKING_HISTORY );
        mProgressBar = (CalnoVoProgressBar) findViewById( R.id.pb_activity );
        tabLayout.setTabTextColors( ContextCompat.getColor( this, R.color.gray_80 ), ContextCompat.getColor( this, R.color.white ) );
        tabLayout.setBackgroundColor( ContextCompat.getColor( this, R.color.gray_16 ) );
        tabLayout.setTabGravity( TabLayout.GRAVITY_FILL );
        tripHistroyPagerAdapter = new TripHistroyPagerAdapter( getSupportFragmentManager(), 2 );
    }


    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver( mReceiver );
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction( "com.calnovo.customer.ACCEPTED" );
        filter.addAction( "com.calnovo.customer.END_JOURNEY" );
        filter.addAction( "com.calnovo.customer.START_JOURNEY" );
        filter.addAction( "com.calnovo.customer.ELAPSE" );
        filter.addAction( "com.calnovo.customer.NOSERVICE" );
        filter.addAction( "com.calnovo.customer.NOT_BOARDED" );

        registerReceiver( mReceiver, filter );

        // Runs on every resume, so returning to this screen rebuilds the adapter from the database
        // and fetches page 1 again.
        getAllOrdersFromDataBase();
    }


    public void getAllOrdersFromDataBase() {
        subscribe( mCachedOrderManager.getOrdersFromDb()
                .subscribeOn( Schedulers.io() )
                .observeOn( AndroidSchedulers.mainThread() )
                .doOnSubscribe( () -> showProgressDialog() )
                .subscribe( new Subscriber<List<Order>>() {
                    @Override
                    public void onCompleted() {
                        hideProgressDialog();
                        // Called from onCompleted rather than onNext, so the adapter is built even
                        // when the database emits nothing; refresh=false selects the
                        // adapter-building branch. The network fetch starts only after this step.
                        handlePaginatedOnNext( ordersFromDb, false, false );
                        firstApiCall();
                    }

                    @Override
                    public void onError( Throwable throwable ) {
                        // On a database error the adapter is not attached and no network fetch
                        // starts.
                        handlePaginatedError( throwable );
                    }

                    @Override
                    public void onNext( List<Order> orders ) {
                        // Only the last emitted list is kept.
                        ordersFromDb = orders;
                    }
                } ) );
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyWebengage.trackScreen( "My Rides");
    }

    private void showProgressDialog() {
        if ( mProgressBar != null ) {
            mProgressBar.setVisibility( View.VISIBLE );
        }

    }

    private void firstApiCall() {
        subscribe( mCachedOrderManager.getOrdersFromNetwork( 1 )
                .subscribeOn( Schedulers.io() )
                .observeOn( AndroidSchedulers.mainThread() )
                .doOnSubscribe( () -> {
                    showProgressDialog();
                    Log.v( TAG, "Fetching first page of orders" );
                } )
                .subscribe( new Subscriber<List<Order>>() {
                    @Override
                    public void onCompleted() {
                        hideProgressDialog();
                    }

                    @Override
                    public void onError( Throwable throwable ) {
                        handlePaginatedError( throwable );
                    }

                    @Override
                    public void onNext( List<Order> orders ) {
                        // Recent trips are stored from the first network page only.
                        storeRecentTrips( orders );
                        // refresh=true updates the fragments in place, and firstApiCall=true
                        // allows the switch to the past tab.
                        handlePaginatedOnNext( orders, true, true );
                        checkNextNetworkCallRequired( orders );
                    }
                } ) );
    }

    public void subsequentApiCall() {
        // No progress bar is shown for later pages.
        subscribe( mCachedOrderManager.getOrdersFromNetwork( pageNumber )
                .subscribeOn( Schedulers.io() )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe( new Subscriber<List<Order>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError( Throwable throwable ) {
                        handlePaginatedError( throwable );
                    }

                    @Override
                    public void onNext( List<Order> orders ) {
                        // firstApiCall=false is passed on to the fragments and prevents the tab
                        // switch.
                        handlePaginatedOnNext( orders, true, false );
                        checkNextNetworkCallRequired( orders );
                    }
                } ) );
    }

    // A page with fewer than 10 orders is taken as the last one
    private void checkNextNetworkCallRequired( List<Order> orders ) {
        // A full page of 10 keeps paging on and a page of 9 stops it; if the last page holds
        // exactly 10, one more request is needed, which returns fewer orders.
        if ( orders.size() < 10 ) {
            isNetworkCallRequired = false;
        } else {
            isNetworkCallRequired = true;
        }
    }

    // Reflects only the latest network page.
    public boolean isNextNetworkCallRequired() {
        return isNetworkCallRequired;
    }

    // Null batches are ignored. With refresh=false the adapter is built and attached; with
    // refresh=true the existing fragments receive the new split.
    private void handlePaginatedOnNext( List<Order> orders, boolean refresh, boolean firstApiCall ) {
        if ( orders != null ) {
            Log.d( TAG, "No. of orders received: " + orders.size() );
            // The batch is merged into mAllOrders first, but the split that follows uses only this
            // batch.
            updateAndAddOrders( orders );
            seprateUpcomingAndPastOrder( orders );

            if ( refresh ) {
                refreshBothFragment( firstApiCall );
                // Example: a first page with 0 upcoming and 3 past orders selects position 1, the
                // past tab. Later pages never move the tab.
                if ( upcomingOrders.size() == 0 && pastOrders.size() != 0 && firstApiCall ) {
                    viewPager.setCurrentItem( 1 );
                }
            } else {
                setAllUpcomingOrderLoadedStatus();
                tripHistroyPagerAdapter.init( upcomingOrders, pastOrders );
                // Runs only when the adapter is built, so once per database pass, and reports
                // upcoming orders only.
                logMyridesWebengageEvent( upcomingOrders );
                viewPager.setAdapter( tripHistroyPagerAdapter );
                tabLayout.setupWithViewPager( viewPager );
                if ( upcomingOrders.size() == 0 && pastOrders.size() != 0 ) {
                    viewPager.setCurrentItem( 1 );
                }
            }
        }
    }

    // Builds two shapes of the same data: a list of maps, one per upcoming order, and one
    // comma-joined string per field. In the joined strings, commas in stop names become spaces so
    // the values stay aligned; the maps keep the names unchanged. Example: two orders give index
    // "1,2".
    private void logMyridesWebengageEvent(List<Order> upcomingOrders) {
        List<String> index = new ArrayList<>();
        List<String> orderStatus = new ArrayList<>();
        List<String> orderId = new ArrayList<>();
        List<String> pickUpStop = new ArrayList<>();
        List<String> dropStop = new ArrayList<>();
        List<String> fare = new ArrayList<>();
        Map<String,Object> properties = new HashMap<>();
        List<Map<String,Object>> upcomingOrdersMapList = new ArrayList<>();
        for(int i =0; i<upcomingOrders.size(); i++) {
            Order order = upcomingOrders.get( i );
            Map<String,Object> upcomingOrdersMap = new HashMap<>();
            upcomingOrdersMap.put( "index", i + 1 );
            index.add( String.valueOf( i + 1 ) );
            upcomingOrdersMap.put( "order_status", order.getOrderStatus().getStatus() );
            orderStatus.add( order.getOrderStatus().getStatus() );
            upcomingOrdersMap.put( "order_id", String.valueOf( order.getOrderId() ) );
            orderId.add( String.valueOf( order.getOrderId() ) );
            upcomingOrdersMap.put( "pick_up_stop", order.getPickupStop().getName() );
            pickUpStop.add( order.getPickupStop().getName().replaceAll( ",", " " ) );
            upcomingOrdersMap.put( "drop_stop", order.getDestinationStop().getName() );
            dropStop.add( order.getDestinationStop().getName().replaceAll( ",", " " ) );
            upcomingOrdersMap.put( "fare", order.getFinalPrice() );
            fare.add( String.valueOf( order.getFinalPrice() ) );
            upcomingOrdersMapList.add( upcomingOrdersMap );
        }
        // With no upcoming orders, every joined property is left out, but upcoming_trips is still
        // sent as an empty list.
        if ( !index.isEmpty() ) {
            properties.put( "index", TextUtils.join( ",", index ) );
        }
        if ( !orderStatus.isEmpty() ) {
            properties.put( "order_status", TextUtils.join( ",", orderStatus ) );
        }
        if ( !orderId.isEmpty() ) {
            properties.put( "order_id", TextUtils.join( ",", orderId ) );
        }
        if ( !pickUpStop.isEmpty() ) {
            properties.put( "pick_up_stop", TextUtils.join( ",", pickUpStop ) );
        }
        if ( !dropStop.isEmpty() ) {
            properties.put( "drop_stop", TextUtils.join( ",", dropStop ) );
        }
        if ( !fare.isEmpty() ) {
            properties.put( "fare", TextUtils.join( ",", fare ) );
        }
        properties.put( "upcoming_trips",upcomingOrdersMapList );
        MyWebengage.logEvent( "My Rides: Open",properties );
    }

    private void setAllUpcomingOrderLoadedStatus() {
        if ( pastOrders.size() != 0 ) {
            allUpcomingOrderLoad = true;
        }
    }

    private void refreshBothFragment( boolean firstApiCall ) {
        // Asks the adapter for the fragment at position 0 (upcoming) or 1 (past). A tab whose part
        // of the batch is empty is not refreshed and keeps its earlier items.
        if ( upcomingOrders.size() != 0 ) {
            ( (OrdersListFragment) viewPager.getAdapter().instantiateItem( viewPager, 0 ) ).refreshListViewItem( upcomingOrders, firstApiCall );
        }
        if ( pastOrders.size() != 0 ) {
            ( (OrdersListFragment) viewPager.getAdapter().instantiateItem( viewPager, 1 ) ).refreshListViewItem( pastOrders, firstApiCall );
        }

        // Once the flag is true it stays true.
        if ( !isAllUpcomingOrderLoad() ) {
            setAllUpcomingOrderLoadedStatus();
        }
    }


    // Fresh lists on each call discard the previous split.
    private void seprateUpcomingAndPastOrder( List<Order> orders ) {
        upcomingOrders = new ArrayList<>();
        pastOrders = new ArrayList<>();
        for ( int i = 0; i < orders.size(); i++ ) {
            Order order = orders.get( i );
            if ( order.isUpcoming() ) {
                upcomingOrders.add( order );
            } else {
                pastOrders.add( order );
            }
        }
    }


    public boolean isAllUpcomingOrderLoad() {
        return allUpcomingOrderLoad;
    }

    private void handlePaginatedError( Throwable throwable ) {
        hideProgressDialog();
        throwable.printStackTrace();
        Fabric.getLogger().e( TAG, throwable.getMessage() );
    }

    // An order whose id is already present only has its status copied onto the existing entry; its
    // other fields stay as they were. Orders with new ids are appended. Example: existing [1,2]
    // plus incoming [2,3] updates the status of 2 and gives [1,2,3].
    private void updateAndAddOrders( List<Order> orders ) {
        if(mAllOrders == null) {
            mAllOrders = orders;
        } else {
            for(Order localPurchase : orders) {
                boolean found = false;

                for(int i = 0; i < mAllOrders.size(); i++ ) {
                    Order po = mAllOrders.get( i );
                    if(localPurchase.getOrderId() == po.getOrderId()) {
                        mAllOrders.get( i ).setOrderStatus( localPurchase.getOrderStatus() );
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    mAllOrders.add( localPurchase );
                }
            }
        }
    }

    // Stores the stops of up to the two most recent trips
    private void storeRecentTrips( List<Order> orders ) {
        if(orders == null || orders.size() == 0) {
            return;
        }
        // index counts the stored slots (0 and 1), and j scans the list. Null entries are skipped
        // without using a slot. Example: [null, A, B, C] stores A in slot 0 and B in slot 1.
        int index = 0, j = 0;

        while( j < orders.size() && index < 2 ) {
            Order order = orders.get( j );

            if ( order != null  ) {
                // Saved under the customer's preferred city.
                mPreferencesStorage.setRecentTripIds( order.getPickupStop().getId(), order.getDestinationStop().getId(), index, mLoginPreferences.getPreferredCity() );
                index++;
            }
            j++;
        }
    }

    public void sendInvoice(long id) {
        subscribe( api.getCustomerApi().sendInvoice( id )
                .subscribeOn( Schedulers.io() )
                .observeOn( AndroidSchedulers.mainThread() )
                .doOnSubscribe( () -> showProgressDialog() )
                .subscribe( new Subscriber<Message>() {
                    @Override
                    public void onCompleted() {
                        hideProgressDialog();
                    }

                    @Override
                    public void onError( Throwable throwable ) {
                        hideProgressDialog();
                        Log.e( TAG, "Failed to send invoice", throwable );
                    }

                    @Override
                    public void onNext( Message message ) {
                        // The success toast appears only when the server message exactly equals
                        // the success string; any other message is dropped without notice.
                        if(message.getMessage().equals( getString( R.string.invoice_success_string ))) {
                            ToastFactory.showSuccessToast( TripHistoryActivity.this, R.string.display_invoice_success_string );
                        }
                    }
                } ) );
    }

    private void hideProgressDialog() {
        if ( mProgressBar != null ) {
            mProgressBar.setVisibility( View.GONE );
        }
    }

    // Only advances the counter; the fetch itself happens only when subsequentApiCall is called.
    public void setUpPageCounter() {
        pageNumber++;
        Log.d( TAG, "page counter: " + pageNumber );
    }

    // Any registered action reloads all orders from the database and refreshes the fragments as if
    // it were the first page, so the tab may switch to past.
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {

            subscribe( mDatabaseHelper.queryOrders()
                    .subscribeOn( Schedulers.io() )
                    .observeOn( AndroidSchedulers.mainThread() )
                    .subscribe( orders -> {
                        Log.d( TAG, "not obs: " + orders.size() );
                        handlePaginatedOnNext( orders, true, true );

                    }, error -> {
                        Log.e( TAG, "Failed to query orders", error );
                    } ) );

            // Tracking opens right away, without waiting for the database query above.
            if ( intent.getAction().equals( "com.calnovo.customer.ACCEPTED" ) ) {

                Order order = intent.getParcelableExtra( "order" );
                if ( order != null ) {
                    Intents.openTrackingTripActivity( TripHistoryActivity.this, order );
                }

            }

        }
    }

    @Override
    public void onBackPressed() {
        // The header gets the first chance to handle Back; the activity closes only if the header
        // does not.
        if ( !mHeaderWidget.onBackPressed() ) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHeaderWidget.onDestroy();
        mAnalyticsProvider.endLogOpenScreen();
    }
}
