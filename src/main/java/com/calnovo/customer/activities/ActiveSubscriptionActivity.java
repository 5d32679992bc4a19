/*
 * Shows the customer's current plan, either a value-pack subscription or a monthly or corporate
 * pass, and routes them to renewal or plan purchase. The plan arrives in one of two ways. It can
 * come ready-made in the launching intent and be drawn at once. Otherwise it is fetched from the
 * subscription-history API, and the reply's type code picks one of three paths: open the all-plans
 * screen, fill the subscription section, or fill one or two pass cards. The two sections share one
 * screen, and each path hides the other. Any successful result from a launched screen reloads the
 * plan from the API.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.squareup.picasso.Picasso;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.interfaces.PassClickCallback;
import com.calnovo.customer.models.PassDetails;
import com.calnovo.customer.models.PassInfo;
import com.calnovo.customer.models.PassType;
import com.calnovo.customer.models.PurchasedPasses;
import com.calnovo.customer.models.SubscriptionHistory;
import com.calnovo.customer.models.ValuePack;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;
import com.calnovo.customer.models.wallet.WalletSubscription;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.MenuUtility;
import com.calnovo.entity.Stop;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.utils.Pair;
import com.calnovo.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

@ContentView(R.layout.activity_active_subscription)
public class ActiveSubscriptionActivity extends BaseCustomerActivity implements View.OnClickListener, PassClickCallback {

    /**
     * Created once in onCreate and handed to the card builder for every pass or value-pack card.
     */
    private Picasso mPicassoInstance;

    @InjectView(R.id.hw_toolbar)
    private HeaderWidget mHeaderWidget;
    @Inject
    private LoginPreferences mLoginPreferences;
    @Inject
    Api mApi;
    @InjectView(R.id.active_sub_ll)
    LinearLayout activeSubscriptionLl;
    @InjectView(R.id.active_pass_ll)
    LinearLayout activePassLl;
    @InjectView(R.id.active_multiple_booking_ll)
    LinearLayout detailLayout;
    @InjectView(R.id.rl_view_all_plans)
    RelativeLayout viewAllPlans;
    @InjectView(R.id.active_sub_plan_validation)
    TextView planDurationTv;
    @InjectView(R.id.subsciption_cost)
    TextView planPriceTv;
    @InjectView(R.id.active_sub_name)
    TextView planNameTv;
    @InjectView(R.id.tv_description)
    TextView planDescriptionTv;
    @InjectView(R.id.active_sub_status_tv)
    TextView planStatusTv;
    @InjectView(R.id.active_sub_plan_btn)
    Button extendButton;
    @InjectView(R.id.renew_button)
    Button renewButton;
    @InjectView(R.id.active_sub_plan_expired_date)
    TextView planExpiredv;
    @InjectView(R.id.tv_day_ride)
    TextView dayRideTv;
    @InjectView(R.id.remaing_ride_tv)
    TextView remainingRideTv;
    @InjectView(R.id.message_tv)
    TextView messageTv;
    @InjectView(R.id.message_layout)
    LinearLayout messageLayout;
    @InjectView(R.id.progress_bar)
    ProgressBar progressBar;
    @InjectView(R.id.progress_relative_layout)
    RelativeLayout progressLayout;
    @InjectView(R.id.retry)
    Button retryButton;
    @InjectView(R.id.pass_card_layout)
    RelativeLayout passCardLayout;
    @InjectView(R.id.pass_message_tv)
    TextView passMessageTV;
    @InjectView(R.id.monthly_pass_one)
    LinearLayout monthlyPassOne;
    @InjectView(R.id.monthly_pass_two)
    LinearLayout monthlyPassTwo;
    @InjectView(R.id.edit_details)
    Button editDetails;
    @InjectView(R.id.renew_layout)
    LinearLayout renewLayout;
    @InjectView(R.id.tv_search_by_stops)
    TextView barNameTv;

    /**
     * Read directly by configureDetailList for its validity row, so it must be set before that
     * method runs; onCreate and configureSubscriptionActivityUI both assign it first.
     */
    private ValuePack valuePack;
    /**
     * Type code of the shown plan: 0 means no plan and sends the user to the all-plans screen, 5
     * means a value pack, and any other value means a pass. onActivityResult reads it to decide
     * whether a cancelled purchase should close this screen.
     */
    private Integer subscriptionType = 0;
    @Inject
    private AnalyticsProvider mAnalyticsProvider;

    private PassDetails ezPass;
    /**
     * Defaults to -1 when the launching intent carries no pass status.
     */
    private int passStatus;
    private boolean isCorporatePass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen timing started here is ended in onDestroy.
        if (mAnalyticsProvider != null) {
            mAnalyticsProvider.startLogOpenScreen("Subscription");
            mAnalyticsProvider.logOpenScreenEvent("Active Subscription");
        }

        mHeaderWidget.initialize(this, "single_mode", true, MenuUtility.MenuItem.PASSES);

        // Tints the indeterminate spinner green by multiplying its drawable with the colour.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.MULTIPLY);
        retryButton.setOnClickListener(this);
        mPicassoInstance = Picasso.with(this);
        subscriptionType = getIntent().getIntExtra("subscription_type", 0);

        valuePack = getIntent().getParcelableExtra("value_pack");

        ezPass = getIntent().getParcelableExtra("ez_pass");
        passStatus = getIntent().getIntExtra("pass_status", -1);
        isCorporatePass = getIntent().getBooleanExtra("is_corporate_pass", false);

        // A value pack takes precedence when the intent carries both extras. Only when neither is
        // present does the screen fall back to the network.
        if (valuePack != null || ezPass != null) {
            if (valuePack != null) {
                //Direct value pack has come
                configureUiForActiveSubscription(valuePack, subscriptionType, passStatus);
            } else {
                displayPass(ezPass, subscriptionType, passStatus, isCorporatePass);
            }

        } else {
            if (NetworkUtils.isConnected(this)) {
                checkActiveSubscriptionPlan();
            } else {
                // When offline and given no plan, nothing is drawn here. The no-internet screen is
                // opened instead.
                Intents.openNoInternetActivity(this, false);
            }
        }

        // The result of this launch comes back through onActivityResult, where RESULT_OK triggers
        // a reload.
        viewAllPlans.setOnClickListener(view -> {
            Intent intent = new Intent(ActiveSubscriptionActivity.this, AllPlansActivity.class);
            startActivityForResult(intent, Intents.DISPLAY_ALL_PLANS);
        });
    }

    private void checkActiveSubscriptionPlan() {
        // The progress overlay appears when the call is subscribed, and both work and callbacks
        // run on the main thread. onNext builds the UI. onCompleted then hides the overlay and
        // shows the view-all link. On failure both plan sections are hidden so the retry button is
        // the only content.
        Subscription subscription = mApi.getSubscriptionApi().getSubscriptionHistory().doOnSubscribe(this::showProgressBar).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<SubscriptionHistory>() {
            @Override
            public void onCompleted() {
                hideProgressBar();
                retryButton.setVisibility(View.GONE);
                viewAllPlans.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Throwable throwable) {
                hideProgressBar();
                activePassLl.setVisibility(View.GONE);
                activeSubscriptionLl.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNext(SubscriptionHistory subscriptionHistory) {
                // Overwrites the intent-supplied type so later result handling follows the
                // server's answer.
                subscriptionType = subscriptionHistory.getPassorValuePack();

                // Example: a reply whose type code is 0 opens the all-plans screen. If the user
                // backs out without buying, onActivityResult sees type 0 and closes this screen
                // too.
                if (subscriptionType == 0) {
                    Intent intent = new Intent(ActiveSubscriptionActivity.this, AllPlansActivity.class);
                    startActivityForResult(intent, Intents.DISPLAY_ALL_PLANS);
                } else if (subscriptionType == 5) {
                    Pair<ValuePack, Integer> appropriateSubscriptionPlan = subscriptionHistory.getAppropriateSubscriptionPlan();
                    configureSubscriptionActivityUI(appropriateSubscriptionPlan.getFirst(), appropriateSubscriptionPlan.getSecond());
                } else {
                    configurePassUI(subscriptionHistory);
                }
            }
        });

        subscribe(subscription);
    }

    /**
     * The first pass is drawn through displayPass, which hides the second slot. That is why the
     * second slot is revealed only afterwards. Reversing the order would always hide the second
     * pass. This path does not rebuild the top pass card.
     */
    private void configurePassUI(SubscriptionHistory subscriptionHistory) {
        Pair<PassDetails, Integer> passStatusAndDetails = subscriptionHistory.getPassStatusAndDetails();
        displayPass(passStatusAndDetails.getFirst(), passStatusAndDetails.getSecond(), false);

        if (subscriptionHistory.hasMorePasses()) {
            monthlyPassTwo.setVisibility(View.VISIBLE);
            Pair<Integer, PassDetails> anotherPassStatusAndDetails = subscriptionHistory.getAnotherPassStatusAndDetails();
            configurePass(monthlyPassTwo, anotherPassStatusAndDetails.getSecond(), anotherPassStatusAndDetails.getFirst(), false);
        }
    }

    /**
     * Rebuilds the summary card for a pass and keeps the layout the builder returns, then draws
     * the detailed section. The builder gets this activity as its pass-click callback, so taps on
     * the card arrive in the PassClickCallback methods below.
     */
    private void displayPass(final PassDetails pass, final Integer subscriptionStatus, final Integer passStatus, boolean isCorporate) {
        PassType passType = isCorporate ? PurchasedPasses.CORPORATE_PASS : PurchasedPasses.EZ_PASS;
        passCardLayout = PurchasedPasses.configureRelativeLayout(this, mLoginPreferences, this, mPicassoInstance, passType, passStatus, pass, passCardLayout, true);


        displayPass(pass, subscriptionStatus, isCorporate);

    }

    /**
     * The renew listener captures this pass. The cast to Parcelable picks the Parcelable overload
     * of putExtra for the pass info and the two stops.
     */
    private void displayPass(final PassDetails pass, final Integer subscriptionStatus, boolean isCorporate) {
        renewButton.setOnClickListener(view -> {
            if (!isCorporate) {
                Intent intent = new Intent(this, PassFlowActivity.class);
                PassInfo passInfo = getPassInfo(pass);
                intent.putExtra("pass_info", (android.os.Parcelable) passInfo);
                intent.putExtra("pass_pickup", (android.os.Parcelable) pass.getPickup());
                intent.putExtra("pass_drop", (android.os.Parcelable) pass.getDrop());
                startActivityForResult(intent, Intents.PASS_FLOW);
            } else {
                Intents.openCorporatePassHomeActivity(this);
            }
        });

        // Shows the pass section and hides the subscription section, since only one plan kind is
        // shown at a time.
        activePassLl.setVisibility(View.VISIBLE);

        activeSubscriptionLl.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(pass.getStatusMessage())) {
            passMessageTV.setVisibility(View.VISIBLE);
            passMessageTV.setText(pass.getStatusMessage());
        } else {
            passMessageTV.setVisibility(View.GONE);
        }

        // The second slot always starts hidden. Only configurePassUI re-shows it, and only after
        // this call.
        monthlyPassOne.setVisibility(View.VISIBLE);
        monthlyPassTwo.setVisibility(View.GONE);

        configurePass(monthlyPassOne, pass, subscriptionStatus, isCorporate);
        // Server status 8 or 7 hides the renew and edit controls whatever the pass status is.
        // Status 8 also relabels the bar with the renew text. For other codes the pass's own
        // status decides, and statuses not listed leave both controls as they already were.
        if (subscriptionStatus.intValue() == 8) {
            renewLayout.setVisibility(View.GONE);
            editDetails.setVisibility(View.GONE);
            barNameTv.setText(getResources().getString(R.string.subscription_button_renew_text));
        } else if (subscriptionStatus.intValue() == 7) {
            renewLayout.setVisibility(View.GONE);
            editDetails.setVisibility(View.GONE);
        } else {
            PassDetails.Status status = pass.getStatus();
            if (status == PassDetails.Status.PendingApproval) {
                renewLayout.setVisibility(View.GONE);
                editDetails.setVisibility(View.GONE);
            } else if (status == PassDetails.Status.Approved) {
                renewLayout.setVisibility(View.VISIBLE);
                editDetails.setVisibility(View.GONE);
            } else if (status == PassDetails.Status.Discontinued || status == PassDetails.Status.Canceled || status == PassDetails.Status.Declined) {
                renewLayout.setVisibility(View.GONE);
                editDetails.setVisibility(View.GONE);
                barNameTv.setText(getResources().getString(R.string.subscription_button_renew_text));
            }

        }

    }

    /**
     * Copies a pass into the form the pass purchase flow takes, so renewing starts from the
     * existing pass's route, stops, times, price rule and value packs. Home and work coordinates
     * become "latitude,longitude" text only when present. A null value-pack list yields an empty
     * id list while the list itself is passed through as is.
     */
    public static PassInfo getPassInfo(PassDetails passDetails) {
        PassInfo passInfo = new PassInfo(passDetails.getRouteGroupId(), passDetails.getPickupPointId(), passDetails.getDropPointId());
        passInfo.setReturnRouteGroupId(passDetails.getReturnGroupId());
        passInfo.setName(passDetails.getPassName());
        passInfo.setCheckInTime(passDetails.getCheckInTime());
        passInfo.setCheckOutTime(passDetails.getCheckOutTime());
        passInfo.setPickupTime(passDetails.getPickupTime());
        passInfo.setReturnPickupTime(passDetails.getReturnPickupTime());
        if (passDetails.getHomeLatLng() != null)
            passInfo.setHomeLatLng(String.format("%s,%s", passDetails.getHomeLatLng().getLatitude(), passDetails.getHomeLatLng().getLongitude()));
        passInfo.setHomeLocation(passDetails.getHomeLocation());
        if (passDetails.getWorkLatLng() != null)
            passInfo.setWorkLatLng(String.format("%s,%s", passDetails.getWorkLatLng().getLatitude(), passDetails.getWorkLatLng().getLongitude()));
        passInfo.setWorkLocation(passDetails.getWorkLocation());
        passInfo.setOfferingPriceRuleId(passDetails.getOfferingPriceRuleId());
        passInfo.setOfferingPriceRuleRides(passDetails.getOfferingPriceRuleRides());
        passInfo.setEstimatedCost(passDetails.getMonthlyCost());
        List<OfferingDetail.ValuePack> valuePackList = passDetails.getValuePackList();
        passInfo.setSelectedValuePacks(valuePackList);
        ArrayList<String> valuePackIds = new ArrayList<>();
        if (valuePackList != null) {
            for (OfferingDetail.ValuePack valuePack : valuePackList) {
                valuePackIds.add(valuePack.getValuePackId());
            }
        }
        passInfo.setSelectedValuePackIds(valuePackIds);
        passInfo.setPassStartDate(passDetails.getValidityStartDate());
        passInfo.setPassEndDate(passDetails.getValidityEndDate());
        passInfo.setCustomerPass(true);
        passInfo.setTnc(passDetails.getTnc());
        return passInfo;
    }

    /**
     * Looks up every view inside the given slot, so the same code fills either the first or the
     * second pass layout.
     */
    private void configurePass(final LinearLayout linearLayout, final PassDetails passDetails, final Integer subscriptionStatus, boolean isCorporate) {
        final TextView passDateTv = linearLayout.findViewById(R.id.pass_date);
        final TextView passStatusTv = linearLayout.findViewById(R.id.pass_status);
        final TextView nameTv = linearLayout.findViewById(R.id.active_pass_name);
        final TextView costTv = linearLayout.findViewById(R.id.pass_cost);
        final TextView homePickupCodeTv = linearLayout.findViewById(R.id.home_pickup_code);
        final TextView homePickupPointLandmarkTv = linearLayout.findViewById(R.id.home_pickup_landmark);
        final TextView workPickupCodeTv = linearLayout.findViewById(R.id.work_pickup_code);
        final TextView workPickupPointLandmarkTv = linearLayout.findViewById(R.id.work_pickup_landmark);
        final LinearLayout startingTimeLl = linearLayout.findViewById(R.id.starting_time_ll);
        final TextView startingTimeTv = linearLayout.findViewById(R.id.starting_time_tv);
        final View timeDifferntiator = linearLayout.findViewById(R.id.time_differentiator);
        final LinearLayout returningTimeLl = linearLayout.findViewById(R.id.returning_time_ll);
        final TextView returningTimeTv = linearLayout.findViewById(R.id.returning_time_tv);
        final TextView timeRidesTv = linearLayout.findViewById(R.id.time_rides_tv);
        final TextView ridesLeft = linearLayout.findViewById(R.id.rides_left_tv);
        final TextView pikupTimeTv = linearLayout.findViewById(R.id.pikup_time_tv);
        final LinearLayout pickUpTimeLl = linearLayout.findViewById(R.id.pickup_time_ll);
        final LinearLayout passExtraInfo = linearLayout.findViewById(R.id.pass_extra_info);
        final TextView automatedBookingTv = linearLayout.findViewById(R.id.automated_booking_tv);
        final LinearLayout timeLayout = linearLayout.findViewById(R.id.time_layout);

        if (isCorporate) {
            passDateTv.setText(getResources().getString(R.string.corporate_pass_viewer_title, DateUtils.formatDateForTitle(DateUtils.parseStringToDate(passDetails.getValidityStartDate()))));
        } else {
            passDateTv.setText(getResources().getString(R.string.ez_pass_viewer_title, DateUtils.formatDateForTitle(DateUtils.parseStringToDate(passDetails.getValidityStartDate()))));
        }
        // Label precedence: server status 8 first, then discontinued, declined or canceled pass
        // status (all red). Next comes status 7 with an approved pass. Only after those does the
        // generic status mapping apply.
        if (subscriptionStatus.intValue() == 8) {
            passStatusTv.setText(getResources().getString(R.string.wallet_expired_plan_small));
            passStatusTv.setTextColor(getResources().getColor(R.color.red_dark));
        } else if (passDetails.getStatus() == PassDetails.Status.Discontinued) {
            passStatusTv.setText(getResources().getString(R.string.corporate_pass_status_discontinued_title));
            passStatusTv.setTextColor(getResources().getColor(R.color.red_dark));
        } else if (passDetails.getStatus() == PassDetails.Status.Declined) {
            passStatusTv.setText(getResources().getString(R.string.corporate_pass_declined));
            passStatusTv.setTextColor(getResources().getColor(R.color.red_dark));
        } else if (passDetails.getStatus() == PassDetails.Status.Canceled) {
            passStatusTv.setText(getResources().getString(R.string.corporate_pass_cenceled));
            passStatusTv.setTextColor(getResources().getColor(R.color.red_dark));

        } else {
            if (subscriptionStatus == 7 && passDetails.getStatus() == PassDetails.Status.Approved) {
                passStatusTv.setText(getResources().getString(R.string.corporate_pass_status_approved));
                passStatusTv.setTextColor(getResources().getColor(R.color.green));

            } else configurePassStatus(passStatusTv, passDetails.getStatus());
        }
        nameTv.setText(passDetails.getPassName());
        // The cost is cast to int, so a monthly cost of 1499.75 shows as "1499".
        costTv.setText(String.valueOf((int) passDetails.getMonthlyCost()));

        Stop pickUpPoint = passDetails.getPickup();
        homePickupCodeTv.setText(passDetails.getPickupPointCode());
        homePickupPointLandmarkTv.setText(pickUpPoint.getLandmark());
        // Falls back to the stop's name when its landmark is empty, and does the same for the drop
        // stop below.
        if (TextUtils.isEmpty(pickUpPoint.getLandmark())) {
            homePickupPointLandmarkTv.setText(pickUpPoint.getName());
        }

        Stop dropPoint = passDetails.getDrop();
        workPickupCodeTv.setText(passDetails.getDropPointCode());
        workPickupPointLandmarkTv.setText(dropPoint.getLandmark());
        if (TextUtils.isEmpty(dropPoint.getLandmark())) {
            workPickupPointLandmarkTv.setText(dropPoint.getName());
        }

        // The time block is shown only when both the outbound and return times exist; one missing
        // time hides both.
        if (passDetails.getPickupTime() != null && passDetails.getReturnPickupTime() != null) {
            startingTimeTv.setText(displayTime(passDetails.getPickupTime()));
            returningTimeTv.setText(displayTime(passDetails.getReturnPickupTime()));
            timeLayout.setVisibility(View.VISIBLE);
        } else {
            timeLayout.setVisibility(View.GONE);
        }

        // The separator is only ever hidden here. It stays visible only when both time rows are
        // visible in the layout.
        if (startingTimeLl.getVisibility() == View.GONE || returningTimeLl.getVisibility() == View.GONE) {
            timeDifferntiator.setVisibility(View.GONE);
        }


        // The first value pack marked for automated booking shows the note and ends the scan. With
        // no such pack, or a null list, the note is hidden.
        boolean automatedBookingTvFlag = false;
        List<OfferingDetail.ValuePack> valuePackList = passDetails.getValuePackList();
        if (valuePackList != null) {
            for (OfferingDetail.ValuePack valuePack : valuePackList) {
                if (valuePack.isAutomatedBooking()) {
                    automatedBookingTvFlag = true;
                    automatedBookingTv.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        if (!automatedBookingTvFlag) {
            automatedBookingTv.setVisibility(View.GONE);
        }

        // The extra-info block is only ever shown here, never hidden.
        if (automatedBookingTv.getVisibility() == View.VISIBLE || pickUpTimeLl.getVisibility() == View.VISIBLE)
            passExtraInfo.setVisibility(View.VISIBLE);

        timeRidesTv.setText(createTimeRidesString(passDetails));
        // Reset to hidden before the status check, so only an approved pass shows its remaining
        // ride count.
        ridesLeft.setVisibility(View.GONE);
        if (passDetails.getStatus() == PassDetails.Status.Approved) {
            ridesLeft.setVisibility(View.VISIBLE);
            ridesLeft.setText(getResources().getString(R.string.corporate_pass_rides_left, passDetails.getRidesLeft()));
        }

    }

    /**
     * Expects the text to hold two times joined by " - ". Example: "08:00 - 08:00" collapses to
     * "08:00", while "08:00 - 09:00" is returned unchanged. A null input gives "-".
     */
    public static String displayTime(String completeTime) {
        if (completeTime == null) {
            return "-";
        }

        String startingTime = completeTime.substring(0, completeTime.indexOf(" - "));
        String returningTime = completeTime.substring(completeTime.indexOf(" - ") + 3);
        if (startingTime.equals(returningTime)) {
            return startingTime;
        } else {
            return completeTime;
        }
    }

    /**
     * Builds a line with a bold validity label, the start and end dates in short month form, a
     * slash, and the ride count from the pass's price rule.
     */
    private Spanned createTimeRidesString(PassDetails passDetails) {
        String startPassDate = DateUtils.formatMonthThreeString(DateUtils.parseStringToDate(passDetails.getValidityStartDate()));
        String endPassDate = DateUtils.formatMonthThreeString(DateUtils.parseStringToDate(passDetails.getValidityEndDate()));
        String rides = getResources().getString(R.string.offering_rides_wb_text, passDetails.getOfferingPriceRuleRides());
        return Html.fromHtml("<b>" + getString(R.string.subscription_text9) + ":</b> " + startPassDate + " - " + endPassDate + " /" + rides);
    }

    /**
     * Generic status mapping: approved shows as active in green, pending approval in yellow, and
     * declined or canceled in orange. Any other status leaves the label untouched.
     */
    private void configurePassStatus(TextView passStatusTv, PassDetails.Status passDetailsStatus) {
        if (passDetailsStatus == PassDetails.Status.Approved) {
            passStatusTv.setText(getResources().getString(R.string.corporate_pass_status_active));
            passStatusTv.setTextColor(getResources().getColor(R.color.green));
        } else if (passDetailsStatus == PassDetails.Status.PendingApproval) {
            passStatusTv.setText(getResources().getString(R.string.corporate_pass_status_pending_approval));
            passStatusTv.setTextColor(getResources().getColor(R.color.yellow_twine));
        } else if (passDetailsStatus == PassDetails.Status.Declined || passDetailsStatus == PassDetails.Status.Canceled) {
            passStatusTv.setText(R.string.corporate_pass_declined);
            passStatusTv.setTextColor(getResources().getColor(R.color.orange_pumpkin));
        }
    }

    /**
     * Stores the chosen value pack and status in fields before drawing, because
     * configureDetailList and onActivityResult read the fields rather than parameters.
     */
    private void configureSubscriptionActivityUI(ValuePack valuePack, Integer subscriptionStatus) {
        this.subscriptionType = subscriptionStatus;
        this.valuePack = valuePack;
        configureUiForActiveSubscription(valuePack, subscriptionStatus);
    }

    /**
     * Rebuilds the value-pack summary card with the given card status, then draws the detailed
     * subscription section.
     */
    private void configureUiForActiveSubscription(ValuePack valuePack, Integer subscriptionStatus, int status) {
        passCardLayout = PurchasedPasses.configureRelativeLayout(this, mLoginPreferences, this, mPicassoInstance, PurchasedPasses.VALUE_PACK, status, valuePack, passCardLayout, true);

        configureUiForActiveSubscription(valuePack, subscriptionStatus);
    }

    private void configureUiForActiveSubscription(ValuePack valuePack, Integer subscriptionStatus) {
        activePassLl.setVisibility(View.GONE);
        activeSubscriptionLl.setVisibility(View.VISIBLE);
        // The value pack's membership plan supplies the name, price, description and ride limits
        // used in the rest of this method.
        WalletSubscription membership_plan = valuePack.getMembership_plan();
        planNameTv.setText(membership_plan.getName());
        planPriceTv.setText(String.valueOf(membership_plan.getPrice()));
        planDurationTv.setText(dateFormatter(valuePack.getActivatedAt()) + " - " + dateFormatter(valuePack.getExpiredAt()));
        planDescriptionTv.setText(membership_plan.getDescription());
        configureDayRidesText(membership_plan, valuePack);
        configureDetailList(membership_plan);
        // Example: a plan of 10 rides with 4 used gives 6. The same value drives the rides-left
        // text and the expired colouring.
        int remainingRides = membership_plan.getTotalRides() - valuePack.getUsedRides();
        setRemaingRidesValue(membership_plan, remainingRides);

        // A non-membership plan always gets its status texts. A membership plan gets them only
        // once every ride is used, for example 10 of 10. Otherwise the status and expiry views
        // keep whatever they already showed.
        if (!membership_plan.isMembershipType()) {
            configureSubscriptionType(subscriptionStatus, valuePack.getActivatedAt(), valuePack.getExpiredAt(), remainingRides, valuePack);
        } else {
            //If Membership type and the rides has finished
            if (membership_plan.isMembershipType() && membership_plan.getTotalRides() == valuePack.getUsedRides()) {
                configureSubscriptionType(subscriptionStatus, valuePack.getActivatedAt(), valuePack.getExpiredAt(), remainingRides, valuePack);
            }
        }
    }

    /**
     * Rewrites a yyyy-MM-dd date as day, short month name and four-digit year. The month name is
     * in the device's default locale. When parsing fails the stack trace is printed and null is
     * returned, which then appears as "null" where it is concatenated.
     */
    public String dateFormatter(String dateResponse) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        String str = null;
        try {
            date = inputFormat.parse(dateResponse);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy");
            str = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Populate UI for plan details.
     */
    private void configureDetailList(WalletSubscription wallet) {
        // Clears earlier rows so redrawing the same screen does not stack duplicate detail lines.
        detailLayout.removeAllViews();

        String routesString = wallet.getRoutes();
        // A null routes or timings value is shown as the all-routes or all-timings text. An empty
        // string is shown as is.
        if (null == routesString) {
            routesString = getString(R.string.all_routes);
        }
        Spanned routePlainHtml = Html.fromHtml("<b>" + getString(R.string.subscription_text8) + ":</b> " + routesString);
        addView(routePlainHtml);

        String timingString = wallet.getTimings();
        if (null == timingString) {
            timingString = getString(R.string.all_timings);
        }
        Spanned timingHtml = Html.fromHtml("<b>" + getString(R.string.subscription_text7) + ":</b> " + timingString);
        addView(timingHtml);

        // Multiple-ticket, discount, prior-booking and cancellation rows are added only when set
        // or non-zero. The validity row is always added last and uses the valuePack field.
        if (wallet.isMultiple_ticket()) {
            Spanned ticketHtml = Html.fromHtml("<b>" + getString(R.string.subscription_text4) + ":</b> " + "Yes");
            addView(ticketHtml);
        }
        if (wallet.getDiscount() != 0) {
            Spanned discountHtml = Html.fromHtml("<b>" + getString(R.string.subscription_text2) + ":</b> " + wallet.getDiscount() + "%");
            addView(discountHtml);
        }
        if (wallet.getPriorBookingTime() != 0) {
            Spanned priorBookingHtml = Html.fromHtml("<b>" + getString(R.string.subscription_text3) + ":</b> " + TimeUtils.getBookingTimeString(wallet.getPriorBookingTime()));
            addView(priorBookingHtml);
        }
        if (wallet.getCancellationCharge() != 0) {
            Spanned cancellationHtml = Html.fromHtml("<b>" + getString(R.string.subscription_text5) + ":</b> " + getString(R.string.Rs) + wallet.getCancellationCharge());
            addView(cancellationHtml);
        }
        Spanned dateHtml = Html.fromHtml("<b>" + getString(R.string.subscription_text9) + ":</b> " + dateFormatter(valuePack.getActivatedAt()) + " - " + dateFormatter(valuePack.getExpiredAt()));

        addView(dateHtml);

    }


    /**
     * Each detail line is a new TextView with 5 pixels of padding above and below, appended to the
     * detail layout in call order.
     */
    private void addView(Spanned spanned) {
        TextView textView = new TextView(this);
        textView.setPadding(0, 5, 0, 5);
        textView.setText(spanned);
        detailLayout.addView(textView);
    }

    /**
     * Rides that the user has left.
     */
    private void setRemaingRidesValue(WalletSubscription wallet, int remainingRides){
        // Hidden first, so membership plans never show a ride count. For other plans an unlimited
        // flag of 1 replaces the count text, for example "6 Rides left" becomes "Unlimited rides
        // left".
        remainingRideTv.setVisibility(View.GONE);
        if(!wallet.isMembershipType()) {
            remainingRideTv.setText(remainingRides + " Rides left");

            if(wallet.getUnlimited() == 1)
                remainingRideTv.setText("Unlimited rides left");

            remainingRideTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: a 30-day non-membership plan with 20 rides reads "30 Days/20 Rides". A 1-day plan
     * whose value pack is unlimited reads "1 Day/Unlimited rides". A 7-day membership plan reads
     * just "7 Days", and a zero duration drops the day part and the slash.
     */
    private void configureDayRidesText(WalletSubscription wallet, final ValuePack valuePack) {
        String daysRides = "";
        if (wallet.getDuration_value() != 0) {
            daysRides = wallet.getDuration_value() + " Day";
            if (wallet.getDuration_value() > 1) {
                daysRides += "s";
            }
        }
        if (wallet.getDuration_value() != 0 && !wallet.isMembershipType()) {
            daysRides += "/";
        }
        if (!wallet.isMembershipType()) {
            // The unlimited check here reads the value pack, while the ride counts come from the
            // plan.
            if (valuePack.getUnlimited() == 1) {
                daysRides += "Unlimited rides";
            } else {
                Log.d("unlimited", "x " + wallet.getUnlimited());
                daysRides += wallet.getTotalRides() + " Ride";
                if (wallet.getTotalRides() > 1) {
                    daysRides += "s";
                }
            }
        }
        dayRideTv.setText(daysRides);
    }

    /**
     * Code 3 marks the plan expired and turns a non-zero ride count red. Any other code shows the
     * pack's display text when it has one. Codes 2 and 1 then set the upcoming label with a start
     * date, or an expiry date. Other codes leave the status and expiry views unchanged.
     */
    private void configureSubscriptionType(Integer subscriptionStatus, String activateDate, String expiryDate, int remainingRides, ValuePack valuePack) {
        if (subscriptionStatus == 3) {

            planStatusTv.setText(getResources().getString(R.string.subscription_expired_text));
            planStatusTv.setTextColor(ContextCompat.getColor(this, R.color.red_cinnabar));
            barNameTv.setText(getResources().getString(R.string.subscription_button_renew_text));
            planExpiredv.setText("Expired on " + dateFormatter(expiryDate));


            if (remainingRides != 0) {
                remainingRideTv.setTextColor(ContextCompat.getColor(this, R.color.red_cinnabar));
            }

        } else {
            if (valuePack.getDisplayText() != null) {
                messageLayout.setVisibility(View.VISIBLE);
                messageTv.setText(valuePack.getDisplayText());
            }

        }
        if (subscriptionStatus == 2) {
            planStatusTv.setText(getResources().getString(R.string.subscription_upcoming_text));
            planExpiredv.setText(getString(R.string.starts_on, dateFormatter(activateDate)));

        }
        if (subscriptionStatus == 1) {
            planExpiredv.setText(getString(R.string.expires_on, dateFormatter(expiryDate)));
        }

        // The extend button is never shown.
        extendButton.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The header widget gets the first chance to consume the back press. The activity closes
        // only when the widget does not consume it.
        if (!mHeaderWidget.onBackPressed())
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the screen timing opened in onCreate.
        mAnalyticsProvider.endLogOpenScreen();
    }

    /**
     * Shown automatically when the history request is subscribed, and hidden on completion or
     * error.
     */
    public void showProgressBar() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Retrying needs a connection. The button is hidden before the request so it reappears
        // only if that request fails again.
        if (view == retryButton) {
            if (NetworkUtils.isConnected(this)) {
                retryButton.setVisibility(View.GONE);
                checkActiveSubscriptionPlan();
            } else {
                Intents.openNoInternetActivity(this, false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result, from the plan list or either pass flow, reloads the plan from the
        // API. A cancelled result closes this screen only while the type is still 0, meaning the
        // user has no plan to view here.
        if (resultCode == RESULT_OK) {
            checkActiveSubscriptionPlan();
        } else {
            if (subscriptionType == 0) {
                onBackPressed();
            }
        }
    }


    @Override
    public void onRenewPassClicked(PassDetails passDetails) {
        Intent intent = new Intent(this, PassFlowActivity.class);
        PassInfo passInfo = getPassInfo(passDetails);
        intent.putExtra("pass_info", (android.os.Parcelable) passInfo);
        intent.putExtra("pass_pickup", (android.os.Parcelable) passDetails.getPickup());
        intent.putExtra("pass_drop", (android.os.Parcelable) passDetails.getDrop());
        startActivityForResult(intent, Intents.PASS_FLOW);
    }

    @Override
    public void onCorporateFlowClicked() {
        Intents.openCorporatePassHomeActivity(this);
    }

    @Override
    public void onValuePackRenew() {
        Intent intent = new Intent(this, AllPlansActivity.class);
        intent.putExtra("show_value_packs", true);
        intent.putExtra("show_ez_passes", false);
        startActivityForResult(intent, Intents.DISPLAY_ALL_PLANS);
    }

    @Override
    public void onEZPassDetailClicked(PassDetails passDetails, Integer passStatus, Integer imageResource) {

    }

    @Override
    public void onValuePackDetailClicked(ValuePack valuePack, Integer passStatus, Integer imageResource) {

    }

    @Override
    public void onCorporatePassDetailClicked(PassDetails passDetails, Integer passStatus, Integer imageResource) {

    }
}
