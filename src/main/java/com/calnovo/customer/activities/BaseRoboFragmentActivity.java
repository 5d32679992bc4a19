/*
 * Base for fragment activities that, while started, listens for local "gcm_popUp" broadcasts and
 * opens GenericPopup according to their "class_open" extra, without finishing itself afterwards. A
 * "bus_booking" broadcast starts the popup with route identifiers. A "new_tracking" broadcast
 * stores its order and starts the popup for a result; onActivityResult then opens the tracking
 * screen for that order and cancels its notification. mContext and order are the state shared
 * between the broadcast receiver and the result callback. Two static helpers send local
 * broadcasts.
 */
package com.calnovo.customer.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.entity.Order;

import roboguice.activity.RoboFragmentActivity;

public class BaseRoboFragmentActivity extends RoboFragmentActivity {
    @Inject
    private PreferencesStorage mPreferencesStorage;
    @Inject
    private NotificationManager notificationManager;
    /**
     * Package-private, and set to this activity in onStart before the receiver is registered.
     */
    Context mContext;
    private Order order;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");
            // Dereferenced by equals below, so each broadcast on this action needs a "class_open"
            // extra.
            String class_open = intent.getStringExtra("class_open");

            if (class_open.equals("bus_booking")) {
                Intent new_intent = new Intent(mContext, GenericPopup.class);
                new_intent.putExtra("btn_yes", true);
                new_intent.putExtra("btn_no", false);
                new_intent.putExtra("is_cancel", false);
                new_intent.putExtra("yes_btn_txt", getString(R.string.new_booking_text));
                new_intent.putExtra("title", title);
                new_intent.putExtra("mess", message);
                new_intent.putExtra("base_context", mContext.getClass());
                new_intent.putExtra("open_class", class_open);
                new_intent.putExtra("pickup_id", intent.getStringExtra("pickup_id"));
                new_intent.putExtra("destination_id", intent.getStringExtra("destination_id"));
                new_intent.putExtra("route_id", intent.getStringExtra("route_id"));
                startActivity(new_intent);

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
                // Kept in the field so onActivityResult can open tracking for this order once the
                // popup returns.
                order = intent.getParcelableExtra("order");
                intent1.putExtra("order", order);
                startActivityForResult(intent1, Intents.GENERIC_POPUP_TRACKING);
            }


        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including a cancelled popup, leads to the tracking screen.
        if (requestCode == Intents.GENERIC_POPUP_TRACKING) {
            Intents.openTrackingTripActivity(mContext, mContext, order);
            notificationManager.cancel("popup_tracking", 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mContext = this;
        // Uses the app-wide LocalBroadcastManager, so broadcasts sent by either showGCMPopUp reach
        // this receiver when their action matches.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver, new IntentFilter("gcm_popUp"));
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering is wrapped so that an exception is only printed and onStop still
        // completes.
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void showGCMPopUp(Context mContext, String title, String message, Class target) {
        Intent intent = new Intent("unique_name");
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public static void showGCMPopUp(Context mContext, Intent intent) {
        // Sends the caller's intent unchanged; its action and extras decide whether the receiver
        // above reacts.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


}
