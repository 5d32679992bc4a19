/*
 * Fragment screen where a rider picks a pass type (offering), optional value packs, and a pickup
 * and return pickup time for a route, reporting each choice to the host PassFlowActivity through
 * callback interfaces. setRoute must be called first, then onActivityCreated wires the host as
 * every callback and the time rows' click handlers, and findRouteDetails loads offerings, value
 * packs and fixed time lists from the corporate API. Times come back through onActivityResult,
 * either from a fixed list screen or from a free time picker; the shared fromSelect flag records
 * which leg the free picker is for. Earlier choices from the host's passInfoPrev are restored once
 * data arrives, and checkIfAllFilled validates before moving on.
 */
package com.calnovo.customer.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.ActiveSubscriptionActivity;
import com.calnovo.customer.activities.CorporateTimeRequestActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.PassFlowActivity;
import com.calnovo.customer.activities.TimeRequestActivity;
import com.calnovo.customer.adapters.OfferingAdapter;
import com.calnovo.customer.adapters.ValuePackAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.interfaces.ProcessingCallback;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.corporate_pass.CorporatePassTime;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;
import com.calnovo.customer.models.wallet.WalletSubscription;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.entity.Profile;
import com.calnovo.utils.DateUtils;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SelectOfferingsTimeFragment extends BaseFragment implements OfferingAdapter.OfferingSelectCallback, ValuePackAdapter.ValuePackSelectCallback {
    public static int TIME_PICKER_INTERVAL = 10;
    /**
     * Filled from the API response in findRouteDetails; null until then.
     */
    public List<OfferingDetail.Offering> offerings;
    public List<OfferingDetail.ValuePack> valuePacks;
    SelectStopsContent.Route route;
    OfferingAdapter.OfferingSelectCallback offeringSelectCallback;
    ValuePackAdapter.ValuePackSelectCallback valuePackSelectCallback;
    @Inject
    private LoginPreferences mLoginPreferences = null;
    @Inject
    private PreferencesStorage mPreferencesStorage;
    @Inject
    private AnalyticsProvider mAnalyticsProvider;
    @Inject
    Api mApi;
    @Inject
    private WalletProvider mWalletProvider;
    private CalnovoApp mApp = CalnovoApp.getInstance();
    private ArrayList<WalletSubscription> walletSubscriptionList;
    private SelectHomeOfficeFragment.DisplayNextCallback displayNextCallback;
    private ProcessingCallback processingCallback;
    private TimeSelectCallback timeSelectCallBack;
    private PassFlowActivity passFlowActivity;
    private ArrayList<CorporatePassTime> pickupTimeList;
    private ArrayList<CorporatePassTime> returnPickupTimeList;
    /**
     * Index of the chosen offering, or -1 when none has been chosen in this fragment.
     */
    int selectedPosition = -1;
    private int hour, minutes;
    private boolean displayedNext = false;
    /**
     * Positions of toggled-on value packs; restored from the previous pass and toggled by
     * valuePackSelected.
     */
    private ArrayList<Integer> selectedValuePackPositions = new ArrayList<>();
    ArrayList<Integer> selectedValuePackPositionList;
    private String homeLocation, workLocation;
    private LatLng homeLatLng, workLatLng;
    private OfferingAdapter offeringAdapter;
    @InjectView(R.id.list_offerrings)
    private ExpandableHeightListView listOfferings;
    @InjectView(R.id.list_value_packs)
    private ExpandableHeightListView listValuePacks;
    private ValuePackAdapter valuePackAdapter;

    @InjectView(R.id.pass_type_ll)
    private LinearLayout passTypeLL;
    /**
     * Reference to this fragment for code inside the anonymous NetworkSubscriber, where this would
     * be the subscriber and not the fragment the adapters need as their callback.
     */
    private SelectOfferingsTimeFragment selectOfferingsTimeFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_select_offering_time, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This handler replaces the default for every thread in the process, not just this screen.
        // Exceptions reaching it are logged and then passed to the handler it replaced.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Log.d("error", String.valueOf(e.getMessage()));
            e.printStackTrace();
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }
        });
        // The cast throws ClassCastException if the fragment is hosted by any other activity; the
        // host must implement all the callback interfaces assigned below.
        passFlowActivity = (PassFlowActivity) getActivity();
        processingCallback = passFlowActivity;
        displayNextCallback = passFlowActivity;
        timeSelectCallBack = passFlowActivity;
        offeringSelectCallback = passFlowActivity;
        // These assignments overwrite anything passed earlier to setOfferingSelectCallback or
        // setValuePackSelectCallback, so those setters only have a lasting effect when called
        // after this method.
        valuePackSelectCallback = passFlowActivity;
        selectOfferingsTimeFragment = this;
        mCustomCalendar = DateUtils.getCalender();
        // fromSelect is set before opening a picker because the free picker result does not say
        // which leg it belongs to.
        startingFromLV.setOnClickListener(v -> {
            fromSelect = true;
            // pickupTimeList stays null until the offerings response arrives, so before that, or
            // when the route has no fixed pickup times, the free time picker opens instead.
            if (pickupTimeList != null && pickupTimeList.size() > 0) {
                Intent timeIntent = new Intent(getContext(), CorporateTimeRequestActivity.class);
                timeIntent.putExtra("corporate_time", corporatePassTimePickup);
                timeIntent.putParcelableArrayListExtra("corporate_time_list", pickupTimeList);
                startActivityForResult(timeIntent, Intents.GET_PICKUP_CORPORATE_TIME);
            } else {
                showTimePickerDialog();
            }
        });
        startingToLV.setOnClickListener(v -> {
            fromSelect = false;
            if (returnPickupTimeList != null && returnPickupTimeList.size() > 0) {
                Intent timeIntent = new Intent(getContext(), CorporateTimeRequestActivity.class);
                timeIntent.putExtra("corporate_time", corporatePassTimeReturnPickup);
                timeIntent.putExtra("corporate_time_list", returnPickupTimeList);
                startActivityForResult(timeIntent, Intents.GET_RETURN_PICKUP_CORPORATE_TIME);
            } else {
                showTimePickerDialog();
            }
        });

    }

    /**
     * The result returns with Intents.GET_TIME and is handled by the final else branch of
     * onActivityResult.
     */
    private void showTimePickerDialog() {
        startActivityForResult(new Intent(getContext(), TimeRequestActivity.class), Intents.GET_TIME);
    }

    /**
     * Current choice for each leg; set from a list result, a free picker result or
     * configurePrevTime, and passed back into the list screen as its preselected entry.
     */
    private CorporatePassTime corporatePassTimePickup, corporatePassTimeReturnPickup;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results change nothing, so the previous choice stays.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Intents.GET_PICKUP_CORPORATE_TIME) {
                // A fixed list entry is shown as a single pickup time, so the ending row is
                // hidden, while the host receives the entry's arrival/departure range as text.
                corporatePassTimePickup = data.getParcelableExtra("corporate_time");
                fromSelected = true;
                pickupHeader.setTextColor(getResources().getColor(R.color.gray_55));
                startingFromTV.setText(ActiveSubscriptionActivity.displayTime(corporatePassTimePickup.getPickupTime()));
                startingFromTV.setTextColor(getResources().getColor(R.color.black));
                endingFromLV.setVisibility(View.GONE);
                timeSelectCallBack.startingTimeSelected(corporatePassTimePickup.getArrivalDepartureTimeRange());
                timeSelectCallBack.startingCorporatePassTimeSelected(corporatePassTimePickup);
            } else if (requestCode == Intents.GET_RETURN_PICKUP_CORPORATE_TIME) {
                corporatePassTimeReturnPickup = data.getParcelableExtra("corporate_time");
                toSelected = true;
                returnPickupHeader.setTextColor(getResources().getColor(R.color.gray_55));
                startingToTV.setText(ActiveSubscriptionActivity.displayTime(corporatePassTimeReturnPickup.getPickupTime()));
                startingToTV.setTextColor(getResources().getColor(R.color.black));
                endingToLV.setVisibility(View.GONE);
                timeSelectCallBack.returningTimeSelected(corporatePassTimeReturnPickup.getArrivalDepartureTimeRange());
                timeSelectCallBack.returningCorporatePassTimeSelected(corporatePassTimeReturnPickup);
            } else {
                // Free time chosen in TimeRequestActivity; shown as a 30 minute window
                Calendar c = DateUtils.getCalender();
                c.set(Calendar.HOUR_OF_DAY, data.getIntExtra("hour_of_day", 0));
                c.set(Calendar.MINUTE, data.getIntExtra("minute", 0));
                // For the outbound leg the window start is moved by the route's travel time, taken
                // as seconds. Example: pick 8:00 with travel time 1800 gives 8:30, so the host
                // gets the window 8:30 to 9:00.
                if (fromSelect)
                    mCustomCalendar.setTime(new Date(c.getTime().getTime() + ((long) route.getTravelTime() * 1000)));
                else
                    mCustomCalendar.setTime(new Date(c.getTime().getTime()));
                Date calDate = mCustomCalendar.getTime();
                // 1000 * 60 * 30 is 1,800,000 ms, thirty minutes, which fits in an int.
                Date firstDate = calDate, secondDate = new Date(calDate.getTime() + (1000 * 60 * 30));
                String firstTime = DateUtils.timeToString12Hour(firstDate), secondTime = DateUtils.timeToString12Hour(secondDate);
                String text = firstTime + " - " + secondTime;
                if (fromSelect) {
                    // The pickup row shows the unshifted picked time and its 30 minute end, while
                    // the callback text and the object's fourth argument carry the travel-shifted
                    // window. Example: pick 8:00, travel 1800 s, so the row shows 8:00 to 8:30 and
                    // the text is 8:30 to 9:00.
                    Date firstTimePickup = c.getTime();
                    Date secondTimePickup = new Date(firstTimePickup.getTime() + (1000 * 60 * 30));
                    String firstTimeDisplay = DateUtils.timeToString12Hour(firstTimePickup), secondTimeDisplay = DateUtils.timeToString12Hour(secondTimePickup);
                    String textPickup = firstTimeDisplay + " - " + secondTimeDisplay;
                    fromSelected = true;
                    pickupHeader.setTextColor(getResources().getColor(R.color.gray_55));
                    startingFromTV.setText(firstTimeDisplay);
                    startingFromTV.setTextColor(getResources().getColor(R.color.black));
                    endingFromLV.setVisibility(View.VISIBLE);
                    endingFromTV.setText(secondTimeDisplay);
                    endingFromTV.setTextColor(getResources().getColor(R.color.black));
                    timeSelectCallBack.startingTimeSelected(text);
                    corporatePassTimePickup = new CorporatePassTime(textPickup, route.getTravelTime(), route.getRouteId(), text);
                    timeSelectCallBack.startingCorporatePassTimeSelected(corporatePassTimePickup);
                } else {
                    toSelected = true;
                    returnPickupHeader.setTextColor(getResources().getColor(R.color.gray_55));
                    startingToTV.setText(firstTime);
                    startingToTV.setTextColor(getResources().getColor(R.color.black));
                    endingToLV.setVisibility(View.VISIBLE);
                    endingToTV.setText(secondTime);
                    endingToTV.setTextColor(getResources().getColor(R.color.black));
                    timeSelectCallBack.returningTimeSelected(text);
                    // The return leg has no travel shift, so the same window string is used for
                    // both text arguments, with the return route group id instead of the route id.
                    corporatePassTimeReturnPickup = new CorporatePassTime(text, route.getTravelTime(), route.getReturnRouteGroupId(), text);
                    timeSelectCallBack.returningCorporatePassTimeSelected(corporatePassTimeReturnPickup);
                }
            }
        }
    }

    public void setOfferingSelectCallback(OfferingAdapter.OfferingSelectCallback callback) {
        this.offeringSelectCallback = callback;
    }

    public void setValuePackSelectCallback(ValuePackAdapter.ValuePackSelectCallback callback) {
        this.valuePackSelectCallback = callback;
    }

    /**
     * Requires setRoute and onActivityCreated to have run, since it reads route and uses the host
     * callbacks. The request runs on the computation scheduler and results are delivered on the
     * main thread so the views can be updated.
     */
    public void findRouteDetails() {
        subscribe(mApi.getCorporateApi().getOfferings(route.getRouteId(), route.getPickup().getId(), route.getDestination().getId(), true).
                subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> processingCallback.showLoading(0))
                .subscribe(new NetworkSubscriber<OfferingDetail>(getContext(), true) {
                    // Loading is hidden on both completion and error, matching the showLoading
                    // issued when the subscription starts.
                    @Override
                    public void onCompleted() {
                        processingCallback.hideLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        processingCallback.hideLoading();
                    }

                    @Override
                    public void onNext(OfferingDetail offeringDetail) {
                        offerings = offeringDetail.getOfferings();
                        if (offerings.size() > 0) {
                            // The fragment, not the host, is the adapter callback, so taps pass
                            // through offeringSelected and valuePackSelected before reaching the
                            // host.
                            offeringAdapter = new OfferingAdapter(getContext(), offerings, selectOfferingsTimeFragment);
                            listOfferings.setAdapter(offeringAdapter);
                            listOfferings.setExpanded(true);
                            passTypeLL.setVisibility(View.VISIBLE);
                            // Selection is restored in priority order: the previous pass's
                            // offering price rule id, then a position chosen earlier in this
                            // fragment, then the only offering when there is exactly one.
                            boolean prevMatched = false;
                            if (passFlowActivity.passInfoPrev != null) {
                                for (int i = 0; i < offerings.size(); i++) {
                                    OfferingDetail.Offering offering = offerings.get(i);
                                    // Offerings without a price rule id are skipped; the first
                                    // match wins because of the break.
                                    if (offering.getOfferingPriceRuleId() != null && offering.getOfferingPriceRuleId().equals(passFlowActivity.passInfoPrev.getOfferingPriceRuleId())) {
                                        offeringAdapter.setPrevSelected(i);
                                        prevMatched = true;
                                        break;
                                    }
                                }
                            }
                            if (prevMatched) {
                                // Already restored from the previous pass.
                            } else if (selectedPosition != -1) {
                                offeringAdapter.setPrevSelected(selectedPosition);
                            } else if (offerings.size() == 1) {
                                offeringAdapter.setPrevSelected(0);
                            }
                        } else {
                            passTypeLL.setVisibility(View.GONE);
                        }
                        valuePacks = offeringDetail.getValuePacks();
                        valuePackAdapter = new ValuePackAdapter(getContext(), valuePacks, selectOfferingsTimeFragment);
                        listValuePacks.setAdapter(valuePackAdapter);
                        listValuePacks.setExpanded(true);
                        // Each value pack whose id is among the previous pass's selected ids has
                        // its position added.
                        if (passFlowActivity.passInfoPrev != null) {
                            for (int i = 0; i < valuePacks.size(); i++) {
                                OfferingDetail.ValuePack valuePack = valuePacks.get(i);
                                if (passFlowActivity.passInfoPrev.getSelectedValuePackIds().contains(valuePack.getValuePackId())) {
                                    selectedValuePackPositions.add(i);
                                }
                            }
                        }
                        // The adapter is handed a copy, because its callback toggles this same list.
                        if (selectedValuePackPositions.size() > 0) {
                            valuePackAdapter.setPrevSelected(new ArrayList<>(selectedValuePackPositions));
                        } else if (valuePacks.size() == 1) {
                            selectedValuePackPositions.add(0);
                            valuePackAdapter.setPrevSelected(new ArrayList<>(selectedValuePackPositions));
                        }

                        // Fresh lists replace any earlier ones; the click handlers read them to
                        // choose between the list screen and the free picker.
                        pickupTimeList = new ArrayList<>();
                        pickupTimeList.addAll(offeringDetail.getPickupTimings());
                        returnPickupTimeList = new ArrayList<>();
                        returnPickupTimeList.addAll(offeringDetail.getReturnPickupTimings());

                        // Runs after the time lists are filled because it searches them for the
                        // saved times.
                        configurePrevTime();
                    }
                }));
        // Runs right after subscribing, before the response arrives, so the next action is offered
        // while loading is still shown.
        displayNextCallback.displayNext(true);
    }

    /**
     * Saved times are strings of the form first - second; indexOf returns -1 without the " - "
     * separator, and substring then throws. Example: "07:00 - 07:30" splits into "07:00" and
     * "07:30", the +3 skipping the three-character separator.
     */
    private void configurePrevTime() {
        if (passFlowActivity.passInfoPrev != null) {
            String pickupTime = passFlowActivity.passInfoPrev.getPickupTime();
            String checkInTime = passFlowActivity.passInfoPrev.getCheckInTime();
            if (pickupTime != null) {
                corporatePassTimePickup = new CorporatePassTime(pickupTime, route.getTravelTime(), route.getRouteId(), checkInTime);
                String firstTime = pickupTime.substring(0, pickupTime.indexOf(" - ")),
                        secondTime = pickupTime.substring(pickupTime.indexOf(" - ") + 3);
                // Differing halves mean a free picked window, so the ending row shows the second
                // half even when the selection itself is not restored below.
                if (!firstTime.equals(secondTime)) {
                    endingFromLV.setVisibility(View.VISIBLE);
                    endingFromTV.setText(secondTime);
                }
                // Equal halves mean a single fixed time, restored only when a list entry has
                // exactly the same pickup string; the loop does not break, so each matching entry
                // repeats the callbacks.
                if (firstTime.equals(secondTime)) {
                    for (CorporatePassTime time : pickupTimeList) {
                        if (time.getPickupTime().equals(pickupTime)) {
                            fromSelected = true;
                            pickupHeader.setTextColor(getResources().getColor(R.color.gray_55));
                            startingFromTV.setText(firstTime);
                            startingFromTV.setTextColor(getResources().getColor(R.color.black));
                            timeSelectCallBack.startingCorporatePassTimeSelected(corporatePassTimePickup);
                            timeSelectCallBack.startingTimeSelected(checkInTime);
                        }
                    }
                } else if (pickupTimeList.size() == 0) {
                    fromSelected = true;
                    pickupHeader.setTextColor(getResources().getColor(R.color.gray_55));
                    startingFromTV.setText(firstTime);
                    startingFromTV.setTextColor(getResources().getColor(R.color.black));
                    timeSelectCallBack.startingCorporatePassTimeSelected(corporatePassTimePickup);
                    timeSelectCallBack.startingTimeSelected(checkInTime);
                }
            }

            String returnPickupTime = passFlowActivity.passInfoPrev.getReturnPickupTime();
            String checkOutTime = passFlowActivity.passInfoPrev.getCheckOutTime();
            // Same restore rules as the pickup leg, applied to the return leg with its own list,
            // rows and check-out time.
            if (returnPickupTime != null) {
                corporatePassTimeReturnPickup = new CorporatePassTime(returnPickupTime, route.getTravelTime(), route.getReturnRouteGroupId(), checkOutTime);
                String firstTime = returnPickupTime.substring(0, returnPickupTime.indexOf(" - ")),
                        secondTime = returnPickupTime.substring(returnPickupTime.indexOf(" - ") + 3);
                if (!firstTime.equals(secondTime)) {
                    endingToLV.setVisibility(View.VISIBLE);
                    endingToTV.setText(secondTime);
                }
                if (firstTime.equals(secondTime)) {
                    for (CorporatePassTime time : returnPickupTimeList) {
                        if (time.getPickupTime().equals(returnPickupTime)) {
                            toSelected = true;
                            returnPickupHeader.setTextColor(getResources().getColor(R.color.gray_55));
                            startingToTV.setText(firstTime);
                            startingToTV.setTextColor(getResources().getColor(R.color.black));
                            timeSelectCallBack.returningCorporatePassTimeSelected(corporatePassTimeReturnPickup);
                            timeSelectCallBack.returningTimeSelected(checkOutTime);
                        }
                    }
                } else if (returnPickupTimeList.size() == 0) {
                    toSelected = true;
                    returnPickupHeader.setTextColor(getResources().getColor(R.color.gray_55));
                    startingToTV.setText(firstTime);
                    startingToTV.setTextColor(getResources().getColor(R.color.black));
                    timeSelectCallBack.returningCorporatePassTimeSelected(corporatePassTimeReturnPickup);
                    timeSelectCallBack.returningTimeSelected(checkOutTime);
                }
            }
        }
    }

    /**
     * Taps on the already chosen offering are ignored; otherwise the adapter is redrawn and the
     * host is told.
     */
    @Override
    public void offeringSelected(int position) {
        if (position != selectedPosition) {
            selectedPosition = position;
            offeringAdapter.notifyDataSetChanged();
            offeringSelectCallback.offeringSelected(position);
        }
    }

    public void setRoute(SelectStopsContent.Route r) {
        route = r;
    }

    @Override
    public void valuePackSelected(int position) {
        if (selectedValuePackPositions.contains(position)) {
            // The Integer cast selects List.remove(Object) rather than remove(int index). Example:
            // with [2, 5] and a tap on 2, remove(2) by index would go past the end, while removing
            // the value leaves [5].
            selectedValuePackPositions.remove((Integer) position);
        } else {
            selectedValuePackPositions.add(position);
        }
        valuePackAdapter.notifyDataSetChanged();
        // The host is told about every tap, toggle on or off alike, with only the position.
        valuePackSelectCallback.valuePackSelected(position);
    }

    @InjectView(R.id.sub_starting_from_tv)
    TextView startingFromTV;
    @InjectView(R.id.sub_starting_to_tv)
    TextView startingToTV;
    @InjectView(R.id.sub_ending_from_tv)
    TextView endingFromTV;
    @InjectView(R.id.sub_ending_to_tv)
    TextView endingToTV;

    @InjectView(R.id.sub_starting_from_lv)
    View startingFromLV;
    @InjectView(R.id.sub_starting_to_lv)
    View startingToLV;
    @InjectView(R.id.sub_ending_from_lv)
    View endingFromLV;
    @InjectView(R.id.sub_ending_to_lv)
    View endingToLV;

    @InjectView(R.id.pickup_header)
    TextView pickupHeader;
    @InjectView(R.id.return_pickup_header)
    TextView returnPickupHeader;

    /**
     * fromSelect marks which leg the free picker is for; fromSelected and toSelected record
     * whether the pickup or return time has been chosen, and checkIfAllFilled reads them.
     */
    boolean fromSelect, fromSelected, toSelected;

    /**
     * Holds the start of the window sent to the host for the most recent free picker result.
     */
    private Calendar mCustomCalendar;
    private long mCustomTimeValue;
    private Profile customerProfile;

    /**
     * Implemented by the host activity; the text methods receive the window or check-in string and
     * the object methods the full CorporatePassTime for each leg.
     */
    public interface TimeSelectCallback {
        void startingTimeSelected(String text);

        void returningTimeSelected(String text);

        void startingCorporatePassTimeSelected(CorporatePassTime corporatePassTime);

        void returningCorporatePassTimeSelected(CorporatePassTime corporatePassTime);
    }

    /**
     * A pass type is required only when offerings exist, and one of the two legs is enough; each
     * failure shows a warning toast and returns false. Needs offerings to have been loaded.
     */
    public boolean checkIfAllFilled() {
        if (selectedPosition == -1 && offerings.size() > 0) {
            ToastFactory.showWarningToast(getContext(), "Please select a pass type");
            return false;
        }
        if (fromSelected || toSelected) {
            return true;
        } else {
            ToastFactory.showWarningToast(getContext(), "Please specify a starting or returning time");
            return false;
        }
    }
}
