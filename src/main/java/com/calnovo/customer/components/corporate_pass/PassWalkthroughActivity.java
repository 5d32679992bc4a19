/*
 * Presents a four-page introduction to the corporate pass in a pager with a dot indicator, then
 * moves the user on to company selection. Pressing Start records the walkthrough as completed,
 * sets startPressed, opens company selection and finishes. The corporate profile trigger
 * preference is cleared on a back press or on destruction, unless the screen is ending because
 * Start was pressed. startPressed is the only state shared between the start action and onDestroy.
 */
package com.calnovo.customer.components.corporate_pass;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.google.inject.Inject;
import com.viewpagerindicator.CirclePageIndicator;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.BaseCustomerActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.components.corporate_pass.adapters.WalkthroughAdapter;
import com.calnovo.customer.models.CorporateWalkthrough;
import com.calnovo.customer.storage.CorporatePreferences;
import com.calnovo.customer.widgets.HeaderWidget;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_corporate_pass_walkthrough)
public class PassWalkthroughActivity extends BaseCustomerActivity {
    @InjectView(R.id.header)
    private HeaderWidget headerWidget;

    @InjectView(R.id.pager)
    private ViewPager viewPager;

    @InjectView(R.id.indicator)
    private CirclePageIndicator pageIndicator;

    @InjectView(R.id.start)
    private Button start;

    @Inject
    PreferencesStorage preferencesStorage;

    @Inject
    private WalkthroughAdapter adapter;

    @Inject
    private CorporatePreferences corporatePreferences;

    /**
     * Becomes true only in launchSelectCompanyActivity and is read in onDestroy to keep the
     * trigger set for company selection.
     */
    private boolean startPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        headerWidget.initialize(this, "single_mode", false, getString(R.string.corporate_pass_calnovo_pass));
        // The adapter must be set before setViewPager, because the indicator library rejects a
        // pager that has no adapter.
        viewPager.setAdapter(adapter);
        pageIndicator.setViewPager(viewPager);

        start.setOnClickListener(view -> launchSelectCompanyActivity());

        // The pages are supplied after the pager and indicator are wired; swapData replaces the
        // adapter's list.
        loadWalkthroughList();
    }

    @Override
    public void onBackPressed() {
        if (!headerWidget.onBackPressed()) {
            super.onBackPressed();
            // The trigger is cleared only when the header did not consume the back press, that is,
            // when the activity is actually leaving.
            preferencesStorage.setCorporateProfileTrigger(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        headerWidget.onDestroy();
        // Also cleared here so that other exit paths reset the trigger, except finishing after
        // start, where company selection still relies on it. After a back press it is cleared
        // twice, which has no further effect.
        if (!startPressed) {
            preferencesStorage.setCorporateProfileTrigger(false);
        }
    }

    private void launchSelectCompanyActivity() {
        // Completion is stored and startPressed set before finish(), so the onDestroy that follows
        // sees the flag and leaves the trigger alone.
        corporatePreferences.setWalkthroughCompleted(true);
        startPressed = true;
        Intents.openCorporatePassSelectCompanyActivity(this);
        finish();
    }

    private void loadWalkthroughList() {
        List<CorporateWalkthrough> walkthroughList = new ArrayList<>();

        // All four pages share one title string, each with its own background, image and text; the
        // order of the add calls below sets the page order.
        CorporateWalkthrough first = new CorporateWalkthrough(getString(R.string.corporate_pass_calnovo_corporate_pass), R.drawable.corporate_pass_walkthrough_first_background, R.drawable.corporate_pass_walkthrough_first, getString(R.string.corporate_pass_walkthrough_first));
        CorporateWalkthrough second = new CorporateWalkthrough(getString(R.string.corporate_pass_calnovo_corporate_pass), R.drawable.corporate_pass_walkthrough_second_background, R.drawable.corporate_pass_walkthrough_second, getString(R.string.corporate_pass_walkthrough_second));
        CorporateWalkthrough third = new CorporateWalkthrough(getString(R.string.corporate_pass_calnovo_corporate_pass), R.drawable.corporate_pass_walkthrough_third_background, R.drawable.corporate_pass_walkthrough_third, getString(R.string.corporate_pass_walkthrough_third));
        CorporateWalkthrough fourth = new CorporateWalkthrough(getString(R.string.corporate_pass_calnovo_corporate_pass), R.drawable.corporate_pass_walkthrough_fourth_background, R.drawable.corporate_pass_walkthrough_fourth, getString(R.string.corporate_pass_walkthrough_fourth));

        walkthroughList.add(first);
        walkthroughList.add(second);
        walkthroughList.add(third);
        walkthroughList.add(fourth);

        adapter.swapData(walkthroughList);
    }
}
