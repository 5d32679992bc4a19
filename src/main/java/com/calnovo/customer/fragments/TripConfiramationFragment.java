/*
 * Confirms a bus booking or a change to an existing one. It reads the bus, the pickup and drop
 * stops, an optional value pack, an order id and price amounts from its arguments, then fetches a
 * discounted fare breakup. Once that arrives it shows the payable amount, which follows the
 * value-pack switch. Submitting requires the terms box to be selected and builds an Order. New
 * bookings are validated through the orders API before SubmitBusBookingTask runs, while
 * modifications go straight to the task. Failures open GenericPopup with request codes that
 * onActivityResult turns into a recharge, a finish or a customer-care action. mFareBreakupRes is
 * shared state: the fare callback sets it, and the switch, submit and logging paths read it.
 */
package com.calnovo.customer.fragments;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.calnovo.customer.CustomerConstants;
import com.calnovo.customer.LogFileManager;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.BaseCustomerMapActivity;
import com.calnovo.customer.activities.GenericPopup;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.SlidingPanelCallback;
import com.calnovo.customer.activities.TncPopUp;
import com.calnovo.customer.activities.TrackingTripActivity;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api.SubmitBusBookingTask;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.models.Autobus;
import com.calnovo.customer.models.DiscountedFareBreakup;
import com.calnovo.customer.models.FareBreakup;
import com.calnovo.customer.models.OrderValidate;
import com.calnovo.customer.models.SelectVP;
import com.calnovo.customer.models.ValuePack;
import com.calnovo.customer.models.wallet.WalletSubscription;
import com.calnovo.customer.payments.AddMoneyActivity;
import com.calnovo.customer.push.messages.NewOrderMessage;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.customer.widgets.PanelSlideListenerAdapter;
import com.calnovo.customer.widgets.RangeTimePickerDialog;
import com.calnovo.entity.Order;
import com.calnovo.entity.Stop;
import com.calnovo.navigation.LocationProvider;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.TimeUtils;
import com.calnovo.widget.ToastFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.observers.SafeSubscriber;
import rx.schedulers.Schedulers;

/**
 * Implements the permission-result callback so onRequestPermissionsResult can start log cleanup
 * once write-storage permission is granted.
 */
public class TripConfiramationFragment extends BaseFragment implements ActivityCompat.OnRequestPermissionsResultCallback
{
    public static          String   TAG                = "ConfiramationFragment";
    /**
     * Read once when the class is loaded and used as the context for the terms toast, so that
     * toast does not depend on the fragment's own context.
     */
    protected static       CalnovoApp mApp               = CalnovoApp.getInstance();
    /**
     * Starts as the difference_amount argument. When the discounted breakup is present for a
     * modification, configurePurchasedSubscription replaces it with getFinalPayable. A negative
     * value is shown as a positive amount with " (Refund)".
     */
    private                int      differencePrice;
    /**
     * Request code for AddMoneyActivity. A RESULT_OK for it makes onActivityResult run
     * buyingRideAction again.
     */
    public static          int      RECHARGE_BOOKING_RIDE = 371;
    private                Autobus  autobus;
    private                Stop     selectedDestination;
    private                Stop     selectedPickup;
    @InjectView(R.id.confirm_button_container)
    private RelativeLayout              confirmButtonContainer;
    @Inject
    private LoginPreferences mLoginPreferences    = null;
    @Inject
    private PreferencesStorage  mPreferencesStorage = null;
    @Inject
    private WalletProvider   mWalletProvider;
    @Inject
    private Analytics        mAnalytics             = null;
    @Inject
    private AnalyticsProvider          analyticsProvider        = null;
    @Inject
    private DatabaseHelper   mDatabaseHelper;
    @Inject
    private LocationProvider mLocationProvider;
    @Inject
    private Api              mApi                   = null;
    public TrackingTripActivity mParent = null;
    /**
     * The wallet shortfall for the selected payment option, rounded to whole units. It is shown in
     * the minimum-balance message and passed as item_price when AddMoneyActivity is opened.
     */
    private   double mEstimatedCost;
    /**
     * Set from the clock on the first submit attempt and then kept, so every retry from this
     * fragment sends the same order constant.
     */
    private   long   orderConstant;
    /**
     * Payment-mode tooltip. It stays null unless displayTooltipForPaymentMode ran, and onStop
     * dismisses it.
     */
    private PopupWindow popupWindow;
    @InjectView(R.id.pickup_name)
    private TextView                    selectedPickupTV;
    @InjectView(R.id.drop_name)
    private TextView                    selectedDestTV;
    @InjectView(R.id.pickup_code)
    private TextView                    pickupCode;
    @InjectView(R.id.drop_code)
    private TextView                    dropCode;
    @InjectView(R.id.trip_cost)
    private TextView                    priceTV;
    @InjectView(R.id.trip_base_fare)
    private TextView                    baseTV;
    @InjectView(R.id.trip_tax_fare)
    private TextView                    taxTV;
    @InjectView(R.id.submit_dialog_okay)
    private Button                      submitButton;
    @InjectView(R.id.cab_type)
    private TextView                    cabType;
    @InjectView(R.id.pickup_time)
    private TextView                    atTimeTV;
    @InjectView(R.id.booking_info_container)
    private LinearLayout                bookingInfoContainer;
    @InjectView(R.id.booking_tnc_1)
    private TextView                    bookingTnc1;
    @InjectView(R.id.cost_layout)
    private RelativeLayout              costLayout;
    @InjectView(R.id.linearLayout2)
    private LinearLayout                mainLayout;
    @InjectView(R.id.via_text)
    private TextView                    viaText;
    @InjectView(R.id.tomorrow_text)
    private TextView                    tomorrowText;
    @InjectView(R.id.processing_pannel)
    private LinearLayout                processingPanel;
    @InjectView(R.id.collapsed_container)
    private LinearLayout                collapsedContainer;
    /**
     * Submission is gated on the view's selected state, not its checked state.
     * configurePurchasedSubscription selects it on every resume and onCheckBoxClickListener
     * toggles it.
     */
    @InjectView(R.id.tv_tnc)
    private CheckBox                    terms;
    @InjectView(R.id.check_box_text_view)
    private LinearLayout                checkBoxTextView;
    @InjectView(R.id.cancellation_policy_link)
    private TextView                    cancelPolicyLink;
    private TrackingTripActivity        currentActivity;
    private boolean                     tomorrow = false;
    private SlidingPanelCallback        panelCallback;
    /**
     * Remembers the last panel state so the map is expanded or collapsed only once per transition,
     * not on every repeated callback.
     */
    private boolean                     isClosed = false;
    /**
     * Written by the booking task's onSuccess or onException and read in onFinally, which uses it
     * to choose between opening tracking and returning to the retry state.
     */
    private boolean                     isOrderPlacedSuccessfully = false;
    @InjectView(R.id.mask)
    private LinearLayout                           mask;
    private SlidingUpPanelLayout.PanelSlideListener panelSlideListener;
    private int                                    collapsedViewHeight;
    @InjectView(R.id.check_box_tnc)
    private RelativeLayout                         checkBoxTnc;
    @InjectView(R.id.tnc_rac)
    private TextView                               tncRac;
    /**
     * Null until the fare breakup call succeeds. The switch listener, getDisplayedFare and the
     * shortfall handling all dereference it, so they depend on that response having arrived.
     */
    private DiscountedFareBreakup mFareBreakupRes;
    @InjectView(R.id.tnc_rac_ll)
    private RelativeLayout       tncRacLL;
    @InjectView(R.id.fare_info)
    private ImageView            fareInfo;
    @InjectView(R.id.non_modify_info_tv)
    private TextView             nonModifyInfoTv;
    @InjectView(R.id.fare_detail_cntr)
    private LinearLayout         fareDetailContainer;
    @InjectView(R.id.info_tv)
    private TextView             subscriptionView;
    @InjectView(R.id.info_deduct)
    private TextView             deductView;
    private ValueAnimator        animator;
    @InjectView(R.id.close)
    private ImageView            close;
    private ValuePack            valuePack;
    @InjectView(R.id.pack_flag)
    private Switch               swtPack;
    @InjectView(R.id.non_refund_info_tv)
    private TextView             nonRefundInfoTv;
    @InjectView(R.id.non_refund_info_layout)
    private RelativeLayout       nonRefundInfoLayout;
    @InjectView(R.id.layoutChangeMode)
    private ViewGroup            layoutChangeMode;
    @InjectView(R.id.tvVPName)
    private TextView             tvVPName;
    @InjectView(R.id.tvVPDetail)
    private TextView             tvVPDetail;
    @InjectView(R.id.tvCalnoVoMoney)
    private TextView             tvEstRealMoney;
    @InjectView(R.id.tvCalnoVoCredit)
    private TextView             tvEstCredits;
    @InjectView(R.id.tvSeperator)
    private TextView             tvEstSeperator;
    @InjectView(R.id.discount_label_layout)
    private RelativeLayout       discountLabelLayout;
    @InjectView(R.id.discount_label_tv)
    private TextView             discountLabelTv;
    @InjectView(R.id.percent_iv)
    private ImageView            percentIv;
    @InjectView(R.id.layoutStaticAuto)
    private ViewGroup            layoutStaticAuto;
    @InjectView(R.id.rl_false_price_container2)
    private ViewGroup            layoutBaseEst;
    /**
     * True when the server does not allow a mode change but still supplies a value pack. The
     * switch is then forced on and hidden, and the flag is passed to the discounted fare popup.
     */
    private boolean                                isStaticApply=false;
    /**
     * A value above zero means an existing order is being modified. It switches off the validation
     * call, changes the button text and alters price display.
     */
    private long                                 existingOrderId;
    /**
     * Set only when existingOrderId is above zero, so the two always agree. It is sent to the fare
     * breakup API.
     */
    boolean                                      shuffle = false;
    @InjectView(R.id.tv_route_name)
    private TextView                             routeNameTv;
    /**
     * Holds the same response as mFareBreakupRes but is assigned later in onNext. A non-null value
     * tells configurePurchasedSubscription and the cost click handler that the discounted breakup
     * is available.
     */
    private DiscountedFareBreakup discountedFareBreakup;
    private int shuffleFee;
    /**
     * Becomes true on any terminal event of the fare call, including an error.
     * configurePurchasedSubscription waits for it before showing the difference price.
     */
    boolean fareBreakupApiCalled = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)    {
        final View view = inflater.inflate(R.layout.fragment_trip_confirmation, container, false);
        analyticsProvider.startLogOpenScreen("Trip_confirmation");
        // The arguments bundle is used without a null check, and bus_details, pickup and
        // destination are later dereferenced unguarded. The fragment must therefore be created
        // with those entries present.
        Bundle args = getArguments();
        tomorrow = args.getBoolean("tomorrow", false);
        autobus = args.getParcelable("bus_details");
        valuePack = args.getParcelable("membership_status");
        selectedPickup = args.getParcelable("pickup");
        selectedDestination = args.getParcelable("destination");
        // getLong returns 0 when order_id is absent, and anything at or below zero is treated as a
        // new booking.
        existingOrderId = args.getLong("order_id");
        differencePrice = args.getInt("difference_amount");
        shuffleFee = args.getInt("shuffle_fee");
        if(existingOrderId>0){
            shuffle = true;
        }
        return view;
    }

    private void displayTooltipForPaymentMode(){
        // Shows the tooltip until the user taps it. Only that tap stores the seen flag, so a
        // tooltip that is dismissed by onStop appears again the next time the fare arrives.
        if(getContext() !=null && !mPreferencesStorage.isTooltipVpSelected()) {

                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final View customView = inflater.inflate(R.layout.custom_tooltip, null);

                // Built non-focusable, so touches outside it still reach the screen beneath.
                popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                popupWindow.getContentView().setOnClickListener((view) -> {
                    mPreferencesStorage.setTooltipVpSelect(true);
                    popupWindow.dismiss();
                });
                // Placed above the switch by five times its height; a switch 40 px tall gives a
                // vertical offset of -200 px.
                popupWindow.showAsDropDown(swtPack, 0, -swtPack.getHeight()*5);
        }
    }
    /**
     * Fills the real-money and credits labels for the no-pack option. They are filled only when
     * the server note is non-empty; otherwise only the separator is hidden. The (int) cast
     * truncates, so 45.7 shows as 45. When the server disallows a mode change, all three labels
     * are hidden whatever the note.
     */
    public void CreditQuotaAction(){
        String n = mFareBreakupRes.getSelectNoVP().getNote();
        if(n!=null && !n.equals("")) {
            String str_real = getString(R.string.rupees_int_template, (int) mFareBreakupRes.getSelectNoVP().getRealMoneny()) + " CalnoVo Money";
            String str_crd = getString(R.string.rupees_int_template, (int) mFareBreakupRes.getSelectNoVP().getCredits()) + " Credits";
            tvEstRealMoney.setText(str_real);
            tvEstCredits.setText(str_crd);
        }else{
            tvEstSeperator.setVisibility(View.GONE);
        }
        if(!mFareBreakupRes.getChangePaymentMode()) {
            tvEstCredits.setVisibility(View.GONE);
            tvEstRealMoney.setVisibility(View.GONE);
            tvEstSeperator.setVisibility(View.GONE);
        }
    }
    /**
     * Builds the value-pack title and detail lines from getSelectVP, which must be non-null along
     * with its name and discount.
     */
    public void ChangePaymentModeAction(){

        SelectVP v = mFareBreakupRes.getSelectVP();
        String[] vpS=v.getName().split(" ");
        String str_split=v.getDiscount();
        // The split is on a literal dot and only the first piece is used, since j is always 1. A
        // discount of "20" becomes " - 20 OFF", while "20.5" becomes " - 20% OFF".
        String[] split = str_split.split("\\.");
        int j=1;
        String disc="";
        if(split.length == 1){
            disc = " - "+split[j-1]+" OFF";
        }else {
            disc = " - " + split[j-1] + "% OFF";
        }

        String valid_data ="";
        int ride_left = (int) v.getRidesLeft();
        // Three rides left gives "3 rides left | Valid till " followed by the validity. With zero
        // or fewer rides only the validity part remains.
        if(ride_left > 0) valid_data = ride_left +" rides left | ";
        valid_data += "Valid till "+v.getValidity();

        String vp_name=v.getName()+disc;
        tvVPName.setText(vp_name);
        tvVPDetail.setText(valid_data);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)    {
        super.onActivityCreated(savedInstanceState);
        mLoginPreferences.getSsoToken();
        String values = autobus.getId()+"<===>"+selectedPickup.getId()+"<===>"+selectedDestination.getId()+"<===>"+shuffle+"<===>"+existingOrderId;
        Log.d(TAG,values);
        // The discounted fare breakup is fetched for new bookings and, with the shuffle flag and
        // the existing order, for a modification; submitting reads it (getDisplayedFare).

            Subscription fareBreakupRes = mApi.getOrdersApiNew()
                    .getDiscountedFareBreakup(autobus.getId(),selectedPickup.getId(),selectedDestination.getId(),shuffle,existingOrderId)
                    .compose(ObservableUtils.applyComputeSchedulers())
                    .subscribe(new NetworkSubscriber<DiscountedFareBreakup>(getActivity()) {
                        @Override
                        public void onNext(DiscountedFareBreakup discountedTripFare) {
                            // The total comes from one of three cases. If a mode change is
                            // allowed, it follows autoSelectVP (pack payable, or real money plus
                            // credits). If not but a pack exists, the pack is forced. Otherwise
                            // the no-pack amounts are used.
                            double TotalkPayable = 0;
                            DiscountedFareBreakup fareBreakup = discountedTripFare;
                            // Must be assigned before setChecked and
                            // logWebengageEventBookingReviewPage below. Both the switch listener
                            // and getDisplayedFare read this field.
                            mFareBreakupRes = fareBreakup;
                            if(fareBreakup.getChangePaymentMode()){
                                layoutChangeMode.setVisibility(View.VISIBLE);
                                // Setting the switch here runs its change listener whenever the
                                // state actually changes. The listener then recomputes the price
                                // from the field assigned just above.
                                swtPack.setChecked(fareBreakup.getAutoSelectVP());
                                displayTooltipForPaymentMode();
                                ChangePaymentModeAction();
                                if(fareBreakup.getAutoSelectVP()){
                                    TotalkPayable=fareBreakup.getSelectVP().getPayableAmount();
                                }else{
                                    TotalkPayable=fareBreakup.getSelectNoVP().getRealMoneny()+fareBreakup.getSelectNoVP().getCredits();
                                }
                            }else{
                                if (fareBreakup.getSelectVP()!=null){

                                    // With no mode change allowed but a pack present, the switch
                                    // is checked and then hidden. The pack price is applied and
                                    // the user cannot turn it off.
                                    isStaticApply = true;
                                    layoutChangeMode.setVisibility(View.VISIBLE);
                                    layoutStaticAuto.setVisibility(View.VISIBLE);
                                    swtPack.setChecked(true);
                                    ChangePaymentModeAction();
                                    swtPack.setVisibility(View.GONE);
                                    TotalkPayable=fareBreakup.getSelectVP().getPayableAmount();

                                }else{
                                    layoutChangeMode.setVisibility(View.GONE);
                                    swtPack.setChecked(false);
                                    CreditQuotaAction();
                                    TotalkPayable=fareBreakup.getSelectNoVP().getRealMoneny()+fareBreakup.getSelectNoVP().getCredits();
                                }

                            }
                            // The (int) cast truncates the total, so 99.9 is shown as 99.
                            priceTV.setText(getString(R.string.rupees_int_template, (int) TotalkPayable));
                            logWebengageEventBookingReviewPage();

                            fareBreakupApiCalled = true;
                            discountedFareBreakup = fareBreakup;
                            Log.d(TAG + " discounted", fareBreakup.toString());

                            discountLabelTv.setText(discountedFareBreakup.getDiscountLabel());
                            // The percent icon shows only when the discount type is non-null and
                            // non-empty.
                            if(discountedFareBreakup.getDiscountType()!=null && !discountedFareBreakup.getDiscountType().isEmpty()){
                                percentIv.setVisibility(View.VISIBLE);
                            }else{
                                percentIv.setVisibility(View.GONE);
                            }
                             // The base fare is shown alongside only when the total is below it
                             // and a mode change is allowed. A total of 40 against a base of 50
                             // shows 50 in layoutBaseEst.
                             if(discountedFareBreakup.getTotal()<discountedFareBreakup.getBaseFare() && discountedFareBreakup.getChangePaymentMode()){
                                 layoutBaseEst.setVisibility(View.VISIBLE);
                                 baseTV.setText(getString(R.string.rupees_int_template,(int) discountedFareBreakup.getBaseFare()));
                             }else{
                                 layoutBaseEst.setVisibility(View.GONE);
                             }

                            // The main layout stays masked until the first response or error, so
                            // the user does not act on an unpriced screen.
                            mainLayout.setVisibility(View.VISIBLE);
                            mask.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            mainLayout.setVisibility(View.VISIBLE);
                            mask.setVisibility(View.GONE);
                            fareBreakupApiCalled = true;

                            if (getActivity() != null && isAdded()) {
                                ToastFactory.showErrorToast(getActivity(), R.string.error_try_again);
                            }
                            if(getActivity()!=null)
                                getActivity().finish();
                            layoutChangeMode.setVisibility(View.GONE);
                            discountLabelLayout.setVisibility(View.GONE);


                        }

                        @Override
                        public void onCompleted() {
                            super.onCompleted();
                            fareBreakupApiCalled = true;
                        }
                    });
            subscribe(fareBreakupRes);
        // Both casts require the host activity to be a TrackingTripActivity that also implements
        // SlidingPanelCallback; any other host throws ClassCastException here.
        currentActivity = (TrackingTripActivity) getActivity();
        panelCallback = (SlidingPanelCallback) getActivity();
        cancelPolicyLink.setOnClickListener(view ->
        {
            Intents.openWebViewActivity(getContext(), CustomerConstants.URL_CANCEL_POLICY);
        });

        // Makes the tail of the refund warning clickable. The span covers the last N characters,
        // where N is the length of warning_refund_policy_link, so the message must end with that
        // link text. For a 100-character message and a 15-character link, the span covers
        // characters 85 to 100.
        SpannableString ss = new SpannableString(getString(R.string.warning_refund_policy));
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intents.openWebViewActivity(getContext(), CustomerConstants.URL_CANCEL_POLICY);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getContext().getResources().getColor(R.color.green));
                ds.setUnderlineText(true);
            }
        };
        ss.setSpan(clickableSpan1, ss.length() - (getString(R.string.warning_refund_policy_link).length()), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bookingTnc1.setText(ss);
        // The clickable span only receives taps with LinkMovementMethod set. The transparent
        // highlight removes the tap color.
        bookingTnc1.setMovementMethod(LinkMovementMethod.getInstance());
        bookingTnc1.setHighlightColor(Color.TRANSPARENT);

        // The RAC case means no regular seats are left but RAC seats are. If the computed confirm
        // time has already passed, the minimum confirm time is used instead.
        if (autobus.getAvailableSeats() <= 0L && autobus.getRacAvailableSeats() > 0){
            long calculatedRacConfirmTime = autobus.calculateRacConfirmTime(mPreferencesStorage, tomorrow, true);
            long calculatedMinimumRacConfirmTime = autobus.calculateMinimumRacConfirmTime(tomorrow);
            if(TimeUtils.getNow() > calculatedRacConfirmTime){
                Log.d(TAG," ractime now 1 "+TimeUtils.getNow() +"   calculatedMinimumRacConfirmTime " +calculatedMinimumRacConfirmTime);
                setTextRac(calculatedMinimumRacConfirmTime);
            }else{
                Log.d(TAG," ractime now 2 "+TimeUtils.getNow() +"   calculatedRacConfirmTime " +calculatedRacConfirmTime);
                setTextRac(calculatedRacConfirmTime);
            }

            // The RAC notice and the RAC button text appear only in this case; otherwise the
            // notice is hidden and the button text is left unchanged.
            tncRacLL.setVisibility(View.VISIBLE);
            submitButton.setText(getString(R.string.confirm_rac_request));
        } else tncRacLL.setVisibility(View.GONE);
        // For a modification, the button reads as a modify action and the non-modify notice is
        // shown. The fare info icon is visible in both branches.
        if (existingOrderId > 0){
            nonModifyInfoTv.setVisibility(View.VISIBLE);
            submitButton.setText(getString(R.string.modify_booking_btn));
            fareInfo.setVisibility(View.VISIBLE);
        }else{
            nonModifyInfoTv.setVisibility(View.GONE);
            fareInfo.setVisibility(View.VISIBLE);

        }
        autobus.getAlterPickupTimeSeconds();
    }

    /**
     * The wait time shown comes from mPreferencesStorage.getRacWaitDateTime(), which
     * openTimePicker updates, and not from the argument. The calendar is captured, so tapping the
     * link opens the pickers seeded with that stored time.
     */
    public void setTextRac(long calculatedRacConfirmTime){

        // The pattern gives the full month name, a two-digit day, the 12-hour time and the AM/PM
        // marker.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, hh:mm aa");

        final Calendar calendar = DateUtils.getCalender();
        calendar.setTimeInMillis(mPreferencesStorage.getRacWaitDateTime());
        Log.e("Preference Storage ", String.valueOf(mPreferencesStorage.getRacWaitDateTime()));
        String waitTime = sdf.format(calendar.getTime());

        SpannableString ss = new SpannableString(getString(R.string.booking_automatic_tnc,waitTime));
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget){
                openDatePicker(calendar);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getContext().getResources().getColor(R.color.green));
                ds.setUnderlineText(true);
            }
        };
        // Only the last 11 characters of the formatted message are clickable, so
        // booking_automatic_tnc must end with an 11-character link text. A 60-character message
        // makes characters 49 to 60 the link.
        ss.setSpan(clickableSpan1, ss.length()-11, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tncRac.setText(ss);
        tncRac.setMovementMethod(LinkMovementMethod.getInstance());
        tncRac.setHighlightColor(Color.TRANSPARENT);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The recharge popup returned its yes result. The fragment then opens AddMoneyActivity
        // with the shortfall and a loading message built from today's date ("dd MMM") and the
        // shown pickup time and stop names.
        if(requestCode == Intents.RECHARGE_WALLET  && resultCode == Activity.RESULT_OK){
            MyWebengage.logEvent("Add Funds");
            mAnalytics.logEvent(Analytics.Event.TRIP_CONFIRM_LOW_BALANCE_RECHARGE);
            Calendar calendar= Calendar.getInstance();
            String date_tym = new SimpleDateFormat("dd MMM").format(calendar.getTime())+ ", "+atTimeTV.getText().toString();
            String order_loading_text = "Booking your ride from "+selectedPickupTV.getText().toString()+" to "+selectedDestTV.getText().toString()+" for "+date_tym;
            Intent add_money = new Intent(getContext(), AddMoneyActivity.class);
            add_money.putExtra("last_screen", true);
            add_money.putExtra("item_price", mEstimatedCost);
            add_money.putExtra("order_loading_text", order_loading_text);
            add_money.putExtra("requestCode",RECHARGE_BOOKING_RIDE);
            startActivityForResult(add_money,RECHARGE_BOOKING_RIDE);
        }
        // After money is added, the whole submit path runs again, including the terms check and
        // validation for new bookings.
        if(requestCode == RECHARGE_BOOKING_RIDE && resultCode == Activity.RESULT_OK){
            buyingRideAction();
        }else if(requestCode == Intents.INVALID_BOOKING){
            getActivity().finish();
        }else if(requestCode == Intents.FULL_BOOKED){
            getActivity().finish();
        }else if(requestCode == Intents.BLOCKED_CUSTOMER){
            // showBlockListPopup sets email_us as the yes button and call_us as the no button.
            // Result 1 is handled as email and 0 as call, and both finish the activity; any other
            // result leaves the screen open.
            if (resultCode == 1){
                StringBuilder builder = new StringBuilder();
                String title = "";
                // The email body gets a name line and a contact line only for values that are
                // present. Without a name the title stays empty.
                if(mLoginPreferences!=null) {
                    if (mLoginPreferences.getName() != null) {
                        builder.append(getString(R.string.email_template_name, mLoginPreferences.getName()));
                        builder.append("\n");
                        title = getString(R.string.email_template_title_blocked, mLoginPreferences.getName(), mLoginPreferences.getPreferredCity());
                    }
                    if (mLoginPreferences.getPhoneNumber() != null)
                        builder.append(getString(R.string.email_template_contact, mLoginPreferences.getPhoneNumber()));
                }
                if(getContext()!=null)
                    Intents.sendEmailCustomerCare(getContext(), title, builder.toString());
                getActivity().finish();
            }else if(resultCode == 0){
                Intents.callCustomerCare(getContext(), mLoginPreferences.getPreferredCity(), mPreferencesStorage);
                getActivity().finish();
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The screen is rebuilt on every resume, including returns from the popups and
        // AddMoneyActivity. This also selects the terms box again.
        configurePurchasedSubscription();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        close.setRotation(-180);
        swtPack.setTag("TAG");
        // Toggling the pack recomputes the shown price. Checked uses the pack payable and hides
        // the split labels; unchecked uses real money plus credits and lets CreditQuotaAction
        // decide the labels. The listener dereferences mFareBreakupRes, so it relies on the fare
        // response being present.
        swtPack.setOnCheckedChangeListener((buttonView, isChecked) -> {
            double TotalkPayable=0;
            if(isChecked) {
                tvEstRealMoney.setVisibility(View.GONE);
                tvEstCredits.setVisibility(View.GONE);
                tvEstSeperator.setVisibility(View.GONE);
                TotalkPayable=(mFareBreakupRes.getSelectVP().getPayableAmount());

            }else{
                if(!mFareBreakupRes.getChangePaymentMode()) {
                    tvEstCredits.setVisibility(View.GONE);
                    tvEstRealMoney.setVisibility(View.GONE);
                    tvEstSeperator.setVisibility(View.GONE);
                }
                TotalkPayable=(mFareBreakupRes.getSelectNoVP().getRealMoneny()+mFareBreakupRes.getSelectNoVP().getCredits());
                CreditQuotaAction();
            }
            priceTV.setText(getString(R.string.rupees_int_template, (int)TotalkPayable));
            // As in onNext, the base fare appears only when the pack price is below it. With the
            // pack off, the base row is always hidden.
            if(TotalkPayable<mFareBreakupRes.getBaseFare() && isChecked){
                layoutBaseEst.setVisibility(View.VISIBLE);
                baseTV.setText(getString(R.string.rupees_int_template,(int) mFareBreakupRes.getBaseFare()));
            }else{
                layoutBaseEst.setVisibility(View.GONE);
            }

        });
    }
    private void configurePurchasedSubscription()    {
        // The terms box is selected by default each time this runs, so the user must tap it to
        // deselect.
        terms.setSelected(true);
        if(valuePack != null){
            WalletSubscription walletSubscription = valuePack.getMembership_plan();
            if(walletSubscription != null){
                // The subscription view is hidden before its text is set, so the discount text
                // below only shows if the view is made visible.
                subscriptionView.setVisibility(View.GONE);

                if(walletSubscription.isMembershipType()){
                    // A discount of 10 becomes "10%" and is formatted into R.string.discount.
                    String discounts = walletSubscription.getDiscount()+"%";
                    subscriptionView.setText(getResources().getString(R.string.discount, discounts));
                }else {
                    deductView.setText(R.string.no_amount_deducted);
                }



            }
        }
        pickupCode.setTypeface(pickupCode.getTypeface(), Typeface.BOLD);
        pickupCode.setText(selectedPickup.getCode());
        selectedPickupTV.setText(selectedPickup.getName());

        dropCode.setTypeface(dropCode.getTypeface(), Typeface.BOLD);
        dropCode.setText(selectedDestination.getCode());
        selectedDestTV.setText(selectedDestination.getName());

        cabType.setText(autobus.getDisplayCategoryName());

        if (autobus.getViaText() != null) {
            viaText.setText(autobus.getViaText());
        }
        else {
            viaText.setVisibility(View.GONE);
        }
        if (tomorrow)
            tomorrowText.setVisibility(View.VISIBLE);
        else {
            tomorrowText.setVisibility(View.GONE);
        }

        atTimeTV.setText(autobus.getDepartureTimeText());

        priceTV.setTypeface(dropCode.getTypeface(), Typeface.BOLD);
        baseTV.setTypeface(dropCode.getTypeface(), Typeface.BOLD);
        taxTV.setTypeface(dropCode.getTypeface(), Typeface.BOLD);

        double price = autobus.getPrice();

        FareBreakup fareBreakup = autobus.getFareBreakup();
        // The fare popup opens only for new bookings whose bus has a fare breakup. It shows the
        // discounted breakup, with the switch and static flags, once the API has answered, and the
        // bus's own breakup before that.
        if (fareBreakup != null && existingOrderId <= 0) {
            costLayout.setOnClickListener(v -> {
                if(discountedFareBreakup!=null){
                    Intents.openFareBreakupPopupDiscountedWithFlag(getActivity(), mFareBreakupRes, swtPack.isChecked(),isStaticApply);
                }else{
                    Intents.openFareBreakupPopup(getActivity(), fareBreakup, autobus.getPrice());
                }
            });
        } else {
            costLayout.setOnClickListener(null);
        }
        // On the first resume the discounted breakup has usually not arrived yet. The else branch
        // then uses the bus fare breakup when there is one.
        if(discountedFareBreakup!=null){
            // Each price block below can overwrite the one before, so the last one that applies
            // wins. The order is discounted total or final payable, then difference price, then
            // the payable for the chosen payment mode.
            double fareCost = (int) discountedFareBreakup.getTotal();
            if(existingOrderId > 0) {
                differencePrice = (int) discountedFareBreakup.getFinalPayable();
                fareCost = (int) discountedFareBreakup.getFinalPayable();
            }
            // A negative amount is a refund. For example, a final payable of -30 shows as 30
            // followed by " (Refund)".
            if (fareCost >= 0) {
                    Log.d(TAG, "priceTv 3");
                    priceTV.setText(getString(R.string.rupees_int_template, ((int) fareCost)));
            } else {
                    Log.d(TAG, "priceTv 4");
                    priceTV.setText(getString(R.string.rupees_int_template, (int) (fareCost * -1)) + " (Refund)");
            }

            fareDetailContainer.setVisibility(View.GONE);
        } else {
            if (fareBreakup != null) {
                baseTV.setText(getString(R.string.rupees_int_template, (int) fareBreakup.getBaseFare()));
                taxTV.setText(getString(R.string.rupees_int_template, (int) fareBreakup.getTaxes()));
            }
            // shuffle is true exactly when existingOrderId is above zero, so this condition holds
            // only for new bookings, which then show the bus price.
            if (existingOrderId <= 0 || !shuffle){
                    Log.d(TAG, "priceTv 5");
                    priceTV.setText(getString(R.string.rupees_int_template, (int) price));
            }

            // The fare detail section is hidden when there is no bus breakup or its taxes are
            // zero.
            if (fareBreakup == null || fareBreakup.getTaxes() == 0)
                fareDetailContainer.setVisibility(View.GONE);
        }

        // For modifications, once the fare call has ended (even on error), the difference price
        // replaces the text above. It comes from the argument, or from getFinalPayable if the
        // breakup arrived.
        if(existingOrderId > 0 && fareBreakupApiCalled){
            if(differencePrice >= 0)
            {  Log.d(TAG, "priceTv 6");priceTV.setText(getString(R.string.rupees_int_template,((differencePrice))));}
            else {
                Log.d(TAG, "priceTv 7");
                priceTV.setText(getString(R.string.rupees_int_template, differencePrice * -1) + " (Refund)");
            }
            fareDetailContainer.setVisibility(View.GONE);
        }
        // When a mode change is allowed, this last step sets the text to the payable for the
        // current switch state. It overrides the earlier text, including the difference price.
        if(mFareBreakupRes!=null && mFareBreakupRes.getChangePaymentMode()){
            double PayableAmount=0;
            if(!swtPack.isChecked()){
                PayableAmount=mFareBreakupRes.getSelectNoVP().getRealMoneny()+mFareBreakupRes.getSelectNoVP().getCredits();
            }else{
                PayableAmount=mFareBreakupRes.getSelectVP().getPayableAmount();
            }
            priceTV.setText(getString(R.string.rupees_int_template, (int)PayableAmount));
        }
        checkBoxTnc.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), TncPopUp.class);
            intent.putExtra("order_id",existingOrderId);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
        });
        // The route line is shown only for a non-empty route code; otherwise it is hidden.
        if(!TextUtils.isEmpty(autobus.getRouteCode())){
            routeNameTv.setText("Route No : " + autobus.getRouteCode());
        }else{
            routeNameTv.setVisibility(View.GONE);
        }
        // Both the label container and the checkbox toggle the same selected flag, so either tap
        // flips the terms state.
        checkBoxTextView.setOnClickListener(v -> onCheckBoxClickListener());
        terms.setOnClickListener(v -> onCheckBoxClickListener());
        submitButton.setOnClickListener(v -> buyingRideAction());

    }

    public void buyingRideAction(){
        // Nothing is submitted while the terms flag is unselected; only a toast is shown.
        if (!terms.isSelected()) {
            ToastFactory.generateStatic(mApp, R.string.check_tnc).show();
        } else {
            logBookingInitiateWebenagageEvent(autobus);
            if (autobus.getAvailableSeats() <= 0 && autobus.getRacAvailableSeats() > 0){
                Map<Analytics.Parameter, String> params = new HashMap<>();
                // The RAC count is the number of seats taken plus one for this request. The time
                // difference is the stored wait time divided by 60000 with integer division, so
                // 1,800,000 gives 30.
                params.put(Analytics.Parameter.RAC_COUNT, String.valueOf(autobus.getRacTakenSeats() + 1));
                params.put(Analytics.Parameter.TIME_DIFFERENCE, String.valueOf(mPreferencesStorage.getRACWaitTime()/60000));
                analyticsProvider.logEventWithCustomerId(Analytics.Event.RAC_REQUEST_CONFIRM, params);
            }
            submitOrder(autobus);
        }
    }

    /**
     * createOrder returns null when either stop is null. Modifications skip the validation call
     * and go straight to the booking task.
     */
    public void submitOrder(Autobus bus) {
        Order order = createOrder(bus);
        if(existingOrderId > 0){
            submitOrderAfterValidation(order, bus);
        }else{
            submitOrder(order, bus);
        }

    }

    /**
     * Returns the same amount that the switch and the change-mode block show. It dereferences
     * mFareBreakupRes, so it can only run after the fare response.
     */
    private double getDisplayedFare(){
        double PayableAmount=0;
        if(!swtPack.isChecked()){
            PayableAmount=mFareBreakupRes.getSelectNoVP().getRealMoneny()+mFareBreakupRes.getSelectNoVP().getCredits();
        }else{
            PayableAmount=mFareBreakupRes.getSelectVP().getPayableAmount();
        }
        return PayableAmount;
    }
    private void logWebengageEventBookingReviewPage(){
        if(getActivity()!=null) {
            // Starts from the activity's booking attributes and adds fare, payment mode, pass name
            // when a plan exists, and RAC status with the stored wait time.
            Map<String, Object> attributes = ((TrackingTripActivity) getActivity()).getBookingAttributes(autobus);
            attributes.put("fare", getDisplayedFare());
            attributes.put("payment_mode", getPaymentModeForWebenage());
            if (valuePack != null && valuePack.getMembership_plan() != null)
                attributes.put("pass_name", valuePack.getMembership_plan().getName());


            if (autobus.getAvailableSeats() <= 0 && autobus.getRacAvailableSeats() > 0) {
                attributes.put("status", "RAC");
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, hh:mm aa");
                Calendar calendar = DateUtils.getCalender();
                calendar.setTimeInMillis(mPreferencesStorage.getRacWaitDateTime());
                Log.e("Preference Storage ", String.valueOf(mPreferencesStorage.getRacWaitDateTime()));
                String Waittime = sdf.format(calendar.getTime());
                if(Waittime!=null)
                attributes.put("time_limit", Waittime);

            }else{
                attributes.put("status", "Available");
            }
            MyWebengage.logEvent("Booking Review: Open", attributes);
        }
    }
    private void logBookingInitiateWebenagageEvent(Autobus bus){
        if(getActivity()!=null) {
            Map<String, Object> attributes = ((TrackingTripActivity) getActivity()).getBookingAttributes(bus);
            attributes.put("fare", getDisplayedFare());
            attributes.put("payment_mode", getPaymentModeForWebenage());
            if(valuePack != null && valuePack.getMembership_plan() != null)
                attributes.put("pass_name", valuePack.getMembership_plan().getName());
            if (bus.getAvailableSeats() <= 0 && bus.getRacAvailableSeats() > 0) {
                attributes.put("status", "RAC");
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, hh:mm aa");
                Calendar calendar = DateUtils.getCalender();
                calendar.setTimeInMillis(mPreferencesStorage.getRacWaitDateTime());
                Log.e("Preference Storage ", String.valueOf(mPreferencesStorage.getRacWaitDateTime()));
                String Waittime = sdf.format(calendar.getTime());
                if(Waittime!=null)
                attributes.put("time_limit", Waittime);

            }else{
                attributes.put("status", "Available");
            }
            // A retry is detected by comparing the button text with the retry string, which the
            // failure handlers and hideProcessing set.
            if(submitButton.getText().equals(getResources().getString(R.string.retry))){
                MyWebengage.logEvent("Booking Retry", attributes);
            }else{
                MyWebengage.logEvent("Booking Confirm", attributes);
            }
        }
    }

    private String getPaymentModeForWebenage(){
        // The switch state alone decides the label: unchecked is wallet, checked is value pack.
        if(!swtPack.isChecked()){
            return "wallet";
        }else{
            return "value pack";
        }
    }
    private void logWebenagegBookingSuccessEvent(Order order){
        if(getActivity()!=null) {
            Map<String, Object> attributes = ((TrackingTripActivity) getActivity()).getOrderAttributes(order);
            attributes.put("payment_mode", getPaymentModeForWebenage());
            attributes.put("fare", getDisplayedFare());
            MyWebengage.logEvent("Booking Success", attributes);
        }
    }
    public void submitOrder(@NonNull Order order, @NonNull Autobus bus) {
        sendAnalyticsForNewOrder(bus);
        showProcessing();
        // Validation takes the cab trip id, the departure time and whether the pack is used. A
        // valid result continues to submitOrderAfterValidation, and any other result keeps the
        // user on this screen.
        Subscription validateOrderNew = mApi.getOrdersApiNew().validateOrder(order.getCabTripId(),bus.getDepartureTime(),swtPack.isChecked())
                .compose(ObservableUtils.applyComputeSchedulers())
                .subscribe(new NetworkSubscriber<OrderValidate>(getActivity()) {
                    @Override
                    public void onNext(OrderValidate orderValidate) {
                          if(orderValidate.isValid()) {
                              submitOrderAfterValidation(order, bus);
                          }else{
                              MyWebengage.logErrorWebenaggeevent(-1, orderValidate.getError());
                              // The error text is matched in three steps. If it contains the
                              // minimum-balance text, the recharge popup opens. If it equals the
                              // blacklisted text, the block popup opens. Anything else opens the
                              // generic error popup.
                              if (orderValidate.getError().contains(getResources().getString(R.string.min_balance_err))) {
                                  // This block only logs the properties. A missing or malformed
                                  // minimum value is caught and logged, and the flow continues.
                                  try {
                                      orderValidate.getProperties().getString("minimum");
                                      Log.d(TAG, "parsing " + orderValidate.getProperties().toString());
                                  } catch (Exception e) {
                                      Log.d(TAG, "parsing " + orderValidate.toString());
                                  }
                                  if (swtPack.isChecked()) {
                                      // Math.round rounds half up before the int cast, so a
                                      // shortfall of 12.5 becomes 13.
                                      mEstimatedCost = (int) Math.round(mFareBreakupRes.getSelectVP().getInsufficient());
                                  } else {
                                      mEstimatedCost = (int) Math.round(mFareBreakupRes.getSelectNoVP().getInsufficient());
                                  }
                                  String mess = getResources().getString(R.string.min_balance_alert_msg, String.valueOf(mEstimatedCost));
                                  Intent intent = new Intent(getContext(), GenericPopup.class);
                                  intent.putExtra("popup_resource", R.layout.new_popup_dialog);
                                  intent.putExtra("btn_yes", true);
                                  intent.putExtra("btn_no", false);
                                  intent.putExtra("is_cancel", false);
                                  intent.putExtra("title", getResources().getString(R.string.min_balance_alert_title).toUpperCase());
                                  intent.putExtra("mess", mess);
                                  intent.putExtra("yes_btn_txt", getResources().getString(R.string.recharge_wallet));
                                  intent.putExtra("open_class", "recharge_wallet");
                                  startActivityForResult(intent, Intents.RECHARGE_WALLET);
                              }else if(orderValidate.getError().equals(getResources().getString(R.string.black_listed))){
                                  showBlockListPopup();
                              }else{
                                  showErrorPopupForMultipleBooking(orderValidate);
                              }
                              // After any validation failure, the processing panel is hidden and
                              // the button returns with retry text. A later tap is then logged as
                              // a retry.
                              processingPanel.setVisibility(View.GONE);
                              submitButton.setVisibility(View.VISIBLE);
                              submitButton.setText(R.string.retry);
                          }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        ToastFactory.showErrorToast(getActivity(), R.string.error_try_again);
                        processingPanel.setVisibility(View.GONE);
                        submitButton.setVisibility(View.VISIBLE);
                        submitButton.setText(R.string.retry);
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }
                });
        // The validation subscription is registered with the host only when the host is a
        // BaseCustomerMapActivity; otherwise this method keeps no reference to it.
        BaseCustomerMapActivity baseCustomerMapActivity=null;
        if(getActivity() instanceof BaseCustomerMapActivity){
          baseCustomerMapActivity = (BaseCustomerMapActivity) getActivity();
        }


        if(baseCustomerMapActivity!=null){
            baseCustomerMapActivity.subscribe(validateOrderNew);
        }
    }
    private void showBlockListPopup(){
        Intent intent = new Intent(getActivity(), GenericPopup.class);
        intent.putExtra("popup_resource", R.layout.new_popup_dialog);
        intent.putExtra("btn_yes", true);
        intent.putExtra("yes_btn_txt", getResources().getString(R.string.email_us));
        intent.putExtra("btn_no", true);
        intent.putExtra("yes_no_txt", getResources().getString(R.string.call_us));
        intent.putExtra("title", getResources().getString(R.string.account_blocked));
        intent.putExtra("mess", getResources().getString(R.string.block_message));
        intent.putExtra("is_cancel", false);
        // The block popup is not cancellable, and disable_touch is set, so the user must pick one
        // of the two buttons handled under BLOCKED_CUSTOMER.
        intent.putExtra("disable_touch", true);
        startActivityForResult(intent, Intents.BLOCKED_CUSTOMER);
    }
    private void showErrorPopupForMultipleBooking(@NonNull OrderValidate orderValidate){
        Intent intent = new Intent(getActivity(), GenericPopup.class);
        intent.putExtra("popup_resource", R.layout.new_popup_dialog);
        intent.putExtra("btn_yes", true);
        intent.putExtra("yes_btn_txt", getResources().getString(R.string.refer_ok));
        intent.putExtra("btn_no", false);
        intent.putExtra("title", getResources().getString(R.string.booking_error_title));
        intent.putExtra("mess", orderValidate.getError());
        intent.putExtra("is_cancel", false);
        // Returning from this popup finishes the host activity through the INVALID_BOOKING branch.
        startActivityForResult(intent, Intents.INVALID_BOOKING);
    }
    private void sendAnalyticsForNewOrder(Autobus bus){
        Map<Analytics.Parameter, String> params = new HashMap<>();
        if (mLoginPreferences != null) {
            params.put(Analytics.Parameter.CUSTOMER_ID, mLoginPreferences.getId());
        }
        params.put(Analytics.Parameter.PICKUP, selectedPickup.getName());
        params.put(Analytics.Parameter.DESTINATION, selectedDestination.getName());
        LatLng location = mLocationProvider.getLastLocation();
        if(location != null){
            params.put(Analytics.Parameter.LOCATION, location.toString());
        }
        // The time parameter is today's date formatted by DateUtils, not the trip time; the
        // arrival time comes from the bus.
        params.put(Analytics.Parameter.TIME, DateUtils.formatDate(DateUtils.getToday()));
        params.put(Analytics.Parameter.ARRIVAL_TIME, bus.getArrivalTimeText());
        mAnalytics.logEvent(Analytics.Event.SUBMIT_NEW_ORDER, params);
    }
    private void logFirebaseOrderEvent(Order order, String val, int code){
        // The order's stops, status, trip and trip status are dereferenced without null checks.
        if(getContext() != null){
            Bundle bundle = new Bundle();
            bundle.putString("pick_up_stop", order.getPickupStop().getName());
            bundle.putString("drop_stop", order.getDestinationStop().getName());
            bundle.putString("order_status", order.getOrderStatus().getStatus());
            bundle.putString("trip_status", order.getTrip().getTripStatus().getStatus());
            bundle.putInt("backend_response_code", code);
            MyFirebaseAnalaytics.logEvent(getContext(), val, bundle);
        }
    }
    private void submitOrderAfterValidation(@NonNull Order order, @NonNull Autobus bus) {
        Log.d(TAG,"retry 1");
        showProcessing();
        // Contact details come from the login preferences. The RAC flag uses the same seat test as
        // the rest of the class.
        order.setName(mLoginPreferences.getName());
        order.setPhone(mLoginPreferences.getPhoneNumber());
        order.setEmailId(mLoginPreferences.getEmail());
        order.setRAC(bus.getAvailableSeats() <= 0 && bus.getRacAvailableSeats() > 0);
        if (orderConstant == 0L)
            orderConstant = TimeUtils.getNow();
        order.setOrderConstant(orderConstant);
        // The task receives the existing order id and the pack choice. Its callbacks coordinate
        // through isOrderPlacedSuccessfully: onSuccess or onException sets it, and onFinally reads
        // it.
        new SubmitBusBookingTask(getActivity(), order,existingOrderId, swtPack.isChecked()){
            @Override
            protected void onSuccess(Order t) throws Exception {
                super.onSuccess(t);
                Log.d(TAG,"retry 2");
                // A null error string means the booking succeeded. Then the order is logged, saved
                // to the database, the wallet synced, a push sent, the notification service
                // started and the last pending order updated.
                if(t.getErrors() == null){
                    Order wrapper = t;
                    logWebenagegBookingSuccessEvent(wrapper);
                    mDatabaseHelper.insert(wrapper);
                    mAnalytics.logEvent(Analytics.Event.SUBMIT_NEW_ORDER_SUCCESS, Analytics.Parameter.ORDER_ID, String.valueOf(wrapper.getOrderId()));
                    mWalletProvider.sync();
                    Log.d(TAG,"retry 3");
                    Intents.sendPushNotification(context, wrapper.getCabTripId(), new NewOrderMessage(wrapper.getCabTripId()));
                    Intents.startNotificationService(getContext());
                    setLastPendingOrder(wrapper);
                    if (bus.getAvailableSeats() <= 0 && bus.getRacAvailableSeats() > 0)
                        mPreferencesStorage.setCompletedRACFlow(true);
                    // The local bus copy is adjusted to match the booking. Two available seats
                    // become one; with none available, one RAC seat moves from available to taken.
                    if(bus.getAvailableSeats() > 0){
                        bus.setAvailableSeats(bus.getAvailableSeats() - 1);
                    }
                    else {
                        bus.setRacAvailableSeats(bus.getRacAvailableSeats() - 1);
                        bus.setRacTakenSeats(bus.getRacTakenSeats() + 1);
                    }
                    Log.d(TAG,"retry 4");
                    currentActivity.setNewOrder(wrapper);
                    isOrderPlacedSuccessfully = true;
                    // Log cleanup runs only after a successful booking and may first ask for
                    // storage permission.
                    deleteOldLogFiles();
                    currentActivity.sendAnalyticsForOrder(wrapper, Analytics.Event.BUS_BOOKING_CLICK_ON_CONFIRM_BOOKING);
                    logFirebaseOrderEvent(wrapper, "order_create_successfully", 200);
                }else{
                    MyWebengage.logErrorWebenaggeevent(-1, t.getErrors());
                    Log.d(TAG,"retry 5");
                    isOrderPlacedSuccessfully = false;
                    Intent intent = new Intent(getContext(), GenericPopup.class);
                    intent.putExtra("popup_resource", R.layout.new_popup_dialog);
                    intent.putExtra("btn_yes",true);
                    intent.putExtra("btn_no",false);
                    intent.putExtra("is_cancel",false);
                    intent.putExtra("yes_btn_txt",getResources().getString(R.string.btn_ok_label));
                    intent.putExtra("yes_no_txt",getResources().getString(R.string.btn_no_label));
                    String sError = t.getErrors();
                    // The error string is never null here because this branch runs only when
                    // getErrors returned a value. The two known codes get dedicated popups and
                    // everything else gets the generic one.
                    switch (sError) {
                        case "insufficient_balance":
                            // As in validation, the shortfall comes from whichever option the
                            // switch selects and is rounded before the int cast.
                            if(swtPack.isChecked()){
                                mEstimatedCost=(int)Math.round(mFareBreakupRes.getSelectVP().getInsufficient());
                            }else{
                                mEstimatedCost=(int)Math.round(mFareBreakupRes.getSelectNoVP().getInsufficient());
                            }
                            Map<String, Object> properties = new HashMap<>();

                            properties.put("type", "booking purchase");
                            properties.put("amount", mEstimatedCost);
                            MyWebengage.logEvent("Insufficient Funds", properties);
                            mAnalytics.logEvent(Analytics.Event.TRIP_CONFIRM_LOW_BALANCE_API);
                            intent.putExtra("title", getResources().getString(R.string.insufficient_balance_header).toUpperCase());
                            intent.putExtra("mess", getResources().getString(R.string.insufficient_balance));
                            intent.putExtra("yes_btn_txt", getResources().getString(R.string.recharge_wallet));
                            intent.putExtra("open_class", "recharge_wallet");
                            intent.putExtra("requestCode", Intents.RECHARGE_WALLET);
                            startActivityForResult(intent, Intents.RECHARGE_WALLET);
                            break;
                        case "booked_full":
                            mAnalytics.logEvent(Analytics.Event.SUBMIT_NEW_ORDER_ERROR_FULL_BOOKED, Analytics.Parameter.ERROR, "booked_full");
                            intent.putExtra("title", getResources().getString(R.string.full_booked_header).toUpperCase());
                            intent.putExtra("mess", getResources().getString(R.string.full_booked));
                            intent.putExtra("yes_btn_txt", "Okay");

                            startActivityForResult(intent, Intents.FULL_BOOKED);
                            break;
                        default:
                            mAnalytics.logEvent(Analytics.Event.SUBMIT_NEW_ORDER_ERROR, Analytics.Parameter.ERROR, t.getErrors());
                            intent.putExtra("title", getResources().getString(R.string.generic_booking_error).toUpperCase());
                            intent.putExtra("mess", t.getErrors());
                            startActivityForResult(intent, Intents.INVALID_BOOKING);
                            break;
                    }
                }
            }
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                Log.d(TAG,"retry 6");
                // On success the activity is marked, confirmation runs and tracking opens.
                // Otherwise the screen returns to the retry state.
                if(isOrderPlacedSuccessfully){
                    Log.d(TAG,"retry 7");
                    currentActivity.setOrderPlacedSuccessfully(true);
                    currentActivity.onOrderConfirmation();
                    if(currentActivity != null)
                        Intents.openTrackingTripActivity(currentActivity, currentActivity.getOrder());
                }else {
                    Log.d(TAG,"retry 8");
                    hideProcessing();
                }
            }

            @Override
            protected void onException(Exception e) {
                Log.d(TAG,"retry 9");
                Log.d(TAG,"retry 9 "+e.toString());
                // The failure text is set on the panel, but the panel is hidden on the next lines,
                // leaving only the retry button. The event uses the activity's current order, not
                // the one just submitted.
                isOrderPlacedSuccessfully = false;
                ((ProgressBar) processingPanel.findViewById(R.id.processing_progress)).setVisibility(View.GONE);
                ((TextView) processingPanel.findViewById(R.id.processing_message)).setText(R.string.request_submited_fail);
                processingPanel.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setText(R.string.retry);
                logFirebaseOrderEvent(currentActivity.getOrder(), "order_create_failed", 500);
            }
        }.execute();
    }
    private void deleteOldLogFiles(){
        // getContext must be an Activity here, because the permission check and request need one.
        Activity activity = (Activity) getContext();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // The permission is requested at most once for the life of the stored preference.
                // The flag is saved before the request, so a later denial is never asked again.
                if(!mPreferencesStorage.isAskedLoggingPermission()) {
                    mPreferencesStorage.setAskedLoggingPermission(true);
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Intents.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }

            }else{
                deleteLogWithPermission();
            }
        }else{
            // Below Marshmallow, permissions are granted at install time, so the files are deleted
            // directly.
            deleteLogWithPermission();
        }

    }
    private void deleteLogWithPermission(){
        LogFileManager logFileManager = new LogFileManager();
        logFileManager.deleteOldLogFiles(getContext(), mPreferencesStorage);
    }
    private Order createOrder(Autobus bus) {
        Order order = null;
        // Returns null when either stop is missing; submitOrder and the task then receive that
        // null.
        if (selectedPickup != null && selectedDestination != null) {
            order = new Order();
            order.setCabTripId(bus.getId());
            order.setPickupStop(selectedPickup);
            order.setDestinationStop(selectedDestination);
            order.setPickupTimeText(bus.getDepartureTimeText());
            order.setActBaseFare(bus.getPrice());
            order.setImageId(bus.getImageId());
            order.setWillWaitTime(bus.calculateRacConfirmTime(mPreferencesStorage, tomorrow, false));
            // This second call replaces the value set by the first, so the order carries the
            // stored wait date-time chosen through the pickers.
            order.setWillWaitTime(mPreferencesStorage.getRacWaitDateTime());
        }
        return order;
    }

    /**
     * Hides the button while the panel shows a spinner and the processing message; hideProcessing
     * reverses this with retry text.
     */
    public void showProcessing() {
        ((ProgressBar) processingPanel.findViewById(R.id.processing_progress)).setVisibility(View.VISIBLE);
        ((TextView) processingPanel.findViewById(R.id.processing_message)).setText(R.string.request_submited_processing);
        submitButton.setVisibility(View.GONE);
        processingPanel.setVisibility(View.VISIBLE);
    }

    public void hideProcessing() {
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setText(R.string.retry);
        processingPanel.setVisibility(View.GONE);
    }

    private void onCheckBoxClickListener() {
        if (!terms.isSelected()) {
            terms.setSelected(true);
        } else {
            terms.setSelected(false);
        }
    }

    /**
     * Created once and then reused, so the same listener object is returned on every call.
     */
    public SlidingUpPanelLayout.PanelSlideListener getPanelSlideListener() {
        if (panelSlideListener == null) {
            panelSlideListener = new PanelSlideListenerAdapter() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    collapsedContainer.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The collapsed height is the container's current pixel height plus 10, and it
                    // is shared with the activity.
                    collapsedViewHeight = collapsedContainer.getHeight() + 10;
                    currentActivity.collapsedViewHeight = collapsedViewHeight;
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    // The map is expanded only on the first collapse after an expand, and
                    // collapsed only on the first expand after a collapse.
                    if (!isClosed)
                        currentActivity.expandMapView();
                    isClosed = true;
                }

                @Override
                public void onPanelExpanded(View panel) {
                    if (isClosed)
                        currentActivity.collapseMapView();
                    isClosed = false;
                }
            };
        }
        return panelSlideListener;
    }

    private void startAnimateCollapsedContainer(boolean expand, boolean fromPanel) {
        // Expanding animates the height from 0 to collapsedViewHeight, and collapsing does the
        // reverse. Each frame writes the height into the layout params and requests a layout.
        animator = ValueAnimator.ofInt((expand ? 0 : collapsedViewHeight), (expand ? collapsedViewHeight : 0));
        animator.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            collapsedContainer.getLayoutParams().height = val;
            collapsedContainer.requestLayout();
        });
        // A panel-driven change animates over 300 ms; any other change uses 0 ms and jumps to the
        // end value.
        animator.setDuration(fromPanel ? 300 : 0);
        animator.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Cleanup runs only for the write-storage request code, and only when the first result is
        // a grant.
        if(requestCode == Intents.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            deleteLogWithPermission();
        }
    }

    private void setLastPendingOrder(Order order){
        long lastPendingOrderid = mPreferencesStorage.getLastPendingOrderId();
        // A stored id of -1 means there is no pending order, so the new order is stored at once.
        if (lastPendingOrderid != -1) {
            mApi.getOrdersApi().getOrder(lastPendingOrderid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeSubscriber<Order>(new NetworkSubscriber<Order>(getContext()) {
                        @Override
                        public void onNext(Order orderResponse) {
                            if (orderResponse != null) {
                                Log.d(TAG, " old RequestedPickupTime " + orderResponse.getRequestedPickupTime());
                                Log.d(TAG, " new RequestedPickupTime " + order.getRequestedPickupTime());
                            }
                            // The new order becomes the last pending one unless an earlier upcoming order exists
                            if ((orderResponse == null || !orderResponse.isUpcoming() ||
                                    (order.getRequestedPickupTime() <= orderResponse.getRequestedPickupTime()))) {
                                mPreferencesStorage.setLastPendingOrder(order.getOrderId());
                                mPreferencesStorage.setHasOrders(true);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    }));
        } else {
            mPreferencesStorage.setLastPendingOrder(order.getOrderId());
            mPreferencesStorage.setHasOrders(true);
        }
    }
    private void openDatePicker(final Calendar calendarArg) {
        final Calendar minimum = DateUtils.getCalender();
        int year = calendarArg.get(Calendar.YEAR);
        int month = calendarArg.get(Calendar.MONTH);
        int day = calendarArg.get(Calendar.DAY_OF_MONTH);
        // For a bus leaving today, the date step is skipped and only the time picker opens, on the
        // same calendar.
        if (!tomorrow){
            openTimePicker(calendarArg);
            return;
        }
        // The chosen date keeps the current time of day until the time picker sets hour and
        // minute.
        DatePickerDialog datePickerDialog = new DatePickerDialog(currentActivity, (view, year1, month1, dayOfMonth) -> {
            Calendar chosen = DateUtils.getCalender();
            chosen.set(Calendar.YEAR, year1);
            chosen.set(Calendar.MONTH, month1);
            chosen.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            openTimePicker(chosen);
        }, year, month, day);
        // Dates are limited to today and the next day: the minimum is now and the maximum is now
        // plus one day.
        datePickerDialog.getDatePicker().setMinDate(minimum.getTimeInMillis());
        minimum.add(Calendar.DATE, 1);
        datePickerDialog.getDatePicker().setMaxDate(minimum.getTimeInMillis());
        datePickerDialog.show();
        datePickerDialog.getDatePicker().bringToFront();
        datePickerDialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        datePickerDialog.setOnCancelListener(dialog -> {

        });
    }
    private void openTimePicker(final Calendar calendarArg) {
        Calendar today = DateUtils.getCalender();
        Calendar orderTime = DateUtils.getCalender();
        if (tomorrow)
            orderTime.add(Calendar.DATE, 1);

        // days is the gap from today to the chosen date; for a bus leaving tomorrow, 0 means today
        // was picked.
        int days = (int) DateUtils.daysBetween(today, calendarArg);
        TimePickerDialog.OnTimeSetListener timeSetListener = (view, hourOfDay, minute) -> {
            calendarArg.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendarArg.set(Calendar.MINUTE, minute);
            // The chosen time is saved to preferences before the text is redrawn, because
            // setTextRac and createOrder both read it from there.
            mPreferencesStorage.setRacWaitDateTime(calendarArg.getTimeInMillis());
            setTextRac(calendarArg.getTimeInMillis());
        };
        Calendar maxTime = DateUtils.getCalender();
        // For a bus leaving tomorrow with today picked, the latest time is 23:59. Otherwise it is
        // 15 minutes before departure, so a departure at 18:10 gives 17:55. The dialog opens at
        // that latest time.
        if(tomorrow && days == 0) {
            maxTime.set(Calendar.HOUR_OF_DAY, 23);
            maxTime.set(Calendar.MINUTE, 59);
        }
        else {
            Calendar depTime = DateUtils.getCalender();
            depTime.setTimeInMillis(autobus.getDepartureTimeInMillis(tomorrow));
            depTime.add(Calendar.MINUTE, -15);
            maxTime.set(Calendar.HOUR_OF_DAY, depTime.get(Calendar.HOUR_OF_DAY));
            maxTime.set(Calendar.MINUTE, depTime.get(Calendar.MINUTE));
        }
        RangeTimePickerDialog timePickerDialog = new RangeTimePickerDialog(currentActivity, timeSetListener, maxTime.get(Calendar.HOUR_OF_DAY), maxTime.get(Calendar.MINUTE), false, 2);
        // The earliest time is midnight only when tomorrow's date was picked for tomorrow's bus.
        // In all other cases it is the current time.
        if(tomorrow && days > 0){
            timePickerDialog.setMin(0, 0);
        } else {
            Calendar calendar = DateUtils.getCalender();
            timePickerDialog.setMin(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }
        if (tomorrow && days == 0) {
            timePickerDialog.setMax(23, 59);
        } else {
            Calendar calendar = DateUtils.getCalender();
            calendar.setTimeInMillis(autobus.getDepartureTimeInMillis(tomorrow));
            calendar.add(Calendar.MINUTE, -15);
            timePickerDialog.setMax(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }
        timePickerDialog.show();

    }




    @Override
    public void onStop() {
        // The tooltip is dismissed when the screen stops so it does not outlive the visible
        // fragment.
        if(popupWindow!=null){
            popupWindow.dismiss();
        }
        super.onStop();
    }
}
