/*
 * Hosts the debug preference fragment below a header widget and brackets the screen's lifetime
 * with analytics: the open-screen log starts in onCreate and ends in onDestroy, and back presses
 * go to the header before the activity.
 */
package com.calnovo.customer.components.preferences;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.BaseCustomerActivity;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.widgets.HeaderWidget;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_base_fragment)
public class DebugPreferenceActivity extends BaseCustomerActivity {
    @InjectView(R.id.header)
    private HeaderWidget headerWidget;
    @Inject
    private AnalyticsProvider analyticsProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analyticsProvider.startLogOpenScreen("Debug menu");
        headerWidget.initialize(this, "single_mode", false,
                getString(R.string.menu_debug_preferences));

        // On recreation the fragment manager restores the fragment itself, so adding it only on a
        // fresh start keeps a single copy in the content container.
        if (savedInstanceState == null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            final DebugPreferenceFragment fragment = new DebugPreferenceFragment();
            ft.add(R.id.content, fragment);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The header gets first claim on back; the activity handles it only when the header
        // returns false.
        if (!headerWidget.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        headerWidget.onDestroy();
        analyticsProvider.endLogOpenScreen();
    }
}
