/*
 * Fetches the list of monthly offerings from the corporate API once the host activity is ready,
 * shows them in an expanded list and passes the user's month choice back to the host. It runs
 * under two hosts, PassFlowActivity or the corporate pass select-stops MainActivity, and the
 * second sets corporatePass. That flag changes the request sent to the API and decides whether the
 * fragment's own Next button appears. The host is cast to ProcessingCallback, DisplayNextCallback
 * and MonthlyOfferingSelectCallback, so it must implement all three or the cast throws a
 * ClassCastException. The host can also push in a route, an offering and timings through setters,
 * and read the typed comment back.
 */
package com.calnovo.customer.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.PassFlowActivity;
import com.calnovo.customer.adapters.MonthlyOfferingAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.errors.corporate_pass.ExistingActivePass;
import com.calnovo.customer.api2.errors.corporate_pass.NoReturnRouteFound;
import com.calnovo.customer.api2.errors.corporate_pass.NoRouteFound;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.components.corporate_pass.select_stops.MainActivity;
import com.calnovo.customer.components.corporate_pass.widgets.ErrorDialog;
import com.calnovo.customer.interfaces.ProcessingCallback;
import com.calnovo.customer.models.OfferingMonth;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.corporate_pass.CorporatePassTime;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.widget.ToastFactory;

import java.util.List;

import roboguice.inject.InjectView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class SelectMonthCommentFragment extends BaseFragment implements MonthlyOfferingAdapter.MonthlyOfferingSelectCallback, ErrorDialog.ErrorDialogCallback {

    @InjectView(R.id.list_month) private ExpandableHeightListView listMonth;
    @InjectView(R.id.additional_comments) private EditText additionalComments;
    @InjectView(R.id.next_btn) private Button nextBtn;

    @Inject
    private WalletProvider mWalletProvider;
    @Inject
    private LoginPreferences mLoginPreferences = null;
    @Inject
    private Api mApi;
    @Inject
    private PreferencesStorage mPreferencesStorage;
    @Inject
    private AnalyticsProvider mAnalyticsProvider;
    private CalnovoApp mApp = CalnovoApp.getInstance();

    private Activity passFlowActivity;
    private ProcessingCallback processingCallback;
    private SelectHomeOfficeFragment.DisplayNextCallback displayNextCallback;
    private MonthlyOfferingAdapter.MonthlyOfferingSelectCallback monthlyOfferingSelectCallback;
    private SelectStopsContent.Route route;
    public List<OfferingMonth.MonthList> monthlyOfferings;
    private SelectMonthCommentFragment selectMonthCommentFragment;
    private MonthlyOfferingAdapter offeringAdapter;
    /**
     * A value of -1 means no month has been chosen yet, so the first tap on any row, including row
     * 0, passes the inequality check in monthlyOfferingSelected.
     */
    private int selectedPosition = -1;
    private OfferingDetail.Offering offering;
    private String startingTime = "";
    private String returningTime = "";
    private CorporatePassTime startingCorporatePassTime;
    private CorporatePassTime returningCorporatePassTime;
    /**
     * Starts false and becomes true only when the host is the select-stops MainActivity.
     */
    private boolean corporatePass;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_month_comment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host check runs before the casts below because those casts and the flag depend on
        // which activity this is.
        if(getActivity() instanceof PassFlowActivity){
            passFlowActivity = (PassFlowActivity) getActivity();
        } else if(getActivity() instanceof com.calnovo.customer.components.corporate_pass.select_stops.MainActivity) {
            passFlowActivity = (com.calnovo.customer.components.corporate_pass.select_stops.MainActivity) getActivity();
            corporatePass = true;
        }
        // Each cast throws ClassCastException if the host lacks that interface.
        processingCallback = (ProcessingCallback) passFlowActivity;
        displayNextCallback = (SelectHomeOfficeFragment.DisplayNextCallback) passFlowActivity;
        monthlyOfferingSelectCallback = (MonthlyOfferingAdapter.MonthlyOfferingSelectCallback) passFlowActivity;
        // Kept as a field because inside the anonymous subscriber, this refers to the subscriber,
        // while the adapter needs the fragment as its selection callback.
        selectMonthCommentFragment = this;
        // The host's Next stays hidden until a month is picked, and the fetch starts only after
        // the callbacks above are set, since the subscriber uses them.
        displayNextCallback.hideNext();



        getAllMonthlyOffering();
    }

    public void setRoute(SelectStopsContent.Route route) {
        this.route = route;
    }

    public void setOffering(OfferingDetail.Offering offering){
        this.offering = offering;
    }

    public void getAllMonthlyOffering(){
        // The first argument is the inverse of corporatePass. A PassFlowActivity host sends true,
        // and a MainActivity host sends false.
        Observable<OfferingMonth> observable = mApi.getCorporateApi().getMonthList(!corporatePass, true);

        // The loading indicator is shown when the subscription starts and is hidden in onCompleted
        // or at the end of onError, so it is cleared on both paths.
        subscribe(observable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                    processingCallback.showLoading(R.string.fetching_details);
                })
                .subscribe(new NetworkSubscriber<OfferingMonth>(getActivity(), true) {

                    @Override
                    public void onCompleted() {
                        processingCallback.hideLoading();
                        // After a successful load, both the host's Next and the local button stay
                        // hidden until monthlyOfferingSelected shows them.
                        displayNextCallback.hideNext();
                        nextBtn.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An ExistingActivePass error opens a dialog, and the user leaves only
                        // when they press OK, through okClicked. Both route errors show a toast
                        // and go back at once. Any other error falls through to
                        // NetworkSubscriber's default handling.
                        if (e instanceof ExistingActivePass){
                            showGeneralErrorPopup(((ExistingActivePass) e).getDetailMessage());

                        } else if (e instanceof NoRouteFound){
                            ToastFactory.showErrorToast(SelectMonthCommentFragment.this.getContext(), "There is no route for selected stops and offering.");
                            SelectMonthCommentFragment.this.getActivity().onBackPressed();
                        } else if (e instanceof NoReturnRouteFound){
                            ToastFactory.showErrorToast(SelectMonthCommentFragment.this.getContext(), "There is no return route for selected stops and offering.");
                            SelectMonthCommentFragment.this.getActivity().onBackPressed();
                        } else {
                            super.onError(e);
                        }
                        processingCallback.hideLoading();
                    }

                    @Override
                    public void onNext(OfferingMonth months) {
                        // Holds the same list that is handed to the adapter, so the positions
                        // reported by monthlyOfferingSelected index into it.
                        monthlyOfferings = months.getMonthLists();
                        offeringAdapter = new MonthlyOfferingAdapter(SelectMonthCommentFragment.this.getContext(), months.getMonthLists(),selectMonthCommentFragment);
                        listMonth.setAdapter(offeringAdapter);
                        // Expanded so the list lays out every month row instead of scrolling
                        // inside its own fixed height.
                        listMonth.setExpanded(true);
                    }
                }));
    }

    public void showGeneralErrorPopup(@NonNull String message){
        // This fragment is the dialog's callback, so pressing OK reaches okClicked, which
        // navigates back.
        ErrorDialog errorDialog = new ErrorDialog(getContext(), this);
        errorDialog.setTitle("Error");
        errorDialog.setMessage(message);
        errorDialog.show();
    }

    @Override
    public void monthlyOfferingSelected(int position) {
        // Repeat taps on the selected row are ignored. For example, tapping row 2 twice refreshes
        // the list and notifies the host only once.
        if (position != selectedPosition) {
            selectedPosition = position;
            offeringAdapter.notifyDataSetChanged();
            // The host receives the same position, which indexes into monthlyOfferings.
            monthlyOfferingSelectCallback.monthlyOfferingSelected(position);
            displayNextCallback.displayNext();
            // Only a corporate-pass host shows the fragment's button. Under PassFlowActivity, the
            // host's own Next, shown by displayNext above, is the only way forward.
            if (corporatePass) {
                nextBtn.setVisibility(View.VISIBLE);
            } else {
                nextBtn.setVisibility(View.GONE);
            }
            if (passFlowActivity instanceof com.calnovo.customer.components.corporate_pass.select_stops.MainActivity){
                // The listener is set again on each new selection, and a click hands control to
                // the host's onNextButtonClick.
                nextBtn.setOnClickListener(v -> {
                    ((com.calnovo.customer.components.corporate_pass.select_stops.MainActivity) passFlowActivity).onNextButtonClick();
                });
            }
        }
    }

    public String getAdditionalComment() {
        // Reads the field's current text at call time, giving an empty string if nothing has been
        // typed.
        return additionalComments.getText().toString();
    }

    /**
     * Stores the preferred times given by the host and replaces any earlier values.
     */
    public void setPreferredTimings(String startingTime, String returningTime){
        this.startingTime = startingTime;
        this.returningTime = returningTime;
    }

    public void corporatePassTimings(CorporatePassTime startingTime,CorporatePassTime returningTime){
        startingCorporatePassTime = startingTime;
        returningCorporatePassTime = returningTime;
    }

    @Override
    public void okClicked() {
        getActivity().onBackPressed();
    }
}
