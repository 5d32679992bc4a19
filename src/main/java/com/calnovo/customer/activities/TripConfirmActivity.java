/*
 * Shows the confirmation screen for a bus seat booking and submits it. The launching intent
 * supplies the trip, the pickup and destination stops, and membership details, and the screen
 * fills in the trip details from them. The map loads asynchronously; once it is ready, markers are
 * placed and the trip's stop list is fetched to build the route between the two stops. The camera
 * fits pickup and destination when the map finishes loading, and widens to the route points after
 * both the map and the route are ready. Submitting validates the order with the server, then posts
 * the booking; the result either opens trip tracking or shows a popup whose return closes this
 * screen.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.inject.Inject;
import com.calnovo.customer.CustomerConstants;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api.SubmitBusBookingTask;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.models.Autobus;
import com.calnovo.customer.models.OrderValidate;
import com.calnovo.customer.models.ValuePack;
import com.calnovo.customer.models.wallet.WalletSubscription;
import com.calnovo.customer.push.messages.NewOrderMessage;
import com.calnovo.customer.utils.LeakUtils;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.entity.Order;
import com.calnovo.entity.Stop;
import com.calnovo.navigation.GeoPoint;
import com.calnovo.navigation.LocationProvider;
import com.calnovo.navigation.MapNavigationController;
import com.calnovo.navigation.RouteProvider;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.MapUtils;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.observers.SafeSubscriber;
import rx.schedulers.Schedulers;

/**
 * The pickup, destination and bus_details extras are dereferenced without null checks during
 * creation, so the launching intent must supply all three.
 */
public class TripConfirmActivity extends BaseCustomerActivity {

	@Inject
	private LoginPreferences mLoginPreferences = null;
	@Inject
	private PreferencesStorage mPreferencesStorage = null;
	@Inject
	private WalletProvider mWalletProvider = null;
	@Inject
	private Analytics mAnalytics = null;
	@Inject
	private AnalyticsProvider analyticsProvider = null;
	@Inject
	private DatabaseHelper mDatabaseHelper = null;
	@Inject
	private LocationProvider locationProvider = null;
	@Inject
	private Api mApi = null;

	@Inject
	private MapNavigationController mMapNavigationController = null;

	@Inject
	private AnalyticsProvider mAnalyticsProvider = null;

	@InjectView(R.id.header)
	private HeaderWidget mHeaderWidget;

	@InjectView(R.id.pickup_code)
	private TextView pickupCode;

	@InjectView(R.id.drop_code)
	private TextView dropCode;

	@InjectView(R.id.cab_type)
	private TextView cabType;

	@InjectView(R.id.progress_bar)
	private ProgressBar mProgressBar;

	@InjectView(R.id.tv_tnc)
	private CheckBox terms;

	@InjectView(R.id.submit_dialog_okay)
	private Button submitButton;

	@InjectView(R.id.processing_pannel)
	private LinearLayout processingPanel;
	
	@InjectView(R.id.short_map)
    private MapView mMapView;

	@InjectView(R.id.scroll_terms)
	private ScrollView scrollTerms;
	@InjectView(R.id.check_box_text_view)
	private TextView checkBoxTextView;
	@InjectView(R.id.cancellation_policy_link)
	private TextView cancelPolicyLink;
	@InjectView(R.id.tomorrow_text)
	private TextView tomorrowText;


	private GoogleMap mGoogleMap;

	/**
	 * Membership info from the intent; it may be null, in which case the discount and deduction
	 * texts stay untouched.
	 */
	private ValuePack valuePack;
	private List<Stop> mStops = new ArrayList<>();
	private LatLngBounds.Builder bounds;
	private Marker pickupMarker;
	private Marker destinationMarker;
	private Stop selectedPickup;
	private Stop selectedDestination;
	/**
	 * Defaults to 0 when the extra is absent; only values of 0 or below show the trip price.
	 */
	private long existingOrderId;
	private Autobus autobus;
	/**
	 * Set only in the map-loaded callback; loadMapData reads it to decide whether it can widen the
	 * camera itself or must leave that to the callback.
	 */
	private boolean mapLoaded = false;
	private boolean tomorrow = false;
	/**
	 * Stays null until the stop list has been handled; the map-loaded callback uses that to tell
	 * whether the route already exists.
	 */
	private List<GeoPoint> busRoute;

	String TAG = "TripConfirmActivity";
	private CameraUpdate cu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(analyticsProvider != null) {
			analyticsProvider.startLogOpenScreen("Trip_confirmation");
			analyticsProvider.logOpenScreenEvent("Trip Confirmation");
		}
		setContentView(R.layout.activity_trip_confirm);
		mHeaderWidget.initialize(this, "single_mode", true, getString(R.string.trip_confirmation));

		// If the map view cannot be created, the screen shows an error and asks to finish.
		try {
			mMapView.onCreate(savedInstanceState);
		}catch (Exception e) {
			Log.e(TAG, "Unable to initialize MapView!", e);
			ToastFactory.showErrorToast(TripConfirmActivity.this, R.string.error_init_maps, Toast.LENGTH_LONG);
			finish();
		}

		Intent intent = getIntent();

		tomorrow= intent.getBooleanExtra("tomorrow",false);
		autobus = intent.getParcelableExtra("bus_details");
		valuePack = intent.getParcelableExtra("membership_status");
		selectedPickup = intent.getParcelableExtra("pickup");
		selectedDestination = intent.getParcelableExtra("destination");
		existingOrderId = intent.getLongExtra("order_id", 0);

		// Must run after the extras are read, because it reads the stops, the trip and the
		// membership info.
		configurePurchasedSubscription();

		showProgressBar();
		// Everything that touches the map waits for this callback, including the stop request, so
		// the route is never drawn before the map exists.
		mMapView.getMapAsync(googleMap -> {
			mGoogleMap = googleMap;
			mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
			mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
			mMapNavigationController.setGoogleMap(mGoogleMap);
			// Centres on the pickup at zoom 14 until the bounds of both stops can be applied after
			// the map has loaded.
			LatLng loc = new LatLng(selectedPickup.getLat(), selectedPickup.getLng());
			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 14));
			configureMap();
			mGoogleMap.setOnMapLoadedCallback(() -> {
				mapLoaded = true;
				hideProgressBar();
				// The padding is one marker width on each side and two marker heights on top, so
				// markers drawn above their points stay visible after fitting; a 40 by 60 drawable
				// gives padding 40, 120, 40, 10.
				Drawable markerDrawable = getResources().getDrawable(R.drawable.marker_pickup);
				int markerHeight = markerDrawable.getIntrinsicHeight();
				int markerWidth = markerDrawable.getIntrinsicWidth();
				TripConfirmActivity.this.mGoogleMap.setPadding(markerWidth, 2 * markerHeight, markerWidth, 10);
				bounds = new LatLngBounds.Builder();
				bounds.include(selectedPickup.getLatLng());
				bounds.include(selectedDestination.getLatLng());
				TripConfirmActivity.this.mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 0));
				// If the stops arrived before the map finished loading, loadMapData skipped the
				// widening, so it is done here.
				if (busRoute != null) {
					adjustMapBounds();
				}
			});
			loadStopsData();
		});
	}

	/**
	 * Requires bounds to be built already, which holds because both callers run it only after the
	 * map-loaded callback. The loop skips the first and last route points, since the pickup and
	 * destination are already in the bounds; a four-point route adds only indices 1 and 2, and a
	 * route of two points or fewer adds nothing and just re-applies the same bounds.
	 */
	private void adjustMapBounds() {

		for (int i = 1; i < busRoute.size()-1; i++) {
				bounds.include(busRoute.get(i).getLatLng());
		}
		mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 0));
	}
	
    private void loadMap() {
        hideProgressBar();
    }

	private void loadStopsData() {
		// The stops are fetched on a new thread and handled on the main thread; the progress bar
		// shows on subscribe and hides on completion or error.
		subscribe(getListOfStops(autobus.getId())
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(this::showProgressBar)
				.doOnCompleted(this::hideProgressBar)
				.subscribe(this::updateStops,
						e -> {
					e.printStackTrace();
							Log.e(TAG, e.getMessage());
							hideProgressBar();
				}));
	}

	private void updateStops(List<Stop> stops) {
		// A null list, which is what a failed request yields, keeps the current list, so the route
		// falls back to just the two selected stops.
		if (stops != null){
			mStops.clear();
			mStops.addAll(stops);
		}
		loadMapData();
	}

	private void loadMapData() {
		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.color(ContextCompat.getColor(this, R.color.blue));
		polylineOptions.zIndex(0);
		polylineOptions.width(12);
		busRoute = createBusRoute();
		// A route needs at least two points, so an empty route, as when the destination precedes
		// the pickup, draws nothing.
		if (busRoute.size() >= 2) {
			mMapNavigationController.buildRoute(busRoute, RouteProvider.SearchData.TravelMode.Driving, "busRoute",
					polylineOptions, true);
		}
		// When the map has not loaded yet, the map-loaded callback does the widening later.
		if (mapLoaded)
			adjustMapBounds();
	}

	/**
	 * The route runs from the pickup stop through the destination stop, both included, found by
	 * equals in the stop list. If either is missing, the route is just the selected pickup and
	 * destination; if the destination comes before the pickup, the route is empty. With pickup at
	 * index 2 and destination at 5, the route has four points (2, 3, 4, 5).
	 */
	private List<GeoPoint> createBusRoute() {
		List<GeoPoint> route = new ArrayList<>();
		// Matching uses Stop equality, and indexOf returns the first occurrence, so a stop listed
		// twice is matched at its earliest position.
		if (mStops != null && mStops.contains(selectedPickup) && mStops.contains(selectedDestination)) {
			int startIndex = mStops.indexOf(selectedPickup);
			int endIndex = mStops.indexOf(selectedDestination);
			if (startIndex != -1 && endIndex != -1) {
				for (int i = startIndex; i < endIndex + 1; i++) {
					route.add(generateTransitPoint(mStops.get(i)));
				}
			}
		} else {
			if (selectedPickup != null)
				route.add(generateTransitPoint(selectedPickup));
			if (selectedDestination != null)
				route.add(generateTransitPoint(selectedDestination));
		}
		return route;
	}

	/**
	 * Each point gets the same blue as the route polyline.
	 */
	private GeoPoint generateTransitPoint(@NonNull Stop stop) {
		LatLng pos = new LatLng(stop.getLat(), stop.getLng());
		return new GeoPoint(pos, ContextCompat.getColor(this, R.color.blue));
	}

	private void hideProgressBar() {
		mProgressBar.setVisibility(View.GONE);
	}

	private void showProgressBar() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private Observable<List<Stop>> getListOfStops(String cabTripId) {
		// Any error from the stop request is turned into a single null item, so the subscriber
		// receives null instead of an error.
		return mApi.getCabTrips().getStopPoints(cabTripId).onErrorResumeNext(throwable-> Observable.just(null)) ;
	}
	
	 private void configureMap() {
	        // The null checks on the marker fields keep repeated calls from adding duplicate
	        // markers; each icon is a bitmap rendered from a layout showing the stop code.
	        if(selectedPickup.getLatLng()!=null && pickupMarker==null){
	            MarkerOptions markerOptions = new MarkerOptions().title( selectedPickup.getName())
	                    .position(selectedPickup.getLatLng())
	                    .icon(BitmapDescriptorFactory.fromBitmap(MapUtils.createBitmapFromView(this, R.layout.marker_pickup, selectedPickup.getCode())));
	            pickupMarker = mGoogleMap.addMarker(markerOptions);
	        }
	        if(selectedDestination.getLatLng()!=null && destinationMarker==null){ 
	            MarkerOptions  markerOptions= new MarkerOptions().title(selectedDestination.getName())
	                    .position(selectedDestination.getLatLng())
	                    .icon(BitmapDescriptorFactory.fromBitmap(MapUtils.createBitmapFromView(this, R.layout.marker_drop, selectedDestination.getCode())));
	            destinationMarker = mGoogleMap.addMarker(markerOptions);
	        }
	    	hideProgressBar();
	    }


	private void configurePurchasedSubscription(){
		scrollTerms.setFadingEdgeLength(200);
		// The view's selected state, not its checked state, records acceptance of the terms and
		// gates submission; it starts out accepted.
		terms.setSelected(true);
		if(valuePack!=null) {
			if(valuePack.getMembership_plan()!=null) {
				WalletSubscription subscription = valuePack.getMembership_plan();
				TextView text = (TextView) findViewById(R.id.info_deduct);
				text.setVisibility(View.VISIBLE);
				// A membership plan shows its discount as a percentage, so a discount of 10
				// becomes "10%" in the message; other plans replace the info text with the
				// no-deduction message.
				if(subscription.isMembershipType()) {
					String s = subscription.getDiscount() + "%";
					text.setText(getResources().getString(R.string.discount, s));
				}
				else{
					TextView info = (TextView) findViewById(R.id.info_tv);
					info.setText(R.string.no_amount_deducted);
				}
			}
		}
		pickupCode.setText(selectedPickup.getCode());
		TextView text = (TextView) findViewById(R.id.pickup_name);
		text.setText(selectedPickup.getName());

		dropCode.setText(selectedDestination.getCode());
		text=(TextView)findViewById(R.id.drop_name);
		text.setText(selectedDestination.getName());

		cabType.setText(autobus.getDisplayCategoryName());

		text=(TextView)findViewById(R.id.via_text);
		if(autobus.getViaText()!=null) {
			text.setText(autobus.getViaText());
		}
		else{
			text.setVisibility(View.GONE);
		}
		if(tomorrow){
			tomorrowText.setVisibility(View.VISIBLE);
		}else{
			tomorrowText.setVisibility(View.GONE);
		}
		text=(TextView)findViewById(R.id.pickup_time);
		text.setText(autobus.getDepartureTimeText());

		text=(TextView)findViewById(R.id.trip_cost);
		// The price is cast to int, so 49.9 shows as 49.
		if(existingOrderId <= 0) {
			text.setText(getString(R.string.rupees_int_template, (int) autobus.getPrice()));
		}
		// LinkMovementMethod makes the anchor in the HTML text tappable, opening the terms page.
		checkBoxTextView.setText(Html.fromHtml("I accept all the <a href='http://shuttle.example/page/terms-and-conditions'>Terms and Conditions</a>  of the Common Contract for Carriage"));
		checkBoxTextView.setClickable(true);
		checkBoxTextView.setMovementMethod(LinkMovementMethod.getInstance());
		// Both the label and the box toggle the same selected state.
		checkBoxTextView.setOnClickListener(v -> onCheckBoxClickListener());
		terms.setOnClickListener(v -> onCheckBoxClickListener());

		// Each tap repeats the whole flow, including the analytics event and server validation,
		// and also serves as the retry after a failure.
		submitButton.setOnClickListener(v -> {
			if(!terms.isSelected()){
				ToastFactory.showWarningToast(mApp, R.string.check_tnc);
			}else {
				submitOrder(autobus);
			}
		});

		String url = "<a href='"+ CustomerConstants.URL_CANCEL_POLICY + "'>"+getString(R.string.warning_refund_policy_link)+"</a>";
		cancelPolicyLink.setText(Html.fromHtml(url));
		cancelPolicyLink.setClickable(true);
		cancelPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Flips the selected state that the submit button checks.
	 */
	private void onCheckBoxClickListener(){
		if(!terms.isSelected())
			terms.setSelected(true);
		else
			terms.setSelected(false);
	}

	/**
	 * Builds an order from the selected stops and the trip, then validates and submits it.
	 */
	private void submitOrder(@NonNull Autobus autobus){
		Order newOrder = createOrder(autobus);
		submitOrder(newOrder, autobus);
	}

	/**
	 * Copies the trip id, both stops, the departure time and its text, the price and the image id;
	 * returns null when either stop is missing.
	 */
	private Order createOrder(@NonNull Autobus autobus) {

		if (selectedPickup != null && selectedDestination != null) {

			Order newOrder = new Order();
			newOrder.setCabTripId(autobus.getId());
			newOrder.setPickupStop(selectedPickup);
			newOrder.setDestinationStop(selectedDestination);
			newOrder.setPickupTimeText(autobus.getDepartureTimeText());
			newOrder.setRequestedPickupTime(autobus.getDepartureTime());
			newOrder.setActBaseFare(autobus.getPrice());
			newOrder.setImageId(autobus.getImageId());
			return newOrder;
		}
		return null;
	}

	/**
	 * The processing panel stays up through validation and, on success, through the booking task;
	 * only failures restore the submit button.
	 */
	public void submitOrder(@NonNull Order order, @NonNull Autobus autobus) {

		sendAnalyticsForNewOrder(autobus);
		showProcessing();
		// Validation runs before any booking is posted; only a valid result reaches
		// submitOrderAfterValidation.
		subscribe(mApi.getOrdersApiNew()
				.validateOrder(order.getCabTripId(), order.getRequestedPickupTime(), true)
				.compose(ObservableUtils.applyComputeSchedulers())
				.subscribe(new NetworkSubscriber<OrderValidate>(this) {
					@Override
					public void onNext(OrderValidate orderValidate) {
						if (orderValidate.isValid()) {
							submitOrderAfterValidation(order, autobus);
						} else {
							// The server error text is matched by substring against a localized
							// resource string to detect a low wallet balance.
							if (orderValidate.getError().contains(getResources().getString(R.string.min_balance_err))) {
								try {
									// The value is read but not used; only a failure is logged
									orderValidate.getProperties().getString("minimum");
								} catch (Exception e) {
									Log.d(TAG, "parsing " + orderValidate.toString());
								}
								String mess = orderValidate.getError();
								Intent intent = new Intent(TripConfirmActivity.this, GenericPopup.class);
								intent.putExtra("popup_resource", R.layout.new_popup_dialog);
								intent.putExtra("btn_yes", true);
								intent.putExtra("btn_no", false);
								intent.putExtra("is_cancel", false);
								intent.putExtra("title", getResources().getString(R.string.min_balance_alert_title).toUpperCase());
								intent.putExtra("mess", mess);
								intent.putExtra("yes_btn_txt", getResources().getString(R.string.recharge_wallet));
								intent.putExtra("open_class", "recharge_wallet");
								// The RECHARGE_WALLET request code makes onActivityResult open the
								// payment screen and close this one.
								startActivityForResult(intent, Intents.RECHARGE_WALLET);
							} else {
								// Runs for every other invalid result.
								showErrorPopupForMultipleBooking(orderValidate);
							}
						}
					}

					// Validation failure hides the processing panel and turns the submit button
					// into a retry button.
					@Override
					public void onError(Throwable e) {
						super.onError(e);
						ToastFactory.showErrorToast(TripConfirmActivity.this, R.string.error_try_again);
						processingPanel.setVisibility(View.GONE);
						submitButton.setVisibility(View.VISIBLE);
						submitButton.setText(R.string.retry);
					}
				}));
	}

	/**
	 * Shows the server's validation error in a single-button popup; its INVALID_BOOKING request
	 * code closes this screen when the popup returns.
	 */
	private void showErrorPopupForMultipleBooking(@NonNull OrderValidate orderValidate){
		Intent intent = new Intent(TripConfirmActivity.this, GenericPopup.class);
		intent.putExtra("popup_resource", R.layout.new_popup_dialog);
		intent.putExtra("btn_yes", true);
		intent.putExtra("yes_btn_txt", getResources().getString(R.string.refer_ok));
		intent.putExtra("btn_no", false);
		intent.putExtra("title", getResources().getString(R.string.booking_error_title));
		intent.putExtra("mess", orderValidate.getError());
		intent.putExtra("is_cancel", false);
		startActivityForResult(intent, Intents.INVALID_BOOKING);
		overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
	}

	/**
	 * The customer id is added only when login preferences were injected, and the location only
	 * when it can be read.
	 */
	private void sendAnalyticsForNewOrder(Autobus autobus) {
		Map<Analytics.Parameter, String> analyticsParameterMap = new HashMap<>();

		if (mLoginPreferences != null)
			analyticsParameterMap.put(Analytics.Parameter.CUSTOMER_ID, mLoginPreferences.getId());

		analyticsParameterMap.put(Analytics.Parameter.PICKUP, selectedPickup.getName());
		analyticsParameterMap.put(Analytics.Parameter.DESTINATION, selectedDestination.getName());
		LatLng mapLocation = null;
		// A failure to read the last location is ignored and simply leaves the location out of the
		// event.
		try {
			mapLocation = locationProvider.getLastLocation();
		} catch (Exception e) {

		}
		if (mapLocation != null)
			analyticsParameterMap.put(Analytics.Parameter.LOCATION, mapLocation.toString());
		analyticsParameterMap.put(Analytics.Parameter.TIME, DateUtils.formatDate(DateUtils.getToday()));
		analyticsParameterMap.put(Analytics.Parameter.ARRIVAL_TIME, autobus.getArrivalTimeText());
		mAnalytics.logEvent(Analytics.Event.SUBMIT_NEW_ORDER, analyticsParameterMap);
	}

	/**
	 * Hides the submit button while the request is in flight, so it cannot be tapped twice.
	 */
	public void showProcessing() {
		ProgressBar progressBar = (ProgressBar) processingPanel.findViewById(R.id.processing_progress);
		progressBar.setVisibility(View.VISIBLE);
		TextView textView = (TextView) processingPanel.findViewById(R.id.processing_message);
		textView.setText(R.string.request_submited_processing);
		submitButton.setVisibility(View.GONE);
		processingPanel.setVisibility(View.VISIBLE);
	}


	/**
	 * Adds the customer's name, phone and email from the login preferences, then posts the booking
	 * in a background task.
	 */
	private void submitOrderAfterValidation(@NonNull Order newOrder, @NonNull Autobus autobus) {

		newOrder.setName(mLoginPreferences.getName());
		newOrder.setPhone(mLoginPreferences.getPhoneNumber());
		newOrder.setEmailId(mLoginPreferences.getEmail());

		new SubmitBusBookingTask(mContext, newOrder) {
			@Override
			protected void onSuccess(Order order) throws Exception {
				super.onSuccess(order);
				Log.d(TAG, "retry 1");
				String errors=order.getErrors();
				// A null errors field marks success: the order is stored locally, the wallet is
				// synced, notifications start, the pending order is updated, and the tracking
				// screen replaces this one.
				if (errors==null) {
					mDatabaseHelper.insert(order);
					mAnalytics.logEvent(Analytics.Event.SUBMIT_NEW_ORDER_SUCCESS, Analytics.Parameter.ORDER_ID,
							String.valueOf(order.getOrderId()));
					mWalletProvider.sync();
					Intents.sendPushNotification(context, order.getCabTripId(), new NewOrderMessage(order.getCabTripId()));
					Intents.startNotificationService(TripConfirmActivity.this);
					setLastPendingOrder(order);
					// Adjusts only the local trip object's seat count.
					autobus.setAvailableSeats(autobus.getAvailableSeats() - 1);
					Log.d(TAG, "retry 2");
					Intents.openTrackingTripActivity(context, order, true);
					overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
					finish();
				}
				else{
					Log.d(TAG, "retry 3");
					Intent intent = new Intent(getContext(), GenericPopup.class);
					intent.putExtra("popup_resource", R.layout.new_popup_dialog);
					intent.putExtra("btn_yes", true);
					intent.putExtra("btn_no", false);
					intent.putExtra("is_cancel", false);
					intent.putExtra("yes_btn_txt", getResources().getString(R.string.btn_ok_label));
					intent.putExtra("yes_no_txt", getResources().getString(R.string.btn_no_label));
					// Each error code opens a popup whose request code decides what
					// onActivityResult does: recharge, full booking or generic error. The default
					// yes label is OK, and the low-balance case overrides it with the recharge
					// text.
					switch (order.getErrors()){
						case "insufficient_balance":
							mAnalytics.logEvent(Analytics.Event.TRIP_CONFIRM_LOW_BALANCE_API);
							intent.putExtra("title", getResources().getString(R.string.insufficient_balance_header).toUpperCase());
							intent.putExtra("mess", getResources().getString(R.string.insufficient_balance));
							intent.putExtra("yes_btn_txt", getResources().getString(R.string.recharge_wallet));
							intent.putExtra("open_class", "recharge_wallet");
							startActivityForResult(intent, Intents.RECHARGE_WALLET);
							break;
						case "booked_full":
							mAnalytics.logEvent(Analytics.Event.SUBMIT_NEW_ORDER_ERROR_FULL_BOOKED, Analytics.Parameter.ERROR,
									"booked_full");
							intent.putExtra("title", getResources().getString(R.string.full_booked_header).toUpperCase());
							intent.putExtra("mess", getResources().getString(R.string.full_booked));

							startActivityForResult(intent, Intents.FULL_BOOKED);
							break;
						default:
							mAnalytics.logEvent(Analytics.Event.SUBMIT_NEW_ORDER_ERROR, Analytics.Parameter.ERROR, order.getErrors());
							intent.putExtra("title", getResources().getString(R.string.generic_booking_error).toUpperCase());
							intent.putExtra("mess", order.getErrors());
							startActivityForResult(intent, Intents.INVALID_BOOKING);
							break;

					}

				}

			}

			// A failed request resets the processing panel and offers retry, which restarts the
			// flow from validation.
			@Override
			protected void onException(Exception e) {
				Log.d(TAG, "1 err "+e);
				Log.d(TAG, "retry 4");
				ProgressBar progressBar = (ProgressBar) processingPanel.findViewById(R.id.processing_progress);
				progressBar.setVisibility(View.GONE);
				TextView textView = (TextView) processingPanel.findViewById(R.id.processing_message);
				textView.setText(R.string.request_submited_fail);
				processingPanel.setVisibility(View.GONE);
				submitButton.setVisibility(View.VISIBLE);
				submitButton.setText(R.string.retry);
			}
		}.execute();

	}

	/**
	 * The result code is not checked, so every listed request code acts the same way however the
	 * popup was dismissed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == Intents.RECHARGE_WALLET){
			mAnalytics.logEvent(Analytics.Event.TRIP_CONFIRM_LOW_BALANCE_RECHARGE);
			Intents.openPaymentActivitySameActivity(this, true);
			finish();
		}
		if(requestCode==Intents.INVALID_BOOKING){
			finish();
		}
		if(requestCode==Intents.FULL_BOOKED){
			finish();
		}
	}

	/**
	 * MapView needs the activity's lifecycle calls forwarded to it; pause, resume, save, destroy
	 * and low memory all do so.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	/**
	 * The header widget gets the first chance to handle back, and the screen closes only if it
	 * returns false.
	 */
	@Override
	public void onBackPressed() {
		if(!mHeaderWidget.onBackPressed()) {
			super.onBackPressed();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);

	}

	/**
	 * Any exception from the map view's teardown is ignored, so the cache clearing after it still
	 * runs.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHeaderWidget.onDestroy();
		analyticsProvider.endLogOpenScreen();

		try {
			mMapView.onDestroy();
		}catch (Exception e){
		}

		LeakUtils.clearTextLineCache();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}
	/**
	 * A stored id of -1 means no pending order, so the new order is recorded straight away.
	 */
	private void setLastPendingOrder(Order newOrder) {
		long previousPendingOrder = mPreferencesStorage.getLastPendingOrderId();
		// The earlier pending order is fetched to decide which of the two to keep.
		if (previousPendingOrder != -1) {
			mApi.getOrdersApi().getOrder(previousPendingOrder)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new SafeSubscriber<>(new NetworkSubscriber<Order>(this) {
						@Override
						public void onNext(Order oldOrder) {

							if (oldOrder != null) {
								Log.d(TAG, " old RequestedPickupTime " + oldOrder.getRequestedPickupTime());
								Log.d(TAG, " new RequestedPickupTime " + newOrder.getRequestedPickupTime());
							}

							// The new order replaces the stored one when the old order is missing,
							// no longer upcoming, or picks up no later than the new one. For
							// example, an upcoming old order at 9:00 is replaced by a new order at
							// 8:30 but kept against one at 10:00.
							if (oldOrder == null || !oldOrder.isUpcoming() || newOrder.getRequestedPickupTime() <= oldOrder.getRequestedPickupTime()) {
								mPreferencesStorage.setLastPendingOrder(newOrder.getOrderId());
								mPreferencesStorage.setHasOrders(true);
							}
						}

						// A failed fetch leaves the stored pending order and the has-orders flag
						// unchanged.
						@Override
						public void onError(Throwable e) {

						}
					}));
		} else {
			mPreferencesStorage.setLastPendingOrder(newOrder.getOrderId());
			mPreferencesStorage.setHasOrders(true);
		}
	}
	
}
