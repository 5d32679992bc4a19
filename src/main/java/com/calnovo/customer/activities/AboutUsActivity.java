/*
 * Renders the About screen: it shows the app version, opens the terms and privacy pages in a web
 * view, and offers call and email links to customer care. The email draft is built from the stored
 * login details. Analytics screen timing starts in onCreate and ends in onDestroy.
 */
package com.calnovo.customer.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.api.ApiConstants;
import com.calnovo.customer.CustomerConstants;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.utils.LeakUtils;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.MenuUtility;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Shows the app version, terms, privacy policy and customer care contacts.
 */
@ContentView(R.layout.activity_about_us)
public class AboutUsActivity extends BaseCustomerActivity {

    @Inject
    private AnalyticsProvider analyticsProvider;
    @Inject
    private PreferencesStorage preferencesStorage;
    @Inject
    private LoginPreferences loginPreferences;

    @InjectView(R.id.hw_toolbar)
    private HeaderWidget mHeaderWidget;

    @InjectView(R.id.about_tnc_wrapper)
    private View mTnc;
    @InjectView(R.id.about_privacy_wrapper)
    private View mPrivacy;

    @InjectView(R.id.about_version)
    private TextView mVersion;

    @InjectView(R.id.button_call)
    private Button callUs;

    @InjectView(R.id.button_email)
    private Button emailUs;

    @InjectView(R.id.tv_build_details)
    private TextView mBuildDetails;

    /**
     * RoboGuice fills the injected fields and views during super.onCreate, so the widget calls
     * below must come after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (analyticsProvider != null) {
            analyticsProvider.startLogOpenScreen("About");
            analyticsProvider.logOpenScreenEvent("About us");
        }
        mHeaderWidget.initialize(this, "single_mode", false, MenuUtility.MenuItem.MORE);

        // The version text is fixed in code. It is not read from BuildConfig.
        mVersion.setText(getString(R.string.about_version, "4.0.4"));
        // The build-details label appears only on DEBUG builds, and always with the same fixed
        // text.
        if(ApiConstants.BUILD_TYPE == ApiConstants.BUILD.DEBUG){
            mBuildDetails.setText("production - release");
            mBuildDetails.setVisibility(View.VISIBLE);
        }
        mTnc.setOnClickListener(v -> {
            Intents.openWebViewActivity(AboutUsActivity.this, CustomerConstants.URL_TERMS);
        });
        mPrivacy.setOnClickListener(v -> {
            Intents.openWebViewActivity(AboutUsActivity.this, CustomerConstants.URL_PRIVACY);
        });

        callUs.setOnClickListener(v -> {
            // The call goes to customer care for the user's preferred city.
            Intents.callCustomerCare(mContext, loginPreferences.getPreferredCity(), preferencesStorage);
        });

        emailUs.setOnClickListener(v -> {
            // With no stored name, the subject stays empty and the body holds only the contact
            // line, if there is one. The name line and the subject are added only when a name is
            // stored.
            StringBuilder message = new StringBuilder();
            String title = "";
            if (loginPreferences != null) {
                if (loginPreferences.getName() != null) {
                    message.append(getString(R.string.email_template_name, loginPreferences.getName()));
                    message.append("\n");
                    title = getString(R.string.email_template_title, loginPreferences.getName(), loginPreferences.getPreferredCity());
                }
                if (loginPreferences.getPhoneNumber() != null)
                    message.append(getString(R.string.email_template_contact, loginPreferences.getPhoneNumber()));
            }
            if (mContext != null) {
                Intents.sendEmailCustomerCare(mContext, title, message.toString());
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The header widget gets the first chance to handle back, for example to close its own
        // menu. The activity only closes if the widget returns false.
        if(!mHeaderWidget.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The header widget and the text line cache are released when the screen is destroyed.
        mHeaderWidget.onDestroy();
        analyticsProvider.endLogOpenScreen();
        LeakUtils.clearTextLineCache();
    }
}
