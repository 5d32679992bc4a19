/*
 * Lists the subscription plans the user can buy, with one tab per plan category. onCreate fetches
 * the plans from the API. The result is reported to WebEngage, reduced to the plans marked for
 * display, then filtered by the value-pack and EZ-pass intent flags and grouped by category into
 * the ViewPager. A retry button reloads after a failed request, and the no-plans layout is shown
 * when nothing is left to display.
 */
package com.calnovo.customer.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.fragments.PlansFragment;
import com.calnovo.customer.models.wallet.WalletSubscription;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.utils.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rx.android.schedulers.AndroidSchedulers;

@ContentView(R.layout.activity_all_plans)
public class AllPlansActivity extends BaseCustomerActivity implements View.OnClickListener {
    @Inject
    Api mApi;

    @Inject
    private AnalyticsProvider mAnalyticsProvider;

    @InjectView(R.id.tab_layout_subscription)
    private TabLayout tabLayout;

    @InjectView(R.id.view_pager_subscription)
    private ViewPager viewPager;

    @InjectView(R.id.hw_toolbar)
    private HeaderWidget mHeaderWidget;

    @InjectView(R.id.no_subscription_plan)
    LinearLayout noSubscriptionFromServerLl;
    @InjectView(R.id.plan_container)
    LinearLayout allSubscriptionPlanLl;

    @InjectView(R.id.progress_relative_layout)
    RelativeLayout progressLayout;
    @InjectView(R.id.progress_bar)
    ProgressBar progressBar;
    @InjectView(R.id.retry)
    Button retryButton;

    /**
     * Read from the launch intent. Both default to true when the extra is missing. They decide
     * which kinds of plan segregeteWalletSubscriptions keeps.
     */
    private boolean showValuePacks;
    private boolean showEZPasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mAnalyticsProvider != null) {
            mAnalyticsProvider.startLogOpenScreen("Subscription");
            mAnalyticsProvider.logOpenScreenEvent("All Plans");
        }

        mHeaderWidget.initialize(this, "single_mode", true, getString(R.string.subscription_plns));
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,R.color.green), PorterDuff.Mode.MULTIPLY);

        retryButton.setOnClickListener(this);

        if (NetworkUtils.isConnected(this)) {
            loadSubscriptionPlan();
        } else {
            Intents.openNoInternetActivity(AllPlansActivity.this, false);
        }

        showValuePacks = getIntent().getBooleanExtra("show_value_packs", true);
        showEZPasses = getIntent().getBooleanExtra("show_ez_passes", true);
    }

    /**
     * The progress layout appears when the request is subscribed and is hidden on completion or
     * error. The request is registered through subscribe, the base-activity helper.
     */
    private void loadSubscriptionPlan() {
        retryButton.setVisibility(View.GONE);
        subscribe(mApi.getSubscriptionApi()
                .getWalletSubscriptions()
                .doOnSubscribe(this::showProgressBar)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkSubscriber<List<WalletSubscription>>(this) {
                    @Override
                    public void onCompleted() {
                        hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressBar();
                        super.onError(e);
                        // On failure, both the plan list and the no-plans layout are hidden, so
                        // the retry button is the only thing left to act on.
                        noSubscriptionFromServerLl.setVisibility(View.GONE);
                        allSubscriptionPlanLl.setVisibility(View.GONE);
                        retryButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(List<WalletSubscription> walletSubscriptions) {
                        // The full server list is logged, including plans that the filter below
                        // leaves off the screen.
                        logOpenPassesWebenagegEvent(walletSubscriptions);

                        ArrayList<WalletSubscription> subscriptions = new ArrayList<>();
                        for (int i = 0; i < walletSubscriptions.size(); i++) {
                            WalletSubscription plan = walletSubscriptions.get(i);
                            // Only plans flagged for display in the app go on to be grouped into
                            // tabs.
                            if (plan.isDisplayOnApp()) {
                                subscriptions.add(plan);
                            }
                        }
                        configureSubscriptionUi(subscriptions);
                    }
                })
        );
    }

    /**
     * Builds a WebEngage event with two forms of the same data. The passes entry is a list of one
     * map per plan. The flat keys each join one field of all plans with commas, and commas inside
     * text fields are replaced by spaces so the separator stays clear. For example, plans named
     * "Gold, Monthly" and "Silver" give pass_name "Gold  Monthly,Silver" and index "1,2".
     */
    private void logOpenPassesWebenagegEvent(List<WalletSubscription> subscriptions) {
        Map<String, Object> eventMap = new HashMap<>();

        List<Map<String, Object>> passesList = new ArrayList<>();

        List<String> indexList = new ArrayList<>();
        List<String> passNameList = new ArrayList<>();
        List<String> priceList = new ArrayList<>();
        List<String> routesList = new ArrayList<>();
        List<String> timingsList = new ArrayList<>();
        List<String> validityList = new ArrayList<>();
        List<String> typeList = new ArrayList<>();
        List<String> descriptionList = new ArrayList<>();

        for (int i = 0; i < subscriptions.size(); i++) {
            WalletSubscription subscription = subscriptions.get(i);

            Map<String, Object> passItemMap = new HashMap<>();

            // The index is 1-based and follows the order of the server list.
            passItemMap.put("index", i + 1);
            indexList.add(String.valueOf(i + 1));

            passItemMap.put("pass_name", subscription.getName());
            passNameList.add(subscription.getName().replaceAll(",", " "));

            passItemMap.put("price", subscription.getActual_price());
            priceList.add(String.valueOf(subscription.getActual_price()));

            passItemMap.put("routes", subscription.getRoutes());
            routesList.add(subscription.getRoutes().replaceAll(",", " "));

            passItemMap.put("timings", subscription.getTimings());
            timingsList.add(subscription.getTimings().replaceAll(",", " "));

            passItemMap.put("validity", subscription.getValidityDuration());
            validityList.add(String.valueOf(subscription.getValidityDuration()));

            passItemMap.put("type", subscription.getCategoryName());
            typeList.add(subscription.getCategoryName().replaceAll(",", " "));

            passItemMap.put("description", subscription.getDescription());
            descriptionList.add(subscription.getDescription().replaceAll(",", " "));

            passesList.add(passItemMap);
        }

        eventMap.put("passes", passesList);

        // The flat keys are only added when at least one plan exists. An empty server list sends
        // just an empty passes list.
        if (!indexList.isEmpty()) {
            eventMap.put("index", TextUtils.join(",", indexList));
        }
        if (!passNameList.isEmpty()) {
            eventMap.put("pass_name", TextUtils.join(",", passNameList));
        }
        if (!priceList.isEmpty()) {
            eventMap.put("price", TextUtils.join(",", priceList));
        }
        if (!routesList.isEmpty()) {
            eventMap.put("routes", TextUtils.join(",", routesList));
        }
        if (!timingsList.isEmpty()) {
            eventMap.put("timings", TextUtils.join(",", timingsList));
        }
        if (!validityList.isEmpty()) {
            eventMap.put("validity", TextUtils.join(",", validityList));
        }
        if (!typeList.isEmpty()) {
            eventMap.put("type", TextUtils.join(",", typeList));
        }
        if (!descriptionList.isEmpty()) {
            eventMap.put("description", TextUtils.join(",", descriptionList));
        }

        MyWebengage.logEvent("Passes Page: Open", eventMap);
    }

    private void configureSubscriptionUi(List<WalletSubscription> walletSubscriptions) {
        // An empty list after the display filter shows the no-plans layout and stops before any
        // tabs or adapter are built.
        if (walletSubscriptions.size() == 0) {
            showNoSubscriptionFromServerLayout();
            return;
        } else {
            noSubscriptionFromServerLl.setVisibility(View.GONE);
            allSubscriptionPlanLl.setVisibility(View.VISIBLE);
        }

        Pair<ArrayList<String>, HashMap<String, ArrayList<WalletSubscription>>> sortedWalletSubscriptionsPair = segregeteWalletSubscriptions(walletSubscriptions);

        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.gray_80),
                ContextCompat.getColor(this, R.color.white));
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_16));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Plans can still all drop out because of the intent flags. In that case the no-plans
        // layout is shown, and an adapter with zero pages is still attached.
        if (sortedWalletSubscriptionsPair.getFirst().size() == 0) {
            showNoSubscriptionFromServerLayout();
        }

        // With exactly one category there is nothing to switch between, so the tab strip is hidden
        // and the single page fills the pager.
        if (sortedWalletSubscriptionsPair.getFirst().size() == 1) {
            tabLayout.setVisibility(View.GONE);
        }

        PlanPagerAdapter planPagerAdapter = new PlanPagerAdapter(getSupportFragmentManager(), sortedWalletSubscriptionsPair);
        viewPager.setAdapter(planPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Groups the plans by category name. The returned label list keeps each category in the order
     * it first appears, and every category's list keeps the input order. For example, categories
     * A, B, A give labels [A, B], with two plans under A and one under B.
     */
    private Pair<ArrayList<String>, HashMap<String, ArrayList<WalletSubscription>>> segregeteWalletSubscriptions(List<WalletSubscription> walletSubscriptions) {

        HashMap<String, ArrayList<WalletSubscription>> walletSubscriptionsMap = new HashMap<>();
        ArrayList<String> walletSubscriptionStringList = new ArrayList<>();
        for (WalletSubscription walletSubscription : walletSubscriptions) {

            String categoryName = walletSubscription.getCategoryName();
            // Plans that are not pass flow are dropped when showValuePacks is false, and pass-flow
            // plans are dropped when showEZPasses is false.
            if ((!walletSubscription.isPassFlow() && !showValuePacks)
                    || walletSubscription.isPassFlow() && !showEZPasses) {
                continue;
            }

            if (!walletSubscriptionStringList.contains(categoryName)) {
                walletSubscriptionStringList.add(categoryName);
            }

            ArrayList<WalletSubscription> subscriptionArrayList = new ArrayList<>();

            // Plans in an existing category are appended to that category's stored list. Otherwise
            // a new list is started and put in the map.
            if (walletSubscriptionsMap.containsKey(categoryName)) {
                subscriptionArrayList = walletSubscriptionsMap.get(categoryName);
            }

            subscriptionArrayList.add(walletSubscription);
            walletSubscriptionsMap.put(categoryName, subscriptionArrayList);
        }
        return new Pair<>(walletSubscriptionStringList, walletSubscriptionsMap);
    }

    private void showNoSubscriptionFromServerLayout() {
        allSubscriptionPlanLl.setVisibility(View.GONE);
        noSubscriptionFromServerLl.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyWebengage.trackScreen("Value Packs");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (!mHeaderWidget.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAnalyticsProvider.endLogOpenScreen();
    }

    public void showProgressBar() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Retry only reloads when a connection is present. Otherwise it sends the user to the
        // no-internet screen and keeps the button visible.
        if (v == retryButton) {
            if (NetworkUtils.isConnected(this)) {
                retryButton.setVisibility(View.GONE);
                loadSubscriptionPlan();
            } else {
                Intents.openNoInternetActivity(AllPlansActivity.this, false);
            }
        }
    }

    /**
     * Turns the labels and the map from segregeteWalletSubscriptions into pages. Page position i
     * shows the category at label i, so both must come from the same Pair.
     */
    private class PlanPagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<String> mWalletLabels;
        HashMap<String, ArrayList<WalletSubscription>> mWalletSubscriptionsMap;

        public PlanPagerAdapter(FragmentManager fm, Pair<ArrayList<String>, HashMap<String, ArrayList<WalletSubscription>>> sortedWalletSubscriptionsPair) {
            super(fm);
            this.mWalletLabels = sortedWalletSubscriptionsPair.getFirst();
            this.mWalletSubscriptionsMap = sortedWalletSubscriptionsPair.getSecond();
        }

        @Override
        public Fragment getItem(int position) {

            // Each page is a new PlansFragment that receives its category's plans as a parcelable
            // list in its arguments. FragmentStatePagerAdapter may recreate pages from these
            // arguments as the user swipes.
            PlansFragment fragment = new PlansFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("wallet_subscription_list", mWalletSubscriptionsMap.get(mWalletLabels.get(position)));
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return mWalletLabels.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mWalletLabels.get(position);
        }
    }
}
