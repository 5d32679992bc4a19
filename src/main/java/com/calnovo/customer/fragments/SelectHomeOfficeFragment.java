/*
 * A fragment that lets the user pick a home and a work location, fetches the routes between them
 * and shows them in a list to choose from. If no route exists, it shows a form to request one with
 * pickup times instead. Addresses come from the stored profile at start, or from a picker activity
 * whose result passes through onActivityResult and extractAndForwardData, then optionally a
 * reverse-geocode step, and finally seGeocodedAddress. That last step stores the pair and calls
 * checkIfBothSelected, which fetches routes only once both homeLocation and workLocation are
 * non-null. The host activity must be a PassFlowActivity, which receives loading, next-button,
 * route-selection and home/work callbacks.
 */
package com.calnovo.customer.fragments;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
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

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.PassFlowActivity;
import com.calnovo.customer.activities.StopPickerActivity;
import com.calnovo.customer.activities.TimeRequestActivity;
import com.calnovo.customer.adapters.SelectRouteAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.errors.corporate_pass.ExistingActivePass;
import com.calnovo.customer.api2.internal.models.Message;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.components.corporate_pass.widgets.ErrorDialog;
import com.calnovo.customer.interfaces.ProcessingCallback;
import com.calnovo.customer.models.MapLocation;
import com.calnovo.customer.models.PlaceParcelable;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.corporate_pass.RouteRequest;
import com.calnovo.customer.models.wallet.WalletSubscription;
import com.calnovo.customer.utils.AddressSelectorUtils;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.entity.Profile;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.GeoUtils;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements RouteSelectCallback so the adapter's rows report taps here, and ErrorDialogCallback
 * so that dismissing the error dialog reaches okClicked.
 */
public class SelectHomeOfficeFragment extends BaseFragment implements SelectRouteAdapter.RouteSelectCallback, ErrorDialog.ErrorDialogCallback {

	/**
	 * Null until setHomeDetails or setWorkDetails stores them together with the matching address
	 * string.
	 */
	private LatLng homeLatLng, workLatLng;
	/**
	 * A non-null value here is what checkIfBothSelected tests before fetching routes.
	 */
	private String homeLocation, workLocation;
	private DisplayNextCallback displayNextCallback;

	/**
	 * fromSelected and toSelected record whether a pickup or return time has been chosen.
	 * fromSelect records which row opened the time picker, so the GET_TIME result fills the right
	 * row.
	 */
	private boolean fromSelected, toSelected, fromSelect;
	private Profile customerProfile;
	private PassFlowActivity passFlowActivity;
	private ProcessingCallback processingCallback;
	private HomeWorkSelectCallback homeworkSelectCallback;
	/**
	 * Set to the host in onActivityCreated and replaceable through setRouteSelectCallback;
	 * routeSelected forwards changed selections to it.
	 */
	SelectRouteAdapter.RouteSelectCallback routeSelectCallback;
	private ArrayList<WalletSubscription> walletSubscriptionList;
	/**
	 * Inside the anonymous subscriber, this would refer to the subscriber, so this field supplies
	 * the fragment to the adapter.
	 */
	private SelectHomeOfficeFragment selectHomeOfficeFragment;  // Handle to loop back to adapter

	@Inject
	private LoginPreferences loginPreferences;
	@Inject
	private AnalyticsProvider mAnalyticsProvider;

	@Inject
	Api mApi;

	@Inject
	private PreferencesStorage mPreferencesStorage;

	@Inject
	private WalletProvider mWalletProvider;

	@Inject
	private LoginPreferences mLoginPreferences = null;

	private CalnovoApp mApp = CalnovoApp.getInstance();

	/**
	 * Replaced on each successful fetch; onCompleted reads its size to choose between the route
	 * list and the no-stops layout.
	 */
	public List<SelectStopsContent.Route> mRouteList;

	private SelectRouteAdapter selectRouteAdapter;
	/**
	 * -1 means no row is selected; it is reset for each new route list so the first tap always
	 * counts as a change.
	 */
	int selectedPosition = -1;

	// View references
	@InjectView(R.id.home_tv)
	private TextView homeTV;
	@InjectView(R.id.work_tv)
	private TextView workTV;
	@InjectView(R.id.home_selector)
	private LinearLayout homeSelector;
	@InjectView(R.id.work_selector)
	private LinearLayout workSelector;
	@InjectView(R.id.list_routes)
	private ExpandableHeightListView listRoutes;
	@InjectView(R.id.stops_ll)
	private LinearLayout stopsLL;
	@InjectView(R.id.no_stops_ll)
	private LinearLayout noStopsLL;
	@InjectView(R.id.edit_home_icon)
	private ImageView editHomeIcon;
	@InjectView(R.id.edit_work_icon)
	private ImageView editWorkIcon;

	@InjectView(R.id.pickup_header)
	TextView pickupHeader;
	@InjectView(R.id.return_pickup_header)
	TextView returnPickupHeader;
	@InjectView(R.id.sub_starting_from_lv)
	View startingFromLV;
	@InjectView(R.id.sub_starting_from_tv)
	TextView startingFromTV;
	@InjectView(R.id.sub_ending_from_lv)
	View endingFromLV;
	@InjectView(R.id.sub_ending_from_tv)
	TextView endingFromTV;
	@InjectView(R.id.sub_starting_to_lv)
	View startingToLV;
	@InjectView(R.id.sub_starting_to_tv)
	TextView startingToTV;
	@InjectView(R.id.sub_ending_to_lv)
	View endingToLV;
	@InjectView(R.id.sub_ending_to_tv)
	TextView endingToTV;
	@InjectView(R.id.btn_request)
	Button btnRequest;

	/**
	 * Filled as "start - end" by the GET_TIME handling; a time the user never picks stays null and
	 * is sent that way in the route request.
	 */
	private String pickupTime, returnPickupTime;

	private boolean displayedNext = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_select_home_office, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		// The cast needs the host to be a PassFlowActivity, otherwise it throws
		// ClassCastException; the one host object serves all four callbacks.
		passFlowActivity = (PassFlowActivity) getActivity();
		processingCallback = passFlowActivity;
		displayNextCallback = passFlowActivity;
		routeSelectCallback = passFlowActivity;
		homeworkSelectCallback = passFlowActivity;

		// Handle to self
		selectHomeOfficeFragment = this;

		// Get the user profile from preference storage
		customerProfile = mPreferencesStorage.getProfile();

		// If addresses are already setup, get the details
		String homeAddress = customerProfile.getHomeLocation();
		String homeLat = customerProfile.getHomeLatitude();
		String homeLon = customerProfile.getHomeLongitude();

		// The profile stores coordinates as strings, and they are parsed only after the triple
		// passes checkAddressValidation. A rejected home leaves homeLocation null, so no routes
		// are fetched until the user picks one.
		if(AddressSelectorUtils.checkAddressValidation(homeAddress, homeLat, homeLon)){
			double lat = Double.parseDouble(homeLat);
			double lon = Double.parseDouble(homeLon);
			LatLng latLng = new LatLng(lat, lon);
			setHomeDetails(homeAddress, latLng);

		} else {
			// Hide edit mode icon
			editHomeIcon.setVisibility(View.INVISIBLE);
		}

		String workAddress = customerProfile.getWorkLocation();
		String workLat = customerProfile.getWorkLatitude();
		String workLon = customerProfile.getWorkLongitude();

		if(AddressSelectorUtils.checkAddressValidation(workAddress, workLat, workLon)){
			double lat = Double.parseDouble(workLat);
			double lon = Double.parseDouble(workLon);
			LatLng latLng = new LatLng(lat, lon);
			setWorkDetails(workAddress, latLng);

		} else {
			// Hide edit mode icon
			editWorkIcon.setVisibility(View.INVISIBLE);
		}

		// Home and work selectors
		homeSelector.setOnClickListener(v -> editHomeClicked());
		// The row and its edit icon open the same picker with the same request code.
		editHomeIcon.setOnClickListener(v -> editHomeClicked());
		workSelector.setOnClickListener(v -> editWorkClicked());
		editWorkIcon.setOnClickListener(v -> editWorkClicked());

    }

	// Check if both home and work are selected else hide stops ll. If done invoke callback
	public void checkIfBothSelected(){

		// Routes are fetched only when both addresses are set; the host first receives both pairs
		// through homeWorkSelected.
		if (homeLocation != null && workLocation != null) {

			// Notify that both home and work are selected
			homeworkSelectCallback.homeWorkSelected(homeLatLng, homeLocation, workLatLng, workLocation);

			// Fetch available routes from home to work
			Subscription subscription = mApi.getCorporateApi().getAvailableRoute(homeLatLng.latitude, homeLatLng.longitude,
					workLatLng.latitude, workLatLng.longitude, true)
					.subscribeOn(Schedulers.computation())
					.observeOn(AndroidSchedulers.mainThread())
					.doOnSubscribe(() -> processingCallback.showLoading(R.string.fetching_nearest_stops))
					.subscribe(new NetworkSubscriber<List<SelectStopsContent.Route>>(getContext(), true) {
						@Override
						public void onCompleted() {
							// By the RxJava contract onCompleted follows onNext, so mRouteList
							// holds the list just delivered.
							processingCallback.hideLoading();

							// Update view according to list size
							if (mRouteList.size() > 0) {
								stopsLL.setVisibility(View.VISIBLE);
								noStopsLL.setVisibility(View.GONE);
							} else {
								stopsLL.setVisibility(View.GONE);
								noStopsLL.setVisibility(View.VISIBLE);

								// With no routes the Next button stays hidden and the
								// request-route form is wired up instead.
								displayNextCallback.hideNext();

								// For no stops display the page where user can request stops in their area
								configureRequestRoute();
							}
						}

						@Override
						public void onError(Throwable e) {
							// An ExistingActivePass error gets its own dialog, whose OK backs out
							// through okClicked; any other error takes NetworkSubscriber's default
							// handling.
							if (e instanceof ExistingActivePass)
								showGeneralErrorPopup(((ExistingActivePass) e).getDetailMessage());
							else
								super.onError(e);

							// Loading is hidden here too, because onCompleted does not run after
							// onError.
							processingCallback.hideLoading();
						}

						@Override
						public void onNext(List<SelectStopsContent.Route> routeList) {
							mRouteList = routeList;
							// A new list invalidates the old selection, so a new adapter replaces
							// the old one.
							selectedPosition = -1;
							selectRouteAdapter = new SelectRouteAdapter(getContext(), routeList, selectHomeOfficeFragment);
							listRoutes.setAdapter(selectRouteAdapter);
							listRoutes.setExpanded(true);

							// Next stays hidden until the user taps a route, which calls
							// routeSelected.
							displayNextCallback.hideNext();

							// When the host has a previous pass, the first row whose route id
							// equals its route group id is marked in the adapter. For example, a
							// match at index 3 marks row 3 and stops the loop. selectedPosition
							// stays -1, so tapping that row still counts as a change.
							if(passFlowActivity.passInfoPrev != null){
								for(int i=0; i<routeList.size(); i++){
									if(routeList.get(i).getRouteId().equals(passFlowActivity.passInfoPrev.getRouteGroupId())){
										selectRouteAdapter.setPrevSelected(i);
										break;
									}
								}
							}
						}
					});
			subscribe(subscription);
		} else {
			// If either address is missing, the routes section stays hidden.
			stopsLL.setVisibility(View.GONE);
		}
	}

	// Show generic error popup to user
	public void showGeneralErrorPopup(@NonNull String errorMessage) {
		ErrorDialog errorDialog = new ErrorDialog(getContext(), this);
		errorDialog.setTitle("Error"); // Title
		errorDialog.setMessage(errorMessage);   // Error message
		errorDialog.show();
	}// showGeneralErrorPopup ends

	// Configure request route of the user. Used when no routes are available
	private void configureRequestRoute() {
		// Captures the fragment for use inside the click lambdas.
		final SelectHomeOfficeFragment fragment = SelectHomeOfficeFragment.this;

		// Both rows share one time picker, and fromSelect tells onActivityResult which row to
		// fill.
		startingFromLV.setOnClickListener(v -> {
			fromSelect = true;
			fragment.showTimePickerDialog();
		});
		startingToLV.setOnClickListener(v -> {
			fromSelect = false;
			fragment.showTimePickerDialog();
		});

		// Display or hide button based on selections
		if (fromSelected || toSelected) {
			btnRequest.setVisibility(View.VISIBLE);
		} else {
			btnRequest.setVisibility(View.GONE);
		}

		btnRequest.setOnClickListener(v -> sendRouteRequest());
	}// configureRequestRoute() ends

	// Show the activity for setting time
	private void showTimePickerDialog() {
		// The picked time comes back to onActivityResult under GET_TIME.
		startActivityForResult(new Intent(getContext(), TimeRequestActivity.class), Intents.GET_TIME);
	}// showTimePickerDialog() ends

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// For getting home and work address
			case Intents.REQUEST_SELECT_HOME:
			case Intents.REQUEST_SELECT_WORK:
				// A cancelled pick is ignored, and the current address stays as it was.
				if (resultCode == Activity.RESULT_OK)
					extractAndForwardData(data, requestCode);

				break;

			case Intents.ERROR_SHOWN:
				if (resultCode == Activity.RESULT_OK) {
					// On OK, the whole host activity closes, not just this fragment.
					getActivity().finish();
				}
				break;

			// For getting time
			case Intents.GET_TIME:
				if (resultCode == Activity.RESULT_OK) {
					// The calendar from DateUtils takes the picked hour and minute; a missing
					// extra defaults to 0.
					Calendar cal = DateUtils.getCalender();
					cal.set(Calendar.HOUR_OF_DAY, data.getIntExtra("hour_of_day", 0));
					cal.set(Calendar.MINUTE, data.getIntExtra("minute", 0));
					Date startTime = cal.getTime();
					// Get the end time to be used in the form: 10:00AM
					Date endTime = new Date(startTime.getTime() + 30 * 60 * 1000); // Buffer 30 minutes

					// With hour_of_day 9 and minute 45, the start is 9:45 and the end is 1,800,000
					// ms later, 10:15; both are formatted in 12-hour form.
					String startTimeStr = DateUtils.timeToString12Hour(startTime);
					String endTimeStr = DateUtils.timeToString12Hour(endTime);

					// fromSelect, set by the row that opened the picker, decides whether the
					// outbound or the return row is filled.
					if (fromSelect) {
						fromSelected = true;
						pickupHeader.setTextColor(getResources().getColor(R.color.gray_55));
						startingFromTV.setText(startTimeStr);
						startingFromTV.setTextColor(getResources().getColor(R.color.black));
						endingFromLV.setVisibility(View.VISIBLE);
						endingFromTV.setText(endTimeStr);
						endingFromTV.setTextColor(getResources().getColor(R.color.black));
						// For example, "9:45 - 10:15" in the 12-hour format, sent as the pickup
						// time of the route request.
						pickupTime = startTimeStr + " - " + endTimeStr;
					} else {
						toSelected = true;
						returnPickupHeader.setTextColor(getResources().getColor(R.color.gray_55));
						startingToTV.setText(startTimeStr);
						startingToTV.setTextColor(getResources().getColor(R.color.black));
						endingToLV.setVisibility(View.VISIBLE);
						endingToTV.setText(endTimeStr);
						endingToTV.setTextColor(getResources().getColor(R.color.black));
						returnPickupTime = startTimeStr + " - " + endTimeStr;
					}

					// Show request button once a time is selected
					btnRequest.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	// Request route
	public void sendRouteRequest() {
		// Built from login preferences and the current home and work fields. Both LatLngs are set
		// by then, because the button is wired only after a fetch that needed both addresses.
		RouteRequest.EmployeeInfo info=new RouteRequest.EmployeeInfo()
				.setName(loginPreferences.getName())
				.setHomeAddress(homeLocation)
				.setHomeLocation(new com.calnovo.customer.api2.internal.models.LatLng(homeLatLng.latitude, homeLatLng.longitude))
				.setWorkAddress(workLocation)
				.setWorkLocation(new com.calnovo.customer.api2.internal.models.LatLng(workLatLng.latitude, workLatLng.longitude))
				.setCustomerPass(true)
				.setPhone(loginPreferences.getPhoneNumber())
				.setPickupTime(pickupTime)
				.setReturnPickupTime(returnPickupTime);
		RouteRequest request=new RouteRequest(info,true);

		// Uses the IO schedulers from ObservableUtils; loading shows on subscribe and hides on
		// completion.
		Observable<Message> observable =  mApi.getCorporateApi()
                .requestRoute(request)
                .compose(ObservableUtils.applyIoSchedulers())
                .doOnSubscribe(() -> processingCallback.showLoading(0))
                .doOnCompleted(() -> processingCallback.hideLoading());

        Subscription subscription = observable.subscribe(new NetworkSubscriber<Message>(getContext()) {

            @Override
            public void onError(Throwable error) {
                // Hidden here because the doOnCompleted step does not run after an error.
                processingCallback.hideLoading();
                super.onError(error);
            }

			@Override
            public void onNext(Message response) {
                // On success the server's message is shown as a toast and the whole flow activity
                // finishes.
                ToastFactory.showSuccessToast(getContext(), response.getMessage());
                getActivity().finish();
            }
        });
		subscribe(subscription);

	}// sendRouteRequest() ends

	/**
	 * A callback set before onActivityCreated is overwritten there by the host activity.
	 */
	public void setRouteSelectCallback(SelectRouteAdapter.RouteSelectCallback routeSelectCallback) {
		this.routeSelectCallback = routeSelectCallback;
	}

	/**
	 * Reverse-geocodes a pinned point. On success the geocoded address and coordinates are used;
	 * on error the original label and LatLng are passed on, so the pick still takes effect.
	 */
	private void getGeocodedAddress(final int requestCode, final String address, final LatLng latLng) {
		Observable observable = GeoUtils.reverseGeocode(getContext(), latLng);

		Subscription subscription = observable
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(() -> processingCallback.showLoading(0))
				.subscribe(new NetworkSubscriber<Address>(getContext(), false) {

					@Override
					public void onCompleted() {
						processingCallback.hideLoading();
					}

					@Override
					public void onError(Throwable e) {
						super.onError(e);
						seGeocodedAddress(requestCode, address, latLng);
						processingCallback.hideLoading();
					}

					@Override
					public void onNext(Address resultAddress) {

						MapLocation mapLoc = new MapLocation();
						mapLoc.setAddress(resultAddress);

						String newAddress = mapLoc.getDisplayText();
						LatLng newLatLng = mapLoc.getLatLng(true);    // Get according to the default format
						seGeocodedAddress(requestCode, newAddress, newLatLng);
					}
				});
		// When offline, a no-connection toast is shown and the subscription is not handed to
		// subscribe.
		if (NetworkUtils.isConnected(getContext())) {
			subscribe(subscription);
		} else {
			ToastFactory.showErrorToast(getContext(), R.string.no_internet_connection);
		}
	}// getGeocodedAddress(...) ends

	// Helper to extract data from given intent and forward to handler
	private void extractAndForwardData(Intent data, int requestCode) {
		// The picker's result is expected as a bundle under "place"; without it the pick is
		// dropped silently.
		Bundle bundle = data.getBundleExtra("place");
		if (bundle == null)
			return;

		PlaceParcelable placeParcel = bundle.getParcelable("place");
		Address addressParcel = bundle.getParcelable("address");
		LatLng latLngParcel = bundle.getParcelable("lat_long");
		MapLocation mapLoc = new MapLocation();

		// Precedence is place, then address, then raw LatLng; if none is present, mapLoc stays
		// empty.
		if (placeParcel != null)
			mapLoc.setPlace(placeParcel);
		else if (addressParcel != null)
			mapLoc.setAddress(addressParcel);
		else if (latLngParcel != null)
			mapLoc.setLatLng(latLngParcel);

		String address = mapLoc.getDisplayText();
		LatLng latLng = mapLoc.getLatLng(true);    // Get according to the default format

		// A pinned location only carries the "go to pin" label, so reverse geocode it
		if (address.equals(this.getString(R.string.go_to_pin))) {

			// Fetch data in a thread and return it to the same function
			getGeocodedAddress(requestCode, address, latLng);

		} else {
			// Any other label is already a readable address and is used without geocoding.
			seGeocodedAddress(requestCode, address, latLng);
		}
	}// extractAndForwardData(...) ends

	// Set the passed address and display to the user
	private void seGeocodedAddress(final int requestCode, final String address, final LatLng latLng) {
		// Manually check requestCode. Setting details based on its value
		if (requestCode == Intents.REQUEST_SELECT_HOME) {
			// Updates the visible row and the in-memory profile, then tells the host which home
			// was chosen.
			setHomeDetails(address, latLng);

			// Store the address on the customer profile
			customerProfile.setHomeLocation(address);
			customerProfile.setHomeLatitude(String.valueOf(latLng.latitude));
			customerProfile.setHomeLongitude(String.valueOf(latLng.longitude));

			homeworkSelectCallback.homeSelected(latLng, address);

		} else if (requestCode == Intents.REQUEST_SELECT_WORK) {
			setWorkDetails(address, latLng);

			customerProfile.setWorkLocation(address);
			customerProfile.setWorkLatitude(String.valueOf(latLng.latitude));
			customerProfile.setWorkLongitude(String.valueOf(latLng.longitude));

			homeworkSelectCallback.workSelected(latLng, address);
		}

		// Check if both addresses are given, then get stops
		checkIfBothSelected();
	}// seGeocodedAddress(...) ends

	/**
	 * Sends customerProfile to the customer API and ignores the returned profile; loading covers
	 * the call.
	 */
	private void submitProfileUpdate() {
		Subscription subscription = mApi.getCustomerApi()
				.updateProfile(customerProfile)
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(() -> {
					processingCallback.showLoading(R.string.updating_profile);
				})
				.subscribe(new NetworkSubscriber<Profile>(getContext(), true) {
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
					public void onNext(Profile result) {

					}
				});
		subscribe(subscription);
	}// submitProfileUpdate() ends

	// Helper to set the work details passed
	private void setWorkDetails(String address, LatLng latLng) {
		// Setting workLocation non-null is what lets checkIfBothSelected fetch routes once home is
		// also set.
		workTV.setText(address);
		editWorkIcon.setVisibility(View.VISIBLE);

		workLocation = address;
		workLatLng = latLng;
	}// setWorkDetails(...)

	// Helper to set the home details passed
	private void setHomeDetails(String address, LatLng latLng) {
		homeTV.setText(address);
		editHomeIcon.setVisibility(View.VISIBLE);

		homeLocation = address;
		homeLatLng = latLng;
	}// setHomeDetails(...) ends

	private void editHomeClicked() {
		openStopPicker(getString(R.string.corporate_pass_home), Intents.REQUEST_SELECT_HOME);
	}// editHomeClicked() ends

	private void editWorkClicked() {
		openStopPicker(getString(R.string.corporate_pass_work), Intents.REQUEST_SELECT_WORK);
	}// editWorkClicked() ends

	// Open the stop picker for home or work
	private void openStopPicker(String type, int requestCode) {
		// Open the corporate pass stop picker activity
		Intent intent = new Intent(getContext(), StopPickerActivity.class);
		// The picker gets its label under "place_label"; its result comes back with this request
		// code, so onActivityResult knows home from work.
		intent.putExtra("place_label", type);
		startActivityForResult(intent, requestCode);
	}// openStopPicker(...) ends

	// Route select override
	@Override
	public void routeSelected(int selected) {
		// If the user taps row 2 twice, the first tap stores 2, refreshes the list and forwards
		// the selection. The second tap skips both, but Next is still shown.
		if (selected != selectedPosition) {
			selectedPosition = selected;
			selectRouteAdapter.notifyDataSetChanged(); // Refresh the list for the new selection

			// Invoke callback of same signature
			routeSelectCallback.routeSelected(selected);
		}

		// Display next button in parent activity
		displayNextCallback.displayNext();
		displayedNext = true;
	}// routeSelected(...)

	@Override
	public void okClicked() {
		// Dismissing the ExistingActivePass dialog acts like pressing back in the host.
		getActivity().onBackPressed();
	}// okClicked() ends

	// Callback
	public interface DisplayNextCallback {
		/**
		 * Implemented by the host activity to show or hide its Next button.
		 */
		public void displayNext();

		public void displayNext(boolean routesExist);

		public void hideNext();
	}

	// Callback for home and work selection
	public interface HomeWorkSelectCallback {
		/**
		 * Implemented by the host. homeSelected or workSelected fires on each new pick, and
		 * homeWorkSelected fires before each route fetch.
		 */
		public void homeSelected(LatLng latLng, String address);

		public void workSelected(LatLng latLng, String address);

		public void homeWorkSelected(LatLng homeLatLng, String homeAddress, LatLng workLatLng, String workAddress);
	}

}
