/*
 * Screen that asks the user to update the app. Its header has no back button, and its one button
 * opens the app's store listing through the shared viewer activity.
 */
package com.calnovo.customer.activities;

import android.os.Bundle;
import android.widget.Button;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.widgets.HeaderWidget;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(value = R.layout.activity_update_app)
public class UpdateActivity extends BaseCustomerActivity {

    @InjectView(R.id.header)
    private HeaderWidget headerWidget;
    @InjectView(R.id.update)
    private Button update;

    @Inject
    private AnalyticsProvider analyticsProvider;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(analyticsProvider!=null){
            analyticsProvider.logOpenScreenEvent( "Update Screen" );
        }
        headerWidget.initialize(this, "header_without_back_button", false, getString(R.string.update_title));
        // The button opens the listing inside the app's viewer rather than leaving the update
        // screen itself.
        update.setOnClickListener(view -> {
            Intents.openViewerActivity(this, "https://play.google.com/store/apps/details?id=com.calnovo.customer");
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        headerWidget.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen only when the header widget does not handle it.
        if(!headerWidget.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
