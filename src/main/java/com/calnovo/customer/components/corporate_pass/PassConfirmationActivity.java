/*
 * Screen that shows a corporate pass before it is created or updated, and sends the create action
 * to its presenter. It exposes the launching intent's extras through getBundle, and the presenter
 * sends prepared data back through showCreatingPassInfo, which fills in the route, the price
 * breakdown, the start and return times, the date range and the terms. Loading and error callbacks
 * show a progress dialog or popups. Errors about low balance become a recharge-wallet popup; if
 * the user accepts it, onActivityResult logs the event and opens the payment screen.
 */
package com.calnovo.customer.components.corporate_pass;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.ActiveSubscriptionActivity;
import com.calnovo.customer.activities.GenericPopup;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.components.BaseRoboActivity;
import com.calnovo.customer.components.corporate_pass.widgets.ErrorDialog;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.FareBreakup;
import com.calnovo.customer.models.PassPrice;
import com.calnovo.customer.models.PassTerms;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.corporate_pass.CorporatePassTime;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;
import com.calnovo.customer.models.corporate_pass.PassRequest;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.DecimalFormating;
import com.calnovo.utils.ProgressDialogFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_corporate_pass_confirmation)
public class PassConfirmationActivity extends BaseRoboActivity<PassConfirmationView, PassConfirmationPresenter> implements PassConfirmationView {

    /**
     * Injected as a Provider, so the presenter is only obtained when createPresenter asks for it.
     */
    @Inject
    private Provider<PassConfirmationPresenter> presenter;

    @Inject
    private LayoutInflater layoutInflater;

    @InjectView(R.id.header)
    private HeaderWidget headerWidget;

    @InjectView(R.id.pickup_code)
    private TextView pickupCode;

    @InjectView(R.id.pickup_name)
    private TextView pickupName;

    @InjectView(R.id.destination_code)
    private TextView destinationCode;

    @InjectView(R.id.destination_name)
    private TextView destinationName;

    @InjectView(R.id.price_container)
    private ViewGroup priceContainer;

    @InjectView(R.id.offering_name)
    private TextView offeringName;

    @InjectView(R.id.date)
    private TextView date;

    @InjectView(R.id.terms)
    private LinearLayout terms;

    @InjectView(R.id.create)
    private Button create;
    @InjectView(R.id.starting_time_container)
    private ViewGroup startingTimeContainer;

    @InjectView(R.id.starting_time_text)
    private TextView startingTimeText;

    @InjectView(R.id.no_starting_time)
    private View noStartingTime;
    @InjectView(R.id.returning_time_container)
    private ViewGroup returningTimeContainer;

    @InjectView(R.id.returning_time_text)
    private TextView returningTimeText;

    @InjectView(R.id.no_returning_time)
    private View noReturningTime;
    /**
     * Holds only the dialog from the most recent showLoading call; hideLoading dismisses that one.
     */
    private Dialog progressDialog;

    @InjectView(R.id.info_icon)
    private ImageView infoIcon;

    @InjectView(R.id.fare_details)
    private ViewGroup fareDetails;

    @InjectView(R.id.pass_amount)
    private TextView passAmount;

    @InjectView(R.id.you_pay)
    private TextView youPay;

    @InjectView(R.id.company_pay)
    private TextView companyPay;

    @InjectView(R.id.price_layout)
    private View priceLayout;

    @NonNull
    @Override
    public PassConfirmationPresenter createPresenter() {
        return presenter.get();
    }

    @Inject
    private AnalyticsProvider mAnalyticsProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the layout and injects the view fields, so headerWidget and create
        // are usable only after it.
        super.onCreate(savedInstanceState);

        headerWidget.initialize(this, "single_mode", false, getString(R.string.corporate_pass_confirm_details));

        // The button only forwards to the presenter; its label is set later by
        // showCreatingPassInfo.
        create.setOnClickListener(view -> getPresenter().onCreateClick());
    }

    @Override
    public void onBackPressed() {
        // The header widget can consume the back press first; the activity closes only when the
        // header returns false.
        if (!headerWidget.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        headerWidget.onDestroy();
    }


    @NonNull
    @Override
    public Bundle getBundle() {
        return getIntent().getExtras();
    }

    @Override
    public void showLoading() {
        progressDialog = ProgressDialogFactory.showSimpleProgressDialog(this);
    }

    @Override
    public void hideLoading() {
        // progressDialog is null if showLoading has not run yet.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showGeneralErrorPopup(@NonNull String header, @NonNull String message) {
        ErrorDialog dialog = new ErrorDialog(this);
        dialog.setTitle(header);
        dialog.setMessage(message);
        dialog.show();
    }

    @Override
    public void showCreatingPassInfo(@NonNull CompanyDetailsResponse companyDetailsResponse, @NonNull SelectStopsContent.Route route, @Nullable PassPrice passPrice, @Nullable PassTerms passTerms, @NonNull SelectStopsContent.PreferredTime preferredTime, @NonNull OfferingDetail.Offering offering, boolean isUpdate, @NonNull Date startDate, @NonNull Date endDate, @NonNull String filterType, PassRequest passRequest) {
        pickupCode.setText(route.getPickup().getCode());
        pickupName.setText(route.getPickup().getName());
        destinationCode.setText(route.getDestination().getCode());
        destinationName.setText(route.getDestination().getName());

        offeringName.setText("Pass Type: " + offering.getDescription());

        // The price panel and the fare details are shown together, and only when a price exists;
        // otherwise the price block below is skipped.
        priceContainer.setVisibility(passPrice != null ? View.VISIBLE : View.GONE);
        fareDetails.setVisibility(passPrice != null ? View.VISIBLE : View.GONE);

        if (passPrice != null) {
            double monthlyCost = passPrice.getMonthlyCost();
            final FareBreakup fareBreakup = passPrice.getFareBreakup();
            if (fareBreakup != null) {
                infoIcon.setVisibility(View.VISIBLE);
                // The lambda captures this call's fareBreakup and passPrice, so calling again with
                // a new price also replaces the popup contents.
                priceLayout.setOnClickListener(view -> {
                    Intents.openPassFareBreakupPopup(this, fareBreakup, passPrice.getMonthlyCost());
                });
            } else {
                infoIcon.setVisibility(View.GONE);
                // The listener is cleared so that a listener from an earlier call with a breakup
                // does not stay active.
                priceLayout.setOnClickListener(null);
            }

            passAmount.setText(getString(R.string.Rs) + DecimalFormating.getStringFormatted(monthlyCost));
            youPay.setText(getString(R.string.Rs) + DecimalFormating.getStringFormatted(passPrice.getEmployeeDeductibleAmount()));
            companyPay.setText(getString(R.string.Rs) + DecimalFormating.getStringFormatted(passPrice.getCompanyContributionAmount()));

        }

        final CorporatePassTime preferredTimeObj = passRequest.getCorporatePassTimePickup();
        final CorporatePassTime returningTimeObj = passRequest.getCorporatePassTimeReturnPickup();

        // Starting time
        if (passRequest.getTimeRange() == null && preferredTimeObj == null) {
            startingTimeText.setVisibility(View.GONE);
            noStartingTime.setVisibility(View.VISIBLE);
        } else {
            if (passRequest.getTimeRange() != null) {
                startingTimeText.setText(passRequest.getTimeRange());
            }
            if (preferredTimeObj != null) {
                startingTimeText.setText(ActiveSubscriptionActivity.displayTime(preferredTimeObj.getPickupTime()));
            }

            startingTimeText.setVisibility(View.VISIBLE);
            noStartingTime.setVisibility(View.GONE);
        }

        // Returning time
        if (passRequest.getReturnTimeRange() == null && returningTimeObj == null) {
            returningTimeText.setVisibility(View.GONE);
            noReturningTime.setVisibility(View.VISIBLE);
        } else {
            if (passRequest.getReturnTimeRange() != null) {
                returningTimeText.setText(passRequest.getReturnTimeRange());
            }
            if (returningTimeObj != null) {
                returningTimeText.setText(ActiveSubscriptionActivity.displayTime(returningTimeObj.getPickupTime()));
            }
            returningTimeText.setVisibility(View.VISIBLE);
            noReturningTime.setVisibility(View.GONE);
        }
        // The string resource takes the start month and the end month as its two format arguments.
        date.setText(getString(R.string.corporate_pass_estimated_pass_amount,
                DateUtils.formatMonthThreeString(startDate),
                DateUtils.formatMonthThreeString(endDate)));

        if (passTerms != null) {
            terms.setVisibility(View.VISIBLE);
            // Rows are removed first, so a repeat call does not duplicate terms; each row is
            // inflated with attachToRoot false and then added explicitly.
            terms.removeAllViews();
            for (String term : passTerms.getTerms()) {
                View termView = layoutInflater.inflate(R.layout.item_corporate_pass_term, terms, false);
                TextView termText = (TextView) termView.findViewById(R.id.text);
                termText.setText(term);
                terms.addView(termView);
            }
        } else {
            terms.setVisibility(View.GONE);
        }

        // One button serves both flows; only its label shows whether the pass will be created or
        // updated.
        if (isUpdate) {
            create.setText(getString(R.string.corporate_pass_update_my_pass));
        } else {
            create.setText(getString(R.string.corporate_pass_create_my_pass));
        }
    }

    @NonNull
    private static String formatDate(@NonNull Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        return sdf.format(date);
    }

    @Override
    public void launchPassViewerActivity(@NonNull CompanyDetailsResponse companyDetailsResponse) {
        Intents.openCorporatePassViewerActivity(this, companyDetailsResponse, true);
    }

    /**
     * Messages that contain either low-balance text open a recharge popup for result; any other
     * message opens a plain OK popup. GenericPopup reads these extras by key.
     */
    @Override
    public void showErrorPopup(String header, String message) {
        Intent intent = new Intent(this, GenericPopup.class);
        intent.putExtra("btn_yes", true);
        intent.putExtra("yes_btn_txt", getResources().getString(R.string.ok));
        intent.putExtra("btn_no", false);
        intent.putExtra("is_cancel", false);
        intent.putExtra("title", header);
        intent.putExtra("mess", message);
        // Checks for the server's insufficient-balance text or the real-balance text; if neither
        // appears, the popup just reports the error.
        if (!(message.contains(getString(R.string.server_insufficient_text)) || message.contains(getString(R.string.calnovo_credits_real_balance_text)))) {
            startActivity(intent);
        } else {
            // Both low-balance cases replace the header. The real-balance case keeps its original
            // message, while the server case swaps in a generic insufficient-balance message.
            header = getString(R.string.insufficient_balance_header);
            // For balance low real balance
            if (message.contains(getString(R.string.calnovo_credits_real_balance_text))) {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUBSCRIPTION_CONFIRM_LOW_REAL_BALANCE_API);
            } else { // Server balance response.
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUBSCRIPTION_CONFIRM_LOW_BALANCE_API);
                message = getString(R.string.insufficient_balance);
            }
            // These extras use the same keys as those set above, so the new values replace the
            // button label, the title and the message.
            intent.putExtra("yes_btn_txt", getResources().getString(R.string.recharge_wallet));
            intent.putExtra("open_class", "recharge_wallet");
            intent.putExtra("title", header);
            intent.putExtra("mess", message);
            // Request code for the recharge wallet popup
            startActivityForResult(intent, Intents.RECHARGE_WALLET);
        }
    }

    @Override
    public void runOnUIThread(Runnable r) {
        // runOnUiThread runs the runnable at once when called on the UI thread, and otherwise
        // posts it to the UI thread.
        runOnUiThread(r);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the recharge popup means the user accepted it; the event is logged before
        // the payment screen opens.
        if (requestCode == Intents.RECHARGE_WALLET && resultCode == RESULT_OK) {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.CORPORATE_CONFIRM_LOW_BALANCE_RECHARGE);
            Intents.openPaymentActivitySameActivity(this, true);
        }
    }
}
