/*
 * Shows notifications fetched from the server page by page in a RecyclerView. onCreate wires up
 * the views and a scroll listener, then requests page 1 through getAllNotifications. Each response
 * is merged into allNotifications, skipping ids that are already present; the adapter is created
 * on the first response and refreshed after that. Reaching the bottom appends a null placeholder
 * row, advances pageNumber and sets loading; the response or the error removes that row again. A
 * page with fewer than 10 items stops further requests, and delete-all clears the server side and
 * then reloads page 1.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.NotificationRecyclerAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.NotificationDelivery;
import com.calnovo.customer.models.NotificationNew;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.MenuUtility;

import de.greenrobot.event.EventBus;

import java.util.List;

import roboguice.RoboGuice;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NotificationsActivityNew extends BaseCustomerActivity {

    NotificationRecyclerAdapter adapter;
    int visibleItemCount, totalItemCount, firstVisibleItem;
    LinearLayoutManager mLayoutManager;
    /**
     * The same list instance that the adapter displays; null until the first page arrives. A null
     * element is the loading placeholder at the end of the list.
     */
    List<NotificationNew>         allNotifications;

    private ViewGroup             mTransparentOverlay;
    private ProgressBar           mProgressBar;
    @Inject
    private PreferencesStorage    preferencesStorage;

    @Inject
    private AnalyticsProvider     analyticsProvider;

    @Inject
    public AnalyticsProvider mAnalyticsProvider;

    @Inject
    private Api                   api;
    @Inject
    private LoginPreferences      mLoginPreferences;
    /**
     * The last page requested, counted from 1. It goes up before each scroll request and back down
     * when that request fails, so a retry asks for the same page again.
     */
    private int                   pageNumber           = 1;
    /**
     * Set to false once a page comes back with fewer than 10 items; read through
     * isNextNetworkCallRequired by the scroll listener.
     */
    private boolean               isNetworkCallRequired = true;



    private RecyclerView          notificationsRv;
    private LinearLayout          deleteAllBtn;
    private RelativeLayout        noMessagesLayout;
    private HeaderWidget          mHeaderWidget;

    private int                   previousTotal        = 0; // The total number of items in the dataset after the last load
    private boolean               loading              = false; // True if we are still waiting for the last set of data to load.
    private boolean               pageFailed           = false; // True after a page request failed; only a user scroll asks again.
    private int                   visibleThreshold     = 4;
    RecyclerView.SmoothScroller smoothScroller;
    int oldSize = 0;

    private String TAG ="NotificationsActivityNew";

    public boolean isNextNetworkCallRequired() {
        return isNetworkCallRequired;
    }



    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_new);
        notificationsRv = (RecyclerView) findViewById(R.id.notifications_rv);
        mHeaderWidget = (HeaderWidget) findViewById(R.id.hw_toolbar);
        deleteAllBtn = (LinearLayout)findViewById(R.id.ll_delete_all);
        noMessagesLayout = (RelativeLayout)findViewById(R.id.layout_noMessages);
        mTransparentOverlay = (ViewGroup) findViewById(R.id.transparent_overlay);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_general);
        // Stays hidden until a response leaves the list empty.
        noMessagesLayout.setVisibility(View.GONE);
        mLayoutManager = new LinearLayoutManager(this);
        notificationsRv.setLayoutManager(mLayoutManager);
        notificationsRv.setItemAnimator(new DefaultItemAnimator());

        smoothScroller = new LinearSmoothScroller(this){
            @Override protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        notificationsRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {

                // canScrollVertically(1) is false once the bottom is reached. There, while no page
                // is loading and more pages are expected, pageNumber advances and that page is
                // requested. The loading flag limits this to one request per load.
                if (!recyclerView.canScrollVertically(1) && !loading && (dy != 0 || !pageFailed)) {
                    if(isNextNetworkCallRequired()) {
                        setUpPageCounter();
                        // The null entry becomes the loading row at the end. For example, with 10
                        // items it is inserted at index 10 and the list size becomes 11.
                        allNotifications.add(null);
                        adapter.notifyItemInserted(allNotifications.size() - 1);
                        // Setting loading before the request makes the later onScrolled calls skip
                        // this branch until the response or the error clears it.
                        loading = true;
                        getAllNotifications(pageNumber);
                    }
                }

            }



        });
        if (analyticsProvider != null) {
            analyticsProvider.startLogOpenScreen("Notifications");
            analyticsProvider.logOpenScreenEvent("Notifications");
        }
        // HeaderWidget is set up in single mode with the notifications menu item selected.
        mHeaderWidget.initialize(this, "single_mode", false, MenuUtility.MenuItem.NOTIFICATIONS);
        if(mHeaderWidget!=null)
        mHeaderWidget.setHamberger(false);
        Intent intent = getIntent();
        // The "trail_id" extra reports this notification as clicked; the result is only logged.
        if (intent != null && intent.hasExtra("trail_id")) {
            acknowledgeNotification(intent.getStringExtra("trail_id"));

        }
        deleteAllBtn.setOnClickListener(v -> deleteAllNotifications());

        // The first request uses page 1, so the full-screen overlay is shown instead of a
        // placeholder row.
        getAllNotifications(pageNumber);
        //to make drawer icon in notifications
        EventBus.getDefault().post(new MenuUtility.OnNotificationUpdateEvent(0));

    }

    @Override
    protected void onStart() {
        super.onStart();
        MyWebengage.trackScreen("Notifications");
    }



    private void getAllNotifications(int pageNumber) {
        // Uses the subscribe helper inherited from BaseCustomerActivity. The request runs on the
        // io scheduler and delivers on the main thread. doOnSubscribe shows the overlay only for
        // page 1, so later pages rely on the placeholder row instead.
        subscribe(api.getCustomerApi().getAllNotifications(String.valueOf(pageNumber), true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                    if(pageNumber == 1) {
                        showProressDialog();
                    }
                })
                .subscribe(new Subscriber<List<NotificationNew>>() {
                    @Override
                    public void onCompleted() {
                        hideProgressDialog();
                    }

                    @Override
                    public void onError(final Throwable e) {

                        hideProgressDialog();
                        // Only a paging request sets loading. Its placeholder is the last element:
                        // with size 11 it is removed from index 10, which equals the new size.
                        // pageFailed and the decremented pageNumber make a later user scroll retry
                        // the same page. A failed page-1 request is only logged.
                        if (loading) {
                            allNotifications.remove(allNotifications.size() - 1);
                            adapter.notifyItemRemoved(allNotifications.size());
                            loading = false;
                            pageFailed = true;
                            NotificationsActivityNew.this.pageNumber--;
                        }
                        Log.e(TAG, " " + e);
                    }

                    @Override
                    public void onNext(final List<NotificationNew> notificationList) {

                        Log.d(TAG, " notificationList " + notificationList.size());
                        Log.d(TAG, " notificationList " + notificationList.toString());
                        pageFailed = false;
                        handlePaginatedOnNext(notificationList);
                        // Decides from this page's size, measured before merging, whether the next
                        // scroll should request another page.
                        checkNextNetworkCallRequired(notificationList);

                    }
                }));
    }

    private void checkNextNetworkCallRequired(List<NotificationNew> orderList) {
        // For example, a page of 7 items sets this to false and the bottom scroll stops asking for
        // more. A page of exactly 10 keeps it true, so the next request may return an empty page.
        if(orderList.size() < 10){
            isNetworkCallRequired = false;
        }
        else{
            isNetworkCallRequired = true;
        }
    }

    private void handlePaginatedOnNext(final List<NotificationNew> newNotifications) {

        if (newNotifications != null) {
            Log.d(TAG, "No. of notification received: " + newNotifications.size());
            // Takes out the placeholder row before merging, so that new items are not appended
            // after the null entry.
            if (loading) {
                if (allNotifications.size() > 1) {
                    allNotifications.remove(allNotifications.size() - 1);
                    adapter.notifyItemRemoved(allNotifications.size());
                    loading = false;
                }
            }
            updateAndAddOrders(newNotifications);

            // An empty list after merging replaces the delete button with the empty-state layout.
            if (allNotifications == null || allNotifications.size() < 1) {
                deleteAllBtn.setVisibility(View.GONE);
                noMessagesLayout.setVisibility(View.VISIBLE);
            }
            // The first response creates the adapter around the same list instance, so later
            // merges show after notifyDataSetChanged. injectMembers fills the adapter's Inject
            // fields.
            if (adapter == null) {
                adapter = new NotificationRecyclerAdapter(this, allNotifications, api,mAnalyticsProvider, mLoginPreferences);
                RoboGuice.getInjector(this).injectMembers(adapter);
                notificationsRv.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * The first call adopts the received list object itself. Later calls append each incoming item
     * whose id matches no existing id, comparing against the growing list. For example, existing
     * ids {1,2,3} with a page of {3,4} append only 4.
     */
    private void updateAndAddOrders(final List<NotificationNew> allNotifications) {

        if (this.allNotifications == null) {
            this.allNotifications = allNotifications;
            oldSize = 0;
        } else {
            oldSize = this.allNotifications.size();
            outerloop:
            for (NotificationNew currentOrder : allNotifications) {
                for (int i = 0; i < this.allNotifications.size(); i++) {
                    if (!currentOrder.getId().equals(this.allNotifications.get(i).getId())) {
                        continue;
                    }
                    else {
                        // A matching id jumps to the next incoming item, so the add below is
                        // skipped.
                        continue outerloop;
                    }
                }
                this.allNotifications.add(currentOrder);
            }

        }

    }




    private void deleteAllNotifications() {
        api.getCustomerApi().deleteAllNotifications()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.e(TAG, " " + e);

                    }

                    @Override
                    public void onNext(final Object response) {

                        // After the server deletes everything, the shown list is emptied and page
                        // 1 is requested again so the list reflects the result.
                        allNotifications.clear();
                        adapter.notifyDataSetChanged();
                        loading = false;
                        pageNumber = 1;
                        // Paging stays off until the page-1 response recomputes it, so scrolling
                        // in the meantime requests nothing.
                        isNetworkCallRequired = false;
                        getAllNotifications(1);
                    }
                });

    }

    private void acknowledgeNotification(String trailId) {

        // Reports this notification as clicked on the io scheduler; the outcome is only logged.
        api.getCustomerApi().acknowledgePushNotification(new NotificationDelivery(trailId, "clicked"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.e("acknowledgeNotification", " " + e);

                    }

                    @Override
                    public void onNext(final Object response) {
                        Log.d("acknowledgeNotification", " response " + response);
                    }
                });
    }

    /**
     * Puts the transparent overlay and the progress bar over the screen while page 1 loads.
     */
    private void showProressDialog() {
        mTransparentOverlay.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
    }
    private void hideProgressDialog() {
        mTransparentOverlay.setVisibility(View.GONE);

    }
    /**
     * Called by the scroll listener just before it requests the next page.
     */
    public void setUpPageCounter() {

        pageNumber++;
        Log.d(TAG, "page counter: " + pageNumber);
    }


}
