/*
 * Lists the customer's purchased passes in a flippable card stack and shows three entry cards
 * (value pack, EZ pass, corporate pass) that open plan or corporate screens. onCreate logs
 * analytics, sets up the header and calls findExistingPasses. That method fetches the purchased
 * passes and shows a progress layout while the request runs. In onNext it configures the entry
 * cards from the per-type config in the response, then builds a PagerAdapter over the card views
 * that processOrder returns. The activity serves as the PassClickCallback for those cards and
 * routes renew and detail clicks to other screens. A RESULT_OK from any screen it started for a
 * result reloads the passes.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bartoszlipinski.flippablestackview.FlippableStackView;
import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.interfaces.PassClickCallback;
import com.calnovo.customer.models.PassDetails;
import com.calnovo.customer.models.PurchasedPasses;
import com.calnovo.customer.models.ValuePack;
import com.calnovo.customer.models.passes.PassTypeConfig;
import com.calnovo.customer.utils.LeakUtils;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.MenuUtility;

import java.util.ArrayList;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@ContentView(R.layout.activity_ez_passes)
public class MonthlyEZPassesActivity extends BaseCustomerActivity implements PassClickCallback {

    @InjectView(R.id.hw_toolbar)
    private HeaderWidget mHeaderWidget;

    @InjectView(R.id.stacked_card_view)
    private FlippableStackView stackedCardView;
    /**
     * Card views backing the stack adapter; a new list is built on each successful fetch, and the
     * field stays null until the first onNext, a case getCount handles by returning 0.
     */
    private ArrayList<RelativeLayout> mTabs;

    @InjectView(R.id.cv_value_pack)
    private CardView mValupPack;
    @InjectView(R.id.cv_ez_pass)
    private CardView mEZPass;
    @InjectView(R.id.cv_corporate_pass)
    private CardView mCorporatePass;
    @Inject
    Api mApi;
    @Inject
    private PreferencesStorage preferencesStorage;
    @Inject
    private LoginPreferences loginPreferences;

    @InjectView(R.id.progress_relative_layout)
    RelativeLayout progressLayout;
    private PagerAdapter mStackAdapter;

    @Inject
    private AnalyticsProvider analyticsProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(analyticsProvider!=null) {
            analyticsProvider.startLogOpenScreen("EZ Passes");
            analyticsProvider.logOpenScreenEvent("EZ Passes");
        }
        MyFirebaseAnalaytics.logEvent(this, "pass_browse", new Bundle());
        mHeaderWidget.initialize(this, "single_mode", false, MenuUtility.MenuItem.PASSES);
        findExistingPasses();

        // The value pack card opens the plans screen with valuePack true and ezPass false; the EZ
        // pass card passes the reverse.
        mValupPack.setOnClickListener(v -> openAllPlansActivity(true, false));

        mEZPass.setOnClickListener(v -> openAllPlansActivity(false, true));

        mCorporatePass.setOnClickListener(v -> openCorporatePass());
    }

    private void openCorporatePass() {
        Intents.openCorporatePassHomeActivity(MonthlyEZPassesActivity.this);
    }

    private void openAllPlansActivity(boolean valuePack, boolean ezPass) {
        Intents.openSubscriptionPlan(MonthlyEZPassesActivity.this, valuePack, ezPass, Intents.DISPLAY_ALL_PLANS);
    }


    /**
     * The progress layout is shown on subscription and hidden on both completion and error, so it
     * does not stay up after a failed request. Both subscribeOn and observeOn use the main thread,
     * so the view updates in the callbacks run on the UI thread.
     */
    private void findExistingPasses() {
        subscribe(mApi.getCustomerApi().getPurchasedPasses()
                .doOnSubscribe(this::showProgressBar)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PurchasedPasses>() {
                    @Override
                    public void onCompleted() {
                        hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressBar();
                    }

                    @Override
                    public void onNext(PurchasedPasses purchasedPasses) {
                        // A fresh list on every response keeps a reload from appending to the
                        // previous cards. configurePassesType runs first, so the entry cards
                        // reflect the same response as the stack.
                        mTabs = new ArrayList<>();
                        configurePassesType(purchasedPasses);
                        // This activity is passed to processOrder as the callback, so clicks on
                        // the resulting cards come back through the PassClickCallback methods
                        // below.
                        mTabs.addAll(purchasedPasses.processOrder(MonthlyEZPassesActivity.this, stackedCardView, loginPreferences, MonthlyEZPassesActivity.this));
                        // instantiateItem adds the stored card view to the container and returns
                        // that same view as the page key. That is why isViewFromObject can compare
                        // by identity and destroyItem can remove the object directly.
                        mStackAdapter = new PagerAdapter() {
                            @Override
                            public int getCount() {
                                return mTabs == null ? 0 : mTabs.size();
                            }

                            @Override
                            public View instantiateItem(ViewGroup container, int position) {
                                container.addView(mTabs.get(position));
                                return mTabs.get(position);
                            }

                            @Override
                            public void destroyItem(ViewGroup container, int position, Object object) {
                                container.removeView((View) object);
                            }

                            @Override
                            public boolean isViewFromObject(View view, Object object) {
                                return view == object;
                            }
                        };

                        stackedCardView.initStack(2);
                        stackedCardView.setAdapter(mStackAdapter);
                        // The stack stays hidden when the customer owns no passes.
                        if (mTabs.size() > 0) {
                            MonthlyEZPassesActivity.this.stackedCardView.setVisibility(View.VISIBLE);
                        } else {
                            MonthlyEZPassesActivity.this.stackedCardView.setVisibility(View.GONE);
                        }
                    }
                })
        );
    }


    @Override
    protected void onStart() {
        super.onStart();
        MyWebengage.trackScreen("All Passes");
    }

    /**
     * All three entry cards are reset to visible before any config is read. A card with config is
     * hidden when the config's visibility is false; otherwise its label and description are
     * overwritten only when they are non-null. A card with no config keeps its layout text. A null
     * response returns early and leaves visibility untouched.
     */
    private void configurePassesType(PurchasedPasses purchasedPasses) {
        if (purchasedPasses == null) {
            return;
        }
        mCorporatePass.setVisibility(View.VISIBLE);
        mEZPass.setVisibility(View.VISIBLE);
        mValupPack.setVisibility(View.VISIBLE);
        PassTypeConfig passTypeConfig;

        passTypeConfig = purchasedPasses.getPassTypeConfig(PurchasedPasses.CORPORATE_PASS);
        if (passTypeConfig != null) {
            if (!passTypeConfig.getVisibility()) {
                mCorporatePass.setVisibility(View.GONE);
            } else {
                if (passTypeConfig.getLabel() != null) {
                    ((TextView) mCorporatePass.findViewById(R.id.corp_label)).setText(passTypeConfig.getLabel());
                }
                if (passTypeConfig.getDescription() != null) {
                    ((TextView) mCorporatePass.findViewById(R.id.corp_desc)).setText(passTypeConfig.getDescription());
                }
            }
        }
        // EZ Pass Title
        passTypeConfig = purchasedPasses.getPassTypeConfig(PurchasedPasses.EZ_PASS);
        if (passTypeConfig != null) {
            if (!passTypeConfig.getVisibility()) {
                mEZPass.setVisibility(View.GONE);
            } else {
                if (passTypeConfig.getLabel() != null) {
                    ((TextView) mEZPass.findViewById(R.id.ezpass_label)).setText(passTypeConfig.getLabel());
                }
                if (passTypeConfig.getDescription() != null) {
                    ((TextView) mEZPass.findViewById(R.id.ezpass_desc)).setText(passTypeConfig.getDescription());
                }
            }
        }
        // Value Pack Title
        passTypeConfig = purchasedPasses.getPassTypeConfig(PurchasedPasses.VALUE_PACK);
        if (passTypeConfig != null) {
            if (!passTypeConfig.getVisibility()) {
                mValupPack.setVisibility(View.GONE);
            } else {
                if (passTypeConfig.getLabel() != null) {
                    ((TextView) mValupPack.findViewById(R.id.valuepack_label)).setText(passTypeConfig.getLabel());
                }
                if (passTypeConfig.getDescription() != null) {
                    ((TextView) mValupPack.findViewById(R.id.valuepack_desc)).setText(passTypeConfig.getDescription());
                }
            }
        }
    }

    public void showProgressBar() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The header gets the first chance to consume the back press, and the activity closes only
     * when the header returns false.
     */
    @Override
    public void onBackPressed() {
        if (!mHeaderWidget.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHeaderWidget.onDestroy();
        // Ends the open-screen timing started in onCreate.
        analyticsProvider.endLogOpenScreen();
        LeakUtils.clearTextLineCache();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK, for example from the PASS_FLOW request, triggers a reload; a cancelled
        // screen leaves the current stack as it is.
        if (resultCode != RESULT_OK) {
            return;
        }
        findExistingPasses();
    }

    /**
     * Renewal opens the pass flow with the pass info converted by
     * ActiveSubscriptionActivity.getPassInfo, plus the pickup and drop. It is started for a result
     * so that finishing the flow refreshes this list through onActivityResult.
     */
    @Override
    public void onRenewPassClicked(PassDetails passInfo) {
        Intent intent = new Intent(MonthlyEZPassesActivity.this, PassFlowActivity.class);
        intent.putExtra("pass_info", (Parcelable) ActiveSubscriptionActivity.getPassInfo(passInfo));
        intent.putExtra("pass_pickup", (Parcelable) passInfo.getPickup());
        intent.putExtra("pass_drop", (Parcelable) passInfo.getDrop());
        startActivityForResult(intent, Intents.PASS_FLOW);
    }

    @Override
    public void onCorporateFlowClicked() {
        openCorporatePass();
    }

    @Override
    public void onValuePackRenew() {
        // Renewing a value pack reuses the all-plans screen filtered to value packs.
        openAllPlansActivity(true, false);
    }

    @Override
    public void onValuePackDetailClicked(ValuePack valuePack, Integer index, Integer size) {
        Intents.openSubscriptionActivity(MonthlyEZPassesActivity.this, valuePack, index, size);
    }

    @Override
    public void onEZPassDetailClicked(PassDetails passInfo, Integer index, Integer size) {
        // EZ pass and corporate pass details open the same subscription screen and are told apart
        // only by the final boolean, false here and true below.
        Intents.openSubscriptionActivity(MonthlyEZPassesActivity.this, passInfo, index, size, false);
    }

    @Override
    public void onCorporatePassDetailClicked(PassDetails passInfo, Integer index, Integer size) {
        Intents.openSubscriptionActivity(MonthlyEZPassesActivity.this, passInfo, index, size, true);
    }

}
