package com.calnovo.customer.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.BaseCustomerActivity;
import com.calnovo.customer.activities.GenericPopup;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.adapters.SubscriptionRidesPlanListAdapter;
import com.calnovo.customer.adapters.SubscriptonDiscountListAdapter;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.SubscriptionApi;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.models.MembershipRequest;
import com.calnovo.customer.models.SubscriptionHistory;
import com.calnovo.customer.models.ValuePack;
import com.calnovo.customer.models.wallet.WalletSubscription;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.utils.Pair;
import com.calnovo.widget.ToastFactory;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.HttpException;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Holds every state of the screen in one view hierarchy and switches between them by visibility.
 * Each network call is an Rx subscription observed on the main thread. It is handed to the host
 * activity when that activity is a BaseCustomerActivity; otherwise the request still runs but the
 * Subscription handle is not kept.
 */
public class SubscriptionFragment extends RoboFragment implements View.OnClickListener {
    public final static String TAG = "SubscriptionFragment";
    /**
     * Runs when the user confirms a day in either date dialog. The picker's month is zero based,
     * so one is added. The string is built without zero padding, which the yyyy-MM-dd parser in
     * dateFormatter and calculatePlanEndDate still accepts. The plan end date is recomputed from
     * whichever tier flag onClick set; if no flag is set, only the start date text changes.
     */
    DatePickerDialog.OnDateSetListener datePickerClickListner = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            // Kept unformatted because purchasePlan sends this value as the start time of the
            // membership request.
            currentDatePickerSelectedDate = selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay;
            subscriptionValidity.setText("" + dateFormatter(currentDatePickerSelectedDate));
            if (isGoldPlanSubscriber) {
                String planEndDate = calculatePlanEndDate(currentDatePickerSelectedDate, goldPlan.getDuration_value());
                planEndDateTv.setText("" + dateFormatter(planEndDate));
            } else if (isSilverPlanSubscriber) {
                String planEndDate = calculatePlanEndDate(currentDatePickerSelectedDate, silverPLan.getDuration_value());
                planEndDateTv.setText("" + dateFormatter(planEndDate));
            } else if (isBronzePlanSubscriber) {
                String planEndDate = calculatePlanEndDate(currentDatePickerSelectedDate, bronzePlan.getDuration_value());
                planEndDateTv.setText("" + dateFormatter(planEndDate));
            }
        }
    };
    /**
     * The views below are filled by RoboGuice once the fragment's view exists, so they are only
     * usable from onActivityCreated onward, not inside onCreateView.
     */
    @InjectView(R.id.sub_type_tv)
    TextView subscriptionTypeName;
    @InjectView(R.id.subscriprion_container)
    LinearLayout subscriptionPlanContainer;
    @InjectView(R.id.plan_container)
    LinearLayout planContainer;
    @InjectView(R.id.gold_header_ll)
    LinearLayout goldHeaderLayout;
    @InjectView(R.id.bronze_header_ll)
    LinearLayout bronzeHeaderLayout;
    @InjectView(R.id.bronze_footer_ll)
    LinearLayout footerSelectBronzeLayout;
    @InjectView(R.id.gold_footer_ll)
    LinearLayout footerSelectGoldaLyout;
    @InjectView(R.id.silver_header_ll)
    LinearLayout silverHeaderLayout;
    @InjectView(R.id.sub_starting_from_tv)
    TextView subscriptionValidity;
    @InjectView(R.id.silver_footer_ll)
    LinearLayout footerSelectSilverLayout;
    @InjectView(R.id.sub_type_img)
    ImageView subscriptionTypeIv;
    @InjectView(R.id.sub_plan_price)
    TextView subscriptionPlanPrice;
    @InjectView(R.id.subscription_list)
    ListView subscriptionPlanList;
    @InjectView(R.id.sub_plan_day_tv)
    TextView subscriptionPlanDay;
    @InjectView(R.id.sub_plan_multiple_booking_allow)
    TextView multipleBookingTv;
    @InjectView(R.id.sub_plan_cancellation_charge)
    TextView cancellationChargeTv;
    @InjectView(R.id.sub_end_at_tv)
    TextView planEndDateTv;
    @InjectView(R.id.sub_discount_tv)
    TextView subscriptionDiscount;
    @InjectView(R.id.sub_plan_btn)
    Button subscriptionButton;
    @InjectView(R.id.active_sub_plan_validation)
    TextView activePlanValidDate;
    @InjectView(R.id.textview_bronze)
    TextView bronzeHeaderTv;
    @InjectView(R.id.textview_gold)
    TextView goldHeaderTv;
    @InjectView(R.id.textview_silver)
    TextView silverHeaderTv;
    @InjectView(R.id.textview_gold_select)
    TextView goldFooterTv;
    @InjectView(R.id.textview_bronze_select)
    TextView bronzeFooterTv;
    @InjectView(R.id.textview_silver_select)
    TextView silverFooterTv;
    @InjectView(R.id.active_sub_rides_seperator)
    View activerideSeperator;
    @InjectView(R.id.active_sub_cancellation_seperator)
    View acivePlancancellationSeperator;
    @InjectView(R.id.view_multiple_booking)
    View multipleBookingSeperator;
    @InjectView(R.id.active_sub_type_tv)
    TextView planNameTv;
    @InjectView(R.id.active_sub_plan_price)
    TextView planPriceTv;
    @InjectView(R.id.active_sub_plan_day_tv)
    TextView planTotalDayTv;
    @InjectView(R.id.active_sub_type_img)
    ImageView planTypeImage;
    @InjectView(R.id.active_multiple_booking_ll)
    LinearLayout activePlanMultipleBookingLayout;
    @InjectView(R.id.active_sub_plan_discount_ll)
    LinearLayout activeSubPlanDiscountLayout;
    @InjectView(R.id.active_sub_discount_text)
    TextView activeSubDiscountText;
    @InjectView(R.id.active_sub_multiple_booking_tv)
    TextView activePLanMultipleBooking;
    @InjectView(R.id.active_sub_cancellation_charge_tv)
    TextView activePlanCancellationCharge;
    @InjectView(R.id.active_sub_plan_expired_date)
    TextView activePlanExpireDate;
    @InjectView(R.id.active_sub_discount_tv)
    TextView planDiscountTv;
    @InjectView(R.id.active_sub_status_tv)
    TextView planStatusTv;
    @InjectView(R.id.active_sub_ll)
    LinearLayout activeSubscriptionLayout;
    @InjectView(R.id.tv_tnc)
    CheckBox checkBoxTnC;
    @InjectView(R.id.active_sub_plan_btn)
    Button extendButton;
    @InjectView(R.id.linear_layout2)
    LinearLayout detailsDiscountll;
    @InjectView(R.id.linear_layout4)
    LinearLayout MultipleBookngll;
    @InjectView(R.id.instruction_tv4)
    TextView instructionTv4;
    @InjectView(R.id.rides_seperator_view)
    View ridesDividerView;
    @InjectView(R.id.sub_discount_text)
    TextView discountText;
    @InjectView(R.id.total_plan_rides_tv)
    TextView totalRidesTv;
    @InjectView(R.id.remaing_day_tv)
    TextView remaingRidesDisplayTv;
    @InjectView(R.id.active_sub_plan_total_rides)
    TextView activePLanTotalRides;
    @InjectView(R.id.no_subscription_plan)
    LinearLayout noSubscriptionPlanFromServer;
    @InjectView(R.id.drop_down_img)
    ImageView dropDownIv;
    @InjectView(R.id.subscription_title_text)
    TextView subscriptionTitleText;
    @InjectView(R.id.linear_loading)
    LinearLayout progressLayout;
    @InjectView(R.id.progress_bar)
    ProgressBar progressBar;
    @InjectView(R.id.retry)
    Button retryButton;
    /**
     * Injected services: the API wrapper for the subscription endpoints, the analytics logger, the
     * stored preferences that hold the renew flag, and the wallet provider that is synced after a
     * purchase.
     */
    @Inject
    private Api mApi;
    @Inject
    private AnalyticsProvider mAnalyticsProvider;
    @Inject
    private PreferencesStorage mPreferencesStorage;
    @Inject
    private WalletProvider mWalletProvider;
    private CalnovoApp mApp = CalnovoApp.getInstance();
    private DatePickerDialog datePickerDialog;
    /**
     * Shared calendar. onActivityCreated reads today's date from it, and
     * setDateLimitInDatePickerDialog replaces it with a fresh instance, leaving it set to the
     * upper bound it computed.
     */
    Calendar calendar = DateUtils.getCalender();
    private String formattedDate;
    /**
     * Start date in year-month-day form. It stays null until a plan detail page is opened or a day
     * is picked. purchasePlan and the post-purchase card both read it.
     */
    private String currentDatePickerSelectedDate = null;
    private String dayDiff = null;
    /**
     * Plans are assigned by position after sorting by price: index 0 is held as gold, 1 as silver
     * and 2 as bronze, whatever their names. A field stays null when the server returns fewer
     * plans, and setHeaderAndFooterVisibilty then does not show that footer.
     */
    private WalletSubscription goldPlan = null;
    private WalletSubscription silverPLan = null;
    private WalletSubscription bronzePlan = null;
    /**
     * After a footer tap exactly one of these is true, set through setPlanSubscriptionBoolean. All
     * start false, so the purchase branch in onClick does nothing before a tier is chosen.
     */
    private boolean isGoldPlanSubscriber = false;
    private boolean isSilverPlanSubscriber = false;
    private boolean isBronzePlanSubscriber = false;
    /**
     * Set true only when the first plan of the fetched list is not membership type, and never set
     * back to false in this class. It switches the detail and active cards to show ride counts.
     */
    private boolean isRideBasedPlan = false;
    /**
     * Starts true, meaning there is a subscription card to go back to. It is cleared whenever the
     * plan list is shown because there was none or a renewal was requested. That makes back from
     * the plan list close the activity, and it skips setting the alternate title.
     */
    private boolean isPreviousSubscription = true;
    /**
     * Chooses what the retry button re-runs: true after a network failure on the history call,
     * false after a failure loading plans.
     */
    private boolean isFromActiveSubscription = false;
    /**
     * Used rides of the current pack, logged to analytics when the extend button is tapped.
     */
    private int totalUsedRide = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.subscription_new_fragment,
                container, false);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds today's date without padding and converts it to dd MMM yyyy for the start field.
        // formattedDate holds only this display text.
        formattedDate = dateFormatter(calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH));
        subscriptionValidity.setText(formattedDate);
        goldFooterTv.setOnClickListener(this);
        silverFooterTv.setOnClickListener(this);
        bronzeFooterTv.setOnClickListener(this);
        subscriptionValidity.setOnClickListener(this);
        subscriptionButton.setOnClickListener(this);
        extendButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        dropDownIv.setOnClickListener(this);
        checkBoxTnC.setOnClickListener(this);
        // The first dialog opens on today and uses the app's picker style.
        // configureUIforDetailSubscriptionPlan replaces it with a dialog that has date limits
        // before the user picks a day for a plan.
        datePickerDialog = new DatePickerDialog(getActivity(), R.style.CalnoVoDatePickerDialogTheme, datePickerClickListner,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Tints the loading spinner green. MULTIPLY mode keeps the drawable's alpha.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.MULTIPLY);
        // Without connectivity the history request is never sent and the no-internet screen opens
        // instead; no retry path starts from here.
        if (NetworkUtils.isConnected(getContext())) {
            checkActiveSubscriptionPlan();
        } else {
            Intents.openNoInternetActivity(getContext(), false);
        }

    }

    /**
     * Fetches the subscription history, showing the loader as soon as the request is subscribed.
     * On success, getAppropriateSubscriptionPlan turns the result into a pack and a status, which
     * go to configureUiForActiveSubscription. A 404 is read as having no subscription and leads to
     * the plan list. An IOException shows the retry button and sets retry to repeat this call.
     */
    private void checkActiveSubscriptionPlan() {
        Subscription subscription = mApi.getSubscriptionApi().getSubscriptionHistory()
                .doOnSubscribe(this::showProgressBar)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SubscriptionHistory>() {
                    @Override
                    public void onCompleted() {
                        hideProgressBar();
                        retryButton.setVisibility(View.GONE);

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof HttpException) {
                            HttpException response = (HttpException) e;
                            // A 404 means there is no history. The retry button is hidden,
                            // isPreviousSubscription is cleared so back closes the activity, and
                            // the plans on sale are fetched.
                            if (response != null && response.code() == 404) {
                                retryButton.setVisibility(View.GONE);
                                isPreviousSubscription = false;
                                loadSubscriptionPlan();
                            }
                        } else if (e instanceof IOException) {
                            // The flag is set before retry is shown, so a retry tap calls
                            // checkActiveSubscriptionPlan again rather than loadSubscriptionPlan.
                            isFromActiveSubscription = true;
                            hideProgressBar();
                            // All three containers are hidden, so only the retry button is left on
                            // screen.
                            planContainer.setVisibility(View.GONE);
                            subscriptionPlanContainer.setVisibility(View.GONE);
                            activeSubscriptionLayout.setVisibility(View.GONE);
                            retryButton.setVisibility(View.VISIBLE);
                        }

                    }

                    @Override
                    public void onNext(SubscriptionHistory subscriptionHistory) {
                        // The pair holds the pack chosen by SubscriptionHistory and its status
                        // code, which configureUiForActiveSubscription interprets.
                        Pair<ValuePack, Integer> currentSubscriptionPlanDetails = subscriptionHistory.getAppropriateSubscriptionPlan();
                        configureUiForActiveSubscription(currentSubscriptionPlanDetails.getFirst(), currentSubscriptionPlanDetails.getSecond());
                        hideProgressBar();
                    }
                });
        // Hands the Rx subscription to the host when it is a BaseCustomerActivity. For any other
        // host the request still runs, but the handle is dropped.
        BaseCustomerActivity base = null;
        if (getActivity() instanceof BaseCustomerActivity) {
            base = (BaseCustomerActivity) getActivity();
        }
        if (base != null)
            base.subscribe(subscription);


    }

    /**
     * Decides from the status code whether to show the plan list or the active card. Status 0
     * always leads to the plan list; status 3 does so only when a renew tap stored the renew flag
     * in preferences. Any other status fills the active card from the pack and its membership
     * plan. The status block and expiry line are filled only for plans that are not ride-based, or
     * for ride-based plans whose rides are all used. isRideBasedPlan is set only by
     * configureSubscriptionUi, so on the first load after onActivityCreated the first branch runs.
     */
    private void configureUiForActiveSubscription(ValuePack valuePack, Integer currentSubscriptionStatus) {
        // Comparing the Integer with 0 unboxes it, so a null status throws a NullPointerException
        // here.
        if (currentSubscriptionStatus == 0) {
            isPreviousSubscription = false;
            loadSubscriptionPlan();

        } else if (currentSubscriptionStatus == 3 && mPreferencesStorage.getRenewClicked()) {
            isPreviousSubscription = false;
            loadSubscriptionPlan();
        } else {
            // Stored for the analytics entry written when the extend button is tapped.
            totalUsedRide = valuePack.getUsedRides();
            activeSubscriptionLayout.setVisibility(View.VISIBLE);
            subscriptionPlanContainer.setVisibility(View.GONE);
            activePlanExpireDate.setVisibility(View.GONE);
            WalletSubscription walletSubscription = valuePack.getMembership_plan();
            planNameTv.setText("" + formateString(walletSubscription.getName()));
            planPriceTv.setText(getString(R.string.Rs) + walletSubscription.getPrice());
            // Both dates arrive from the pack as yyyy-MM-dd and are shown as dd MMM yyyy. A date
            // that does not parse shows as the text null, because dateFormatter returns null.
            activePlanValidDate.setText(dateFormatter(valuePack.getActivatedAt()) + " - " + dateFormatter(valuePack.getExpiredAt()));
            setImageBadgeToImageView(planTypeImage, walletSubscription.getName());
            setCancellationChargeAndMultipleBookingInTextView(walletSubscription, activePLanMultipleBooking, activePlanCancellationCharge, activePlanMultipleBookingLayout, acivePlancancellationSeperator);
            setDurationAndDiscountValue(walletSubscription, planTotalDayTv, planDiscountTv, activeSubPlanDiscountLayout, activeSubDiscountText);
            setTotalRidesAndRemaingRidesValue(walletSubscription, activePLanTotalRides, remaingRidesDisplayTv, activerideSeperator, valuePack.getUsedRides());
            if (!isRideBasedPlan) {
                // Passes 0 as the remaining count. For ride-based plans, configureSubscriptionType
                // writes that value over the rides-left text set earlier by
                // setTotalRidesAndRemaingRidesValue.
                configureSubscriptionType(0, currentSubscriptionStatus, valuePack.getActivatedAt(), valuePack.getExpiredAt(), valuePack.getLastDate(),valuePack.getUnlimited());
            } else if (isRideBasedPlan && walletSubscription.getTotalRides() == valuePack.getUsedRides()) {
                configureSubscriptionType(0, currentSubscriptionStatus, valuePack.getActivatedAt(), valuePack.getExpiredAt(), valuePack.getLastDate(),valuePack.getUnlimited());
            }

        }
    }

    /**
     * Hides the rides row for membership-type plans. Otherwise remaining rides are total minus
     * used, so 10 total and 3 used gives 7 Rides left. A plan whose unlimited value is 1 overrides
     * both texts whatever the counts.
     */
    private void setTotalRidesAndRemaingRidesValue(WalletSubscription walletSubscription, TextView activePLanTotalRides, TextView remaingRidesDisplayTv, View activerideSeperator, int usedRides) {
        if (walletSubscription.isMembershipType()) {
            activerideSeperator.setVisibility(View.GONE);
            activePLanTotalRides.setVisibility(View.GONE);
            remaingRidesDisplayTv.setVisibility(View.GONE);
        } else {
            activePLanTotalRides.setText(walletSubscription.getTotalRides() + " RIDES");
            remaingRidesDisplayTv.setText((walletSubscription.getTotalRides() - usedRides) + " Rides left");
            if(walletSubscription.getUnlimited()==1)
            {
                activePLanTotalRides.setText(" Unlimited rides");
                remaingRidesDisplayTv.setText("Unlimited rides left");
            }

        }
    }

    /**
     * The singular DAY is used only for exactly one, so 30 gives 30 DAYS and 0 gives 0 DAYS. The
     * discount row and its label are shown only for a nonzero percentage, so 15 gives 15%.
     */
    private void setDurationAndDiscountValue(WalletSubscription walletSubscription, TextView planTotalDayTv, TextView planDiscountTv, LinearLayout activeSubPlanDiscountLayout, TextView activeSubDiscountText) {
        if (walletSubscription.getDuration_value() == 1) {
            planTotalDayTv.setText(walletSubscription.getDuration_value() + " DAY");
        } else {
            planTotalDayTv.setText(walletSubscription.getDuration_value() + " DAYS");
        }

        if (walletSubscription.getDiscount() != 0) {
            planDiscountTv.setText(walletSubscription.getDiscount() + "%");
            activeSubDiscountText.setVisibility(View.VISIBLE);
            activeSubPlanDiscountLayout.setVisibility(View.VISIBLE);
        } else {
            activeSubDiscountText.setVisibility(View.GONE);
            activeSubPlanDiscountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the status line, the expiry text and the extend button for an existing pack. Status 3
     * turns the status red, relabels the extend button with the renew text and shows the expiry
     * date. Every other status hides the button and clears the stored renew flag, so a later load
     * does not skip to the plan list. Status 2 shows the start date and status 1 the expiry date.
     */
    private void configureSubscriptionType(int remainingDays, Integer currentSubscriptionStatus, String activatedAt, String expiredAt, String lastDate, int unlimited) {
        activePlanExpireDate.setVisibility(View.VISIBLE);
        if (currentSubscriptionStatus == 3) {
            planStatusTv.setText(getContext().getResources().getString(R.string.subscription_expired_text));
            planStatusTv.setTextColor(ContextCompat.getColor(getContext(), R.color.red_cinnabar));
            extendButton.setText(getContext().getResources().getString(R.string.subscription_button_renew_text));
            activePlanExpireDate.setText("Expired on " + dateFormatter(expiredAt));
        } else {
            extendButton.setVisibility(View.GONE);
            mPreferencesStorage.setRenewClicked(false);
        }
        if (currentSubscriptionStatus == 2) {
            planStatusTv.setText(getContext().getResources().getString(R.string.subscription_upcoming_text));
            activePlanExpireDate.setText("Starts on " + dateFormatter(activatedAt));
        }
        if (currentSubscriptionStatus == 1) {
            activePlanExpireDate.setText("Expires on " + dateFormatter(expiredAt));

        }
        if (isRideBasedPlan) {
            // For ride-based plans the rides-left line is overwritten with remainingDays and
            // colored red. Unlimited plans get the unlimited text instead, but still in red.
            remaingRidesDisplayTv.setText(remainingDays + "Rides left");
            if(unlimited==1)
            {
                remaingRidesDisplayTv.setText("Unlimited rides left");
            }
                remaingRidesDisplayTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_cinnabar));
        }
    }

    /**
     * Subscribes to memberships available, and populates the list of subscription plans.
     */
    private void loadSubscriptionPlan() {
        // Hidden first, so a retry tap that lands here does not leave the retry button showing
        // during the new request.
        retryButton.setVisibility(View.GONE);
        // Fetches the plans on sale. The NetworkSubscriber base handles the error report through
        // super.onError. The override then hides every container, shows retry and clears
        // isFromActiveSubscription, so retry repeats this call instead of the history call.
        Subscription subscription = mApi.getSubscriptionApi().getWalletSubscriptions()
                .doOnSubscribe(this::showProgressBar)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkSubscriber<List<WalletSubscription>>(getContext()) {
                    @Override
                    public void onCompleted() {
                        hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressBar();
                        super.onError(e);
                        isFromActiveSubscription = false;
                        planContainer.setVisibility(View.GONE);
                        subscriptionPlanContainer.setVisibility(View.GONE);
                        activeSubscriptionLayout.setVisibility(View.GONE);
                        retryButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(List<WalletSubscription> walletSubscriptions) {

                        // The whole list goes to configureSubscriptionUi, which picks the plan
                        // type and the comparison layout.
                        configureSubscriptionUi(walletSubscriptions);
                    }
                });
        BaseCustomerActivity base = null;
        if (getActivity() instanceof BaseCustomerActivity) {
            base = (BaseCustomerActivity) getActivity();
        }
        if (base != null)
            base.subscribe(subscription);

    }

    /**
     * An empty list shows the empty-state layout. Otherwise the type of the first plan decides for
     * the whole list: membership type goes to the discount comparison, and any other type marks
     * the screen ride-based.
     */
    private void configureSubscriptionUi(List<WalletSubscription> walletSubscriptions) {
        if (walletSubscriptions.size() != 0) {
            if (walletSubscriptions.get(0).isMembershipType()) {
                configureUIforDiscountBasedPlan(walletSubscriptions);
            } else {
                isRideBasedPlan = true;
                configureUiforRidesBasedPlan(walletSubscriptions);
            }
        } else {
            showNoSubscriptionFromServerLayout();
        }


    }

    /**
     * Hides only the active card and shows the no-plans layout. onBackPressed closes the activity
     * from this state when the plan list is not visible.
     */
    private void showNoSubscriptionFromServerLayout() {
        activeSubscriptionLayout.setVisibility(View.GONE);
        noSubscriptionPlanFromServer.setVisibility(View.VISIBLE);
    }

    /**
     * call for rides based plan; rows whose values are zero in every plan are left out
     *
     * @param walletSubscriptions to check equality
     */
    private void checkEqualityForRidesBasedPlan(List<WalletSubscription> walletSubscriptions) {
        // Builds one column list per attribute, with one entry per plan in list order, and a list
        // of seven row titles. For each attribute equalityCount starts at 1 and drops to 0 as soon
        // as any plan has a nonzero or true value. If it stays 1, the row title is removed and
        // that list becomes null, so the adapter gets null for each row to hide. Example: prices
        // 300, 200, 0 keep the price row, while cancellation charges 0, 0, 0 remove that title and
        // pass null.
        int equalityCount = 1;
        List<Float> price = new ArrayList<>();
        List<Integer> discount = new ArrayList<>();
        List<Integer> priorBookingTime = new ArrayList<>();
        List<Boolean> isMultipleTicket = new ArrayList<>();
        List<Integer> cancellationCharge = new ArrayList<>();
        List<Integer> totalRides = new ArrayList<>();
        List<Integer> duration = new ArrayList<>();
        List<String> header = new ArrayList<>();

        // Titles are added in the same order as the seven attributes checked below, so the
        // remaining titles stay in step with the non-null lists.
        header.add(getString(R.string.subscription_ridebased_text1));
        header.add(getString(R.string.subscription_ridebased_text2));
        header.add(getString(R.string.subscription_ridebased_text3));
        header.add(getString(R.string.subscription_ridebased_text4));
        header.add(getString(R.string.subscription_ridebased_text5));
        header.add(getString(R.string.subscription_ridebased_text6));
        header.add(getString(R.string.subscription_ridebased_text7));
        for (int k = 0; k < 7; k++) {

            if (k == 0) {
                equalityCount = 1;
                for (int i = 0; i < walletSubscriptions.size(); i++) {
                    if (walletSubscriptions.get(i).getPrice() != 0) {
                        equalityCount = 0;
                    }
                    price.add(walletSubscriptions.get(i).getPrice());
                }
                if (equalityCount == 1) {
                    // The title is removed by value, so the other titles keep their relative
                    // order.
                    header.remove(getString(R.string.subscription_ridebased_text1));
                    price = null;
                }
                // Reset here so the next attribute starts by assuming every value is zero. The
                // later branches rely on this reset instead of setting it themselves.
                equalityCount = 1;
            } else if (k == 1) {
                for (int i = 0; i < walletSubscriptions.size(); i++) {
                    if (walletSubscriptions.get(i).getDiscount() != 0) {
                        equalityCount = 0;
                    }
                    discount.add(walletSubscriptions.get(i).getDiscount());
                }
                if (equalityCount == 1) {
                    header.remove(getString(R.string.subscription_ridebased_text2));
                    discount = null;
                }
                equalityCount = 1;
            } else if (k == 2) {
                for (int i = 0; i < walletSubscriptions.size(); i++) {
                    if (walletSubscriptions.get(i).getPriorBookingTime() != 0) {
                        equalityCount = 0;
                    }
                    priorBookingTime.add(walletSubscriptions.get(i).getPriorBookingTime());
                }
                if (equalityCount == 1) {
                    header.remove(getString(R.string.subscription_ridebased_text3));
                    priorBookingTime = null;
                }
                equalityCount = 1;
            } else if (k == 3) {
                for (int i = 0; i < walletSubscriptions.size(); i++) {
                    // For the boolean row, any true value keeps it and all false removes it.
                    if (walletSubscriptions.get(i).isMultiple_ticket() != false) {
                        equalityCount = 0;
                    }
                    isMultipleTicket.add(walletSubscriptions.get(i).isMultiple_ticket());
                }
                if (equalityCount == 1) {
                    header.remove(getString(R.string.subscription_ridebased_text4));
                    isMultipleTicket = null;
                }
                equalityCount = 1;
            } else if (k == 4) {
                for (int i = 0; i < walletSubscriptions.size(); i++) {
                    if (walletSubscriptions.get(i).getCancellationCharge() != 0) {
                        equalityCount = 0;
                    }
                    cancellationCharge.add(walletSubscriptions.get(i).getCancellationCharge());
                }
                if (equalityCount == 1) {
                    header.remove(getString(R.string.subscription_ridebased_text5));
                    cancellationCharge = null;
                }
                equalityCount = 1;
            } else if (k == 5) {
                for (int i = 0; i < walletSubscriptions.size(); i++) {
                    if (walletSubscriptions.get(i).getTotalRides() != 0) {
                        equalityCount = 0;
                    }
                    totalRides.add(walletSubscriptions.get(i).getTotalRides());
                }
                if (equalityCount == 1) {
                    header.remove(getString(R.string.subscription_ridebased_text6));
                    totalRides = null;
                }
                equalityCount = 1;
            } else if (k == 6) {
                // Duration row: kept when any plan has a nonzero duration value.
                for (int i = 0; i < walletSubscriptions.size(); i++) {
                    if (String.valueOf(walletSubscriptions.get(i).getDuration_value()) == null
                            || walletSubscriptions.get(i).getDuration_value() != 0) {
                        equalityCount = 0;
                    }
                    duration.add(walletSubscriptions.get(i).getDuration_value());
                }
                if (equalityCount == 1) {
                    header.remove(getString(R.string.subscription_ridebased_text7));
                    duration = null;
                }
                equalityCount = 1;
            }
        }
        // The adapter receives the title list and the seven columns, with null for each removed
        // row.
        SubscriptionRidesPlanListAdapter subscriptionRidesPlanListAdapter = new SubscriptionRidesPlanListAdapter(getActivity(), header, price, discount, priorBookingTime, isMultipleTicket, cancellationCharge, totalRides, duration);
        subscriptionPlanList.setAdapter(subscriptionRidesPlanListAdapter);
    }

    /**
     * call for membership based subscription
     *
     * @param walletSubscriptions this parameter for checking equality in membership
     */
    public void checkValueEqualityForDiscountBasePLan(List<WalletSubscription> walletSubscriptions) {
        // Same procedure as checkEqualityForRidesBasedPlan, for six attributes and no total rides.
        // A row whose values are zero or false in every plan loses its title and passes null to
        // the adapter.
        int equalityCount = 1;
        List<Float> membershipPrice = new ArrayList<>();
        List<Integer> membershipDiscount = new ArrayList<>();
        List<Integer> membershipPriorBookingTime = new ArrayList<>();
        List<Boolean> membershipMultipleTicket = new ArrayList<>();
        List<Integer> membershipCancellationCharge = new ArrayList<>();
        List<Integer> membershipDuration = new ArrayList<>();
        List<String> membershipHeaderList = new ArrayList<>();
        membershipHeaderList.add(getString(R.string.subscription_text1));
        membershipHeaderList.add(getString(R.string.subscription_text2));
        membershipHeaderList.add(getString(R.string.subscription_text3));
        membershipHeaderList.add(getString(R.string.subscription_text4));
        membershipHeaderList.add(getString(R.string.subscription_text5));
        membershipHeaderList.add(getString(R.string.subscription_text6));
        // i selects the attribute and j walks the plans; equalityCount is reset after each
        // attribute.
        for (int i = 0; i < 6; i++) {
            if (i == 0) {
                equalityCount = 1;
                for (int j = 0; j < walletSubscriptions.size(); j++) {
                    if (walletSubscriptions.get(j).getPrice() != 0) {
                        equalityCount = 0;
                    }
                    membershipPrice.add(walletSubscriptions.get(j).getPrice());
                }
                if (equalityCount == 1) {
                    membershipHeaderList.remove(getString(R.string.subscription_text1));
                    membershipPrice = null;
                }
                equalityCount = 1;
            } else if (i == 1) {
                for (int j = 0; j < walletSubscriptions.size(); j++) {
                    if (walletSubscriptions.get(j).getDiscount() != 0) {
                        equalityCount = 0;
                    }
                    membershipDiscount.add(walletSubscriptions.get(j).getDiscount());
                }
                if (equalityCount == 1) {
                    membershipHeaderList.remove(getString(R.string.subscription_text2));
                    membershipDiscount = null;
                }
                equalityCount = 1;
            } else if (i == 2) {
                for (int j = 0; j < walletSubscriptions.size(); j++) {
                    if (walletSubscriptions.get(j).getPriorBookingTime() != 0) {
                        equalityCount = 0;
                    }
                    membershipPriorBookingTime.add(walletSubscriptions.get(j).getPriorBookingTime());
                }
                if (equalityCount == 1) {
                    membershipHeaderList.remove(getString(R.string.subscription_text3));
                    membershipPriorBookingTime = null;
                }
                equalityCount = 1;
            } else if (i == 3) {
                for (int j = 0; j < walletSubscriptions.size(); j++) {
                    if (walletSubscriptions.get(j).isMultiple_ticket() != false) {
                        equalityCount = 0;
                    }
                    membershipMultipleTicket.add(walletSubscriptions.get(j).isMultiple_ticket());
                }
                if (equalityCount == 1) {
                    membershipHeaderList.remove(getString(R.string.subscription_text4));
                    membershipMultipleTicket = null;
                }
                equalityCount = 1;
            } else if (i == 4) {
                for (int j = 0; j < walletSubscriptions.size(); j++) {
                    if (walletSubscriptions.get(j).getCancellationCharge() != 0) {
                        equalityCount = 0;
                    }
                    membershipCancellationCharge.add(walletSubscriptions.get(j).getCancellationCharge());
                }
                if (equalityCount == 1) {
                    membershipHeaderList.remove(getString(R.string.subscription_text5));
                    membershipCancellationCharge = null;
                }
                equalityCount = 1;
            } else if (i == 5) {
                for (int j = 0; j < walletSubscriptions.size(); j++) {
                    if (walletSubscriptions.get(j).getDuration_value() != 0) {
                        equalityCount = 0;
                    }
                    membershipDuration.add(walletSubscriptions.get(j).getDuration_value());
                }
                if (equalityCount == 1) {
                    membershipHeaderList.remove(getString(R.string.subscription_text6));
                    membershipDuration = null;
                }
                equalityCount = 1;
            }
        }
        // Replaces any adapter already on the list, so reloading plans rebuilds the rows from the
        // new data.
        SubscriptonDiscountListAdapter subscriptonDiscountListAdapter = new SubscriptonDiscountListAdapter(getActivity(), membershipHeaderList, membershipPrice, membershipDiscount, membershipPriorBookingTime, membershipMultipleTicket, membershipCancellationCharge, membershipDuration);
        subscriptionPlanList.setAdapter(subscriptonDiscountListAdapter);

    }

    /**
     * configureUI for rides based plan
     *
     * @param walletSubscriptions this parameter is for checking equality in rides based plan
     */
    private void configureUiforRidesBasedPlan(List<WalletSubscription> walletSubscriptions) {
        // Shows the comparison view instead of the active card. Sorting must come before the
        // header step, because setHeaderAndFooterVisibilty assigns tiers by list position.
        activeSubscriptionLayout.setVisibility(View.GONE);
        planContainer.setVisibility(View.VISIBLE);
        if (isPreviousSubscription) {
            // The alternate title is set only when a previous subscription exists; otherwise the
            // title is left untouched.
            subscriptionTitleText.setText(getResources().getString(R.string.subscription_title_text));
        }
        sortWalletSubscription(walletSubscriptions);
        setHeaderAndFooterVisibilty(walletSubscriptions);
        checkEqualityForRidesBasedPlan(walletSubscriptions);
    }

    /**
     * set header and footer values and visibility in gold ,silver and bronze plan
     * while configure multiple plan , we have to check the no of plans which server return
     */
    public void setHeaderAndFooterVisibilty(List<WalletSubscription> walletSubscriptions) {
        // Only the first three positions are used, so a fourth or later plan is not shown. With
        // two plans only the gold and silver columns are made visible, and bronzePlan keeps
        // whatever value it had before.
        for (int i = 0; i < walletSubscriptions.size(); i++) {
            if (i == 0) {
                goldPlan = walletSubscriptions.get(0);
                setGoldHeaderFooterVisibility();
                goldHeaderTv.setText(formateString(goldPlan.getName()));
            } else if (i == 1) {
                silverPLan = walletSubscriptions.get(1);
                setSilverHeaderFooterVisibility();
                silverHeaderTv.setText(formateString(silverPLan.getName()));
            } else if (i == 2) {
                bronzePlan = walletSubscriptions.get(2);
                setBronzeHeaderFooterVisibility();
                bronzeHeaderTv.setText(formateString(bronzePlan.getName()));

            }
        }
    }

    /**
     * sort and arrange walletSubscription based on price, highest first
     */
    private void sortWalletSubscription(List<WalletSubscription> walletSubscriptions) {
        // Collections.sort works in place, so the caller's list and the column lists built from it
        // share the descending price order. Example: prices 100, 300, 200 become 300, 200, 100.
        Collections.sort(walletSubscriptions, new RideBaseComparator());
    }

    /**
     * configureUI for membership based subscription plan (discount based plan)
     *
     * @param walletSubscriptions this parameter is for checking equality in membership
     */
    private void configureUIforDiscountBasedPlan(List<WalletSubscription> walletSubscriptions) {
        // Same flow as the ride-based setup, except that isRideBasedPlan is not set; it ends by
        // building the membership comparison.
        activeSubscriptionLayout.setVisibility(View.GONE);
        planContainer.setVisibility(View.VISIBLE);
        if (isPreviousSubscription) {
            subscriptionTitleText.setText(getResources().getString(R.string.subscription_title_text));
        }
        sortWalletSubscription(walletSubscriptions);
        setHeaderAndFooterVisibilty(walletSubscriptions);
        checkValueEqualityForDiscountBasePLan(walletSubscriptions);
    }

    /**
     * Called through doOnSubscribe, so the loader appears when each request starts.
     */
    public void showProgressBar() {
        progressLayout.setVisibility(View.VISIBLE);

    }

    public void hideProgressBar() {
        progressLayout.setVisibility(View.GONE);


    }

    /**
     * One handler for every registered view, matched by identity. Footer taps switch to the detail
     * page, record the chosen tier and log a selection event. The subscribe button buys only when
     * the terms box is checked and a tier flag is set. The extend button either starts a renewal
     * or shows an info popup, and retry repeats whichever request failed last.
     */
    @Override
    public void onClick(View v) {
        if (v == goldFooterTv) {
            planContainer.setVisibility(View.GONE);
            subscriptionPlanContainer.setVisibility(View.VISIBLE);
            // The tier flag is set before the detail page is built, because both the date listener
            // and the subscribe button read it.
            setPlanSubscriptionBoolean(true, false, false);
            mAnalyticsProvider.logSubscriptionEvent(goldPlan.getName(), Analytics.Event.SELECT_SUBSCRIPTION_PLAN.getName());
            configureUIforDetailSubscriptionPlan(goldPlan, getString(R.string.subscription_gold));
        } else if (v == silverFooterTv) {
            planContainer.setVisibility(View.GONE);
            subscriptionPlanContainer.setVisibility(View.VISIBLE);
            setPlanSubscriptionBoolean(false, true, false);
            mAnalyticsProvider.logSubscriptionEvent(silverPLan.getName(), Analytics.Event.SELECT_SUBSCRIPTION_PLAN.getName());
            configureUIforDetailSubscriptionPlan(silverPLan, getString(R.string.subscription_silver));
        } else if (v == bronzeFooterTv) {
            planContainer.setVisibility(View.GONE);
            subscriptionPlanContainer.setVisibility(View.VISIBLE);
            setPlanSubscriptionBoolean(false, false, true);
            mAnalyticsProvider.logSubscriptionEvent(bronzePlan.getName(), Analytics.Event.SELECT_SUBSCRIPTION_PLAN.getName());
            configureUIforDetailSubscriptionPlan(bronzePlan, getString(R.string.subscription_bronze));
        } else if (v == checkBoxTnC) {
            // The button background follows the checkbox: gray when unchecked, normal when
            // checked. The subscribe tap is still handled below whatever the background.
            if (!checkBoxTnC.isChecked()) {
                subscriptionButton.setBackgroundResource(R.drawable.new_button_gray_selector);
            } else {
                subscriptionButton.setBackgroundResource(R.drawable.new_button_selector);
            }
        } else if (v == subscriptionButton) {
            // The terms check comes first, so no request is sent while the box is unchecked, even
            // if a tier was chosen.
            if (!checkBoxTnC.isChecked()) {
                ToastFactory.showWarningToast(mApp, R.string.check_tnc);
            } else if (isGoldPlanSubscriber) {
                mAnalyticsProvider.logSubscriptionEvent(goldPlan.getName(), Analytics.Event.CONFIRM_SUBSCRIPTION_PLAN.getName());
                // Sends the stored unformatted start date and the id of the selected plan.
                purchasePlan(currentDatePickerSelectedDate, goldPlan.getId());
            } else if (isSilverPlanSubscriber) {
                mAnalyticsProvider.logSubscriptionEvent(silverPLan.getName(), Analytics.Event.CONFIRM_SUBSCRIPTION_PLAN.getName());
                purchasePlan(currentDatePickerSelectedDate, silverPLan.getId());
            } else if (isBronzePlanSubscriber) {
                mAnalyticsProvider.logSubscriptionEvent(bronzePlan.getName(), Analytics.Event.CONFIRM_SUBSCRIPTION_PLAN.getName());
                purchasePlan(currentDatePickerSelectedDate, bronzePlan.getId());
            }
        } else if (v == subscriptionValidity || v == dropDownIv) {
            // Both the date text and the arrow open the same dialog. Once a plan was opened, that
            // is the limited dialog built for that plan.
            datePickerDialog.show();
        } else if (v == extendButton) {
            mAnalyticsProvider.logSubscriptionEvent(null, "click_extend");
            // The button label tells which mode it is in, since configureSubscriptionType sets the
            // renew text only for status 3.
            if (extendButton.getText().toString().equalsIgnoreCase(getContext().getResources().getString(R.string.subscription_button_renew_text))) {
                mAnalyticsProvider.logSubscriptionEvent(null, "click_renew");
                // Stored in preferences, so the flag lasts until configureSubscriptionType clears
                // it for a status other than 3; on later loads configureUiForActiveSubscription
                // then skips an expired pack.
                mPreferencesStorage.setRenewClicked(true);
                loadSubscriptionPlan();
            } else {
                mAnalyticsProvider.logSubscriptionEvent(null, "click_extend used rides  " + totalUsedRide);
                mAnalyticsProvider.logSubscriptionEvent(null, "click_extend remaining day " + dayDiff);
                showErrorPopup(getResources().getString(R.string.info_title), getResources().getString(R.string.subscription_activated));
            }

        } else if (v == retryButton) {
            // isFromActiveSubscription was set by the last request that failed.
            if (isFromActiveSubscription) {
                checkActiveSubscriptionPlan();
            } else {
                loadSubscriptionPlan();
            }
        }
    }

    /**
     * set boolean value for user's plan selection to make a network call for particular plan request.
     *
     * @param isGoldSelected   to check gold plan
     * @param isSilverSelected to check silver plan
     * @param isBronzeSelected to check bronze plan
     */
    public void setPlanSubscriptionBoolean(boolean isGoldSelected, boolean isSilverSelected, boolean isBronzeSelected) {
        // In every call from onClick exactly one argument is true.
        isGoldPlanSubscriber = isGoldSelected;
        isSilverPlanSubscriber = isSilverSelected;
        isBronzePlanSubscriber = isBronzeSelected;
    }

    /**
     * i have used this method for current date to calculate plan end date based on duration
     *
     * @param currentDate per instance represent current date
     * @param duration    is value based on it we have to calculate plan end date
     * @return String in specified format
     */
    String calculatePlanEndDate(String currentDate, int duration) {
        // Parses a yyyy-MM-dd date, adds duration days and returns the result in the same pattern.
        // Calendar.add rolls over months and years: a start on the 20th of a 30-day month with
        // duration 15 ends on the 5th of the next month. If parsing fails, the stack trace is
        // printed and the days are added to whatever time DateUtils.getCalender returned.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = DateUtils.getCalender();
        try {
            calendar.setTime(sdf.parse(currentDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A duration of zero returns the start date itself.
        calendar.add(Calendar.DATE, duration);
        return sdf.format(calendar.getTime());
    }

    /**
     * configure ui for detail subscription plan page
     *
     * @param plan     is selected plan
     * @param planName badge name of the selected plan i.e."GOLD","SILVER","BRONZE"
     */
    private void configureUIforDetailSubscriptionPlan(WalletSubscription plan, String planName) {
        // Today's date is kept in two forms: an unpadded string from the calendar for display and
        // end-date math, and a padded one from DateUtils.getToday stored for the purchase request.
        // Opening a plan therefore resets any earlier picked date to today.
        Calendar c = DateUtils.getCalender();
         String  currentDate = c.get(Calendar.YEAR) +
                "-" + (c.get(Calendar.MONTH) + 1) +
                "-" + c.get(Calendar.DAY_OF_MONTH);
        Date date = DateUtils.getToday();
        SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd");
        currentDatePickerSelectedDate = targetFormat.format(date);
        if (plan != null) {
            subscriptionValidity.setText(dateFormatter(currentDate));
            // Example: a 30-day plan opened today shows an end date 30 days ahead. The picker
            // listener recomputes it if another start day is chosen.
            String endDate = calculatePlanEndDate(currentDate, plan.getDuration_value());
            planEndDateTv.setText(dateFormatter(endDate));
            subscriptionTypeName.setText(formateString(plan.getName()));
            subscriptionPlanPrice.setText(getString(R.string.Rs) + plan.getPrice());
            setImageBadgeToImageView(subscriptionTypeIv, planName);
            setCancellationChargeAndMultipleBookingInTextView(plan, multipleBookingTv, cancellationChargeTv, MultipleBookngll, multipleBookingSeperator);
            setDurationAndDiscountValue(plan, subscriptionPlanDay, subscriptionDiscount, detailsDiscountll, discountText);
            // Ride-based plans show the total ride count, or unlimited when the flag is 1.
            // Membership plans hide the ride row and its divider. Both branches set the same
            // instruction text.
            if (isRideBasedPlan) {
                instructionTv4.setText(getString(R.string.subscribe_text13));
                totalRidesTv.setText(plan.getTotalRides() + " RIDES");
                if (plan.getUnlimited() == 1) {
                    totalRidesTv.setText("Unlimited rides");
                }
            } else {
                instructionTv4.setText(getString(R.string.subscribe_text13));
                ridesDividerView.setVisibility(View.GONE);
                totalRidesTv.setVisibility(View.GONE);
            }
            final Calendar c1 = DateUtils.getCalender();
            int year = c1.get(Calendar.YEAR);
            int month = c1.get(Calendar.MONTH);
            int day = c1.get(Calendar.DAY_OF_MONTH);
            // Replaces the dialog made in onActivityCreated with one that opens on today and uses
            // the default dialog style, so limits set for an earlier plan do not carry over.
            datePickerDialog = new DatePickerDialog(getActivity(), datePickerClickListner,
                    year, month, day);
            // The plan's end_date must be yyyy-MM-dd with three numeric parts; fewer parts or a
            // non-number throws while the limits are set.
            setDateLimitInDatePickerDialog(plan.getEnd_date().split("-"));
        }
    }

    /**
     * set cancellation charge and multiple booking in text view
     *
     * @param walletSubscription walletSubscription object
     * @param multipleBooking    textview to set multiple booking detail
     * @param cancellationCharge textview to set cancellation charges
     */
    public void setCancellationChargeAndMultipleBookingInTextView(WalletSubscription walletSubscription, TextView multipleBooking, TextView cancellationCharge, LinearLayout linearLayout, View seperator) {
        // The row and the separator are made visible first, because the same views are reused for
        // each plan and earlier calls may have hidden them. No multiple booking and no charge
        // hides the row; multiple booking shows its text; a charge alone hides the booking text
        // and separator. A nonzero charge is then shown, and a zero charge hides its text and the
        // separator. Example: multiple booking with zero charge keeps the row with only the
        // booking text and no separator.
        linearLayout.setVisibility(View.VISIBLE);
        seperator.setVisibility(View.VISIBLE);
        if (!walletSubscription.isMultiple_ticket() && walletSubscription.getCancellationCharge() == 0) {
            linearLayout.setVisibility(View.GONE);

        } else if (walletSubscription.isMultiple_ticket()) {
            multipleBooking.setText("Multiple booking - Yes");
            multipleBooking.setVisibility(View.VISIBLE);

        } else if (!walletSubscription.isMultiple_ticket()) {
            multipleBooking.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);

        }
        if (walletSubscription.getCancellationCharge() != 0) {
            cancellationCharge.setText(getString(R.string.Rs) + walletSubscription.getCancellationCharge() + " Cancellation charges");
            cancellationCharge.setVisibility(View.VISIBLE);
        } else if (walletSubscription.getCancellationCharge() == 0) {
            cancellationCharge.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
        }
    }

    /**
     * make request to server to purchase particular plan
     *
     * @param time purchased date
     * @param id   to fetch plan
     */
    private void purchasePlan(String time, String id) {
        // Posts a membership request for the plan id with the chosen start time. A 400 response
        // whose JSON body has an error field is shown in a popup, and read or parse failures there
        // are ignored. The loader is hidden for every error. On success a non-null pack opens the
        // success dialog.
        SubscriptionApi mmApi = mApi.getSubscriptionApi();
        Subscription subscription = mmApi.subscribeForMembership(id, new MembershipRequest(time, null))
                .doOnSubscribe(this::showProgressBar)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ValuePack>() {
                    @Override
                    public void onCompleted() {
                        hideProgressBar();

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof HttpException) {
                            HttpException response = (HttpException) e;
                            // response() gives the Retrofit response carried by the exception. Its
                            // error body is read once with string(), which consumes it.
                            ResponseBody responseBody = response.response().errorBody();
                            if (response.code() == 400) {
                                try {
                                    String errorString = responseBody.string();
                                    JSONObject jsonObject = new JSONObject(errorString);
                                    if (jsonObject.has("error")) {
                                        showErrorPopup(getString(R.string.info_title).toUpperCase(), jsonObject.getString("error"));
                                    }
                                } catch (Exception ex) {

                                }
                            }
                        }
                        hideProgressBar();
                    }

                    @Override
                    public void onNext(ValuePack valuePack) {
                        if (valuePack != null) {
                            showSuccessPopup(valuePack);
                        }
                        // The wallet is synced after every successful response, even when the pack
                        // is null.
                        mWalletProvider.sync();

                    }
                });
        BaseCustomerActivity base = null;
        if (getActivity() instanceof BaseCustomerActivity) {
            base = (BaseCustomerActivity) getActivity();
        }
        if (base != null)
            base.subscribe(subscription);

    }

    /**
     * set start date and end date in date picker
     *
     * @param split plan end date split into year, month and day
     */

    public void setDateLimitInDatePickerDialog(String[] split) {
        // Limits the picker from the start of today to the earlier of one month ahead and the plan
        // end date. The lower bound is today at 00:00:00.000. The upper bound moves one month on,
        // to the last millisecond of that day, and the plan end date reuses that time of day
        // because only day, month and year change. Example: a plan ending in ten days caps the
        // picker at that day, while a plan ending in a year caps it one month from today.
        calendar = DateUtils.getCalender();
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));
        long todayMaxTime = calendar.getTimeInMillis();
        Date nextMonthDate = calendar.getTime();
        // The day is set before month and year. The lenient Calendar resolves the fields together
        // on the next read, so a day past the end of the target month rolls into the following
        // month.
        calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(split[2]));
        calendar.set(Calendar.MONTH, Integer.valueOf(split[1]) - 1);
        calendar.set(Calendar.YEAR, Integer.valueOf(split[0]));

        // If the plan end date comes before the one-month bound, it becomes the maximum; otherwise
        // one month from today does.
        if (calendar.getTime().compareTo(nextMonthDate) < 0) {
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

        } else {
            datePickerDialog.getDatePicker().setMaxDate(todayMaxTime);

        }
    }

    /**
     * showsuccess popup to confirm that subscription has been added successfully
     *
     * @param valuePack value
     */
    private void showSuccessPopup(ValuePack valuePack) {
        // Shows a dialog with no title, built from the success layout, that is not closed by
        // tapping outside. Its OK button dismisses it and then switches the screen to the active
        // card for the bought plan.
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.subscription_success, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(layout);
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        // Copies the window's current attributes so that only the width and height change, to wrap
        // the content.
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(wmlp);
        Button btnOk = (Button) dialog.findViewById(R.id.ok_button);
        btnOk.setOnClickListener(view -> {
            dialog.dismiss();
            loadCurrentlyPurchasedPlanScreen(valuePack);
        });
        dialog.show();
    }

    /**
     * call for current purchased plan screen
     *
     * @param valuePack is object of subscription
     */
    private void loadCurrentlyPurchasedPlanScreen(ValuePack valuePack) {
        // Picks the plan object from the tier flags set when the footer was tapped; if no flag is
        // set, nothing changes.
        if (isGoldPlanSubscriber) {
            configureUiForActiveSubscription(goldPlan, valuePack);
        } else if (isSilverPlanSubscriber) {
            configureUiForActiveSubscription(silverPLan, valuePack);
        } else if (isBronzePlanSubscriber) {
            configureUiForActiveSubscription(bronzePlan, valuePack);
        }

    }

    /**
     * configure ui for purchased plan
     *
     * @param walletSubscription     walletSubscription
     * @param currentPurchasedPlanId value pack of the purchased plan
     */
    public void configureUiForActiveSubscription(WalletSubscription walletSubscription, ValuePack currentPurchasedPlanId) {
        // Builds the active card from the selected plan rather than from the server history. Used
        // rides are 0, and the validity range runs from currentDatePickerSelectedDate for the
        // plan's duration. The status reads upcoming when the pack's activatedAt is after now, and
        // active otherwise. Example: a plan bought to start tomorrow parses to tomorrow at
        // midnight and shows as upcoming, while one starting today parses to this morning and
        // shows as active.
        activeSubscriptionLayout.setVisibility(View.VISIBLE);
        subscriptionPlanContainer.setVisibility(View.GONE);
        planPriceTv.setText(getString(R.string.Rs) + walletSubscription.getPrice());
        planNameTv.setText("" + formateString(walletSubscription.getName()));
        setDurationAndDiscountValue(walletSubscription, planTotalDayTv, planDiscountTv, activeSubPlanDiscountLayout, activeSubDiscountText);
        setImageBadgeToImageView(planTypeImage, walletSubscription.getName());
        setCancellationChargeAndMultipleBookingInTextView(walletSubscription, activePLanMultipleBooking, activePlanCancellationCharge, activePlanMultipleBookingLayout, acivePlancancellationSeperator);
        setTotalRidesAndRemaingRidesValue(walletSubscription, activePLanTotalRides, remaingRidesDisplayTv, activerideSeperator, 0);
        String planStartDate = dateFormatter(currentDatePickerSelectedDate);
        String planEndDate = calculatePlanEndDate(currentDatePickerSelectedDate, walletSubscription.getDuration_value());
        activePlanValidDate.setText(planStartDate + " - " + dateFormatter(planEndDate));
        activePlanExpireDate.setVisibility(View.GONE);
        extendButton.setVisibility(View.GONE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar largeDate = DateUtils.getCalender();
        try {
            largeDate.setTime(sdf.parse(currentPurchasedPlanId.getActivatedAt()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If activatedAt did not parse, largeDate keeps the time DateUtils.getCalender returned
        // for it.
        if (largeDate.after(DateUtils.getCalender())) {
            planStatusTv.setText("UPCOMING SUBSCRIPTION");
        } else {
            planStatusTv.setText("ACTIVE SUBSCRIPTION");
        }

    }

    /**
     * set badge (gold, silver, bronze) based on plan to the ImageView
     *
     * @param imageView the imageView
     * @param planName  string value representing plan type like Gold, Silver, Bronze
     */
    public void setImageBadgeToImageView(ImageView imageView, String planName) {
        // Matches the name against gold, silver and bronze, ignoring case; any other name leaves
        // the image as it was. The detail page passes a string resource here, not the plan name.
        if (planName.equalsIgnoreCase("gold")) {
            imageView.setImageResource(R.drawable.gold_popup_badge);
        } else if (planName.equalsIgnoreCase("silver")) {
            imageView.setImageResource(R.drawable.silver_popup_badge);
        } else if (planName.equalsIgnoreCase("bronze")) {
            imageView.setImageResource(R.drawable.bronze_popup_badge);
        }
    }


    /**
     * error popup when error happen
     *
     * @param header message  for header
     * @param mess   message for body
     */
    private void showErrorPopup(String header, String mess) {
        // Opens GenericPopup with only a yes button. If the message contains the server's
        // insufficient balance text, the title and body are replaced with local strings, the
        // button is relabelled to offer a wallet recharge, and open_class names that action.
        Intent intent = new Intent(getActivity(), GenericPopup.class);
        intent.putExtra("btn_yes", true);
        intent.putExtra("btn_no", false);
        intent.putExtra("is_cancel", false);
        String title = header;
        String message = mess;
        // contains is used, so the server message may carry other words around the matched text.
        if (mess.contains(mApp.getString(R.string.server_insufficient_text))) {
            title = getString(R.string.insufficient_balance_header);
            message = getString(R.string.insufficient_balance);
            intent.putExtra("yes_btn_txt", getResources().getString(R.string.recharge_wallet));
            intent.putExtra("open_class", "recharge_wallet");
        }


        intent.putExtra("title", title);
        intent.putExtra("mess", message);

        startActivity(intent);

    }


    /**
     * i have used this method to convert yyyy-mm-dd to dd MMM yyyy
     *
     * @param inputDate date in yyyy-MM-dd format
     * @return string format for date
     */
    public String dateFormatter(String inputDate) {
        // Converts yyyy-MM-dd to dd MMM yyyy, with the month abbreviated in the default locale; a
        // day of 7 prints as 07. Unpadded input parses as well. The result is null when parsing
        // fails, and callers that concatenate it show the text null.
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat outputDateFormat = null;
        String output = null;
        try {
            Date inputDateObject = inputDateFormat.parse(inputDate);
            outputDateFormat = new SimpleDateFormat("dd MMM yyyy");
            output = outputDateFormat.format(inputDateObject);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;

    }

    /**
     * call if back button press from activity
     */
    public void onBackPressed() {
        // Back is resolved by which container is visible, checked in this order. From the plan
        // list it returns to the active card when one existed, and otherwise closes the activity.
        // From the detail page it clears the terms box and returns to the plan list. Every other
        // state closes the activity.
        if (planContainer.getVisibility() == View.VISIBLE) {
            if (!isPreviousSubscription) {
                getActivity().finish();
            } else {
                activeSubscriptionLayout.setVisibility(View.VISIBLE);
                planContainer.setVisibility(View.GONE);
            }
        } else if (noSubscriptionPlanFromServer.getVisibility() == View.VISIBLE) {
            getActivity().finish();
        } else if (subscriptionPlanContainer.getVisibility() == View.VISIBLE) {
            unCheckCheckBox();
            subscriptionPlanContainer.setVisibility(View.GONE);
            planContainer.setVisibility(View.VISIBLE);
        } else if (activeSubscriptionLayout.getVisibility() == View.VISIBLE) {
            getActivity().finish();
        } else {
            getActivity().finish();
        }
    }

    /**
     * call if tnc checkbox is true in case of (navigate to all plan page)
     */
    public void unCheckCheckBox() {
        // toggle flips the box to unchecked, and the button is grayed to match, as onClick does
        // when the user unchecks it.
        if (checkBoxTnC.isChecked() == true) {
            checkBoxTnC.toggle();
            subscriptionButton.setBackgroundResource(R.drawable.new_button_gray_selector);
        }
    }


    /**
     * Each tier column is shown once a plan occupies its position; nothing in this class hides it
     * again.
     */
    public void setGoldHeaderFooterVisibility() {
        goldHeaderLayout.setVisibility(View.VISIBLE);
        footerSelectGoldaLyout.setVisibility(View.VISIBLE);

    }

    public void setSilverHeaderFooterVisibility() {
        silverHeaderLayout.setVisibility(View.VISIBLE);
        footerSelectSilverLayout.setVisibility(View.VISIBLE);

    }

    public void setBronzeHeaderFooterVisibility() {
        bronzeHeaderLayout.setVisibility(View.VISIBLE);
        footerSelectBronzeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * convert gold in Gold
     *
     * @param input input
     * @return output
     */
    private String formateString(String input) {
        // Upper-cases only the first character, so gold becomes Gold and the rest stays unchanged.
        // An empty string throws StringIndexOutOfBoundsException, and a null name throws
        // NullPointerException.
        StringBuilder sb = new StringBuilder(input);
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        return sb.toString();
    }

    /**
     * comparator ordering plans by price, highest first
     */
    public class RideBaseComparator implements Comparator<WalletSubscription> {
        /**
         * Returns 1 when o1 is cheaper, so dearer plans come first, matching the gold, silver,
         * bronze order by position.
         */
        @Override
        public int compare(WalletSubscription o1, WalletSubscription o2) {
            if (o1.getPrice() < o2.getPrice()) {
                return 1;
            }
            return -1;
        }
    }
}
