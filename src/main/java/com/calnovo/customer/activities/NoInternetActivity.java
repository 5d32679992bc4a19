/*
 * Shows a no-connection screen whose retry button restarts the app, plus an OK button that closes
 * the screen only when the opening intent asks for it.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calnovo.customer.R;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_no_internet)
public class NoInternetActivity extends BaseCustomerActivity {

    @InjectView(R.id.button_retry)
    private Button mButtonRetry;

    @InjectView(R.id.button_ok)
    private Button mButtonOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        mButtonRetry.setOnClickListener(view -> Intents.restartApp(this));

        // An absent extra reads as false, so OK keeps its layout visibility and gets no click
        // handler.
        Boolean showOK = intent.getBooleanExtra("show_ok", false);

        if (showOK) {
            mButtonOk.setVisibility(View.VISIBLE);
            mButtonOk.setOnClickListener(view -> finish());
        }
    }
}
