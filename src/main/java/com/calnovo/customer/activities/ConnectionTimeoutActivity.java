/*
 * Shows a connection-timeout screen. Its retry button restarts the whole app through
 * Intents.restartApp. Its OK button stays hidden unless the launching intent sets show_ok, and
 * when shown it simply closes this screen.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_connection_timeout)
public class ConnectionTimeoutActivity extends BaseCustomerActivity {

    @Inject private AnalyticsProvider analyticsProvider;

    @InjectView(R.id.button_retry) private Button mButtonRetry;
    @InjectView(R.id.button_ok) private Button mButtonOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (analyticsProvider != null) {
            analyticsProvider.logOpenScreenEvent("Connection Timeout");
        }
        Intent intent = getIntent();

        mButtonRetry.setOnClickListener(v -> Intents.restartApp(ConnectionTimeoutActivity.this));

        // show_ok defaults to false, so callers that omit it leave the user only the retry path.
        boolean isOkButtonEnable = intent.getBooleanExtra("show_ok", false);
        if (isOkButtonEnable) {
            mButtonOk.setVisibility(View.VISIBLE);
            mButtonOk.setOnClickListener(v -> finish());
        }
    }
}
