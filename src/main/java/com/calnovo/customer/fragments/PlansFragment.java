/*
 * Lists the wallet subscription plans passed in the arguments and starts the purchase of the one
 * the user picks. setArguments copies the parcelled plans into walletSubscriptionList.
 * onActivityCreated then fills the list view through a PlanAdapter that calls back into payNow.
 * payNow logs a Buy Now event through MyWebengage and opens either the pass flow or the plain
 * purchase screen for that plan. A successful result from that screen ends the host activity with
 * RESULT_OK.
 */
package com.calnovo.customer.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.PassFlowActivity;
import com.calnovo.customer.activities.PurchaseSubscriptionActivity;
import com.calnovo.customer.adapters.PlanAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.wallet.WalletSubscription;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class PlansFragment extends RoboFragment implements PlanAdapter.PayCallback {


    /**
     * RoboGuice injects these views only after the view exists, which is why they are first used
     * in onActivityCreated and not in onCreateView.
     */
    @InjectView(R.id.list_plan)
    private ListView listPlan;

    @InjectView(R.id.category_description_tv)
    private TextView categoryDescriptionTv;


    @Inject
    private WalletProvider mWalletProvider;
    @Inject
    Api mApi;

    @Inject
    private PreferencesStorage mPreferencesStorage;

    @Inject
    private AnalyticsProvider mAnalyticsProvider;

    private CalnovoApp mApp = CalnovoApp.getInstance();
    private DatePickerDialog datePickerDialog;
    Calendar calendar = DateUtils.getCalender();
    private String currentDatePickerSelectedDate = null;
    private ArrayList<WalletSubscription> walletSubscriptionList;

    private WalletSubscription goldPlan = null;
    private WalletSubscription silverPLan = null;
    private WalletSubscription bronzePlan = null;
    private WalletSubscription currentDetailSubscriptionPlan = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_plans, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the first plan's category description is shown. With no plans or an empty
        // description, the text view keeps its default visibility from the layout.
        if (walletSubscriptionList != null && walletSubscriptionList.size() > 0) {
            String descriptionStr = walletSubscriptionList.get(0).getCategoryDescription();
            if (!TextUtils.isEmpty(descriptionStr)) {
                categoryDescriptionTv.setText(descriptionStr);
                categoryDescriptionTv.setVisibility(View.VISIBLE);
            }
        }
        // This fragment is passed as the PayCallback, so the adapter calls payNow with a position
        // into this same list.
        PlanAdapter planAdapter = new PlanAdapter(getContext(), walletSubscriptionList, this);
        listPlan.setAdapter(planAdapter);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        walletSubscriptionList = new ArrayList<>();
        Bundle b = args;
        List<Parcelable> taged = b.getParcelableArrayList("wallet_subscription_list");
        for (Parcelable t : taged) {
            WalletSubscription walletSubscription = (WalletSubscription) t;
            walletSubscriptionList.add(walletSubscription);
        }
    }

    /**
     * The logged index is one-based, so position 0 is sent as index 1. Attributes go out only when
     * the plan at that position is non-null; a null entry logs just the event name.
     */
    private void logPassBuyWebengageEvent(int position) {
        WalletSubscription walletSubscription = walletSubscriptionList.get(position);
        HashMap<String, Object> map = new HashMap<>();
        if (walletSubscription != null) {
            map.put("index", position + 1);
            map.put("pass_name", walletSubscription.getName());
            map.put("price", walletSubscription.getActual_price());
            map.put("routes", walletSubscription.getRoutes());
            map.put("timings", walletSubscription.getTimings());
            map.put("validity", walletSubscription.getValidityDuration());
            map.put("type", walletSubscription.getCategoryName());
            map.put("description", walletSubscription.getDescription());
        }
        if (!map.isEmpty())
            MyWebengage.logEvent("Passes Page: Buy Now", map);
        else
            MyWebengage.logEvent("Passes Page: Buy Now");
    }

    @Override
    public void payNow(int position) {
        logPassBuyWebengageEvent(position);
        WalletSubscription walletSubscription = walletSubscriptionList.get(position);

        // Pass-flow plans go to PassFlowActivity under PASS_FLOW, and all others go to
        // PurchaseSubscriptionActivity under PURCHASE_SUBSCRIPTION. The cast makes putExtra store
        // the plan as a Parcelable.
        if (walletSubscription.isPassFlow()) {
            Intent intent = new Intent(getContext(), PassFlowActivity.class);
            intent.putExtra("wallet_subscription", (Parcelable) walletSubscription);
            startActivityForResult(intent, Intents.PASS_FLOW);
        } else {
            Intent intent = new Intent(getContext(), PurchaseSubscriptionActivity.class);
            intent.putExtra("wallet_subscription", (Parcelable) walletSubscription);
            startActivityForResult(intent, Intents.PURCHASE_SUBSCRIPTION);
        }


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
