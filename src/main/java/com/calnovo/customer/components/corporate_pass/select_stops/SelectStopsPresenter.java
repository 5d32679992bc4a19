package com.calnovo.customer.components.corporate_pass.select_stops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.errors.BaseError;
import com.calnovo.customer.async.BaseSubscriber;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.components.BasePresenter;
import com.calnovo.customer.components.corporate_pass.select_stops.events.ConfirmButtonClick;
import com.calnovo.customer.components.corporate_pass.select_stops.events.OfferingFoundChange;
import com.calnovo.customer.components.corporate_pass.select_stops.events.PassDataUpdated;
import com.calnovo.customer.components.corporate_pass.select_stops.events.RouteAvailabilityChange;
import com.calnovo.customer.components.corporate_pass.select_stops.events.RouteRequestSent;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.Office;
import com.calnovo.customer.models.PassDetails;
import com.calnovo.customer.models.PlaceParcelable;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;
import com.calnovo.customer.models.corporate_pass.PassRequest;
import com.calnovo.customer.models.corporate_pass.SelectStopsData;
import com.calnovo.customer.utils.AddressUtils;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.models.Place;
import com.calnovo.places.Places;
import com.calnovo.utils.DateUtils;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;

@SuppressWarnings("ConstantConditions")
public class SelectStopsPresenter extends BasePresenter<SelectStopsView> {
  private static final String TAG = "SelectStopsPresenter";

  /**
   * Maximum 30 minutes.
   */
  private static final long MAX_WALKING_TIME_TO_SHOW_MESSAGE =
    TimeUnit.MINUTES.toSeconds(30);

  /**
   * The upper limit on how many sorted routes are shown at once.
   */
  private static final int MAX_ITEMS_IN_RESPONSE = 6;
  /**
   * List of available offerings.
   */
  private List<OfferingDetail.Offering> offerings;
  /**
   * In edit mode.
   */
  private boolean isInEditDetailsMode = true;
  @Inject
  private LoginPreferences loginPreferences;
  @Inject
  private Context context;
  @Inject
  private Api api;
  @Inject
  private Places places;
  private boolean forceEditMode;
  private List<SelectStopsContent> content;
  private List<SelectStopsContent.Route> routes;
  private SelectStopsContent.Section fareDetails;
  private SelectStopsContent.HomeSelector homeSelector;
  private SelectStopsContent.WorkSelector workSelector;
  private SelectStopsContent.PreferredTime preferredTime;
  private SelectStopsContent.Route selectedRoute;
  private SelectStopsContent.Offering selectedOffering;
  private LatLng homeLocation;
  private Office selectedOffice;
  private SelectStopsData selectStopsData;
  private CompanyDetailsResponse.Response.RouteInfo routeInfo;
  private String startDate;
  private String endDate;
  /**
   * Guards the start and end date fields written from bus events.
   */
  private final Object lock = new Object();

  @Override
  public void attachView(SelectStopsView view) {
    super.attachView(view);

    final Bundle bundle = view.getBundle();

    selectStopsData = bundle.getParcelable("select_stops_data");
    // Edit mode is the default when the flag is absent.
    isInEditDetailsMode = bundle.getBoolean("new_company", true);

    // Registered here and unregistered in detachView. The onEvent methods stay public so the bus
    // can deliver events to them.
    EventBus.getDefault().register(this);

    preferredTime = new SelectStopsContent.PreferredTime();

    createContentAsync();
  }

  @Override
  public void detachView(boolean finishing) {
    super.detachView(finishing);

    EventBus.getDefault().unregister(this);
  }

  /**
   * Event fired when a route request has been sent; reloads the company details.
   *
   * @param event Event.
   */
  public void onEvent(@NonNull final RouteRequestSent event) {
    reloadCompanyDetails();
  }

  /**
   * Fetch the company details again, store them in the data bundle and rebuild the contents
   * in view mode.
   */
  private void reloadCompanyDetails() {
    subscribe(api.getCorporateApi().getCompanyDetails()
      .compose(ObservableUtils.applyIoSchedulers())
      .doOnSubscribe(this::startLoading)
      .doOnCompleted(this::stopLoading)
      .subscribe(new NetworkSubscriber<CompanyDetailsResponse>(context) {
        @Override
        public void onError(Throwable throwable) {
          stopLoading();

          if (getView() != null && throwable instanceof BaseError && throwable.getMessage() != null) {
            getView().showGeneralErrorPopup("", throwable.getMessage());
          } else {
            super.onError(throwable);
          }
        }

        @Override
        public void onNext(CompanyDetailsResponse companyDetailsResponse) {
          if (getView() != null) {
            // Set company details to data bundle.
            selectStopsData.setCompanyDetailsResponse(companyDetailsResponse);

            // A reload always returns to view mode. forceEditMode is cleared so that createContent
            // does not keep the edit state left over from onEditClick.
            isInEditDetailsMode = false;
            forceEditMode = false;
            content = createContent();
            showContent();
          }
        }
      })
    );
  }

  // =================================================
  //  Get location by geocoding
  // =================================================

  /**
   * Handle result from the stop picker containing the selected home location.
   *
   * @param requestCode Request code.
   * @param resultCode  Result code.
   * @param data        Data.
   */
  public void onActivityResult(final int requestCode, final int resultCode,
                               @Nullable final Intent data) {
    // Only OK results with request code 0 are treated as the home stop picker result.
    if (resultCode == Activity.RESULT_OK && requestCode == 0) {
      extractHomeLocation(data);
    }
  }

  /**
   * Event fired when pass data is updated; keeps the start and end dates if they are provided.
   *
   * @param event Event.
   */
  public void onEvent(@NonNull final PassDataUpdated event) {
    // Partial PassRequests are posted for home, work, time, route and offering, and their dates
    // are null. Only non-null dates are copied, so those posts never clear dates already stored.
    // The lock keeps the two fields updated together.
    synchronized (lock) {
      final PassRequest pass = event.getPassRequest();
      if (pass.getStartDate() != null) {
        startDate = pass.getStartDate();
      }
      if (pass.getEndDate() != null) {
        endDate = pass.getEndDate();
      }
    }
  }

  /**
   * Extract home location and name from the intent data received as a result of {@link #onActivityResult(int, int, Intent)}.
   *
   * @param data Data.
   */
  private void extractHomeLocation(@Nullable final Intent data) {
    if (data != null) {
      final Bundle bundle = data.getBundleExtra("place");
      if (bundle != null) {
        final PlaceParcelable place = bundle.getParcelable("place");
        final Address homeAddress = bundle.getParcelable("address");
        final LatLng homeLatLng = bundle.getParcelable("lat_long");

        // Precedence of the picker result: place first, then address, then raw coordinates.
        // Coordinates alone carry no text, so they need reverse geocoding before the home can be
        // updated.
        if (place != null || homeAddress != null) {
          final LatLng location;
          final String address;

          if (place != null) {
            location = place.getLatLng();
          } else {
            location = new LatLng(homeAddress.getLatitude(), homeAddress.getLongitude());
          }

          if (place != null) {
            address = place.getAddress().toString();
          } else {
            address = AddressUtils.addressToString(homeAddress);
          }

          updateHomeLocation(location, address);

        } else if (homeLatLng != null) {
          extractHomeAddressFromLocation(homeLatLng);
        }

      }
    }
  }

  /**
   * Extract {@link Address} of the provided location and fill in the home location/address.
   *
   * @param location Extracts address from the provided location.
   */
  private void extractHomeAddressFromLocation(@NonNull final LatLng location) {
    subscribe(places.geocoding(location)
      .compose(ObservableUtils.applyComputeSchedulers())
      .doOnSubscribe(this::startLoading)
      .doOnCompleted(this::stopLoading)
      .subscribe(new NetworkSubscriber<Place>(context, true) {
        @Override
        public void onError(Throwable throwable) {
          super.onError(throwable);
          stopLoading();
        }

        @Override
        public void onNext(Place place) {
          // The location passed in is kept as the home location. Only the address text is taken
          // from the geocoded place.
          updateHomeLocation(location, place.getAddress());
        }
      })
    );
  }

  /**
   * Update home location and home address.
   *
   * @param location Home location.
   * @param address  Home address.
   */
  private void updateHomeLocation(@NonNull final LatLng location,
                                  @NonNull final String address) {
    homeLocation = location;

    // Update home field & content list.
    homeSelector.setAddress(address);
    homeSelector.setLocation(location);

    // Send event on the event bus.
    sendHomeSelectorUpdatedEvent(homeSelector);

    // Update contents
    showContent();

    // Reload the routes.
    loadRoutes();
  }

  /**
   * Send event for updated home location and address on the event bus.
   *
   * @param homeSelector Holds home selector.
   */
  private void sendHomeSelectorUpdatedEvent(@NonNull final SelectStopsContent.HomeSelector homeSelector) {
    final PassRequest passRequest = new PassRequest();
    passRequest.setHomeSelector(homeSelector);
    EventBus.getDefault().post(new PassDataUpdated(passRequest));
  }

  // =================================================
  //  Route loading and processing
  // =================================================

  /**
   * Fetch available routes between the home location and the selected office.
   */
  private void loadRoutes() {
    if (selectStopsData.getCompanyDetailsResponse() != null) {
      final CompanyDetailsResponse.Response corporatePassResponse =
          selectStopsData.getCompanyDetailsResponse().getResponse();
      // Routes are fetched only when the response is missing or is not demand generation. In
      // demand generation mode, offerings come from the company details instead.
      if (corporatePassResponse != null ? !corporatePassResponse.isDemandGeneration() : true) {
        if (homeLocation != null && selectedOffice != null) {
          // Execute the request to fetch available routes, it is to show
          // the itineraries on this screen.
          subscribe(api.getCorporateApi().getAvailableRoute(
            homeLocation.latitude, homeLocation.longitude,
            selectedOffice.getStopPoint().getId()
          )
            .compose(ObservableUtils.applyComputeSchedulers())
            .flatMap(this::addRoutesToContent)
            .compose(ObservableUtils.applyComputeSchedulers())
            .doOnSubscribe(this::startLoading)
            .doOnCompleted(this::stopLoading)
            .subscribe(new NetworkSubscriber<List<SelectStopsContent>>(context, true) {
              @Override
              public void onError(Throwable throwable) {
                stopLoading();

                if (getView() != null && throwable instanceof BaseError) {
                  getView().showGeneralErrorPopup("", throwable.getMessage());
                } else {
                  super.onError(throwable);
                }
              }

              @Override
              public void onNext(List<SelectStopsContent> list) {
                super.onNext(list);

                content = list;
                showContent();
              }
            })
          );
        }
      }
    }
  }

  /**
   * Build the contents with the given routes and send route availability message.
   *
   * @param routeList List of routes.
   * @return Observable.
   */
  private Observable<List<SelectStopsContent>> addRoutesToContent(@NonNull final List<SelectStopsContent.Route> routeList) {
    // Sort the list according to the walk time of pick/drop.
    sortRoutesList(routeList);

    // Save this data to be used later.
    this.routes = routeList;
    // A selection from a previous route list does not carry over to this one.
    selectedRoute = null;

    final List<SelectStopsContent> list = createContent();
    // A route-availability event is posted only for a non-empty route list. The false case is
    // posted from addRemainingContents once the offerings request ends.
    if (routeList.size() > 0) {
      fareDetails = new SelectStopsContent.Section(context.getString(R.string.corporate_pass_select_itinerary),
        context.getString(R.string.corporate_pass_we_fetch_fare_details));
      if (selectStopsData.getCompanyDetailsResponse() != null) {
        final CompanyDetailsResponse.Response corporatePassResponse =
            selectStopsData.getCompanyDetailsResponse().getResponse();
        // A route is preselected when its id matches the route group id of the first pass detail.
        // The selection is also posted, so a later Next click can proceed without the user picking
        // a route.
        if (corporatePassResponse != null && corporatePassResponse.getPassDetails() != null && !corporatePassResponse.getPassDetails().isEmpty()) {
          final PassDetails companyDetailsData = corporatePassResponse.getPassDetails().get(0);
          final SelectStopsContent.Route matchedSelectedRoute =
              findRouteById(companyDetailsData.getRouteGroupId(), routeList);
          if (matchedSelectedRoute != null) {
            matchedSelectedRoute.setSelected(true);
            selectedRoute = matchedSelectedRoute;
            sendRouteUpdatedEvent(selectedRoute);
          }
        }
      }

      // Add this section to create a space between the previous control.
      list.add(fareDetails);

      // Add routes to the list
      list.addAll(routeList.subList(0, Math.min(MAX_ITEMS_IN_RESPONSE, routeList.size())));

      // Add a confirm button at the end
      list.add(new SelectStopsContent.ConfirmButton("Next"));

      EventBus.getDefault().post(new RouteAvailabilityChange(true));
    } else {
      // With no routes, the returned list holds only the base content plus the "no requested
      // routes" text. The offerings request keeps appending to this same list object later, and
      // addRemainingContents then replaces the content. So the subscriber in loadRoutes first
      // shows a partial list.
      addOfferings(list);
    }

    return Observable.just(list);
  }

  /**
   * Add offering details.
   *
   * @param list Provide the list of contents and this would update it.
   */
  private void addOfferings(final List<SelectStopsContent> list) {
    list.add(new SelectStopsContent.Text(context.getString(R.string.corporate_pass_no_requested_routes)));
    subscribe(api.getCorporateApi()
      .getOfferings(false)
      .compose(ObservableUtils.applyIoSchedulers())
      .compose(ObservableUtils.applyComputeSchedulers())
      .doOnSubscribe(this::startLoading)
      .doOnCompleted(this::stopLoading)
      .subscribe(new NetworkSubscriber<OfferingDetail>(context) {
        // addRemainingContents runs on both completion and error. This way the preferred time and
        // the Request button appear even if fetching offerings fails. It runs before the super
        // call so the content is shown before the base subscriber handles the end of the stream.
        @Override
        public void onCompleted() {
          addRemainingContents(list);
          super.onCompleted();
        }

        @Override
        public void onError(Throwable throwable) {
          addRemainingContents(list);
          super.onError(throwable);
        }

        @Override
        public void onNext(OfferingDetail response) {
          // The previous selection is cleared because the offerings are replaced by this response.
          selectedOffering = null;

          // Save this data to be used later.
          offerings = response.getOfferings();
          if (offerings.size() > 0) {
            EventBus.getDefault().post(new OfferingFoundChange(true));
            list.add(new SelectStopsContent.HeadingText(context.getString(R.string.corporate_pass_pass_type)) );
          }

          for (final OfferingDetail.Offering offering : offerings) {
            final SelectStopsContent.Offering offeringContent = new SelectStopsContent.Offering();
            offeringContent.setOfferingName(offering.getDescription());
            offeringContent.setOfferingPriceRuleId(offering.getOfferingPriceRuleId());
            offeringContent.setOfferingRides(offering.getOfferingRides());
            // A single offering is selected automatically and posted, so the user does not have to
            // tap it.
            if (offerings.size() == 1) {
              offeringContent.setSelected(true);
              selectedOffering = offeringContent;
              sendOfferingUpdatedEvent(offering);
            }
            list.add(offeringContent);
          }
        }
      })
    );
  }

  /**
   * Add preferred time and a request button, then show the contents.
   * <p>Used by {@link #addOfferings(List)} after the offerings request finishes.</p>
   *
   * @param list List.
   */
  private void addRemainingContents(final List<SelectStopsContent> list) {
    list.add(preferredTime);

    // Add a confirm button at the end
    list.add(new SelectStopsContent.ConfirmButton("Request"));

    EventBus.getDefault().post(new RouteAvailabilityChange(false));

    content = list;
    showContent();
  }

  @Nullable
  private static SelectStopsContent.Route findRouteById(@NonNull final String routeId,
                                                        @NonNull final List<SelectStopsContent.Route> list) {
    for (final SelectStopsContent.Route route : list) {
      if (route.getRouteId().equals(routeId)) {
        return route;
      }
    }

    return null;
  }

  /**
   * Sort the list according to the walk time of pick/drop.
   *
   * @param list List to be sorted.
   */
  private static void sortRoutesList(@NonNull final List<SelectStopsContent.Route> list) {
    // Sorts in place by total walking time, pickup plus destination, shortest first. A route with
    // 5 + 3 = 8 comes before one with 4 + 6 = 10. The caller relies on this order when it trims
    // the list.
    Collections.sort(list, (route, route2) -> {
      final double amountInRoute1 = route.getPickupWalkTime() + route.getDestinationWalkTime();
      final double amountInRoute2 = route2.getPickupWalkTime() + route2.getDestinationWalkTime();

      return Double.compare(amountInRoute1, amountInRoute2);
    });
  }

  // =================================================
  //  Content
  // =================================================

  /**
   * Update contents list.
   */
  private void createContentAsync() {
    // defer makes createContent run when the observable is subscribed, on the scheduler that
    // applyIoSchedulers applies, not on the caller's thread.
    subscribe(Observable.defer(() -> Observable.just(createContent()))
      .compose(ObservableUtils.applyIoSchedulers())
      .subscribe(new BaseSubscriber<List<SelectStopsContent>>() {
        @Override
        public void onError(Throwable throwable) {
          super.onError(throwable);
          Log.e(TAG, "Error loading a content", throwable);
        }

        @Override
        public void onNext(List<SelectStopsContent> list) {
          content = list;
          showContent();
        }
      })
    );
  }

  /**
   * @return List of contents to be shown on this screen.
   */
  private List<SelectStopsContent> createContent() {
    final List<SelectStopsContent> list = new ArrayList<>();
    if (selectStopsData.getCompany() != null && selectStopsData.getCompanyDetailsResponse() != null) {
      boolean isDemandGeneration = false;
      PassDetails companyDetailsData = null;
      final CompanyDetailsResponse.Response corporatePassResponse =
          selectStopsData.getCompanyDetailsResponse().getResponse();
      if (corporatePassResponse != null) {
        isDemandGeneration = corporatePassResponse.isDemandGeneration();
        routeInfo = corporatePassResponse.getRouteInfo();
        if (corporatePassResponse.getPassDetails() != null && !corporatePassResponse.getPassDetails().isEmpty()) {
          companyDetailsData = corporatePassResponse.getPassDetails().get(0);
        }
      }

      String checkOutTime = null;
      String checkInTime = null;
      // Pass details take priority. routeInfo supplies times, home and office only when there are
      // no pass details.
      if (routeInfo != null && companyDetailsData == null) {
        checkOutTime = routeInfo.getCheckOutTime();
        checkInTime = routeInfo.getCheckInTime();
      } else if (companyDetailsData != null) {
        checkOutTime = companyDetailsData.getCheckOutTime();
        checkInTime = companyDetailsData.getCheckInTime();
      }

      // A new PreferredTime replaces the old one on every rebuild. onSelectTime always edits
      // whichever instance is current.
      preferredTime = new SelectStopsContent.PreferredTime(checkOutTime, checkInTime);

      // The preferred time is posted only when a check-out time is known from routeInfo or the
      // pass details.
      if (checkOutTime != null) {
        sendPreferredTimeUpdatedEvent(preferredTime);
      }

      // Fill in home/office from existing route info or pass details, if not set yet.
      if (routeInfo != null && companyDetailsData == null) {
        if (homeSelector == null) {
          homeSelector = new SelectStopsContent.HomeSelector(context.getString(R.string.corporate_pass_select_home_location));
          // Set the home address.
          final String homeAddress = routeInfo.getHomeAddress();
          homeSelector.setAddress(homeAddress);

          // Set home location.
          homeLocation = routeInfo.getHomeLocation();
          homeSelector.setLocation(homeLocation);

          // Send event for the home selector.
          sendHomeSelectorUpdatedEvent(homeSelector);
        }

        if (workSelector == null) {
          workSelector = new SelectStopsContent.WorkSelector(context.getString(R.string.corporate_pass_select_work_location));
          final Office office = findOffice(routeInfo.getOfficeStopPointId());
          if (office != null) {
            // Set the office selected.
            selectedOffice = office;
            workSelector.setAddress(selectedOffice.getStopPoint().getName());
            workSelector.setOffice(selectedOffice);
            // Send event for the office selector.
            sendWorkSelectorUpdatedEvent(workSelector);
          }
        }

        // Existing route info switches the screen to view mode unless onEditClick set
        // forceEditMode. Without this check, a rebuild after tapping edit would drop back to view
        // mode.
        if (!forceEditMode) {
          isInEditDetailsMode = false;
        }
      } else if (companyDetailsData != null) {
        if (homeSelector == null) {
          homeSelector = new SelectStopsContent.HomeSelector(context.getString(R.string.corporate_pass_select_home_location));
          // Set the home address.
          homeSelector.setAddress(companyDetailsData.getHomeLocation());

          // Set home location.
          if (companyDetailsData.getHomeLatLng() != null) {
            homeLocation = new LatLng(companyDetailsData.getHomeLatLng().getLatitude(),
              companyDetailsData.getHomeLatLng().getLongitude());
          }
          homeSelector.setLocation(homeLocation);

          // Send event for the home selector.
          sendHomeSelectorUpdatedEvent(homeSelector);
        }

        if (workSelector == null) {
          workSelector = new SelectStopsContent.WorkSelector(context.getString(R.string.corporate_pass_select_work_location));
          final Office office = findOffice(companyDetailsData.getDrop().getId());
          if (office != null) {
            // Set the office selected.
            selectedOffice = office;
            workSelector.setAddress(selectedOffice.getStopPoint().getName());
            workSelector.setOffice(selectedOffice);
            // Send event for the office selector.
            sendWorkSelectorUpdatedEvent(workSelector);

            // createContent can run on a background scheduler through createContentAsync, so route
            // loading is posted to the UI thread. The check on routes keeps it to one load, made
            // while routes have never been fetched.
            if (getView() != null && routes == null) {
              // Show routes when home data is set programmatically.
              getView().runOnUIThread(this::loadRoutes);
            }
          }
        }
      }

      if (homeSelector == null) {
        homeSelector = new SelectStopsContent.HomeSelector(context.getString(R.string.corporate_pass_select_home_location));
      }

      if (workSelector == null) {
        workSelector = new SelectStopsContent.WorkSelector(context.getString(R.string.corporate_pass_select_work_location));
      }

      // Check for demand generation.
      if (isDemandGeneration && corporatePassResponse.getOfferings() != null) {
        // Create an offerings list.
        list.add(new SelectStopsContent.Section(context.getString(R.string.corporate_pass_pass_type), ""));
        final List<SelectStopsContent.Offering> offerings = corporatePassResponse.getOfferings();
        showNeedHelp();
        if (isInEditDetailsMode) {
          // Check if there is only one offer available.
          if (offerings.size() == 1) {
            // If there is only one, then select it.
            final SelectStopsContent.Offering existing = offerings.get(0);
            selectedOffering = existing;
            selectedOffering.setSelected(true);
            selectedOffering.setIsSelectable(true);
          } else if (routeInfo != null) {
            // Offering is set?
            final SelectStopsContent.Offering existing =
                findOfferingById(offerings, routeInfo.getOfferingPriceRuleId());
            if (existing != null) {
              existing.setSelected(true);
              existing.setIsSelectable(true);
              selectedOffering = existing;
            }
          }

          list.addAll(offerings);
        } else {
          // Show the selected bundle in view mode.
          if (selectedOffering != null) {
            list.add(selectedOffering);
            // Restrict from selecting it again.
            selectedOffering.setIsSelectable(false);
          } else if (routeInfo != null) {
            // Offering is set?
            final SelectStopsContent.Offering existing =
              findOfferingById(offerings, routeInfo.getOfferingPriceRuleId());
            if (existing != null) {
              existing.setSelected(true);
              existing.setIsSelectable(false);
              selectedOffering = existing;
              list.add(existing);
            }
          }
        }
      } else {
        hideNeedHelp();
      }

      // Set all clickable items to be clickable when in edit mode.
      if (isInEditDetailsMode) {
        homeSelector.setClickable(true);
        workSelector.setClickable(true);
        preferredTime.setClickable(true);
      }

      if (!isInEditDetailsMode) {
        homeSelector.setClickable(false);
        workSelector.setClickable(false);
        preferredTime.setClickable(false);

        if (routeInfo != null) {
          // Add some information.
          list.add(new SelectStopsContent.HeadingText(context.getString(R.string.corporate_pass_thanks)));
          // Add some information.
          list.add(new SelectStopsContent.Text(context.getString(R.string.corporate_pass_thank_text)));
        }
      } else {
        if (!isDemandGeneration) {

          if (selectStopsData.getPassTerms() != null) {
            final Calendar cutOffDate = DateUtils.getCalender();
            // The enrollment cut-off is a day of the month, applied to the calendar's current
            // month.
            cutOffDate.set(Calendar.DAY_OF_MONTH, selectStopsData.getPassTerms().getEnrollmentCutOffDate());
            final Calendar now = DateUtils.getCalender();

            // The default start is the first day of the month after the one the calendar is in. If
            // the calendar is on the 15th, the start becomes the 1st of the following month. A
            // start date received earlier on the bus replaces this default.
            final Calendar startDate = DateUtils.getCalender();
            startDate.set(Calendar.DAY_OF_MONTH, 1);
            startDate.add(Calendar.MONTH, 1);
            if (this.startDate != null) {
              startDate.setTimeInMillis(DateUtils.formatDate(this.startDate).getTime());
            }

            // The end date is built from the start date after any override, so it always follows
            // the effective start. Start on the 1st, add one month, set the day to 1, then step
            // back one day. This gives the last day of the start month, for example the 30th for a
            // 30-day month. An end date received earlier replaces it.
            final Calendar endDate = DateUtils.getCalender();
            endDate.setTimeInMillis(startDate.getTimeInMillis());
            endDate.add(Calendar.MONTH, 1);
            endDate.set(Calendar.DAY_OF_MONTH, 1);
            endDate.add(Calendar.DATE, -1);
            if (this.endDate != null) {
              endDate.setTimeInMillis(DateUtils.formatDate(this.endDate).getTime());
            }

            final PassRequest passRequest = new PassRequest();
            passRequest.setStartDate(DateUtils.millisToStringStandard(startDate.getTimeInMillis()));
            passRequest.setEndDate(DateUtils.millisToStringStandard(endDate.getTimeInMillis()));
            // This presenter is registered on the EventBus, so its own onEvent(PassDataUpdated)
            // receives this post and copies the dates into the startDate and endDate fields. Later
            // rebuilds then reuse those dates instead of recomputing the defaults.
            EventBus.getDefault().post(new PassDataUpdated(passRequest));

            // The message combines the cut-off date (day, month, year) with the current month and
            // year.
            list.add(new SelectStopsContent.Text(context.getString(R.string.corporate_pass_enroll_before, formatDate(cutOffDate.getTime()), formatDateWithoutDay(now.getTime()))));
          } else {
            list.add(new SelectStopsContent.Text(context.getString(R.string.corporate_pass_not_valid_in_city, loginPreferences.getPreferredCity())));
          }

          list.add(new SelectStopsContent.Section(context.getString(R.string.corporate_pass_select_home_and_office),
            context.getString(R.string.corporate_pass_we_fetch_right_stops_for_you)));
        } else {

          if (selectStopsData.getPassTerms() != null) {
            final Calendar cutOffDate = DateUtils.getCalender();
            cutOffDate.set(Calendar.DAY_OF_MONTH, selectStopsData.getPassTerms().getEnrollmentCutOffDate());

            // Enrollment cut-off message.
            list.add(new SelectStopsContent.Text(
              context.getString(R.string.corporate_pass_submit_before, formatDate(cutOffDate.getTime())))
            );
          } else {
            list.add(new SelectStopsContent.Text(context.getString(R.string.corporate_pass_not_valid_in_city, loginPreferences.getPreferredCity())));
          }

          list.add(new SelectStopsContent.Section(context.getString(R.string.corporate_pass_select_home_and_office),
            null));
        }
      }
      list.add(homeSelector);
      list.add(workSelector);

      // The preferred time and the edit button appear only in view mode for existing route info
      // without pass details.
      if (!isInEditDetailsMode && routeInfo != null && companyDetailsData == null) {
        list.add(preferredTime);

        // Show the edit details button.
        list.add(new SelectStopsContent.EditDetail());
      }
    }

    return list;
  }

  @Nullable
  private static SelectStopsContent.Offering findOfferingById(@NonNull final List<SelectStopsContent.Offering> list,
                                                              @NonNull final String offeringId) {
    for (final SelectStopsContent.Offering offering : list) {
      if (offering.getOfferingPriceRuleId().equals(offeringId)) {
        return offering;
      }
    }

    return null;
  }

  /**
   * Format date to land in the format - dd MMM yyyy.
   *
   * @param date Date.
   * @return Formatted date.
   */
  @NonNull
  private static String formatDate(@NonNull final Date date) {
    // Locale.US keeps month abbreviations in English whatever the device locale. A new formatter
    // is made on each call because SimpleDateFormat instances are not thread-safe.
    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    return simpleDateFormat.format(date);
  }

  /**
   * Format date like formatDate but without day.
   *
   * @see #formatDate(Date)
   */
  @NonNull
  private static String formatDateWithoutDay(@NonNull final Date date) {
    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM yyyy", Locale.US);
    return simpleDateFormat.format(date);
  }

  @Nullable
  private Office findOffice(@NonNull final String id) {
    if (selectStopsData.getOffices() != null) {
      for (final Office office : selectStopsData.getOffices()) {
        // Offices are matched by stop point id. The result is null when there are no offices or no
        // match.
        if (office.getStopPoint().getId().equals(id)) {
          return office;
        }
      }
    }

    return null;
  }

  /**
   * Pass contents to the view to be shown on the screen.
   */
  private void showContent() {
    if (getView() != null) {
      getView().showContent(content);
    }
  }

  // =================================================
  //  Confirm button
  // =================================================

  /**
   * Event fired after the confirm button click on the screen.
   */
  public void onNextButtonClick() {
    // Check if route is selected.
    if (routes != null && !routes.isEmpty() && selectedRoute != null) {
      // Moves on only when routes are loaded, not empty, and one is selected. An empty list posts
      // ConfirmButtonClick instead. Routes that were never loaded, or no selection, do nothing.
      if (getView() != null) {
        getView().goToNextScreen();
      }
    } else if (routes != null && routes.isEmpty()) {
      EventBus.getDefault().post(new ConfirmButtonClick());
    }
  }

  // =================================================
  //  User choice: Select working location.
  // =================================================

  /**
   * Handle office selected, update the data accordingly & show in screen.
   *
   * @param selectedOffice Picked office.
   */
  public void selectOffice(@Nullable final Office selectedOffice) {
    if (selectedOffice != null) {
      this.selectedOffice = selectedOffice;

      // Update office selection in ui.
      workSelector.setAddress(selectedOffice.getStopPoint().getName());
      workSelector.setOffice(selectedOffice);

      // Send event for this to be updated in the ui.
      sendWorkSelectorUpdatedEvent(workSelector);

      // Update contents
      showContent();

      // Reload routes for the home - office location.
      loadRoutes();
    }
  }

  /**
   * Send event for updated office selection on the event bus.
   *
   * @param workSelector Holds office picked.
   */
  private void sendWorkSelectorUpdatedEvent(@NonNull final SelectStopsContent.WorkSelector workSelector) {
    final PassRequest passRequest = new PassRequest();
    passRequest.setWorkSelector(workSelector);
    EventBus.getDefault().post(new PassDataUpdated(passRequest));
  }

  // =================================================
  //  User choice: Preferred time.
  // =================================================

  /**
   * Save the time selected in its relevant object.
   *
   * @param time       Value selected.
   * @param pickerCode 1 for the starting time, 2 for the returning time.
   */
  public void onSelectTime(@NonNull final String time, final int pickerCode) {
    // The codes are the ones passed to showTimePicker by the starting and returning selectors.
    // Any other code still posts an event and refreshes the list.
    switch (pickerCode) {
      case SelectStopsView.REQUEST_STARTING_TIME:
        // Save the time & show it on screen.
        preferredTime.setStartingTime(time);
        break;
      case SelectStopsView.REQUEST_RETURNING_TIME:
        // Save the time & show it on screen.
        preferredTime.setReturningTime(time);
        break;
      default:
        // Do nothing.
        break;
    }

    // Send an event on the event bus.
    sendPreferredTimeUpdatedEvent(preferredTime);

    // Update list with the new data.
    showContent();
  }

  /**
   * Send event for updated preferred time on the event bus.
   *
   * @param preferredTime Holds preferred time picked.
   */
  private void sendPreferredTimeUpdatedEvent(@NonNull final SelectStopsContent.PreferredTime preferredTime) {
    final PassRequest passRequest = new PassRequest();
    passRequest.setPreferredTime(preferredTime);
    EventBus.getDefault().post(new PassDataUpdated(passRequest));
  }

  // =================================================
  //  User choice: Pick route.
  // =================================================

  public void onRouteClick(final int position) {
    if (selectedRoute != null) {
      // If there exists a route that is selected, make it not selected.
      selectedRoute.setSelected(false);
    }
    // The position indexes the current content list, so it must match the list last passed to the
    // view. The previous selection is cleared before the type check.
    final SelectStopsContent content = this.content.get(position);
    if (content instanceof SelectStopsContent.Route) {
      final SelectStopsContent.Route route = (SelectStopsContent.Route) content;
      route.setSelected(true);
      selectedRoute = route;
      // Call event to send pick route to the next screen.
      sendRouteUpdatedEvent(selectedRoute);
    }
  }

  /**
   * Send event for selected route on the event bus.
   *
   * @param route Holds route selected.
   */
  private void sendRouteUpdatedEvent(@NonNull final SelectStopsContent.Route route) {
    final PassRequest passRequest = new PassRequest();
    passRequest.setRoute(route);
    EventBus.getDefault().post(new PassDataUpdated(passRequest));
  }

  // =================================================
  //  User choice: Starting time.
  // =================================================

  public void onStartingTimeSelectorClick() {
    if (getView() != null && selectStopsData.getPreferredTimeList() != null) {
      getView().showTimePicker(selectStopsData.getPreferredTimeList(), SelectStopsView.REQUEST_STARTING_TIME);
    }
  }

  // =================================================
  //  User choice: Returning time.
  // =================================================

  public void onReturningTimeSelectorClick() {
    if (getView() != null && selectStopsData.getPreferredTimeList() != null) {
      getView().showTimePicker(selectStopsData.getPreferredTimeList(), SelectStopsView.REQUEST_RETURNING_TIME);
    }
  }

  // =================================================
  //  User choice: Select offering
  // =================================================

  /**
   * User has selected the offering, propagate it to other screens.
   *
   * @param position Offering was clicked.
   */
  public void onOfferingSelectorClick(final int position) {
    if (selectedOffering != null) {
      // If there exists an offering that is selected, make it not selected.
      selectedOffering.setSelected(false);
    }
    final SelectStopsContent content = this.content.get(position);
    if (content instanceof SelectStopsContent.Offering) {
      final SelectStopsContent.Offering offering = (SelectStopsContent.Offering) content;
      offering.setSelected(true);
      selectedOffering = offering;
      OfferingDetail.Offering offeringDetail = null;
      // Matches on the price rule id. If several match, the last one wins.
      if (offerings != null) {
        for (final OfferingDetail.Offering offeringDetailItem : offerings) {
          if (offeringDetailItem.getOfferingPriceRuleId().equals(selectedOffering.getOfferingPriceRuleId())) {
            offeringDetail = offeringDetailItem;
          }
        }
      }

      // Send an event to update the passrequest.
      sendOfferingUpdatedEvent(offeringDetail);
    }
  }

  /**
   * Send event for selected offering on the event bus.
   *
   * @param offering Holds offering selected.
   */
  private void sendOfferingUpdatedEvent(@NonNull final OfferingDetail.Offering offering) {
    final PassRequest passRequest = new PassRequest();
    passRequest.setOffering(offering);
    EventBus.getDefault().post(new PassDataUpdated(passRequest));
  }

  // =================================================
  //  User pick home location.
  // =================================================

  public void onSelectHomeClick() {
    if (getView() != null) {
      getView().launchStopPickerActivity();
    }
  }

  // =================================================
  //  User in edit mode.
  // =================================================

  /**
   * Event triggered when user is on edit mode, update the content to show it is on edit mode.
   */
  public void onEditClick() {
    isInEditDetailsMode = true;
    // forceEditMode keeps the screen in edit mode across the rebuild. Otherwise createContent
    // would switch to view mode when route info exists.
    forceEditMode = true;
    createContentAsync();
  }

  // =================================================
  //  User pick office location.
  // =================================================

  public void onSelectWorkClick() {
    if (getView() != null && selectStopsData.getOffices() != null) {
      getView().showOfficePicker(selectStopsData.getOffices());
    }
  }

  // =================================================
  //  Loading content
  // =================================================

  private void startLoading() {
    if (getView() != null) {
      getView().showLoading();
    }
  }

  private void stopLoading() {
    if (getView() != null) {
      getView().hideLoading();
    }
  }

  // =================================================
  //  Need help and errors
  // =================================================

  private void showNeedHelp() {
    if (getView() != null) {
      getView().showNeedHelp();
    }
  }

  private void hideNeedHelp() {
    if (getView() != null) {
      getView().hideNeedHelp();
    }
  }

  private void showError(@NonNull final String message) {
    if (getView() != null) {
      getView().showError(message);
    }
  }

  public void onNeedHelpClick() {
    if (getView() != null) {
      Intents.openCorporatePassFaq(context);
    }
  }
}
