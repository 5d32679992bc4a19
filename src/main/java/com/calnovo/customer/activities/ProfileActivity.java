/*
 * Hosts the profile screen, where a header widget and a profile widget share one edit flow: the
 * header's edit button switches both into edit mode, and its submit button saves the profile.
 * onResume loads the profile again when the widget's isCorporateUpdated flag is set.
 * onActivityResult sends each request code to its own handler: SMS success submits the update, a
 * closed SMS popup makes this screen the popup's finish listener, and home or work picks go to the
 * widget. onDestroy removes that listener again.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.ProfileWidget;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_profile)
public class ProfileActivity extends BaseCustomerActivity implements PopupSms.ActivityFinishListener {

    public static final String TAG = "ProfileActivity";
    /**
     * Request code whose RESULT_OK result submits the pending profile update.
     */
    public static final int WAIT_FOR_SMS_ACTIVITY = 12;

    @InjectView(R.id.profile_widget)
    private ProfileWidget mProfileWidget;
    @InjectView(R.id.header)
    private HeaderWidget mHeaderWidget;

    @Inject
    private PreferencesStorage mPreferencesStorage;


    @Inject
    private AnalyticsProvider mAnalyticsProvider;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Views are looked up again from the layout, and the null checks below depend on these
        // lookups.
        mProfileWidget = (ProfileWidget) findViewById(R.id.profile_widget);
        mHeaderWidget = (HeaderWidget) findViewById(R.id.header);
        if (mAnalyticsProvider != null) {
            // Starts a screen-time log that endLogOpenScreen in onDestroy closes.
            mAnalyticsProvider.startLogOpenScreen("Profile");
            mAnalyticsProvider.logOpenScreenEvent("Profile");
        }
        if (mProfileWidget != null) {
            mProfileWidget.initialize(this, mPreferencesStorage);
            initializeHeader();
        }
    }


    public void initializeHeader() {
        mHeaderWidget.initialize(this, "single_mode", false, getResources().getString(R.string.profile), v -> {
            // The header gets the widget's edit state as it was before turnOnEditMode runs, so
            // these two calls must stay in this order.
            mHeaderWidget.toggleEditMode(mProfileWidget.mInEditMode);    // Toggle header to edit mode.
            mProfileWidget.turnOnEditMode();           // Enable editing on profile widget.
        }, v -> {
            // Submit stuff
            mProfileWidget.updateProfile();
        }, true);

        mHeaderWidget.setPreferencesStorage(mPreferencesStorage);
    }

    public HeaderWidget getHeaderWidget(){
        return mHeaderWidget;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mProfileWidget != null) {
            // Clears the flag after fetching, so later resumes do not load the profile again until
            // it is set once more.
            if (mProfileWidget.isCorporateUpdated) {
                mProfileWidget.fetchProfile();
                mProfileWidget.isCorporateUpdated = false;
            }
        } else {
            mProfileWidget = (ProfileWidget) findViewById(R.id.profile_widget);
            if (mProfileWidget != null) {
                // A widget found only now is loaded without checking the flag.
                mProfileWidget.fetchProfile();
                mProfileWidget.isCorporateUpdated = false;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyWebengage.trackScreen("Profile");
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHeaderWidget != null) {
            mHeaderWidget.onDestroy();
        }
        mAnalyticsProvider.endLogOpenScreen();
        // A destroyed screen must not stay the popup's finish listener.
        GenericPopup.setOnActivityFinishListener(null);
    }

    @Override
    public void onBackPressed() {
        // The header handles back first; because of short-circuiting, the profile widget is asked
        // only when the header declines. The activity closes only when both decline or either
        // widget is missing.
        if (mHeaderWidget == null || mProfileWidget == null || (!mHeaderWidget.onBackPressed() && !mProfileWidget.onBackPressed()))
            super.onBackPressed();             // User clicked back button
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The last value is true when data is null.
        Log.d(TAG, "Request Code: " + requestCode + ", Result Code: " + resultCode + ", data: " + (data == null));

        if (requestCode == WAIT_FOR_SMS_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                mProfileWidget.submitUpdate();
            }
        } else if (requestCode == PopupSms.CLOSE_POPUP_SMS) {
            GenericPopup.setOnActivityFinishListener(this);
        } else if (requestCode == Intents.REQUEST_SELECT_HOME) {
            // data may be null here, and it is passed on unchecked together with the request code
            // that tells home from work.
            mProfileWidget.extractHomeWorkLocation(data, Intents.REQUEST_SELECT_HOME);
        } else if (requestCode == Intents.REQUEST_SELECT_WORK) {
            mProfileWidget.extractHomeWorkLocation(data, Intents.REQUEST_SELECT_WORK);
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void closeActivity() {

        // Called through PopupSms.ActivityFinishListener once this screen is registered as the
        // popup's finish listener.
        finish();
    }
}
