/*
 * Shows the notifications kept in the local database in a ListView fed by a cursor from
 * NotificationDatabaseConnector. Each onResume runs GetTask, which queries every stored message on
 * a background thread. On the main thread it then builds a fresh adapter around that cursor and
 * shows either the list with its delete-all button or the empty-state layout. Delete-all runs its
 * own background task and then starts GetTask again to reload. onStop detaches the cursor from the
 * adapter, so the next onResume starts from a new query. When the screen is opened with a
 * "trail_id" extra, onCreate also reports a "clicked" delivery to the server through the RxJava
 * API.
 */
package com.calnovo.customer.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.NotificationListAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.database.NotificationDatabaseConnector;
import com.calnovo.customer.models.NotificationDelivery;
import com.calnovo.customer.notifications.UnreadNotificationsControl;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.MenuUtility;

import java.util.List;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * RoboActivity sets this layout and fills the InjectView fields during super.onCreate, so those
 * views can be used straight after that call.
 */
@ContentView(R.layout.activity_notification_list)
public class NotificationsActivity extends RoboActivity {

    @InjectView(R.id.lv_messages)
    private ListView                                          mMessagesList;
    /**
     * Replaced by a new adapter on every GetTask completion and null until the first load
     * finishes, which is why onStop checks it.
     */
    private NotificationListAdapter                           messagesListAdapter;

    @InjectView(R.id.hw_toolbar)
    private HeaderWidget                                      mHeaderWidget;

    @InjectView(R.id.ll_delete_all)
    private LinearLayout                                      btn_deleteAll;

    @Inject
    public AnalyticsProvider mAnalyticsProvider;

    @Inject
    private PreferencesStorage preferencesStorage;

    @Inject
    private AnalyticsProvider analyticsProvider;

    @InjectView(R.id.layout_noMessages)
    private RelativeLayout                                    layout_noMessages;

    @Inject
    private Api api;

    private AdapterView.OnItemClickListener                   messagesListListener = (parent, view, position, id) -> {
                                                                                     };

    @Override
    protected void attachBaseContext(final Context newBase) {
        // Calligraphy has to wrap the base context here, before any layout is inflated, for its
        // fonts to reach the views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Starts the screen timing that onDestroy closes with endLogOpenScreen.
        if (analyticsProvider != null) {
            analyticsProvider.startLogOpenScreen("Notifications");
            analyticsProvider.logOpenScreenEvent("Notifications");
        }

        // Opening this screen counts as reading the notifications, so the unread flag is cleared;
        // it is only written when it is currently set.
        if (Boolean.valueOf(UnreadNotificationsControl.getUnreadNotification(this))) {
            UnreadNotificationsControl.setUnreadNotification(this, false);
        }

        mMessagesList.setOnItemClickListener(messagesListListener);

        btn_deleteAll.setOnClickListener(v -> deleteAllMessages());

        layout_noMessages = (RelativeLayout) findViewById(R.id.layout_noMessages);
        // The empty state stays hidden until GetTask finds zero rows.
        layout_noMessages.setVisibility(View.GONE);
        mHeaderWidget.initialize(this, "single_mode", false, MenuUtility.MenuItem.NOTIFICATIONS);

        // The acknowledgement is tied to onCreate, so a recreated activity that keeps the same
        // intent sends it again.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("trail_id")) {
            acknowledgeNotification(intent.getStringExtra("trail_id"));

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHeaderWidget.onDestroy();
        analyticsProvider.endLogOpenScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, because onStop dropped the previous cursor and messages may
        // have been stored while the screen was away.
        new GetTask().execute((Object[]) null);

    }

    @Override
    protected void onStop() {

        // Detaching the cursor leaves the adapter holding no rows while stopped; the next onResume
        // queries again and builds a new adapter.
        if (messagesListAdapter != null) {
            Cursor messages_cursor = messagesListAdapter.getCursor();
            if (messages_cursor != null) {
                messages_cursor.deactivate();
            }
            messagesListAdapter.changeCursor(null);
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // HeaderWidget handles the press first, and the activity only closes when the widget
        // reports it as unhandled.
        if (!mHeaderWidget.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Replaces the delete-all button with the empty-state layout.
     */
    private void showNoNotifications() {
        btn_deleteAll.setVisibility(View.GONE);
        layout_noMessages.setVisibility(View.VISIBLE);
    }

    private void deleteAllMessages() {

        final NotificationDatabaseConnector notificationDBConnector = new NotificationDatabaseConnector(this);
        AsyncTask<Void, Void, Void> deleteTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                notificationDBConnector.deleteAllMess();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Toast.makeText(NotificationsActivity.this, "All messages are deleted", Toast.LENGTH_LONG).show();
                // Reloads after deleting, so GetTask sees a count of 0 and switches to the empty
                // state.
                new GetTask().execute((Object[]) null);
            }
        };
        deleteTask.execute();
    }

    /**
     * Queries on a background thread and binds on the main thread. Each execution gets its own
     * connector, so overlapping runs from onResume and delete-all do not share one connection.
     */
    private class GetTask extends AsyncTask<Object, Object, Cursor> {

        NotificationDatabaseConnector notificationDBConnector = new NotificationDatabaseConnector(
                NotificationsActivity.this);

        @Override
        protected Cursor doInBackground(Object... params) {

            notificationDBConnector.open();
            // The cursor is handed back while the connection is still open; the connection is only
            // closed after the adapter has received the cursor.
            return notificationDBConnector.getAllMess();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            messagesListAdapter = new NotificationListAdapter(NotificationsActivity.this, result, preferencesStorage,
                    mAnalyticsProvider);
            // GetTask runs on every resume, so the spacer views are only added when the list has
            // no header yet. This keeps them from stacking up, and they are in place before
            // setAdapter is called.
            if (mMessagesList.getHeaderViewsCount() == 0) {
                View mHeaderView = new View(NotificationsActivity.this);
                // AbsListView.LayoutParams heights are in pixels, so each spacer is 4 px tall.
                mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 4));
                View mFooterView = new View(NotificationsActivity.this);
                mFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 4));
                // Spacer view above and below the list
                mMessagesList.addHeaderView(mHeaderView);
                mMessagesList.addFooterView(mFooterView);
            }
            mMessagesList.setAdapter(messagesListAdapter);
            messagesListAdapter.changeCursor(result);

            // The connector is closed only after the cursor has been handed to the adapter.
            notificationDBConnector.close();
            if (result.getCount() == 0) {
                Log.d("NOTIF", "NO notifications");
                showNoNotifications();
            }
            else {
                // Both views are set back explicitly, because an earlier load may have switched to
                // the empty state.
                layout_noMessages.setVisibility(View.GONE);
                btn_deleteAll.setVisibility(View.VISIBLE);
            }
        }
    }

    private void acknowledgeNotification(String trailId) {

        Log.d("NOtificationActivity ", "acknowledgeNotification trailId " + trailId);
        // The network call runs on the io scheduler and the callbacks run on the main thread; the
        // outcome is only logged and never retried.
        api.getCustomerApi().acknowledgePushNotification(new NotificationDelivery(trailId, "clicked"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NotificationDelivery.Response>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.e("acknowledgeNotification", " " + e);

                    }

                    @Override
                    public void onNext(final NotificationDelivery.Response response) {
                        Log.d("acknowledgeNotification", " response " + response);
                    }
                });
    }

    private void checkAutostart() {
        try {
            Intent intent = new Intent();
            String manufacturer = Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("oneplus".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.oneplus.security",
                        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListAct\u200c\u200bivity"));
            }

            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                startActivity(intent);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

}
