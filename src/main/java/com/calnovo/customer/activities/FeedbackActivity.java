/*
 * Hosts a FeedbackFragment for rating either one order or the app as a whole, depending on whether
 * an "order" parcelable arrives in the extras. For an order, it first sends the user to the
 * new-booking screen if feedback for that order was already captured. It then stores the
 * force-feedback flag, which makes the header drop its back button. It also wraps the process-wide
 * uncaught-exception handler, tracks the screen through analytics and MyWebengage, and lets the
 * header widget handle back presses first.
 */
package com.calnovo.customer.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.google.inject.Inject;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.fragments.FeedbackFragment;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.entity.Order;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_feedback)
public class FeedbackActivity extends BaseCustomerActivity{

    @Inject private PreferencesStorage preferencesStorage;
    @Inject private AnalyticsProvider analyticsProvider;
    @InjectView(R.id.header) private HeaderWidget headerWidget;
    private FeedbackFragment feedbackFragment;
    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current default handler is captured before it is replaced, so the new handler can
        // print the stack and then pass the exception on. If there was no previous handler, it
        // kills the process. Each run of onCreate adds another wrapper around whatever handler is
        // current.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            ex.printStackTrace();
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        if (analyticsProvider != null) {
            analyticsProvider.startLogOpenScreen("Rate driver");
            analyticsProvider.logOpenScreenEvent("Feedback ");
        }

        if(getIntent().getExtras() != null) {
            order = getIntent().getExtras().getParcelable("order");
            if(order != null) {
                if(preferencesStorage.isFeedbackCaptured(order.getOrderId())) {
                    Intents.openNewBookingScreen(preferencesStorage , this ,false);
                    finish();
                }
                // The flag is saved in PreferencesStorage, and the header choice below reads it
                // back from there.
                preferencesStorage.setForceFeedback(true);
            }
        }
        String rateOrderOrApp;
        if(order == null) {
            rateOrderOrApp = getString(R.string.send_feedback);
        } else {
            rateOrderOrApp = getString(R.string.notif_list_RATE_RIDE);
        }


        if (preferencesStorage.isForceFeedback()) {
            headerWidget.initialize(this, "header_without_back_button", false, rateOrderOrApp);
        } else {
            headerWidget.initialize(this, "single_mode", false, rateOrderOrApp);
        }

        // Add the fragment only on first creation. After a recreate, the fragment manager restores
        // the one already added, and the feedbackFragment field stays null.
        if(savedInstanceState == null) {
            final FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            this.feedbackFragment = FeedbackFragment.newInstance(order);
            ft.add(R.id.content, feedbackFragment);
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(order == null) {
            MyWebengage.trackScreen("App Feedback");
        } else {
            MyWebengage.trackScreen("Order Feedback");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        headerWidget.onDestroy();
        // Ends the screen timing that startLogOpenScreen began in onCreate.
        analyticsProvider.endLogOpenScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onBackPressed() {
        // The header widget gets the first chance to handle back. Only when it returns false does
        // the default back behaviour run, and the keyboard is hidden either way.
        if(!this.headerWidget.onBackPressed()) {
            super.onBackPressed();
        }
        hideKeyboard();
    }
}
