/*
 * Shows a plan purchase screen in one of two modes, picked in onCreate from the launching intent.
 * With no pass info in the bundle it is a value pack taken from the "wallet_subscription" extra;
 * with pass info it is a monthly pass priced by a server call. Each mode fills its own layout
 * section and terms list, and both share the price field mEstimatedCost, the terms checkbox and
 * the confirm button. Confirming with terms accepted goes through processSubscriptionConfirm to
 * purchasePlan or purchaseMonthlyPlan. Low-balance server errors lead to a recharge popup and then
 * AddMoneyActivity, after which onActivityResult repeats the same purchase; a successful purchase
 * shows a dialog that finishes the screen with RESULT_OK.
 */
package com.calnovo.customer.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.errors.BaseError;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.components.corporate_pass.widgets.ErrorDialog;
import com.calnovo.customer.models.FareBreakup;
import com.calnovo.customer.models.MembershipRequest;
import com.calnovo.customer.models.MonthlyOfferingPassPrice;
import com.calnovo.customer.models.PassInfo;
import com.calnovo.customer.models.PassInfoResponse;
import com.calnovo.customer.models.PassPrice;
import com.calnovo.customer.models.ValuePack;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;
import com.calnovo.customer.models.wallet.WalletSubscription;
import com.calnovo.customer.payments.AddMoneyActivity;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.entity.Stop;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.TimeUtils;
import com.calnovo.widget.ToastFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.HttpException;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@ContentView(R.layout.activity_purchase_subscription)
public class PurchaseSubscriptionActivity extends BaseCustomerActivity implements View.OnClickListener {

    @Inject
    Api mApi;

    @Inject
    private PreferencesStorage mPreferencesStorage = null;

    @InjectView(R.id.progress_bar)
    ProgressBar progressBar;

    @InjectView(R.id.sub_starting_from_tv)
    TextView planStartDateTv;
    @InjectView(R.id.sub_end_at_tv)
    TextView planEndDateTv;
    @InjectView(R.id.active_sub_name)
    TextView planNameTv;
    @InjectView(R.id.subsciption_cost)
    TextView planPriceTv;
    @InjectView(R.id.sub_plan_btn)
    Button confirmButton;
    @InjectView(R.id.drop_down_img)
    ImageView dropDownIv;

    @InjectView(R.id.check_box_text_view)
    private TextView checkBoxTextView;

    @InjectView(R.id.tv_tnc)
    CheckBox checkBoxTnC;

    @Inject
    private AnalyticsProvider mAnalyticsProvider;

    @Inject
    private WalletProvider mWalletProvider;


    @InjectView(R.id.info_icon)
    ImageView infoIcon;

    /**
     * Request code for AddMoneyActivity; onActivityResult uses it to tell the return from the
     * top-up screen apart from the return from the recharge popup (Intents.RECHARGE_WALLET), and
     * retries the purchase only after this one.
     */
    private static int RECHARGE_RESULT_PPP = 370;

    @InjectView(R.id.hw_toolbar)
    private HeaderWidget mHeaderWidget;

    @InjectView(R.id.progress_relative_layout)
    RelativeLayout progressLayout;

    @InjectView(R.id.tv_description)
    TextView planDescriptionTv;

    /**
     * configureUIforDetailSubscriptionPlan replaces this dialog for value packs, and only that
     * replacement gets min and max date limits.
     */
    private DatePickerDialog datePickerDialog;

    /**
     * Start date sent with a value-pack purchase. It holds today as "yyyy-MM-dd" until the user
     * picks a day, then "yyyy-M-d" from onDateSet with no zero padding; both forms parse with the
     * "yyyy-MM-dd" formats used below.
     */
    private String currentDatePickerSelectedDate = null;

    /**
     * Value pack passed in by the launching intent; the value-pack mode reads it without null
     * checks, so the intent must carry it whenever the bundle has no pass info.
     */
    private WalletSubscription currentDetailSubscriptionPlan = null;

    @InjectView(R.id.tv_day_ride)
    TextView dayRideTv;

    @InjectView(R.id.active_multiple_booking_ll)
    LinearLayout detailLayout;

    /**
     * Supplies the year, month and day for the first date picker built in onCreate.
     */
    Calendar calendar = DateUtils.getCalender();
    /**
     * Raw maximum-start-day offset from the plan; being static, it is shared by every instance of
     * this activity.
     */
    public static String mMaxStr = null;

    @InjectView(R.id.startDateDetailTxt)
    private TextView txtStartDateDetail;


    @InjectView(R.id.price_layout)
    View priceLayout;
    @InjectView(R.id.pass_extra_info)
    private LinearLayout passExtraInfo;

    @InjectView(R.id.automated_booking_tv)
    private TextView automatedBookingTv;

    @InjectView(R.id.pickup_time_ll)
    private LinearLayout pickupTimeLL;

    @InjectView(R.id.pikup_time_tv)
    private TextView pickupTimeTv;

    @InjectView(R.id.home_pickup_code)
    private TextView homePickupCode;

    @InjectView(R.id.work_pickup_code)
    private TextView workPickupCode;

    @InjectView(R.id.home_pickup_landmark)
    private TextView homePickupLandmark;

    @InjectView(R.id.work_pickup_landmark)
    private TextView workPickupLandmark;

    @InjectView(R.id.starting_time_tv)
    private TextView startingTimeTv;

    @InjectView(R.id.returning_time_tv)
    private TextView returningTimeTv;

    @InjectView(R.id.starting_time_ll)
    private LinearLayout startingTimeLL;

    @InjectView(R.id.returning_time_ll)
    private LinearLayout returningTimeLL;

    @InjectView(R.id.time_differentiator)
    private View timeDifferentiator;

    @InjectView(R.id.time_rides_tv)
    private TextView timeRidesTv;

    @InjectView(R.id.tnc_list)
    LinearLayout tncList;

    @InjectView(R.id.monthly_pass_ll)
    private LinearLayout monthlyPassLL;

    @InjectView(R.id.value_pack_ll)
    private LinearLayout valuePackLL;




    /**
     * Monthly pass request from the intent bundle; whether it is null alone selects the mode
     * throughout the class.
     */
    private PassInfo passInfo;

    /**
     * Stops shown as the home and work pickup points in the monthly pass section;
     * configureMonthlyPassUI reads both without a null check, so the bundle must carry them
     * whenever it carries pass_info.
     */
    private Stop pickup = null;
    private Stop drop = null;

    /**
     * Price of the plan being bought, set by whichever mode fills the UI; it feeds the shortfall
     * logged in showErrorPopup and the amount sent to AddMoneyActivity.
     */
    private double mEstimatedCost;

    /**
     * Add-on chosen in the add-on popup. It is kept so that a purchase retried after a wallet
     * recharge uses the same add-on, and so that the recharge amount includes the add-on's price.
     */
    private Double addonPrice = null;
    private String addonId = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen timing started here is closed in onDestroy.
        if (mAnalyticsProvider != null) {
            mAnalyticsProvider.startLogOpenScreen("Subscription");
            mAnalyticsProvider.logOpenScreenEvent("Purchase Subscription");
        }

        mHeaderWidget.initialize(this, "single_mode",true,getString(R.string.purchase_plan));

        // The start-date text and its arrow open the date picker, the checkbox and its label both
        // toggle the terms state, and the button starts the purchase, all through onClick.
        planStartDateTv.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        dropDownIv.setOnClickListener(this);

        checkBoxTnC.setOnClickListener(this);

        checkBoxTextView.setOnClickListener(this);

        // Initial picker on the current calendar date with no date limits.
        datePickerDialog = new DatePickerDialog(PurchaseSubscriptionActivity.this, R.style.CalnoVoDatePickerDialogTheme, datePickerClickListner,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,R.color.green),
                android.graphics.PorterDuff.Mode.MULTIPLY);
        // The value pack comes straight from the intent, while the monthly pass data and its two
        // stops come from a nested bundle.
        Intent recVal=getIntent();
        currentDetailSubscriptionPlan=recVal.getParcelableExtra("wallet_subscription");
        Bundle bundle=recVal.getBundleExtra("bundleKey");
        if(bundle!=null){
            passInfo=bundle.getParcelable("pass_info");
            pickup=bundle.getParcelable("pass_pickup");
            drop=bundle.getParcelable("pass_drop");
        }

        // Value packs start with terms unaccepted and fill price and details from local data.
        // Monthly passes start with terms accepted, and their section is filled only when the
        // price request returns.
        if(passInfo==null) {
            valuePackLL.setVisibility(View.VISIBLE);
            monthlyPassLL.setVisibility(View.GONE);
            confugureValuePackUI(currentDetailSubscriptionPlan);
            checkBoxTnC.setSelected(false);
            configureTncList(currentDetailSubscriptionPlan.getTnc());
        }else {
            getCalculatePrice();
            valuePackLL.setVisibility(View.GONE);
            monthlyPassLL.setVisibility(View.VISIBLE);
            checkBoxTnC.setSelected(true);
            configureTncList(passInfo.getTnc());
        }
    }

    /**
     * Posts the pass route groups, stops, price rule, chosen packs, dates and times to the price
     * endpoint. The progress overlay shows on subscribe and hides on completion or error, and the
     * returned price fills the monthly pass section.
     */
    private void getCalculatePrice() {
        MonthlyOfferingPassPrice monthlyOfferingPassPrice=new MonthlyOfferingPassPrice(passInfo.getRouteGroupId(),
        passInfo.getReturnRouteGroupId(),
        passInfo.getPickupStopId(),
        passInfo.getDropStopId(),
        true,
        passInfo.getOfferingPriceRuleId(),
        passInfo.getSelectedValuePackIds(),
        passInfo.getPassStartDate(),
        passInfo.getPassEndDate(),
        passInfo.getPickupTime(),
        passInfo.getReturnPickupTime());
        subscribe(
                mApi.getCorporateApi().getCalculatePassPrice(monthlyOfferingPassPrice)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(this::showProgressBar)
                        .subscribe(new NetworkSubscriber<PassPrice>(PurchaseSubscriptionActivity.this, true){
                            @Override
                            public void onCompleted() {
                                hideProgressBar();
                                super.onCompleted();
                            }

                            @Override
                            public void onError(Throwable e) {
                                hideProgressBar();

                                super.onError(e);
                            }

                            @Override
                            public void onNext(PassPrice passPrice) {
                                configureMonthlyPassUI(passInfo,passPrice);

                            }
                        }));

    }

    /**
     * Fills the monthly pass section from the request data and the server price. The price text
     * drops the fraction through an int cast, so 499.9 shows as "499".
     */
    private void configureMonthlyPassUI(PassInfo passInfo, PassPrice passPrice) {
        planNameTv.setText(passInfo.getName());
        mEstimatedCost=passPrice.getEstimatedCost();
        FareBreakup fareBreakup = passPrice.getFareBreakup();
        // With a fare breakup, the info icon shows and tapping the price opens the breakup popup.
        // Without one, the icon hides and any earlier click listener is cleared.
        if(fareBreakup!=null){
            infoIcon.setVisibility(View.VISIBLE);
            priceLayout.setOnClickListener(v ->Intents.openPassFareBreakupPopup(PurchaseSubscriptionActivity.this,fareBreakup,passPrice.getEstimatedCost()));
        }else{
            infoIcon.setVisibility(View.GONE);
            priceLayout.setOnClickListener(null);
        }
        planPriceTv.setText(String.valueOf((int)mEstimatedCost));
        homePickupCode.setText(pickup.getCode());
        homePickupLandmark.setText(pickup.getLandmark());
        workPickupCode.setText(drop.getCode());
        workPickupLandmark.setText(drop.getLandmark());
        startingTimeTv.setText(ActiveSubscriptionActivity.displayTime(passInfo.getPickupTime()));
        returningTimeTv.setText(ActiveSubscriptionActivity.displayTime(passInfo.getReturnPickupTime()));
        // The divider between the two time rows is hidden when either row is gone; this code never
        // shows those rows, so their visibility comes from the layout.
        if(startingTimeLL.getVisibility()==View.GONE || returningTimeLL.getVisibility()==View.GONE){
            timeDifferentiator.setVisibility(View.GONE);
        }
        boolean isAutomatedBooking=false;
        // Automated booking counts if at least one selected pack has it; the labelled break stops
        // the loop at the first match.
        out:
        for(OfferingDetail.ValuePack valuePack:passInfo.getSelectedValuePacks()) {
            if(valuePack.isAutomatedBooking()){
                isAutomatedBooking=true;
                break out;
            }
        }
        if(!isAutomatedBooking){
            automatedBookingTv.setVisibility(View.GONE);
        }else{
            automatedBookingTv.setVisibility(View.VISIBLE);
        }
        // The extra-info panel is shown when either of its rows is visible; it is never hidden
        // here, so otherwise it keeps its layout default.
        if(automatedBookingTv.getVisibility()==View.VISIBLE || pickupTimeLL.getVisibility()==View.VISIBLE){
            passExtraInfo.setVisibility(View.VISIBLE);
        }
        timeRidesTv.setText(createTimeRidesString(passInfo,passPrice));
    }

    /**
     * Builds the period and rides line: both pass dates in DateUtils' three-letter month form,
     * joined by " - ", then a slash, then the rides text formatted with the server's display ride
     * value.
     */
    private String createTimeRidesString(PassInfo passInfo, PassPrice passPrice) {
        String startDate= DateUtils.formatMonthThreeString(DateUtils.formatDate(passInfo.getPassStartDate()))+" - "+DateUtils.formatMonthThreeString(DateUtils.formatDate(passInfo.getPassEndDate()))+" /";
        return startDate+ getResources().getString(R.string.offering_rides_wb_text,passPrice.getDisplayRide());
    }

    /**
     * Fills the value-pack section from the plan alone, with no server call. mEstimatedCost takes
     * the plan price so that recharge amounts match what is shown.
     */
    private void confugureValuePackUI(WalletSubscription currentDetailSubscriptionPlan) {
        planNameTv.setText(currentDetailSubscriptionPlan.getName());
        double cost=currentDetailSubscriptionPlan.getPrice();
        FareBreakup fareBreakup = currentDetailSubscriptionPlan.getFareBreakup();
        if(fareBreakup!=null){
            infoIcon.setVisibility(View.VISIBLE);
            priceLayout.setOnClickListener(v ->Intents.openPassFareBreakupPopup(PurchaseSubscriptionActivity.this,fareBreakup,currentDetailSubscriptionPlan.getPrice()));
        }else{
            infoIcon.setVisibility(View.GONE);
            priceLayout.setOnClickListener(null);
        }
        mEstimatedCost=cost;
        // The int cast drops the fraction; processSubscriptionConfirm later parses this text back
        // to get the price for the add-on popup.
        String planCost= String.valueOf((int) cost);
        planPriceTv.setText(planCost );
        planDescriptionTv.setText(currentDetailSubscriptionPlan.getDescription());
        configureDayRidesText(currentDetailSubscriptionPlan);
        configureDetailList(currentDetailSubscriptionPlan);
        configureUIforDetailSubscriptionPlan(currentDetailSubscriptionPlan);

    }

    /**
     * Adds one inflated row per terms line below any existing rows, each with 5 px top and bottom
     * padding. An empty list adds nothing, and nothing is cleared first, so onCreate calls it only
     * once.
     */
    private void configureTncList(List<String> tncListNew) {
        int padding=5;
        for(String detail: tncListNew) {
            View view =LayoutInflater.from(PurchaseSubscriptionActivity.this).
                    inflate(R.layout.item_tnc,null,false);
            TextView textView=view.findViewById(R.id.instruction_tv);
            textView.setText(detail);
            view.setPadding(0,padding,0,padding);
            tncList.addView(view);
        }
    }


    /**
     * Sets the start-date hint and the picker limits from the plan's maximum start offset. It
     * shows a default start date shifted by the plan's activation extension, with its computed end
     * date, and rebuilds the date picker with those limits.
     */
    private void configureUIforDetailSubscriptionPlan(WalletSubscription currentDetailSubscriptionPlan) {

        mMaxStr = currentDetailSubscriptionPlan.getMaxStartDate();
        // A null or empty offset means no upper limit (-1); a non-numeric string would make
        // Integer.valueOf throw.
        if (mMaxStr != null && !mMaxStr.equals("")) {
            mMaxLimit = Integer.valueOf(mMaxStr);
        } else {
            mMaxLimit = -1;
        }

        String startDateTest = "Start Date should be within " + new SimpleDateFormat("dd MMM yyyy").format(DateUtils.getToday());
        // Worked cases: offset 0 gives "today's date", 1 gives "within next 1 day", and 7 gives
        // "within next 7 days"; -1 hides the hint, so its default text is never seen.
        if (mMaxLimit == 0)
            startDateTest = "Start Date should be today's date";
        else if (mMaxLimit > 0)
            startDateTest = "Start Date should be within next " + String.valueOf(mMaxLimit)+ " day" + (mMaxLimit > 1 ? "s" : "");

        if (mMaxLimit >=0) {
            txtStartDateDetail.setVisibility(View.VISIBLE);
        } else
            txtStartDateDetail.setVisibility(View.GONE);

        txtStartDateDetail.setText(startDateTest);

        // The default start is today plus the activation extension, built as year-month-day;
        // Calendar's zero-based month is raised by 1, and no zero padding is added.
        Calendar eCalendar = DateUtils.getCalender();
        eCalendar.add(Calendar.DATE, currentDetailSubscriptionPlan.getValuePackActivateExension());

        String startDate, endDate;
        startDate = eCalendar.get(Calendar.YEAR) + "-" + (eCalendar.get(Calendar.MONTH) + 1) + "-" + eCalendar.get(Calendar.DAY_OF_MONTH);

        // The purchase date itself stays today until the user picks a day, separate from the start
        // date displayed above.
        Date date = DateUtils.getToday();
        currentDatePickerSelectedDate = new SimpleDateFormat("yyyy-MM-dd").format(date);

        if (currentDetailSubscriptionPlan != null) {

            planStartDateTv.setText(dateFormatter(startDate));
            // The end date is the start plus the plan's duration in days.
            endDate = calculatePlanEndDate(startDate,currentDetailSubscriptionPlan.getDuration_value());
            planEndDateTv.setText(dateFormatter(endDate));
            DateUtils.getCalender().setTime(DateUtils.getToday());
            datePickerDialog = new DatePickerDialog(PurchaseSubscriptionActivity.this, datePickerClickListner,
                    date.getYear(), date.getMonth(),
                    date.getDay());

            // getEnd_date must be non-null because split runs on it before the limits are applied.
            String str[] = currentDetailSubscriptionPlan.getEnd_date().split("-");
            setDateLimitInDatePickerDialog(str, currentDetailSubscriptionPlan.getValuePackActivateExension());
        }
    }

    /**
     * Stores the picked day as year-month-day, with the month made one-based, and refreshes the
     * start and end labels. It reads the value-pack plan's duration, so it depends on
     * currentDetailSubscriptionPlan.
     */
    DatePickerDialog.OnDateSetListener datePickerClickListner = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            currentDatePickerSelectedDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
            planStartDateTv.setText("" + dateFormatter(currentDatePickerSelectedDate));
            String planEndDate = calculatePlanEndDate(currentDatePickerSelectedDate,
                    currentDetailSubscriptionPlan.getDuration_value());
            planEndDateTv.setText("" + dateFormatter(planEndDate));
        }
    };

    /**
     * Number of days after today allowed as the latest start; -1 means no maximum.
     */
    private int mMaxLimit = -1;

    // Limits the picker from today up to mMaxLimit days ahead; no upper limit when mMaxLimit is negative
    public void setDateLimitInDatePickerDialog(String[] eDate, int validityDaysConfig) {

        // The day of the month is formatted and then written back unchanged, so mCalTest stays at
        // today's moment until the offset is added.
        SimpleDateFormat format = new SimpleDateFormat("dd");
        Date dateObj = DateUtils.getToday();


        Calendar mCalTest = DateUtils.getCalender();
        mCalTest.setTime(dateObj);
        String cDate = format.format(mCalTest.getTime());

        // The minimum is taken before any shift, so today itself stays selectable.
        long iMinDate = mCalTest.getTimeInMillis();

        mCalTest.set(Calendar.DAY_OF_MONTH, Integer.parseInt(cDate));

        // A negative limit adds nothing. For example, mMaxLimit 7 moves the calendar seven days
        // ahead, and that moment becomes the maximum below.
        mCalTest.add(Calendar.DATE, mMaxLimit < 0 ? 0 : mMaxLimit);

        DatePicker datePicker = datePickerDialog.getDatePicker();

        if (mMaxLimit >= 0) {
            long iMax = mCalTest.getTimeInMillis();
            datePicker.setMaxDate(iMax);
        }



        datePicker.setMinDate(iMinDate);

    }


    /**
     * Adds duration calendar days to a yyyy-MM-dd date and returns the result in the same form, so
     * a duration of 1 gives the next day and Calendar rolls over month and year ends. If parsing
     * fails, the trace is printed and the days are added to the calendar's starting time instead.
     */
    String calculatePlanEndDate(String startDate, int duration){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = DateUtils.getCalender();
        try {
            c.setTime(sdf.parse(startDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE, duration);
        return sdf.format(c.getTime());
    }

    /**
     * Turns yyyy-MM-dd text into "dd MMM yyyy" display text, returning null when the input does
     * not parse.
     */
    public String dateFormatter(String dateStr){
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        String strDate = null;
        try {
            date = inputFormat.parse(dateStr);
            SimpleDateFormat  outFormat = new SimpleDateFormat("dd MMM yyyy");
            strDate = outFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strDate;
    }

    /**
     * Rebuilds the value-pack detail rows from scratch. Routes and timings always appear, falling
     * back to the all-routes and all-timings strings when null. The multiple-ticket, discount,
     * booking-time and cancellation rows appear only when set or non-zero; for example, a discount
     * of 10 shows "10%".
     */
    private void configureDetailList(WalletSubscription currentDetailSubscriptionPlan) {
        detailLayout.removeAllViews();
        String detailText = "";

        String tempText;

        tempText = currentDetailSubscriptionPlan.getRoutes();
        detailText = tempText == null ? getString(R.string.all_routes) : tempText;
        // Html.fromHtml renders the label in bold, followed by the plain value.
        addView(Html.fromHtml("<b>" + getString(R.string.subscription_text8) + ":</b> " + detailText));

        tempText = currentDetailSubscriptionPlan.getTimings();
        detailText = tempText == null ? getString(R.string.all_timings) : tempText;
        addView(Html.fromHtml("<b>" + getString(R.string.subscription_text7) + ":</b> " + detailText));

        if (currentDetailSubscriptionPlan.isMultiple_ticket()) {

            detailText = "Yes";
            addView(Html.fromHtml("<b>" + getString(R.string.subscription_text4) + ":</b> " + detailText));
        }

        if (currentDetailSubscriptionPlan.getDiscount() != 0) {
            detailText = currentDetailSubscriptionPlan.getDiscount() + "%";
            addView(Html.fromHtml("<b>" + getString(R.string.subscription_text2) + ":</b> " + detailText));
        }

        if (currentDetailSubscriptionPlan.getPriorBookingTime() != 0) {
            detailText = TimeUtils.getBookingTimeString(currentDetailSubscriptionPlan.getPriorBookingTime());
            addView(Html.fromHtml("<b>" + getString(R.string.subscription_text3) + ":</b> " + detailText));
        }

        if (currentDetailSubscriptionPlan.getCancellationCharge() != 0) {
            // The cancellation charge is prefixed with the currency string resource.
            detailText = getString(R.string.Rs) + currentDetailSubscriptionPlan.getCancellationCharge();
            addView(Html.fromHtml("<b>" + getString(R.string.subscription_text5) + ":</b> " + detailText));
        }
    }

    /**
     * Each detail row is a plain TextView with 5 px vertical padding, appended to detailLayout.
     */
    private void addView(Spanned spanned) {
        TextView textView = new TextView(this);
        textView.setPadding(0, 5, 0, 5);
        textView.setText(spanned);
        detailLayout.addView(textView);
    }


    /**
     * Builds the duration and rides label. Worked cases: 30 days, non-membership, 20 rides gives
     * "30 Days/20 Rides"; 1 day with unlimited flag 1 gives "1 Day/Unlimited rides"; a 30-day
     * membership plan gives just "30 Days". A duration of 0 leaves out the day part and the slash.
     */
    private void configureDayRidesText(WalletSubscription subscription) {

        String dayRide = "";
        if (subscription.getDuration_value() != 0) {
            dayRide = subscription.getDuration_value() + " Day";
            if (subscription.getDuration_value() > 1)
                dayRide = dayRide + "s";
        }


        if (subscription.getDuration_value() != 0 && !subscription.isMembershipType()) {
            dayRide = dayRide + "/";
        }

        if (!subscription.isMembershipType()) {
            // Only an unlimited value of exactly 1 counts as unlimited; any other value falls back
            // to the ride count.
            if (subscription.getUnlimited() == 1) {

                dayRide = dayRide + "Unlimited rides";
                Log.d(TAG, "unlimited true ");
            } else {
                Log.d(TAG, "unlimited " + subscription.getUnlimited());

                dayRide = dayRide + subscription.getTotalRides() + " Ride";
                if (subscription.getTotalRides() > 1)
                    dayRide = dayRide + "s";
            }
        }
        dayRideTv.setText(dayRide);
    }


    @Override
    public void onBackPressed() {
        // The header widget gets the back press first, and the activity handles it only when the
        // widget does not consume it.
        boolean shouldBack = mHeaderWidget.onBackPressed();
        if(!shouldBack) super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        MyWebengage.trackScreen("Value Packs: Detail");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the screen timing begun in onCreate.
        mAnalyticsProvider.endLogOpenScreen();
    }

    /**
     * Shows the overlay that holds the spinner; each network call here shows it on subscribe and
     * hides it on completion or error.
     */
    public void showProgressBar() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Terms acceptance is held in the checkbox's selected state rather than its checked state,
        // and both the box and its label flip it.
        if (v == checkBoxTnC || v == checkBoxTextView) {
            if (!checkBoxTnC.isSelected())
                checkBoxTnC.setSelected(true);
            else
                checkBoxTnC.setSelected(false);
        } else if (v == confirmButton) {
            // The purchase is blocked with a toast until terms are accepted.
            if (!checkBoxTnC.isSelected()) {
                ToastFactory.generateStatic(mApp, R.string.check_tnc).show();
            } else {

                    processSubscriptionConfirm();


            }
        }else if (v == planStartDateTv || v == dropDownIv) {
            // Opens whichever picker was built last, by onCreate or by
            // configureUIforDetailSubscriptionPlan.
            datePickerDialog.show();
        }
    }

    /**
     * Logs the initiate event and starts the purchase for the active mode. For value packs with
     * add-ons enabled and at least one add-on, a popup opens first, and its callback starts
     * purchasePlan with the chosen add-on and amount. The confirm analytics event is logged right
     * after the popup opens, before that choice.
     */
    public void processSubscriptionConfirm(){
        if(passInfo==null) {
            logPassPurchaseInitiateWebengageEvent(currentDetailSubscriptionPlan,"Pass Purchase Initiate");
            if (currentDetailSubscriptionPlan.getAddonEnabled() && currentDetailSubscriptionPlan.getAddons() != null && currentDetailSubscriptionPlan.getAddons().size() > 0) {
                // The popup gets the displayed integer price, parsed back from the price text.
                new PopupZee5(PurchaseSubscriptionActivity.this,
                        Double.valueOf(planPriceTv.getText().toString()), currentDetailSubscriptionPlan.getAddons(), true,
                        (addonId1, amount) -> purchasePlan(currentDatePickerSelectedDate,currentDetailSubscriptionPlan.getId(), addonId1, amount), null).show();
            } else {
                purchasePlan(currentDatePickerSelectedDate, currentDetailSubscriptionPlan.getId(), null, null);
            }
            mAnalyticsProvider.logSubscriptionEvent(currentDetailSubscriptionPlan.getName(), Analytics.Event.CONFIRM_SUBSCRIPTION_PLAN.getName());
        }else {
            logPassPurchaseInitiateWebengageEvent(passInfo,"Pass Purchase Initiate");
            mAnalyticsProvider.logSubscriptionEvent(passInfo.getName(), Analytics.Event.CONFIRM_SUBSCRIPTION_PLAN.getName());
            purchaseMonthlyPlan(passInfo);
        }

    }
    /**
     * Reports a value-pack purchase event with the chosen start date and an end date derived from
     * the plan duration; start_date is put even when the date does not parse, so it can hold null.
     */
    private void logPassPurchaseInitiateWebengageEvent(WalletSubscription currentDetailSubscriptionPlan, String webengageEventName) {
        Map<String, Object> webengageData=new HashMap<>();
        webengageData.put("pass_name",currentDetailSubscriptionPlan.getName());
        webengageData.put("price",currentDetailSubscriptionPlan.getPrice());
        // pick_up_time also holds the selected start date, and only when it parses.
        Date currentSelectedDate = MyWebengage.getDate(currentDatePickerSelectedDate,"yyyy-MM-dd");
        if(currentSelectedDate!=null)
            webengageData.put("pick_up_time",currentSelectedDate);
        webengageData.put("start_date",currentSelectedDate);
        String planEndDate = calculatePlanEndDate(currentDatePickerSelectedDate,
                currentDetailSubscriptionPlan.getDuration_value());
        Date planEnd = MyWebengage.getDate(planEndDate,"yyyy-MM-dd");
        if(planEnd!=null)
            webengageData.put("end_date",planEnd);

        webengageData.put("type",currentDetailSubscriptionPlan.getCategoryName());

        MyWebengage.logEvent(webengageEventName,webengageData);

    }

    /**
     * Monthly-pass variant of the event: the pass name plus start and end dates, each added only
     * when it parses as yyyy-MM-dd.
     */
    private void logPassPurchaseInitiateWebengageEvent(PassInfo passInfo, String webengageEventName) {
        Map<String, Object> webengageData=new HashMap<>();
        webengageData.put("pass_name",passInfo.getName());
        Date startDate=MyWebengage.getDate(passInfo.getPassStartDate(), "yyyy-MM-dd");
        if(startDate!=null)
            webengageData.put("start_date",startDate);
        Date endDate=MyWebengage.getDate(passInfo.getPassEndDate(), "yyyy-MM-dd");
        if(endDate!=null)
            webengageData.put("end_date",endDate);
        MyWebengage.logEvent(webengageEventName,webengageData);
    }

    /**
     * Sends the pass request to create the pass. Success logs the success event and shows the
     * success dialog; errors go to showErrorPopup or to NetworkSubscriber.
     */
    private void purchaseMonthlyPlan(PassInfo passInfo) {
        subscribe(
                mApi.getCorporateApi().createPass(passInfo)
                        .doOnSubscribe(this::showProgressBar)
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new NetworkSubscriber<PassInfoResponse>(this,true) {
                            @Override
                            public void onCompleted() {
                                hideProgressBar();
                            }

                            @Override
                            public void onError(Throwable e) {
                                hideProgressBar();
                                // A BaseError with a message goes through showErrorPopup, which
                                // can turn a low-balance message into the recharge flow; any other
                                // error is left to NetworkSubscriber.
                                if (e instanceof BaseError && e.getMessage()!=null) {
                                    String errorMessage = e.getMessage();
                                    try {
                                        showErrorPopup(getString(R.string.info_title).toUpperCase(), errorMessage);
                                    }catch (Exception ignored){}
                                }else {
                                    super.onError(e);
                                    hideProgressBar();
                                }

                            }

                            @Override
                            public void onNext(PassInfoResponse passInfoResponse) {
                                    logPassPurchaseInitiateWebengageEvent(passInfo,"Pass Purchase Success");
                                    // if purchase monthly pass is successful

                                    showSuccessPopup(passInfoResponse);
                            }
                        }));
    }

    /**
     * Shows an untitled, content-sized dialog that outside taps cannot dismiss; its OK button
     * returns RESULT_OK to the caller and closes this screen.
     */
    private void showSuccessPopup(PassInfoResponse passInfoResponse) {
        Dialog successDialog = new Dialog(PurchaseSubscriptionActivity.this);
        successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.subscription_success, null, false);
        successDialog.setCanceledOnTouchOutside(false);
        successDialog.setContentView(dialogView);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(successDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        successDialog.getWindow().setAttributes(lp);
        Button btn = successDialog.findViewById(R.id.ok_button);
        btn.setOnClickListener(v -> {
            successDialog.dismiss();
            setResult(RESULT_OK);
            finish();
        });
        successDialog.show();
    }

    /**
     * Shows an ErrorDialog with the given title and message.
     */
    public void showGeneralErrorPopup(@NonNull String title, @NonNull String message){
        ErrorDialog errorDialog = new ErrorDialog(PurchaseSubscriptionActivity.this);
        errorDialog.setTitle(title);
        errorDialog.setMessage(message);
        errorDialog.show();
    }

    /**
     * Buys a value pack for a start date, with an optional add-on. The add-on is remembered only
     * when its id is non-empty and its amount non-null; otherwise both fields reset, so a later
     * recharge retry and its amount carry no stale add-on.
     */
    private void purchasePlan(String date, String planId, String AddOnId, Double amount) {
        if (!TextUtils.isEmpty(AddOnId) && amount != null) {
            addonPrice = amount;
            addonId = AddOnId;
        } else {
            addonPrice = null;
            addonId = null;
        }
        subscribe(
                mApi.getSubscriptionApi()
                        .subscribeForMembership(planId, new MembershipRequest(date, AddOnId))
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
                                // Only an HTTP 400 is examined: its body is read as JSON, and a
                                // top-level "error" string is shown through showErrorPopup. Other
                                // failures, or a body without such JSON, end with only the
                                // progress overlay hidden.
                                if (e instanceof HttpException) {
                                    HttpException exception = (HttpException) e;
                                    if (exception.code() == 400) {

                                        ResponseBody body = exception.response().errorBody();
                                        try {
                                            String errorJson = body.string();
                                            JSONObject object = new JSONObject(errorJson);
                                            if (object.has("error")) {
                                                String errorMessage = object.getString("error");
                                                showErrorPopup(getString(R.string.info_title).toUpperCase(), errorMessage);
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                                hideProgressBar();
                            }

                            @Override
                            public void onNext(ValuePack valuePack) {
                                // For a non-null pack, logs the Firebase and WebEngage success
                                // events and shows the success dialog.
                                if (valuePack != null) {
                                    Bundle analyticeData = new Bundle();
                                    analyticeData.putString("pass_name", valuePack.getMembership_plan().getName());
                                    MyFirebaseAnalaytics.logEvent(PurchaseSubscriptionActivity.this, "pass_purchase_success", analyticeData);
                                    logPassPurchaseInitiateWebengageEvent(currentDetailSubscriptionPlan,"Pass Purchase Success");
                                    // if purchase valuepack is successful

                                    showSuccessPopup(valuePack);

                                }
                                // The wallet is synced whether or not a pack came back.
                                mWalletProvider.sync();

                            }
                        }));
    }

    /**
     * Opens GenericPopup with a single OK button. A message containing either server low-balance
     * text first logs the shortfall and then becomes a recharge prompt started for result; for
     * example, mEstimatedCost 500 with a split wallet amount of 200 logs 300.
     */
    private void showErrorPopup(String title, String message) {
        Intent i = new Intent(this, GenericPopup.class);
        i.putExtra("btn_yes", true);
        i.putExtra("yes_btn_txt", getResources().getString(R.string.ok));
        i.putExtra("btn_no", false);
        i.putExtra("is_cancel", false);
        i.putExtra("title", title);
        i.putExtra("mess", message);
        if (message.contains(mApp.getString(R.string.server_insufficient_text))
                || message.contains(mApp.getString(R.string.calnovo_credits_real_balance_text))) {
            Map<String,Object> webengageData=new HashMap<>();
            webengageData.put("type","pass purchase");
            webengageData.put("amount",mEstimatedCost-mPreferencesStorage.getSplitWalletAmount(true).doubleValue());
            MyWebengage.logEvent("Insufficient Funds",webengageData);
            title = getString(R.string.insufficient_balance_header);
            // The real-balance message keeps the server's wording, while the other low-balance
            // case swaps in the generic insufficient-balance text.
            if (message.contains(mApp.getString(R.string.calnovo_credits_real_balance_text))) {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUBSCRIPTION_CONFIRM_LOW_REAL_BALANCE_API);
            } else {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUBSCRIPTION_CONFIRM_LOW_BALANCE_API);
                message = getString(R.string.insufficient_balance);
            }
            i.putExtra("yes_btn_txt", getResources().getString(R.string.recharge_wallet));
            i.putExtra("open_class", "recharge_wallet");
            i.putExtra("title", title);
            i.putExtra("mess", message);
            startActivityForResult(i, Intents.RECHARGE_WALLET);
        } else {
            startActivity(i);
        }
    }

    /**
     * Runs a two-step recharge. Accepting the recharge popup opens AddMoneyActivity for the plan
     * price plus any remembered add-on, so 500 plus a 99 add-on asks for 599. A successful top-up
     * then retries the same purchase for the active mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Intents.RECHARGE_WALLET) {
            if (resultCode == RESULT_OK) {
                MyWebengage.logEvent("Add Funds");
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUBSCRIPTION_CONFIRM_LOW_BALANCE_RECHARGE);
                Intent intent = new Intent(PurchaseSubscriptionActivity.this, AddMoneyActivity.class);
                intent.putExtra("last_screen", true);
                intent.putExtra("item_price", addonPrice != null ? (mEstimatedCost + addonPrice) : mEstimatedCost);
                intent.putExtra("pass_plan_name", planNameTv.getText().toString());
                intent.putExtra("requestCode", RECHARGE_RESULT_PPP);
                startActivityForResult(intent, RECHARGE_RESULT_PPP);
            }
        } else if (requestCode == RECHARGE_RESULT_PPP) {
            if (resultCode == RESULT_OK) {
                Log.e("rechargin ===>", "success");
                // The remembered add-on is used only when the plan offers add-ons; if the earlier
                // call chose none, the remembered fields are null and the retry buys without one.
                if(passInfo==null){
                    if (currentDetailSubscriptionPlan.getAddonEnabled() && currentDetailSubscriptionPlan.getAddons() != null && currentDetailSubscriptionPlan.getAddons().size() > 0) {
                        purchasePlan(currentDatePickerSelectedDate, currentDetailSubscriptionPlan.getId(), addonId, addonPrice);
                    } else {
                        purchasePlan(currentDatePickerSelectedDate, currentDetailSubscriptionPlan.getId(), null, null);
                    }
                    mAnalyticsProvider.logSubscriptionEvent(currentDetailSubscriptionPlan.getName(), Analytics.Event.CONFIRM_SUBSCRIPTION_PLAN.getName());
                }else {
                    mAnalyticsProvider.logSubscriptionEvent(passInfo.getName(), Analytics.Event.CONFIRM_SUBSCRIPTION_PLAN.getName());
                    purchaseMonthlyPlan(passInfo);
                }

            }
        }
    }

    /**
     * Same dialog as the pass overload, shown after a value-pack purchase.
     */
    private void showSuccessPopup(ValuePack pack) {
        Dialog successDialog = new Dialog(PurchaseSubscriptionActivity.this);
        successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.subscription_success, null, false);
        successDialog.setCanceledOnTouchOutside(false);
        successDialog.setContentView(dialogView);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(successDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        successDialog.getWindow().setAttributes(lp);
        Button btn = successDialog.findViewById(R.id.ok_button);
        btn.setOnClickListener(v -> {
            successDialog.dismiss();
            setResult(RESULT_OK);
            finish();
        });
        successDialog.show();
    }
}
