/*
 * Runs a three-page pass setup wizard in a ViewPager. Page 0 picks a monthly offering and a
 * comment, page 1 picks home, office and route, and page 2 picks the offering, times and value
 * packs. Each page's fragment reports its choices through the callback interfaces this activity
 * implements, and the activity keeps them in its fields. A single bottom button moves forward as
 * Next; the DisplayNextCallback methods turn it into Create or hide it. Create checks the last
 * page, builds a PassInfo from the stored choices and opens the purchase screen for a result, and
 * a successful purchase finishes this activity with RESULT_OK.
 */
package com.calnovo.customer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.MonthlyOfferingAdapter;
import com.calnovo.customer.adapters.OfferingAdapter;
import com.calnovo.customer.adapters.SelectRouteAdapter;
import com.calnovo.customer.adapters.ValuePackAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.components.corporate_pass.select_stops.MainPresenter;
import com.calnovo.customer.components.corporate_pass.widgets.ErrorDialog;
import com.calnovo.customer.fragments.SelectHomeOfficeFragment;
import com.calnovo.customer.fragments.SelectMonthCommentFragment;
import com.calnovo.customer.fragments.SelectOfferingsTimeFragment;
import com.calnovo.customer.interfaces.HomePressedCallback;
import com.calnovo.customer.interfaces.ProcessingCallback;
import com.calnovo.customer.models.OfferingMonth;
import com.calnovo.customer.models.PassInfo;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.corporate_pass.CorporatePassTime;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;
import com.calnovo.customer.models.wallet.WalletSubscription;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_pass_flow)
public class PassFlowActivity extends BaseCustomerActivity implements SelectRouteAdapter.RouteSelectCallback,
        ProcessingCallback, HomePressedCallback, SelectHomeOfficeFragment.DisplayNextCallback,
        OfferingAdapter.OfferingSelectCallback, ValuePackAdapter.ValuePackSelectCallback,
        SelectOfferingsTimeFragment.TimeSelectCallback, MonthlyOfferingAdapter.MonthlyOfferingSelectCallback,
        SelectHomeOfficeFragment.HomeWorkSelectCallback {

    private static final String TAG = "PassFlowActivity";
    /**
     * Page count reported by the adapter. It stays 0 until onCreate sets it to 3, so the pager has
     * no pages before that.
     */
    private int fragmentsCount = 0;
    /**
     * Value packs the user has toggled on, in the order they were first selected; getPassInfo
     * copies them into the PassInfo.
     */
    private ArrayList<OfferingDetail.ValuePack> valuePacks = new ArrayList<>();
    /**
     * Times from the time-select callbacks, null until the callback fires; getPassInfo passes them
     * on as check-in and check-out times.
     */
    private String startingTime = null;
    private String returningTime = null;

    @Inject
    private LayoutInflater layoutInflater;
    @Inject
    Api mApi;
    @Inject
    private Provider<MainPresenter> presenter;
    @InjectView(R.id.header)
    private HeaderWidget headerWidget;
    @InjectView(R.id.view_pager)
    private ViewPager viewPager;
    @InjectView(R.id.next_btn)
    private Button nextBtn;
    @InjectView(R.id.tv_loading_message)
    private TextView mLoadingMessage;
    @InjectView(R.id.rl_loading)
    private RelativeLayout mLoading;
    @InjectView(R.id.pages)
    private LinearLayout pages;
    @InjectView(R.id.page1)
    private TextView page1;
    @InjectView(R.id.page2)
    private TextView page2;
    @InjectView(R.id.page3)
    private TextView page3;
    /**
     * Selected departure and return slots. getPassInfo copies the route group id and pickup time
     * from each one only when it is non-null.
     */
    private CorporatePassTime startingCorporatePassTime;
    private CorporatePassTime returningCorporatePassTime;
    /**
     * Home and office points and labels from page 1. getPassInfo reads both LatLng values, so both
     * must be set before Create.
     */
    private LatLng homeLatLng;
    private String homeLocation;
    private LatLng workLatLng;
    private String workLocation;
    private ScreenPagerAdapter adapter;
    /**
     * Chosen route, taken from page 1's list in routeSelected. It is handed to page 2 when Next
     * leaves page 1, and it supplies the pickup and drop ids for the pass.
     */
    private SelectStopsContent.Route route;
    private OfferingDetail.Offering offering;
    private OfferingMonth.MonthList monthlyOffering;
    private Dialog dialog;
    private WalletSubscription walletSubscription;
    /**
     * Set by the adapter as it creates or restores each page; the Next, Create and selection
     * callbacks read these fields.
     */
    private SelectHomeOfficeFragment selectHomeOfficeFragment;
    private SelectOfferingsTimeFragment selectOfferingsTimeFragment;
    private SelectMonthCommentFragment selectMonthCommentFragment;

    @Inject
    private AnalyticsProvider analyticsProvider;

    @Inject
    private PreferencesStorage mPreferencesStorage;

    /**
     * PassInfo from the launching intent. When it is non-null, its name and terms are used instead
     * of walletSubscription's, so at least one of the two must be present.
     */
    public PassInfo passInfoPrev;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (analyticsProvider != null)
            analyticsProvider.logOpenScreenEvent("Pass Flow");
        // The activity is the header's home-press callback, so the header's home action goes
        // through onHomePressed to onBackPressed.
        headerWidget.initialize(this, "single_mode", true, getString(R.string.corporate_pass_set_pass_preferences), this);
        walletSubscription = getIntent().getParcelableExtra("wallet_subscription");
        passInfoPrev = getIntent().getParcelableExtra("pass_info");
        adapter = new ScreenPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Marks only the indicator whose child index equals the page, so the children of
                // pages must be in page order.
                for (int i = 0; i < pages.getChildCount(); i++) {
                    pages.getChildAt(i).setSelected(i == position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Raising the count and notifying the adapter makes the pager build its pages.
        fragmentsCount = 3;
        adapter.notifyDataSetChanged();
        // A limit of 2 keeps all three pages alive, so instantiateItem runs for each one. That assigns the
        // fragment fields used by the Next, Create and selection callbacks.
        viewPager.setOffscreenPageLimit(fragmentsCount - 1);
        createPages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        headerWidget.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful purchase closes the flow and passes RESULT_OK back. A cancelled
        // purchase leaves the user on the last page.
        if (requestCode == Intents.PURCHASE_SUBSCRIPTION && resultCode ==RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    public void showError(@NonNull String errorMessage) {
        ToastFactory.showErrorToast(this, errorMessage);
    }

    public void showGeneralErrorPopup(@NonNull String errorTitle, @NonNull String errorMessage) {
        ErrorDialog errorDialog = new ErrorDialog(this);
        errorDialog.setTitle(errorTitle);
        errorDialog.setMessage(errorMessage);
        errorDialog.show();
    }

    /**
     * Moves one page forward and prepares the page being entered. Leaving page 0 hides the button
     * until the home/office fragment checks whether both points are chosen. Leaving page 1 hands
     * the chosen route to page 2 and asks it to find the route's details. Nothing happens on the
     * last page.
     */
    public void onNextButtonClick() {
        int current = viewPager.getCurrentItem();
        if (current + 1 < adapter.getCount()) {
            viewPager.setCurrentItem(current + 1, true);
            if (current == 0) {
                hideNext();
                selectHomeOfficeFragment.checkIfBothSelected();
            }
            if (current == 1) {
                selectOfferingsTimeFragment.setRoute(route);
                selectOfferingsTimeFragment.findRouteDetails();
            }
        }
    }

    /**
     * The last page validates its own inputs first, then a monthly offering must exist before the
     * pass is built. The PassInfo and the route's pickup and destination go to the purchase screen
     * inside a nested bundle under bundleKey, and onActivityResult handles the result.
     */
    public void onCreateButtonClick() {
        if(!selectOfferingsTimeFragment.checkIfAllFilled())
            return;
        if(monthlyOffering == null) {
            ToastFactory.showWarningToast(this, "Please select a monthly offering.");
            return;
        }
        PassInfo passInfo = getPassInfo();
        Bundle bundle = new Bundle();
        bundle.putString("pass_name", passInfo.getName());
        MyFirebaseAnalaytics.logEvent(this, "pass_purchase_initiate", bundle);
        Intent intent = new Intent(PassFlowActivity.this, PurchaseSubscriptionActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("pass_info", passInfo);
        b.putParcelable("pass_pickup", route.getPickup());
        b.putParcelable("pass_drop", route.getDestination());
        intent.putExtra("bundleKey", b);
        PassFlowActivity.this.startActivityForResult(intent, Intents.PURCHASE_SUBSCRIPTION);
    }

    /**
     * Assembles the pass from the stored selections. It needs route, offering, monthlyOffering,
     * homeLatLng and workLatLng to be set, and passInfoPrev or walletSubscription to be non-null;
     * otherwise it throws a NullPointerException. Coordinates become "lat,lng" strings: for
     * example, a home point of 12.97, 77.59 gives "12.97,77.59".
     */
    @NonNull
    private PassInfo getPassInfo() {
        PassInfo passInfo = new PassInfo(route.getRouteId(), route.getPickup().getId(), route.getDestination().getId());
        Log.d("passFlowActivity", route.getRouteId() + "      " + route.getReturnRouteGroupId());
        if(passInfoPrev != null)
            passInfo.setName(passInfoPrev.getName());
        else
            passInfo.setName(walletSubscription.getName());
        passInfo.setCheckInTime(startingTime);
        passInfo.setCheckOutTime(returningTime);
        if (startingCorporatePassTime != null) {
            passInfo.setRouteGroupId(this.startingCorporatePassTime.getRouteGroupId());
            passInfo.setPickupTime(this.startingCorporatePassTime.getPickupTime());
        }
        if (returningCorporatePassTime != null) {
            passInfo.setReturnRouteGroupId(this.returningCorporatePassTime.getRouteGroupId());
            passInfo.setReturnPickupTime(this.returningCorporatePassTime.getPickupTime());
        }
        passInfo.setHomeLatLng(homeLatLng.latitude + "," + homeLatLng.longitude);
        passInfo.setHomeLocation(homeLocation);
        passInfo.setWorkLatLng(workLatLng.latitude + "," + workLatLng.longitude);
        passInfo.setWorkLocation(workLocation);
        passInfo.setOfferingPriceRuleId(offering.getOfferingPriceRuleId());
        // The packs are copied, so later toggles in valuePacks leave this PassInfo's list
        // unchanged. The ids are then listed in the same order.
        ArrayList<OfferingDetail.ValuePack> selValuePacks = new ArrayList<>();
        selValuePacks.addAll(valuePacks);
        passInfo.setSelectedValuePacks(selValuePacks);
        ArrayList<String> select_valuepacks = new ArrayList<>();
        for(OfferingDetail.ValuePack do_p: selValuePacks)
        {
            select_valuepacks.add(do_p.getValuePackId());
        }
        passInfo.setSelectedValuePackIds(select_valuepacks);
        passInfo.setPassStartDate(monthlyOffering.getPassStartDate());
        passInfo.setPassEndDate(monthlyOffering.getPassEndDate());
        passInfo.setAdditionalComment(selectMonthCommentFragment.getAdditionalComment());
        passInfo.setCustomerPass(true);
        if(passInfoPrev != null)
            passInfo.setTnc(passInfoPrev.getTnc());
        else
            passInfo.setTnc(walletSubscription.getTnc());
        return passInfo;
    }

    @Override
    public void onBackPressed() {
        // Back steps one page back and restores the Next button, because the later pages may have
        // hidden it or turned it into Create. On page 0 the activity closes normally.
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
            displayNext();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows one indicator per page, up to three, and marks the first one selected because the
     * pager starts at page 0.
     */
    private void createPages() {
        if (fragmentsCount > 0) {
            page1.setSelected(true);
            page1.setVisibility(View.VISIBLE);
        }
        if (fragmentsCount > 1) {
            page2.setVisibility(View.VISIBLE);
        }
        if (fragmentsCount > 2) {
            page3.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void displayNext() {
        nextBtn.setText(R.string.monthly_pass_next);
        nextBtn.setOnClickListener(view -> onNextButtonClick());
        nextBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void displayNext(boolean create) {
        nextBtn.setText(R.string.monthly_pass_create_pass);
        nextBtn.setOnClickListener(view -> onCreateButtonClick());
        nextBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideNext() {
        nextBtn.setVisibility(View.GONE);
    }

    @Override
    public void routeSelected(int position) {
        // The position indexes the page-1 fragment's route list, so it must refer to that list as
        // it is currently shown.
        route = selectHomeOfficeFragment.mRouteList.get(position);
    }

    @Override
    public void offeringSelected(int position) {
        offering = selectOfferingsTimeFragment.offerings.get(position);
    }

    /**
     * Toggles the pack: one already in the list (compared by equals) is removed, otherwise it is
     * added. Tapping the same pack twice leaves it unselected.
     */
    @Override
    public void valuePackSelected(int position) {
        OfferingDetail.ValuePack valuePack = selectOfferingsTimeFragment.valuePacks.get(position);
        if(valuePacks.contains(valuePack))
            valuePacks.remove(valuePack);
        else
            valuePacks.add(valuePack);
    }

    @Override
    public void startingTimeSelected(String selectedTime) {
        startingTime = selectedTime;
    }

    @Override
    public void returningTimeSelected(String selectedTime) {
        returningTime = selectedTime;
    }

    @Override
    public void startingCorporatePassTimeSelected(CorporatePassTime selectedTime) {
        startingCorporatePassTime = selectedTime;
    }

    @Override
    public void returningCorporatePassTimeSelected(CorporatePassTime selectedTime) {
        returningCorporatePassTime = selectedTime;
    }

    @Override
    public void monthlyOfferingSelected(int position) {
        // The position indexes page 0's list of monthly offerings; Create refuses to continue
        // until this has been called.
        monthlyOffering = selectMonthCommentFragment.monthlyOfferings.get(position);
    }

    @Override
    public void homeWorkSelected(LatLng homeLatLng, String homeLocation, LatLng workLatLng, String workLocation) {
        this.homeLatLng = homeLatLng;
        this.homeLocation = homeLocation;
        this.workLatLng = workLatLng;
        this.workLocation = workLocation;
    }

    @Override
    public void homeSelected(LatLng homeLatLng, String homeLocation) {
        this.homeLatLng = homeLatLng;
        this.homeLocation = homeLocation;
    }

    @Override
    public void workSelected(LatLng workLatLng, String workLocation) {
        this.workLatLng = workLatLng;
        this.workLocation = workLocation;
    }

    @Override
    public void onHomePressed() {
        onBackPressed();
    }

    @Override
    public void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }

    @Override
    public void showLoading(@StringRes int loadingMessage) {
        // A string resource id above 0 shows that text with the spinner; 0 shows the spinner
        // alone.
        if (loadingMessage > 0) {
            mLoadingMessage.setText(loadingMessage);
            mLoadingMessage.setVisibility(View.VISIBLE);
        } else
            mLoadingMessage.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Maps pages 0 to 2 to the three step fragments and records each one in the activity's fields,
     * so the callbacks can reach them.
     */
    private class ScreenPagerAdapter extends FragmentStatePagerAdapter {

        private ProcessingCallback mProcessingCallBack;

        public ScreenPagerAdapter(@NonNull FragmentManager fm, ProcessingCallback processingCallback) {
            super(fm);
            mProcessingCallBack = processingCallback;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when no fragment exists yet for the position; a position outside 0 to 2
            // gets null.
            switch (position) {
                case 0:
                    selectMonthCommentFragment = new SelectMonthCommentFragment();
                    return selectMonthCommentFragment;
                case 1:
                    selectHomeOfficeFragment = new SelectHomeOfficeFragment();
                    return selectHomeOfficeFragment;
                case 2:
                    selectOfferingsTimeFragment = new SelectOfferingsTimeFragment();
                    return selectOfferingsTimeFragment;
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // When a fragment already exists for this position, for example after state is
            // restored, super returns it without calling getItem. The fields are therefore
            // reassigned here by type.
            Object item = super.instantiateItem(container, position);
            if (item instanceof SelectMonthCommentFragment)
                selectMonthCommentFragment = (SelectMonthCommentFragment) item;
            else if (item instanceof SelectHomeOfficeFragment)
                selectHomeOfficeFragment = (SelectHomeOfficeFragment) item;
            else if (item instanceof SelectOfferingsTimeFragment)
                selectOfferingsTimeFragment = (SelectOfferingsTimeFragment) item;
            return item;
        }

        @Override
        public int getCount() {
            // Tied to fragmentsCount, so notifyDataSetChanged is needed after that field changes.
            return fragmentsCount;
        }
    }
}
