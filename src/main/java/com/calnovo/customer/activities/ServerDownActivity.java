/*
 * Shows the server-down layout with a retry button that calls Intents.restartApp. A second button
 * that only closes this screen is shown and wired up only when the launching intent sets the
 * "show_ok" extra to true; otherwise its layout visibility is left unchanged.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calnovo.customer.R;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_server_down)
public class ServerDownActivity extends BaseCustomerActivity {

    @InjectView(R.id.button_retry)
    private Button mButtonRetry;

    @InjectView(R.id.button_ok)
    private Button mButtonOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mButtonRetry.setOnClickListener(v -> Intents.restartApp(ServerDownActivity.this));

        if (intent.getBooleanExtra("show_ok", false)) {
            mButtonOk.setVisibility(View.VISIBLE);
            mButtonOk.setOnClickListener(v -> ServerDownActivity.this.finish());
        }
    }
}
