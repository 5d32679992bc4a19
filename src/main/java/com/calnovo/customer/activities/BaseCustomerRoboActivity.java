/*
 * Base for RoboGuice activities that turns local broadcasts with action "gcm_popUp" into
 * GenericPopup screens, but only while the activity is started, because the receiver is registered
 * in onStart and unregistered in onStop. The "class_open" extra chooses the popup. "bus_booking"
 * forwards route identifiers and finishes this activity. "new_tracking" keeps the broadcast's
 * order and starts the popup for a result; onActivityResult then opens the tracking screen for
 * that order and cancels its notification. showGCMPopUp is the static sender for such intents.
 * Creation also starts the Facebook SDK and sets the default font, and each resume checks unread
 * notifications.
 */
package com.calnovo.customer.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.notifications.UnreadNotificationsControl;
import com.calnovo.entity.Order;

import roboguice.activity.RoboActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseCustomerRoboActivity extends RoboActivity {

    protected static final String TAG = BaseCustomerRoboActivity.class.getSimpleName();
    protected static final CalnovoApp mApp = CalnovoApp.getInstance();
    @Inject
    private PreferencesStorage mPreferencesStorage;
    @Inject
    private NotificationManager notificationManager;
    /**
     * Set to this activity in onStart. The receiver uses it as the popup's launching context and
     * sends its class as "base_context".
     */
    private Context mContext;
    private InputMethodManager mInputMethodManager;

    /**
     * Order from the latest "new_tracking" broadcast, kept until onActivityResult opens tracking
     * for it.
     */
    private Order order;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");
            // Compared with equals below, so every broadcast on this action must carry a
            // "class_open" extra.
            String class_open = intent.getStringExtra("class_open");

            if (class_open.equals("bus_booking")) {
                Intent intent1 = new Intent(mContext, GenericPopup.class);
                intent1.putExtra("btn_yes", true);
                intent1.putExtra("btn_no", false);
                intent1.putExtra("is_cancel", false);
                intent1.putExtra("yes_btn_txt", getString(R.string.new_booking_text));
                intent1.putExtra("title", title);
                intent1.putExtra("mess", message);
                intent1.putExtra("base_context", mContext.getClass());
                intent1.putExtra("open_class", class_open);
                intent1.putExtra("pickup_id", intent.getStringExtra("pickup_id"));
                intent1.putExtra("destination_id", intent.getStringExtra("destination_id"));
                intent1.putExtra("route_id", intent.getStringExtra("route_id"));
                startActivity(intent1);

            }

            if (class_open.equals("new_tracking")) {
                Intent intent1 = new Intent(mContext, GenericPopup.class);
                intent1.putExtra("btn_yes", true);
                intent1.putExtra("btn_no", false);
                intent1.putExtra("is_cancel", false);
                intent1.putExtra("yes_btn_txt", getString(R.string.track_ride));
                intent1.putExtra("title", title);
                intent1.putExtra("mess", message);
                intent1.putExtra("base_context", mContext.getClass());
                intent1.putExtra("open_class", class_open);
                // Stored in the field rather than in a local, because the result callback needs it
                // after the popup closes.
                order = intent.getParcelableExtra("order");
                intent1.putExtra("order", order);
                // The request code lets onActivityResult tell this popup's result apart from
                // others.
                startActivityForResult(intent1, Intents.GENERIC_POPUP_TRACKING);
            }
            // Runs after every popup broadcast except tracking, which waits for the popup's result.
            if (!class_open.equals("new_tracking")) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The SDK is initialised with the application context before super.onCreate, and each
        // creation records an app activation.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        super.onCreate(savedInstanceState);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/proxima_nova_reg.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Assigned before the receiver is registered, so it is set before any broadcast can
        // arrive.
        mContext = this;
        // Registered on the application-wide LocalBroadcastManager, which is the same one
        // showGCMPopUp sends through.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver, new IntentFilter("gcm_popUp"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        UnreadNotificationsControl.checkUnreadNotification(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so a stopped activity ignores popups.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs whatever the result code is, so closing the popup in any way opens tracking.
        if (requestCode == Intents.GENERIC_POPUP_TRACKING) {
            Intents.openTrackingTripActivity(mContext, mContext, order);
            // Cancels the notification with tag "popup_tracking" and id 0.
            notificationManager.cancel("popup_tracking", 0);
        }
    }

    public static void showGCMPopUp(Context mContext, Intent intent) {
        // Delivers only within this process, to receivers registered for the intent's action. The
        // popup logic here reacts only to action "gcm_popUp" with a "class_open" extra.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private InputMethodManager getInputMethodManager() {
        if (mInputMethodManager == null) {
            mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        return mInputMethodManager;
    }

    public void showKeyboard() {

        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            getInputMethodManager().showSoftInput(focusedView, InputMethodManager.SHOW_FORCED);
        }
    }

    public void hideKeyboard() {
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            getInputMethodManager().hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }
}
