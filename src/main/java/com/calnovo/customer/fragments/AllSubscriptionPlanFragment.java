/*
 * Shows the subscription plans fetched from the server side by side, lets the user open one plan
 * in a detail view, pick a start date and buy it. onActivityCreated wires the listeners and calls
 * loadSubscriptionPlan, whose result goes to configureSubscriptionUi. That method sorts the plans
 * by price, fills the gold, silver and bronze columns from the first three plans, and builds the
 * comparison rows with one of two adapters. A footer tap stores the chosen plan in
 * currentDetailSubscriptionPlan and fills the detail view, and the date picker and confirm button
 * then read that field and currentDatePickerSelectedDate. A purchase ends in a success dialog that
 * asks the host to swap fragments, or in an error popup that may lead on to a wallet recharge.
 */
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
import com.calnovo.customer.models.ValuePack;
import com.calnovo.customer.models.wallet.WalletSubscription;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.widget.ToastFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import retrofit2.HttpException;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * One instance serves as the click listener for every tappable view, and onClick tells the views
 * apart by reference.
 */
public class AllSubscriptionPlanFragment extends RoboFragment implements View.OnClickListener {


	/**
	 * Synced after every purchase response that reaches onNext, so balances reflect the new plan.
	 */
	@Inject
	private WalletProvider mWalletProvider;
	@InjectView(R.id.drop_down_img)
	ImageView dropDownIv;
	@InjectView(R.id.subscription_list)
	ListView subscriptionPlanListView;

	//footer Linear layout
	@InjectView(R.id.gold_footer_ll)
	LinearLayout listViewFooterGoldLl;
	@InjectView(R.id.silver_footer_ll)
	LinearLayout listViewFooterSilverLl;
	@InjectView(R.id.bronze_footer_ll)
	LinearLayout listViewFooterBronzeLl;


	//header linear layout
	@InjectView(R.id.gold_header_ll)
	LinearLayout listViewHeaderGoldLl;
	@InjectView(R.id.silver_header_ll)
	LinearLayout listViewSilverHeaderLl;
	@InjectView(R.id.bronze_header_ll)
	LinearLayout listViewBronzeHeaderLl;


	//footer textview

	@InjectView(R.id.textview_gold_select)
	TextView listViewFooterGoldSelectTv;

	@InjectView(R.id.textview_silver_select)
	TextView listViewFooterSilverTv;

	@InjectView(R.id.textview_bronze_select)
	TextView listViewFooterBronzeTv;

	//header textview
	@InjectView(R.id.textview_bronze)
	TextView listViewBronzeHeaderTv;
	@InjectView(R.id.textview_gold)
	TextView listViewGoldHeaderTv;
	@InjectView(R.id.textview_silver)
	TextView listViewSilverHeaderTv;
	//cancel and discount common layout
	@InjectView(R.id.linear_layout4)
	LinearLayout cancelAndDiscountCommonLl;
	@InjectView(R.id.linear_layout2)
	LinearLayout planDiscountLl;
	@InjectView(R.id.sub_discount_text)
	TextView planDiscountTextTv;

	//plan field layout
	@InjectView(R.id.plan_container)
	LinearLayout allSubscriptionPlanLl;
	@InjectView(R.id.subscriprion_container)
	LinearLayout deatilSubscriptionLl;
	@InjectView(R.id.sub_starting_from_tv)
	TextView planStartDateTv;
	@InjectView(R.id.sub_end_at_tv)
	TextView planEndDateTv;
	@InjectView(R.id.sub_type_tv)
	TextView planNameTv;
	@InjectView(R.id.sub_plan_price)
	TextView planPriceTv;
	@InjectView(R.id.sub_type_img)
	ImageView planBadgeIv;
	@InjectView(R.id.view_multiple_booking)
	View multipleBookingSeperatorView;
	@InjectView(R.id.sub_plan_multiple_booking_allow)
	TextView multipleBookingTv;
	@InjectView(R.id.sub_plan_cancellation_charge)
	TextView cancellationChargeTv;
	@InjectView(R.id.tv_tnc)
	CheckBox checkBoxTnC;
	@InjectView(R.id.sub_plan_day_tv)
	TextView planValidityDayTv;
	@InjectView(R.id.sub_discount_tv)
	TextView planDiscountTv;
	@InjectView(R.id.sub_plan_btn)
	Button confirmButton;
	@InjectView(R.id.total_plan_rides_tv)
	TextView totalRidesTv;
	@InjectView(R.id.progress_bar)
	ProgressBar progressBar;
	@InjectView(R.id.retry)
	Button retryButton;

	@InjectView(R.id.rides_seperator_view)
	View ridesSeperatorView;

	@InjectView(R.id.no_subscription_plan)
	LinearLayout noSubscriptionFromServerLl;
	@InjectView(R.id.linear_loading)
	LinearLayout loadingLayoutLl;

	/**
	 * Set by casting the host activity in onActivityCreated, and used only by the success dialog's
	 * OK button.
	 */
	FragmnetSwapListner mFragmnetSwapListner;
	/**
	 * First built in onActivityCreated, then replaced each time a plan's detail view is filled, so
	 * the date limits apply to the newer dialog.
	 */
	private DatePickerDialog datePickerDialog;
	private CalnovoApp mApp = CalnovoApp.getInstance();
	/**
	 * Supplies the picker's first date and is reassigned by setDateLimitInDatePickerDialog, so it
	 * does not keep its first value.
	 */
	Calendar calendar = DateUtils.getCalender();

	/**
	 * Start date sent with the purchase. Opening a detail view sets it to today in zero-padded
	 * yyyy-MM-dd, and onDateSet overwrites it with an unpadded month and day.
	 */
	private String currentDatePickerSelectedDate = null;

	/**
	 * Filled by setHeaderAndFooterVisibilty from sorted positions 0, 1 and 2. A plan stays null
	 * when the server returns fewer plans than its position needs.
	 */
	private WalletSubscription goldPlan = null;
	private WalletSubscription silverPLan = null;
	private WalletSubscription bronzePlan = null;
	/**
	 * Plan shown in the detail view; the confirm button and the date listener both read it, so it
	 * must be set by a footer tap before either is used.
	 */
	private WalletSubscription currentDetailSubscriptionPlan = null;
	@Inject
	Api mApi;
	@Inject
	private AnalyticsProvider mAnalyticsProvider;
	@Inject
	private PreferencesStorage mPreferencesStorage;


	/**
	 * The host activity must implement this interface; the success dialog passes 0 to it.
	 */
	public interface FragmnetSwapListner {
		void swipeFragment(int fragmentFrom);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_all_subscription_plan, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Throws ClassCastException if the host activity does not implement FragmnetSwapListner.
		mFragmnetSwapListner = (FragmnetSwapListner) getActivity();
		listViewFooterGoldSelectTv.setOnClickListener(this);
		listViewFooterSilverTv.setOnClickListener(this);
		listViewFooterBronzeTv.setOnClickListener(this);
		planStartDateTv.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);
		dropDownIv.setOnClickListener(this);
		checkBoxTnC.setOnClickListener(this);
		// Opens on the date held in the calendar field and reports picks to
		// datePickerClickListner.
		datePickerDialog = new DatePickerDialog(getActivity(), R.style.CalnoVoDatePickerDialogTheme,
				datePickerClickListner,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)
		);

		progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.MULTIPLY);

		// When offline, no fetch is made and the no-internet screen opens instead.
		if (NetworkUtils.isConnected(getActivity())) {
			loadSubscriptionPlan();
		} else {
			Intents.openNoInternetActivity(getActivity(), false);
		}

	}

	private void loadSubscriptionPlan() {
		// Hidden on each attempt; onError shows it again, and a tap on it calls this method again.
		retryButton.setVisibility(View.GONE);

		// Both subscribing and observing happen on the main thread, so the callbacks below may
		// touch views directly; doOnSubscribe shows the loader before the request starts.
		Subscription subscription = mApi.getSubscriptionApi().getWalletSubscriptions().doOnSubscribe(this::showProgressBar).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new NetworkSubscriber<List<WalletSubscription>>(getContext()) {
			@Override
			public void onCompleted() {
				hideProgressBar();
			}

			@Override
			public void onError(Throwable e) {
				hideProgressBar();
				// The base NetworkSubscriber handling runs after the loader is hidden; then both
				// plan containers are hidden so that only the retry button remains.
				super.onError(e);
				allSubscriptionPlanLl.setVisibility(View.GONE);
				deatilSubscriptionLl.setVisibility(View.GONE);
				retryButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNext(List<WalletSubscription> walletSubscriptionList) {
				// Each emitted list rebuilds the columns and rows.
				configureSubscriptionUi(walletSubscriptionList);
			}

		});
		// The subscription is handed to the host only when the host is a BaseCustomerActivity;
		// otherwise no code here keeps hold of it.
		BaseCustomerActivity activity = (getActivity() instanceof BaseCustomerActivity) ? (BaseCustomerActivity) getActivity() : null;

		if (activity != null) {
			activity.subscribe(subscription);

		}


	}

	private void configureSubscriptionUi(List<WalletSubscription> walletSubscriptionList) {
		// An empty list shows the no-plan layout instead of the columns.
		if (walletSubscriptionList.size() != 0) {
			noSubscriptionFromServerLl.setVisibility(View.GONE);
			allSubscriptionPlanLl.setVisibility(View.VISIBLE);
			// Sorting happens in place on the caller's list and must come before the column setup,
			// so that position 0 holds the highest price.
			sortWalletSubscription(walletSubscriptionList);
			setHeaderAndFooterVisibilty(walletSubscriptionList);
			// The adapter is chosen by the type of the first plan after sorting, the priciest one,
			// and that choice applies to the whole table.
			if (walletSubscriptionList.get(0).isMembershipType()) {
				checkValueEqualityForDiscountBasePLan(walletSubscriptionList);
			} else {

				checkEqualityForRidesBasedPlan(walletSubscriptionList);
			}


		} else {
			//no plan found show this page

			showNoSubscriptionFromServerLayout();
		}
	}

	private void showNoSubscriptionFromServerLayout() {
		allSubscriptionPlanLl.setVisibility(View.GONE);
		noSubscriptionFromServerLl.setVisibility(View.VISIBLE);
	}

	/*this method sets header and footer for gold silver bronze*/
	public void setHeaderAndFooterVisibilty(List<WalletSubscription> walletSubscriptionList) {

		// Only positions 0 to 2 get a column. A fourth plan onward still feeds the comparison rows
		// but gets no header, footer or select button.
		for (int varLoop = 0; varLoop < walletSubscriptionList.size(); varLoop++) {
			if (varLoop == 0) {
				goldPlan = walletSubscriptionList.get(0);
				setListViewHeaderFooterVisibility(listViewHeaderGoldLl, listViewFooterGoldLl);
				listViewGoldHeaderTv.setText(formateString(goldPlan.getName()));
			} else if (varLoop == 1) {
				silverPLan = walletSubscriptionList.get(1);
				setListViewHeaderFooterVisibility(listViewSilverHeaderLl, listViewFooterSilverLl);
				listViewSilverHeaderTv.setText(formateString(silverPLan.getName()));
			} else if (varLoop == 2) {
				bronzePlan = walletSubscriptionList.get(2);
				setListViewHeaderFooterVisibility(listViewBronzeHeaderLl, listViewFooterBronzeLl);
				listViewBronzeHeaderTv.setText(formateString(bronzePlan.getName()));
			}

		}
	}

	/**
	 * Toggles only when ticked, so the box always ends up unticked.
	 */
	public void unCheckCheckBox() {
		if (checkBoxTnC.isChecked()) {
			checkBoxTnC.toggle();
		}
	}

	/*this method sets header and footer layout to visible*/
	public void setListViewHeaderFooterVisibility(LinearLayout listViewHeaderGoldLl, LinearLayout listViewFooterGoldLl) {

		// Despite the parameter names, this is called for all three columns.
		listViewHeaderGoldLl.setVisibility(View.VISIBLE);
		listViewFooterGoldLl.setVisibility(View.VISIBLE);
	}


	/*this method calculates plan end date*/

	String calculatePlanEndDate(String planStartDateSelected, int numberOfDays) {
		// Parsing is lenient, so unpadded input works. For example, month 3 day 30 plus 5 days
		// rolls over to month 4 day 4, and it is returned zero-padded as -04-04.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = DateUtils.getCalender();
		try {
			// If parsing fails, the calendar keeps whatever DateUtils.getCalender returned, and
			// the days are added to that.
			c.setTime(formatter.parse(planStartDateSelected));
		} catch (ParseException e) {

			e.printStackTrace();
		}
		c.add(Calendar.DATE, numberOfDays);
		return formatter.format(c.getTime());
	}

	private String formateString(String userInput) {
		// Expects a non-empty string, because charAt(0) throws StringIndexOutOfBoundsException on
		// an empty name. Only the first character is upper-cased.
		StringBuilder str = new StringBuilder(userInput);
		str.setCharAt(0, Character.toUpperCase(str.charAt(0)));
		return str.toString();
	}

	/*this method converts a yyyy-MM-dd date to dd MMM yyyy, or null if it can't be parsed*/

	public String dateFormatter(String currentSelectedDate) {
		// Parsing is lenient, so unpadded month and day values such as -3-5 are accepted. The
		// output uses a short month name, which comes from the default locale.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String newDateString;
		try {
			Date date = df.parse(currentSelectedDate);
			newDateString = new SimpleDateFormat("dd MMM yyyy").format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			newDateString = null;
		}
		return newDateString;
	}

	/* This comparator sorts the plans by price in decreasing order*/
	public class RideBaseComparator implements Comparator<WalletSubscription> {
		@Override
		public int compare(WalletSubscription o1, WalletSubscription o2) {

			// A cheaper o1 returns 1 and sorts after o2, so the order is by decreasing price.
			// Prices 199, 999 and 499 end up as 999, 499 and 199, which become gold, silver and
			// bronze.
			return o1.getPrice() < o2.getPrice() ? (1) : -1;
		}
	}

	/* this method compares the value for ride based subscription plans*/
	private void checkEqualityForRidesBasedPlan(List<WalletSubscription> walletSubscriptionList) {
		// Each value list gets one entry per plan, in sorted order, and runs in parallel with the
		// label list. When every plan holds zero or false for a row, that row's label is removed
		// and its list is set to null, so the adapter receives null for it. For example, if all
		// discounts are 0, the second label goes and six labels remain.
		List<String> listAdapterLabapText = new ArrayList<>();
		List<Float> pricelist = new ArrayList<>();
		List<Integer> discountList = new ArrayList<>();
		List<Integer> priorTimeList = new ArrayList<>();
		List<Boolean> multipleTicketList = new ArrayList<>();
		List<Integer> cancellationList = new ArrayList<>();
		List<Integer> totalridesList = new ArrayList<>();
		List<Integer> durationList = new ArrayList<>();
		boolean isAllValueSame = true;
		listAdapterLabapText.add(getString(R.string.subscription_ridebased_text1));
		listAdapterLabapText.add(getString(R.string.subscription_ridebased_text2));
		listAdapterLabapText.add(getString(R.string.subscription_ridebased_text3));
		listAdapterLabapText.add(getString(R.string.subscription_ridebased_text4));
		listAdapterLabapText.add(getString(R.string.subscription_ridebased_text5));
		listAdapterLabapText.add(getString(R.string.subscription_ridebased_text6));
		listAdapterLabapText.add(getString(R.string.subscription_ridebased_text7));
		//drops a row when its value is zero for every plan
		for (int iterator = 0; iterator < 7; iterator++) {
			// Reset at the start of each row, so that a non-zero value in one row cannot keep the
			// next row.
			isAllValueSame = true;
			if (iterator == 0) {
				for (int varLoop = 0; varLoop < walletSubscriptionList.size(); varLoop++) {
					if (walletSubscriptionList.get(varLoop).getPrice() != 0.0f) {
						isAllValueSame = false;
					}
					pricelist.add(walletSubscriptionList.get(varLoop).getPrice());
				}
				if (isAllValueSame) {
					// remove(Object) drops the first label equal to this string, so it matches by
					// text, not by position.
					listAdapterLabapText.remove(getString(R.string.subscription_ridebased_text1));
					pricelist = null;
				}
			} else if (iterator == 1) {
				for (int varLoop = 0; varLoop < walletSubscriptionList.size(); varLoop++) {
					if (walletSubscriptionList.get(varLoop).getDiscount() != 0) {
						isAllValueSame = false;
					}
					discountList.add(walletSubscriptionList.get(varLoop).getDiscount());
				}
				if (isAllValueSame) {
					listAdapterLabapText.remove(getString(R.string.subscription_ridebased_text2));
					discountList = null;
				}
			} else if (iterator == 2) {
				for (int varLoop = 0; varLoop < walletSubscriptionList.size(); varLoop++) {
					if (walletSubscriptionList.get(varLoop).getPriorBookingTime() != 0) {
						isAllValueSame = false;
					}
					priorTimeList.add(walletSubscriptionList.get(varLoop).getPriorBookingTime());
				}
				if (isAllValueSame) {
					listAdapterLabapText.remove(getString(R.string.subscription_ridebased_text3));
					priorTimeList = null;
				}
			} else if (iterator == 3) {
				for (int varLoop = 0; varLoop < walletSubscriptionList.size(); varLoop++) {
					if (walletSubscriptionList.get(varLoop).isMultiple_ticket()) {
						isAllValueSame = false;
					}
					multipleTicketList.add(walletSubscriptionList.get(varLoop).isMultiple_ticket());
				}
				if (isAllValueSame) {
					listAdapterLabapText.remove(getString(R.string.subscription_ridebased_text4));
					multipleTicketList = null;
				}
			} else if (iterator == 4) {
				for (int varLoop = 0; varLoop < walletSubscriptionList.size(); varLoop++) {
					if (walletSubscriptionList.get(varLoop).getCancellationCharge() != 0) {
						isAllValueSame = false;

					}
					cancellationList.add(walletSubscriptionList.get(varLoop).getCancellationCharge());
				}
				if (isAllValueSame) {
					listAdapterLabapText.remove(getString(R.string.subscription_ridebased_text5));
					cancellationList = null;
				}
			} else if (iterator == 5) {
				for (int varLoop = 0; varLoop < walletSubscriptionList.size(); varLoop++) {
					// Total rides is the seventh column passed to the adapter and the one row that
					// the discount-based table lacks.
					if (walletSubscriptionList.get(varLoop).getTotalRides() != 0) {
						isAllValueSame = false;

					}
					totalridesList.add(walletSubscriptionList.get(varLoop).getTotalRides());
				}

				if (isAllValueSame) {
					listAdapterLabapText.remove(getString(R.string.subscription_ridebased_text6));
					totalridesList = null;
				}
			} else if (iterator == 6) {
				for (int varLoop = 0; varLoop < walletSubscriptionList.size(); varLoop++) {
					// The duration row is kept when any plan has a non-zero duration value.
					if (String.valueOf(walletSubscriptionList.get(varLoop).getDuration_value()) != null && walletSubscriptionList.get(varLoop).getDuration_value() != 0) {
						isAllValueSame = false;

					}
					durationList.add(walletSubscriptionList.get(varLoop).getDuration_value());
				}

				if (isAllValueSame) {
					listAdapterLabapText.remove(getString(R.string.subscription_ridebased_text7));
					durationList = null;
				}

			}
		}

		// The labels and the eight value lists, some of them possibly null, are passed together,
		// and the adapter pairs them by row.
		subscriptionPlanListView.setAdapter(new SubscriptionRidesPlanListAdapter(getActivity(), listAdapterLabapText, pricelist, discountList, priorTimeList, multipleTicketList, cancellationList, totalridesList, durationList));

	}


	/*this method compares value of subscription plan on basis of discount*/
	public void checkValueEqualityForDiscountBasePLan(List<WalletSubscription> walletSubscriptionList) {
		// Works like checkEqualityForRidesBasedPlan but has six rows and no total-rides row. Here
		// the flag is reset at the end of each branch instead of the start.
		List<String> listAdapterLabapText = new ArrayList<>();
		List<Float> pricelist = new ArrayList<>();
		List<Integer> discountList = new ArrayList<>();
		List<Integer> priorTimeList = new ArrayList<>();
		List<Boolean> multipleTicketList = new ArrayList<>();
		List<Integer> cancellationList = new ArrayList<>();
		List<Integer> durationList = new ArrayList<>();
		boolean isAllValueSame = true;
		listAdapterLabapText.add(getString(R.string.subscription_text1));
		listAdapterLabapText.add(getString(R.string.subscription_text2));
		listAdapterLabapText.add(getString(R.string.subscription_text3));
		listAdapterLabapText.add(getString(R.string.subscription_text4));
		listAdapterLabapText.add(getString(R.string.subscription_text5));
		listAdapterLabapText.add(getString(R.string.subscription_text6));
		//drops a row when its value is zero for every plan
		for (int iterator = 0; iterator < 6; iterator++) {
			if (iterator == 0) {
				for (int varloop = 0; varloop < walletSubscriptionList.size(); varloop++) {
					if (walletSubscriptionList.get(varloop).getPrice() != 0.0f) {
						isAllValueSame = false;
					}
					pricelist.add(walletSubscriptionList.get(varloop).getPrice());
				}
				if (isAllValueSame) {
					listAdapterLabapText.remove(getString(R.string.subscription_text1));
					pricelist = null;
				}
				// Restored so that the next row again starts by assuming every value is zero.
				isAllValueSame = true;

			} else if (iterator == 1) {
				for (int varloop = 0; varloop < walletSubscriptionList.size(); varloop++) {
					if (walletSubscriptionList.get(varloop).getDiscount() != 0) {
						isAllValueSame = false;
					}
					discountList.add(walletSubscriptionList.get(varloop).getDiscount());
				}
				if (isAllValueSame) {
					listAdapterLabapText.remove(getString(R.string.subscription_text2));
					discountList = null;
				}
				isAllValueSame = true;


			} else if (iterator == 2) {
				for (int varloop = 0; varloop < walletSubscriptionList.size(); varloop++) {
					if (walletSubscriptionList.get(varloop).getPriorBookingTime() != 0) {
						isAllValueSame = false;
					}
					priorTimeList.add(walletSubscriptionList.get(varloop).getPriorBookingTime());
				}
				if (isAllValueSame) {
					listAdapterLabapText.remove(getString(R.string.subscription_text3));
					priorTimeList = null;
				}
				isAllValueSame = true;
			} else if (iterator == 3) {
				for (int varloop = 0; varloop < walletSubscriptionList.size(); varloop++) {
					if (walletSubscriptionList.get(varloop).isMultiple_ticket()) {
						isAllValueSame = false;
					}
					multipleTicketList.add(walletSubscriptionList.get(varloop).isMultiple_ticket());
				}
				if (isAllValueSame) {
					listAdapterLabapText.remove(getString(R.string.subscription_text4));
					multipleTicketList = null;
				}
				isAllValueSame = true;


			} else if (iterator == 4) {
				for (int varloop = 0; varloop < walletSubscriptionList.size(); varloop++) {
					if (walletSubscriptionList.get(varloop).getCancellationCharge() != 0) {
						isAllValueSame = false;
					}
					cancellationList.add(walletSubscriptionList.get(varloop).getCancellationCharge());
				}
				if (isAllValueSame) {
					listAdapterLabapText.remove(getString(R.string.subscription_text5));
					cancellationList = null;
				}
				isAllValueSame = true;

			} else if (iterator == 5) {
				for (int varloop = 0; varloop < walletSubscriptionList.size(); varloop++) {
					if (walletSubscriptionList.get(varloop).getDuration_value() != 0) {
						isAllValueSame = false;
					}
					durationList.add(walletSubscriptionList.get(varloop).getDuration_value());
				}
				if (isAllValueSame) {
					listAdapterLabapText.remove(getString(R.string.subscription_text6));
					durationList = null;
				}
			}
		}
		// Replaces any adapter set earlier, for example by an earlier load.
		subscriptionPlanListView.setAdapter(new SubscriptonDiscountListAdapter(getActivity(), listAdapterLabapText, pricelist, discountList, priorTimeList, multipleTicketList, cancellationList, durationList));
	}

	/*this method sorts wallet subscription*/
	private void sortWalletSubscription(List<WalletSubscription> walletSubscriptionList) {
		// Must run before positions are read as gold, silver and bronze.
		Collections.sort(walletSubscriptionList, new RideBaseComparator());
	}

	public void showProgressBar() {
		// Shows the loading layout; it is called through doOnSubscribe before each request.
		loadingLayoutLl.setVisibility(View.VISIBLE);

	}

	public void hideProgressBar() {
		// Called on both completion and error, so the loader does not stay up after a failed
		// request.
		loadingLayoutLl.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {


		// Views are compared by reference against the injected fields.
		if (v == listViewFooterGoldSelectTv) {
			currentDetailSubscriptionPlan = goldPlan;
			setDetailSubscriptionLayoutVisibility();
			// The selection is logged before the detail view is filled, using the plan name.
			mAnalyticsProvider.logSubscriptionEvent(currentDetailSubscriptionPlan.getName(), Analytics.Event.SELECT_SUBSCRIPTION_PLAN.getName());
			configureUIforDetailSubscriptionPlan(currentDetailSubscriptionPlan, getString(R.string.subscription_gold));
		} else if (v == listViewFooterSilverTv) {
			currentDetailSubscriptionPlan = silverPLan;
			setDetailSubscriptionLayoutVisibility();
			mAnalyticsProvider.logSubscriptionEvent(currentDetailSubscriptionPlan.getName(), Analytics.Event.SELECT_SUBSCRIPTION_PLAN.getName());
			configureUIforDetailSubscriptionPlan(currentDetailSubscriptionPlan, getString(R.string.subscription_silver));
		} else if (v == listViewFooterBronzeTv) {
			currentDetailSubscriptionPlan = bronzePlan;
			setDetailSubscriptionLayoutVisibility();
			mAnalyticsProvider.logSubscriptionEvent(currentDetailSubscriptionPlan.getName(), Analytics.Event.SELECT_SUBSCRIPTION_PLAN.getName());
			configureUIforDetailSubscriptionPlan(currentDetailSubscriptionPlan, getString(R.string.subscription_bronze));
		} else if (v == confirmButton) {
			// A purchase needs the terms box ticked; otherwise a warning toast is shown on the
			// application context.
			if (!checkBoxTnC.isChecked()) {
				ToastFactory.showWarningToast(mApp, R.string.check_tnc);
			} else {

				mAnalyticsProvider.logSubscriptionEvent(currentDetailSubscriptionPlan.getName(), Analytics.Event.CONFIRM_SUBSCRIPTION_PLAN.getName());
				// Sends the stored start date string and the id of the plan in the detail view.
				purchasePlan(currentDatePickerSelectedDate, currentDetailSubscriptionPlan.getId());
			}
		} else if (v == planStartDateTv || v == dropDownIv) {

			// Shows whichever dialog the field holds at that moment, which after a detail view
			// opens is the one with date limits.
			datePickerDialog.show();

		} else if (v == retryButton) {
			loadSubscriptionPlan();
		}
	}

	private void setDetailSubscriptionLayoutVisibility() {
		allSubscriptionPlanLl.setVisibility(View.GONE);
		deatilSubscriptionLl.setVisibility(View.VISIBLE);
	}

	private void configureUIforDetailSubscriptionPlan(WalletSubscription walletSubscription, String planBadgeType) {

		Calendar calendar = DateUtils.getCalender();
		// MONTH is zero-based, so 1 is added, and neither month nor day is padded; month index 2
		// day 5 gives -3-5. This string is only displayed and used to compute the end date.
		String selectedStartDate = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
		Date date = DateUtils.getToday();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// The purchase date is built separately from DateUtils.getToday in zero-padded form, and
		// it is reset every time a detail view opens.
		currentDatePickerSelectedDate = df.format(date);


		/*if plan is not null then it will inflate user interface*/
		if (walletSubscription != null) {
			planStartDateTv.setText(dateFormatter(selectedStartDate));
			// End date is start date plus the plan's duration in days; see calculatePlanEndDate.
			String planEndDate = calculatePlanEndDate(selectedStartDate, walletSubscription.getDuration_value());
			planEndDateTv.setText(dateFormatter(planEndDate));
			planNameTv.setText(formateString(walletSubscription.getName()));
			// The float price is appended as is, so 499 shows as the currency string followed by
			// 499.0.
			planPriceTv.setText(getString(R.string.Rs) + walletSubscription.getPrice());
			setImageBadgeToImageView(planBadgeIv, planBadgeType);
			setCancellationChargeAndMultipleBookingInTextView(walletSubscription, multipleBookingTv, cancellationChargeTv, cancelAndDiscountCommonLl, multipleBookingSeperatorView);
			setDurationAndDiscountValue(walletSubscription, planValidityDayTv, planDiscountTv, planDiscountLl, planDiscountTextTv);

			if (!walletSubscription.isMembershipType()) {
				ridesSeperatorView.setVisibility(View.VISIBLE);
				totalRidesTv.setVisibility(View.VISIBLE);
				// An unlimited value of 1 replaces the ride count; any other value shows the
				// count, for example 10 RIDES.
				if (walletSubscription.getUnlimited() == 1) {
					totalRidesTv.setText("Unlimited rides");
				} else {
					totalRidesTv.setText(walletSubscription.getTotalRides() + " RIDES");
				}
			} else {
				ridesSeperatorView.setVisibility(View.GONE);
				totalRidesTv.setVisibility(View.GONE);
			}
			Calendar calendar1 = DateUtils.getCalender();
			// A fresh dialog is built for each opened plan and stored in the field so that the
			// limits below apply to it. This one is built without the style passed in
			// onActivityCreated.
			datePickerDialog = new DatePickerDialog(getActivity(), datePickerClickListner,
					calendar1.get(Calendar.YEAR),
					calendar1.get(Calendar.MONTH),
					calendar1.get(Calendar.DAY_OF_MONTH)
			);
			// The plan's end date is expected as year-month-day separated by hyphens; the parts
			// are read by position in setDateLimitInDatePickerDialog.
			setDateLimitInDatePickerDialog(walletSubscription.getEnd_date().split("-"));
		}

	}

	/*this method sets plan badge*/
	public void setImageBadgeToImageView(ImageView planBadgeIv, String planBadgeType) {
		// The badge type comes from string resources and is matched case-insensitively against
		// these three words; any other value leaves the earlier image in place.
		if (planBadgeType.equalsIgnoreCase("gold")) {
			planBadgeIv.setImageResource(R.drawable.gold_popup_badge);
		} else if (planBadgeType.equalsIgnoreCase("silver")) {

			planBadgeIv.setImageResource(R.drawable.silver_popup_badge);
		} else if (planBadgeType.equalsIgnoreCase("bronze")) {
			planBadgeIv.setImageResource(R.drawable.bronze_popup_badge);
		}
	}
	/*this method sets cancellation charge and multiple ticket allow in subscription plan*/

	public void setCancellationChargeAndMultipleBookingInTextView(WalletSubscription walletSubscription, TextView multipleBookingTv, TextView cancellationChargeTv, LinearLayout cancelAndDiscountCommonLl, View multipleBookingSeperatorView) {
		// Both views are made visible first because the same views are reused across plans and may
		// have been hidden by an earlier one.
		cancelAndDiscountCommonLl.setVisibility(View.VISIBLE);
		multipleBookingSeperatorView.setVisibility(View.VISIBLE);
		// With no multiple booking and no cancellation charge, the whole row is hidden. The
		// separator stays visible only when multiple booking is on and the charge is non-zero.
		if (!walletSubscription.isMultiple_ticket() && walletSubscription.getCancellationCharge() == 0) {
			cancelAndDiscountCommonLl.setVisibility(View.GONE);
		} else if (walletSubscription.isMultiple_ticket()) {
			multipleBookingTv.setText("Multiple booking - Yes");
			multipleBookingTv.setVisibility(View.VISIBLE);
		} else if (!walletSubscription.isMultiple_ticket()) {
			multipleBookingTv.setVisibility(View.GONE);
			multipleBookingSeperatorView.setVisibility(View.GONE);
		}
		// A non-zero charge is shown with the currency string, for example 50 Cancellation
		// charges; zero hides both the text and the separator.
		if (walletSubscription.getCancellationCharge() != 0) {
			cancellationChargeTv.setText(getString(R.string.Rs) + walletSubscription.getCancellationCharge() + " Cancellation charges");
			cancellationChargeTv.setVisibility(View.VISIBLE);
		} else if (walletSubscription.getCancellationCharge() == 0) {
			cancellationChargeTv.setVisibility(View.GONE);
			multipleBookingSeperatorView.setVisibility(View.GONE);
		}

	}
	/*this method sets the plan validity in days and hides the discount row when there is no discount*/

	private void setDurationAndDiscountValue(WalletSubscription walletSubscription, TextView planValidityDayTv, TextView planDiscountTv, LinearLayout planDiscountLl, TextView planDiscountTextTv) {
		// Singular only for exactly 1, so 0 shows as 0 DAYS.
		if (walletSubscription.getDuration_value() == 1) {
			planValidityDayTv.setText(walletSubscription.getDuration_value() + " DAY");
		} else {
			planValidityDayTv.setText(walletSubscription.getDuration_value() + " DAYS");
		}
		// A zero discount hides both the value and its label row.
		if (walletSubscription.getDiscount() != 0) {
			planDiscountTv.setText(walletSubscription.getDiscount() + "%");
			planDiscountTextTv.setVisibility(View.VISIBLE);
			planDiscountLl.setVisibility(View.VISIBLE);
		} else {
			planDiscountTextTv.setVisibility(View.GONE);
			planDiscountLl.setVisibility(View.GONE);
		}
	}

	DatePickerDialog.OnDateSetListener datePickerClickListner =
			new DatePickerDialog.OnDateSetListener() {

				public void onDateSet(DatePicker view, int selectedYear,
				                      int selectedMonth, int selectedDay) {
					// DatePicker months are zero-based, so 1 is added. The result is unpadded, for
					// example -3-5, and it is the value sent with the purchase.
					currentDatePickerSelectedDate = "" + selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay;
					planStartDateTv.setText("" + dateFormatter(currentDatePickerSelectedDate));
					// Needs currentDetailSubscriptionPlan to be set, which holds whenever the
					// picker is opened from the detail view.
					String planEndDate = calculatePlanEndDate(currentDatePickerSelectedDate, currentDetailSubscriptionPlan.getDuration_value());
					planEndDateTv.setText("" + dateFormatter(planEndDate));
				}
			};

	/*this method limits the picker to today up to one month ahead or the plan end date, whichever is earlier*/

	public void setDateLimitInDatePickerDialog(String[] plan_end_date) {

		// Reassigns the shared calendar field and then moves it from the start of today to the end
		// of the day one month ahead.
		calendar = DateUtils.getCalender();
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
		// The minimum is midnight of the current day, so past dates cannot be picked.
		datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
		// Moves one calendar month ahead and up to the last millisecond of that day, which becomes
		// the default maximum.
		calendar.add(Calendar.MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));
		long time_millies = calendar.getTimeInMillis();

		// The plan end date below is compared against the one-month-ahead bound.
		Date oneMonthAheadDate = calendar.getTime();
		// Only the date fields are replaced, so the time of day stays at the last millisecond set
		// above. The plan end therefore counts as fully available.
		calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(plan_end_date[2]));
		calendar.set(Calendar.MONTH, Integer.valueOf(plan_end_date[1]) - 1);

		calendar.set(Calendar.YEAR, Integer.valueOf(plan_end_date[0]));
		// The earlier of the plan end date and the one-month bound becomes the maximum; a plan
		// ending in two weeks caps the picker at two weeks.
		if (calendar.getTime().compareTo(oneMonthAheadDate) < 0) {
			datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
		} else {
			datePickerDialog.getDatePicker().setMaxDate(time_millies);
		}


	}
	/*this method shows the error pop up*/

	private void showErrorPopup(String mTitle, String message) {
		// Extras for a single-button popup. The keys must match what GenericPopup reads.
		Intent intent = new Intent(getActivity(), GenericPopup.class);
		intent.putExtra("btn_yes", true);
		intent.putExtra("yes_btn_txt", getResources().getString(R.string.ok));
		intent.putExtra("btn_no", false);
		intent.putExtra("is_cancel", false);
		intent.putExtra("title", mTitle);
		intent.putExtra("mess", message);
		// Either insufficient-balance text in the server message turns the popup into a recharge
		// prompt that returns a result.
		if ((message.contains(mApp.getString(R.string.server_insufficient_text)) || message.contains(mApp.getString(R.string.calnovo_credits_real_balance_text)))) {
			String mDialogTitle = getString(R.string.insufficient_balance_header);

			// For the real-balance case, the server message is kept and only the event differs.
			if (message.contains(mApp.getString(R.string.calnovo_credits_real_balance_text))) {
				mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUBSCRIPTION_CONFIRM_LOW_REAL_BALANCE_API);
			} else {
				mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUBSCRIPTION_CONFIRM_LOW_BALANCE_API);
				// The server message is replaced with a generic insufficient-balance text.
				message = getString(R.string.insufficient_balance);

			}

			intent.putExtra("yes_btn_txt", getResources().getString(R.string.recharge_wallet));
			intent.putExtra("open_class", "recharge_wallet");
			intent.putExtra("title", mDialogTitle);
			intent.putExtra("mess", message);
			// The result comes back in onActivityResult under Intents.RECHARGE_WALLET.
			startActivityForResult(intent, Intents.RECHARGE_WALLET);

		} else {
			startActivity(intent);
		}
	}

	private void purchasePlan(String plan_start_date, String planId) {
		SubscriptionApi api = mApi.getSubscriptionApi();
		// The start date and plan id go in the request, with null as the request's second
		// argument. The loader is shown on subscribe, and callbacks run on the main thread.
		Subscription parentSubcription = api.subscribeForMembership(planId, new MembershipRequest(plan_start_date, null)).doOnSubscribe(this::showProgressBar).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ValuePack>() {
			@Override
			public void onCompleted() {
				hideProgressBar();
			}

			@Override
			public void onError(Throwable e) {
				// Only an HTTP 400 whose error body parses as JSON with an "error" key shows a popup.
				// Every other error only hides the loader, and parse failures are swallowed.
				if (e instanceof HttpException) {
					// Only status 400 is inspected; reading and parsing the error body share one
					// catch.
					HttpException exp = (HttpException) e;
					if (exp.code() == 400) {

						try {
							String error = exp.response().errorBody().string();
							JSONObject jsonObj = new JSONObject(error);
							if (jsonObj.has("error")) {
								showErrorPopup(getString(R.string.info_title).toUpperCase(), jsonObj.getString("error"));
							}
						} catch (Exception ignored) {

						}

					}

				}
				hideProgressBar();

			}

			@Override
			public void onNext(ValuePack valuePacks) {
				// A null pack skips the success dialog, but the wallet is still synced.
				if (valuePacks != null) {
					showSuccessPopup(valuePacks);

				}
				mWalletProvider.sync();


			}
		});
		// As in loadSubscriptionPlan, the subscription is registered with the host only when the
		// host is a BaseCustomerActivity.
		BaseCustomerActivity activity = (getActivity() instanceof BaseCustomerActivity) ? (BaseCustomerActivity) getActivity() : null;
		if (activity != null) {
			activity.subscribe(parentSubcription);
		}
	}

	/*this method shows the success pop up*/
	private void showSuccessPopup(ValuePack valuePacks) {
		// Untitled dialog that cannot be closed by touching outside it, so the OK button is the
		// way out.
		final Dialog dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = li.inflate(R.layout.subscription_success, null, false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(dialogView);
		// Copies the window's current attributes and only changes the size to wrap content.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
		Button okbtn = (Button) dialog.findViewById(R.id.ok_button);
		// Dismisses first, then asks the host to swap to fragment 0.
		okbtn.setOnClickListener(v -> {
			dialog.dismiss();
			mFragmnetSwapListner.swipeFragment(0);
		});
		dialog.show();

	}

	/*this event occurs when back icon is pressed*/
	public void onBackPressed() {
		// Checked in this order. From the plan list or the no-plan page, the activity finishes;
		// from the detail view, it goes back to the list.
		if (allSubscriptionPlanLl.getVisibility() == View.VISIBLE) {
			getActivity().finish();

		} else if (noSubscriptionFromServerLl.getVisibility() == View.VISIBLE) {

			getActivity().finish();
		} else if (deatilSubscriptionLl.getVisibility() == View.VISIBLE) {
			// Untick the terms box so that the next plan opened needs a fresh confirmation.
			unCheckCheckBox();
			deatilSubscriptionLl.setVisibility(View.GONE);
			allSubscriptionPlanLl.setVisibility(View.VISIBLE);

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Runs for any result code on this request, so returning from the popup by any route logs
		// the event and opens payment.
		if (requestCode == Intents.RECHARGE_WALLET) {
			mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUBSCRIPTION_CONFIRM_LOW_BALANCE_RECHARGE);
			Intents.openPaymentActivitySameActivity(getActivity(), true);
		}

	}
}
