/*
 * Binds rows of the local notifications table, read through a Cursor, into list items with
 * type-specific action buttons. bindView reads each column by name, hides every optional section,
 * then shows only what the row's type and action call for. Deleting a row runs the database delete
 * off the main thread and then reloads all notifications through GetTask, which swaps in the new
 * cursor. Tapping a booking action looks the order up on a background thread and opens the
 * tracking screen on the main thread. Only one such lookup is kept subscribed at a time.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.WebViewActivity;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api.OrderManager;
import com.calnovo.customer.api.cached.CachingOrderManager;
import com.calnovo.customer.database.NotificationDatabaseConnector;
import com.calnovo.entity.Order;
import com.calnovo.utils.DateUtils;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;

import roboguice.RoboGuice;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NotificationListAdapter extends CursorAdapter {

    /**
     * These values are matched against the row's type column in bindView's switch.
     */
    public static final String TRANSACTIONAL = "TRANSACTIONAL";
    public static final String GENERIC = "GENERIC";
    public static final String DOWNLOAD = "DOWNLOAD";
    public static final String MARKETING = "MARKETING";
    /**
     * These values are matched against the row's action column for transactional notifications.
     */
    public static final String ACTION_VIEW = "view_booking";
    public static final String ACTION_NEW = "new_order";
    public static final String ACTION_DOWNLOAD = "download";
    private Context context;
    private PreferencesStorage preferencesStorage;
    private LayoutInflater inflater;
    private NotificationDatabaseConnector notificationDBConnector;
    private Subscription subscription;

    @Inject
    private OrderManager orderManager;
    @Inject
    private CachingOrderManager cachedOrderManager;
    private static final String TAG = "NotificationListAdapter";
    private AnalyticsProvider analyticsProvider;
    public static final String CAB_TRANSFER = "CAB_TRANSFER";
    public static final String ACTION_CAB_TRANSFER = "cab_transfer";

    public static final String CANCEL = "CANCEL_TRIP";
    public static final String ACTION_CANCEL = "cancel_trip";


    public NotificationListAdapter(Context context, Cursor c, PreferencesStorage preferencesStorage, AnalyticsProvider analyticsProvider) {
        super(context, c);
        // Fills the @Inject order manager fields through RoboGuice, so they are usable once the
        // constructor has run.
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        this.inflater = LayoutInflater.from(context);
        this.preferencesStorage = preferencesStorage;
        this.context = context;
        notificationDBConnector = new NotificationDatabaseConnector(context);
        this.analyticsProvider = analyticsProvider;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The _id column is the row key handed to deleteOneMessage, while the id column holds the
        // booking reference shown to the user.
        final int originator = cursor.getInt(cursor.getColumnIndex("_id"));
        final String type = cursor.getString(cursor.getColumnIndex("type"));
        final String title = cursor.getString(cursor.getColumnIndex("title"));
        final String message = cursor.getString(cursor.getColumnIndex("message"));
        final String action = cursor.getString(cursor.getColumnIndex("action"));
        final String bookingId = cursor.getString(cursor.getColumnIndex("id"));
        final String url = cursor.getString(cursor.getColumnIndex("url"));
        final String timeMillis = cursor.getString(cursor.getColumnIndex("millisec"));
        final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.mainContentLayout);
        LinearLayout refNumberLayout = (LinearLayout) view.findViewById(R.id.ll_ref_number);
        TextView order_id = (TextView) view.findViewById(R.id.order_id);
        // The reference section is shown only when a booking id is present, for null or empty it
        // is hidden.
        if (!TextUtils.isEmpty(bookingId)) {
            refNumberLayout.setVisibility(View.VISIBLE);
            order_id.setText(bookingId);
        } else {
            refNumberLayout.setVisibility(View.GONE);
        }
        final TextView title_mess = (TextView) view.findViewById(R.id.tv_mess_title);
        title_mess.setText(title);
        TextView detailMess = (TextView) view.findViewById(R.id.tv_mess_message);
        detailMess.setText(message);
        RelativeLayout messLayout = (RelativeLayout) view.findViewById(R.id.messLayout);
        // Views are recycled, so the message section is forced visible again before a
        // transactional row with an empty message may hide it.
        messLayout.setVisibility(View.VISIBLE);
        TextView date = (TextView) view.findViewById(R.id.tv_mess_date);
        String date1 = DateUtils.getDateFromMillis(timeMillis);
        TextView time = (TextView) view.findViewById(R.id.tv_mess_time);
        String time1 = DateUtils.getTimeFromMillis(timeMillis);

        // For Arabic the date and time strings are placed into each other's views, swapping their
        // displayed order.
        if (Locale.getDefault().getLanguage().equals("ar")) {
            date.setText(time1);
            time.setText(date1);
        } else {
            date.setText(date1);
            time.setText(time1);
        }
        final RelativeLayout buttons = (RelativeLayout) view.findViewById(R.id.rl_buttons_container);
        buttons.setVisibility(View.VISIBLE);


        RelativeLayout layoutNewOrder = (RelativeLayout) view.findViewById(R.id.btn_action_new_order);
        // All action layouts and the sponsored button start hidden, and the switch below shows
        // only the one that fits this row.
        layoutNewOrder.setVisibility(View.GONE);
        Button btnNew = (Button) view.findViewById(R.id.btn_new);

        RelativeLayout layoutViewBook = (RelativeLayout) view.findViewById(R.id.btn_action_view_book);
        layoutViewBook.setVisibility(View.GONE);
        Button btnView = (Button) view.findViewById(R.id.btn_view);

        RelativeLayout layoutDownload = (RelativeLayout) view.findViewById(R.id.btn_action_download);
        layoutDownload.setVisibility(View.GONE);
        Button btnDownload = (Button) view.findViewById(R.id.btn_download);

        Button btnSponsored = (Button) view.findViewById(R.id.iv_mess_sponsored);
        btnSponsored.setVisibility(View.GONE);

        ImageView delete = (ImageView) view.findViewById(R.id.iv_mess_delete);
        delete.setVisibility(View.VISIBLE);
        // The delete tap removes the row by its _id and then reloads the whole list.
        delete.setOnClickListener(view1 -> {
            deleteOneMessage(originator);

        });

        // A transactional row whose action is neither new_order nor view_booking shows no action
        // button.
        switch (type) {
            case TRANSACTIONAL:
                switch (action) {
                    case ACTION_NEW:
                        // An empty message hides the message section for these two actions only.
                        if (message.equals("")) {
                            messLayout.setVisibility(View.GONE);
                        }
                        layoutNewOrder.setVisibility(View.VISIBLE);
                        delete.setVisibility(View.VISIBLE);
                        layoutNewOrder.setOnClickListener(view12 ->
                                Intents.openStartScreen(context, preferencesStorage, analyticsProvider));
                        btnNew.setOnClickListener(view12 -> Intents.openStartScreen(context, preferencesStorage, analyticsProvider));
                        break;
                    case ACTION_VIEW:
                        if (message.equals("")) {
                            messLayout.setVisibility(View.GONE);
                        }
                        layoutViewBook.setVisibility(View.VISIBLE);
                        delete.setVisibility(View.VISIBLE);
                        // The booking id is parsed to a long only when the button is tapped, not
                        // while binding.
                        layoutViewBook.setOnClickListener(v -> onTrackingClick(Long.parseLong(bookingId)));
                        btnView.setOnClickListener(v -> onTrackingClick(Long.parseLong(bookingId)));
                        break;
                }

                break;
            case GENERIC:
            // Any unrecognised type falls into the same branch as GENERIC, showing only the button
            // area and the delete icon.
            default:
                buttons.setVisibility(View.VISIBLE);
                delete.setVisibility(View.VISIBLE);
                break;
            case DOWNLOAD:
                layoutDownload.setVisibility(View.VISIBLE);
                delete.setVisibility(View.VISIBLE);
                // Download and marketing rows both open the row's url column in WebViewActivity.
                layoutDownload.setOnClickListener(v -> {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", url);
                    context.startActivity(intent);
                });
                btnDownload.setOnClickListener(v -> {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", url);
                    context.startActivity(intent);

                });
                break;
            case MARKETING:
                // Marketing rows hide the whole button area and show only the sponsored button.
                buttons.setVisibility(View.GONE);
                btnSponsored.setVisibility(View.VISIBLE);
                btnSponsored.setOnClickListener(v -> {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", url);
                    context.startActivity(intent);

                });
                break;

        }

    }

    private void onTrackingClick(long id) {
        // Dropping the previous subscription means rapid taps on different bookings open only the
        // last one's tracking screen.
        if (subscription != null) {
            subscription.unsubscribe();
        }


        // The lookup runs on a new thread, and the result is delivered on the main thread so an
        // activity can be started from it.
        subscription = getOrderById(id).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(order -> {
                    // A null order from the cache opens nothing, and an error is only logged.
                    if (order != null) {
                        Intents.openTrackingTripActivity(context, order);
                    }

                }, throwable -> {
                    Log.e(TAG, "Error during open tracking screen: " + throwable.getMessage());
                });
    }

    private Observable<Order> getOrderById(long id) {
        // defer postpones the cached lookup until subscription, so it runs on the subscribeOn
        // thread. Its checked IOException and JSONException become an error emission instead of
        // being thrown.
        return Observable.defer(() -> {
            try {
                return Observable.just(cachedOrderManager.getOrderById(id));
            } catch (IOException | JSONException e) {
                return Observable.error(e);
            }

        });
    }

    /**
     * The delete runs in doInBackground, and the reload starts in onPostExecute so it only begins
     * after the row is gone.
     */
    private void deleteOneMessage(long idDel) {
        new AsyncTask<Long, Object, Object>() {
            @Override
            protected Object doInBackground(Long... params) {
                notificationDBConnector.deleteMess(params[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                new GetTask().execute((Object[]) null);
            }
        }.execute(idDel);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.item_notification_list, parent, false);
    }

    /**
     * Reloads every notification from the database and swaps the result into this adapter. The
     * connector is opened before the query and closed after the cursor is handed over.
     */
    private class GetTask extends AsyncTask<Object, Object, Cursor> {

        @Override
        protected void onPreExecute() {
            notificationDBConnector.open();
        }

        @Override
        protected Cursor doInBackground(Object... params) {
            try {
                return notificationDBConnector.getAllMess();

            } catch (Throwable t) {
                // A failed query yields null, which leaves the current cursor and list unchanged.
                Log.e(TAG, "Error in fetching notifications from db", t);
                return null;
            }

        }

        @Override
        protected void onPostExecute(Cursor result) {
            if (result != null) {
                // changeCursor closes the previous cursor before binding the new one.
                changeCursor(result);
                notifyDataSetChanged();
            }
            notificationDBConnector.close();

        }

    }

}
