/*
 * Shows share-and-earn referral screens: a header, a ShareWidget filled with the promo text, and
 * two swipeable pages with a tab strip linked to them. Back presses go first to the share widget,
 * then to the header, and only then to the fragment of the current page. Activity results are
 * forwarded to the share widget. Each onStart tracks the screen and each onResume logs an open
 * event, so both fire again whenever the user returns to the screen.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;

import com.google.inject.Inject;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.ReferralHistoryPagerAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.fragments.CreditsEarnedFragment;
import com.calnovo.customer.fragments.InviteFriendsFragment;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.MenuUtility;
import com.calnovo.customer.widgets.ShareWidget;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_share_earn)
public class ShareAndEarnActivity extends BaseCustomerActivity {

    @InjectView(R.id.header_toolbar)
    private HeaderWidget headerWidget;

    @InjectView(R.id.share_widget)
    private ShareWidget shareWidget;

    @InjectView(R.id.tl_share_earn)
    private TabLayout tabLayout;

    @InjectView(R.id.pager)
    private ViewPager viewPager;

    @Inject
    private AnalyticsProvider analyticsProvider;

    ReferralHistoryPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (analyticsProvider != null) analyticsProvider.logOpenScreenEvent("Share and Earn");

        // Defaults to false when the extra is absent; the flag is handed to the header widget,
        // which decides how to use it.
        boolean isFromMenu = getIntent().getBooleanExtra("is_from_menu", false);

        headerWidget.initialize(this, "single_mode", isFromMenu, MenuUtility.MenuItem.SHARE_AND_EARN);

        shareWidget.initialize(this, getString(R.string.promo_text));

        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.gray_80), ContextCompat.getColor(this, R.color.white));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // The adapter is built for two pages, matching the two casts in onBackPressed and the two
        // tabs that setupWithViewPager creates from it.
        pagerAdapter = new ReferralHistoryPagerAdapter(getSupportFragmentManager(), 2);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
    }

    private void logShareAndEarnOpenEvent() {
        MyWebengage.logEvent("Share and Earn: Open");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logShareAndEarnOpenEvent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyWebengage.trackScreen("Share & Earn");
    }

    @Override
    public void onBackPressed() {
        // Each widget returns true when it consumed the press, and the short-circuit stops further
        // handling. This method never calls super, so closing the screen is left to the page
        // fragment.
        if (!shareWidget.onBackPressed() && !headerWidget.onBackPressed()) {
            if (viewPager.getCurrentItem() == 0) {
                // instantiateItem is used to get the fragment for the current position from the
                // adapter. Page 0 must be an InviteFriendsFragment and page 1 a
                // CreditsEarnedFragment, or the cast throws.
                InviteFriendsFragment fragment = (InviteFriendsFragment) viewPager.getAdapter()
                        .instantiateItem(viewPager, viewPager.getCurrentItem());

                fragment.onBackPressed();

            } else if (viewPager.getCurrentItem() == 1) {
                CreditsEarnedFragment fragment = (CreditsEarnedFragment) viewPager.getAdapter()
                        .instantiateItem(viewPager, viewPager.getCurrentItem());
                fragment.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so that results of activities started by the share widget reach it.
        shareWidget.onActivityResult(requestCode, resultCode, data);
    }

    public ShareWidget getShareWidget() {
        return shareWidget;
    }
}
