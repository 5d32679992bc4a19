/*
 * Drives the add-ons page of the pass setup flow. It seeds the preferred times from the parcelled
 * company details, then waits for a PassDataUpdated event that carries a route. With that route it
 * fetches offerings and value packs and hands them, with the pickup and return timings, to the
 * view. Each user choice (time, offering, value pack, pickup slot) is posted back on the default
 * EventBus as a PassDataUpdated wrapping a fresh PassRequest with only that one field set.
 * attachView must run first, since it reads the bundle and registers for events; detachView
 * unregisters.
 */
package com.calnovo.customer.components.corporate_pass.select_stops;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.components.BasePresenter;
import com.calnovo.customer.components.corporate_pass.select_stops.events.ConfirmButtonClick;
import com.calnovo.customer.components.corporate_pass.select_stops.events.PassDataUpdated;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.PassDetails;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.corporate_pass.CorporatePassTime;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;
import com.calnovo.customer.models.corporate_pass.PassRequest;
import com.calnovo.customer.models.corporate_pass.SelectStopsData;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.widget.ToastFactory;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class AddonsPresenter extends BasePresenter<AddonsView> {
  @Inject private Api api;
  @Inject private Context context;

  /**
   * Holds the last successful offerings response; while it is null every routed PassDataUpdated
   * starts a new load, and once it is set further routed events are ignored.
   */
  private OfferingDetail offeringDetail;
  /**
   * The offering currently marked selected, kept so the previous choice can be unmarked and so a
   * reloaded response can restore it by equals().
   */
  private OfferingDetail.Offering selectedOffering;
  /**
   * Value packs the user has toggled on, matched by equals(); a list arriving in an event replaces
   * this reference as is, without copying.
   */
  private List<OfferingDetail.ValuePack> valuePacks = new ArrayList<>();

  public SelectStopsContent.Route route;
  private SelectStopsData selectStopsData;
  private SelectStopsContent.PreferredTime preferredTime;
  /**
   * Guards the field updates made in onEvent before a load is started.
   */
  private final Object lock = new Object();

  private ArrayList<CorporatePassTime> pickupTimeList, returnPickupTimeList;

  /**
   * Set once the user picks a starting or returning slot; nothing in this class clears them, and
   * confirm needs at least one of them.
   */
  private boolean fromSelected, toSelected;

  @Override
  public void attachView(AddonsView view) {
    super.attachView(view);
    // Null when the bundle has no select_stops_data entry, in which case the default empty
    // preferred time is shown.
    selectStopsData = (SelectStopsData) view.getBundle().getParcelable("select_stops_data");

    preferredTime = new SelectStopsContent.PreferredTime();
    if(selectStopsData != null && selectStopsData.getCompanyDetailsResponse() != null && selectStopsData
      .getCompanyDetailsResponse().getResponse() != null) {
      CompanyDetailsResponse.Response response = selectStopsData.getCompanyDetailsResponse().getResponse();
      CompanyDetailsResponse.Response.RouteInfo route = response.getRouteInfo();
      PassDetails passDetails = null;
      // Only the first pass details entry is consulted, and it takes precedence: route check-out
      // and check-in times are used only when there are no pass details.
      if(response.getPassDetails() != null && !response.getPassDetails().isEmpty())
        passDetails = response.getPassDetails().get(0);
      if(route != null && passDetails == null)
        preferredTime = new SelectStopsContent.PreferredTime(route.getCheckOutTime(), route.getCheckInTime());
      else if(passDetails != null) {
        preferredTime = new SelectStopsContent.PreferredTime(passDetails.getCheckOutTime(), passDetails.getCheckInTime());
      }
    }

    showPreferredTime(preferredTime);

    // Must be balanced by the unregister in detachView, or the bus keeps delivering events to a
    // presenter with no view.
    EventBus.getDefault().register(this);
  }

  @Override
  public void detachView(boolean retainInstance) {
    super.detachView(retainInstance);

    EventBus.getDefault().unregister(this);
  }

  public void onEvent(@NonNull PassDataUpdated event) {
    // Loads only when the event carries a route and nothing has loaded yet; events without a route
    // are ignored here.
    if(event.getPassRequest().getRoute() != null && offeringDetail == null) {
      synchronized (lock) {
        route = event.getPassRequest().getRoute();
        // Null fields in the event keep the current selections, so a partial event does not wipe
        // them.
        if(event.getPassRequest().getSelectedValuePacks() != null)
          this.valuePacks = event.getPassRequest().getSelectedValuePacks();
        if(event.getPassRequest().getOffering() != null)
          this.selectedOffering = event.getPassRequest().getOffering();
        loadAddons(event.getPassRequest().getRouteDetail().getRouteGroupId(), event.getPassRequest().getReturnRouteDetail().getRouteGroupId());
      }
    }
  }

  public void onConfirmClickListener() {
    // Confirm proceeds when either flag is set; with neither, a warning toast is shown and no
    // ConfirmButtonClick is posted.
    if(!fromSelected && !toSelected){
      ToastFactory.showWarningToast(context, "Please specify a starting or returning time");
      return;
    }
    EventBus.getDefault().post(new ConfirmButtonClick());
  }

  public void onSelectTime(@NonNull String timeRange, int requestCode) {
    // REQUEST_STARTING_TIME (1) sets the starting time and REQUEST_RETURNING_TIME (2) the
    // returning one; any other code changes nothing but still re-shows and re-posts the current
    // times.
    switch (requestCode) {
      case AddonsView.REQUEST_STARTING_TIME:
        preferredTime.setStartingTime(timeRange);
        break;
      case AddonsView.REQUEST_RETURNING_TIME:
        preferredTime.setReturningTime(timeRange);
        break;
    }
    showPreferredTime(preferredTime);
    sendPreferredTimeUpdatedEvent(preferredTime);
  }

  private void sendPreferredTimeUpdatedEvent(@NonNull SelectStopsContent.PreferredTime preferredTime) {
    PassRequest passRequest = new PassRequest();
    passRequest.setPreferredTime(preferredTime);
    EventBus.getDefault().post(new PassDataUpdated(passRequest));
  }

  public void onStartingTimeSelectorClick() {
    if(getView() != null) {
      // The picker opens only when a preferred time list was parcelled in; otherwise the click
      // does nothing.
      if(selectStopsData != null && selectStopsData.getPreferredTimeList() != null)
        getView().showTimePicker(selectStopsData.getPreferredTimeList(), AddonsView.REQUEST_STARTING_TIME);
    }
  }

  public void onReturningTimeSelectorClick() {
    if(getView() != null) {
      // Same list as the starting picker; only the request code differs, and onSelectTime uses it
      // to route the result.
      if(selectStopsData != null && selectStopsData.getPreferredTimeList() != null)
         getView().showTimePicker(selectStopsData.getPreferredTimeList(), AddonsView.REQUEST_RETURNING_TIME);
    }
  }

  public void onSelectOffering(@NonNull OfferingDetail.Offering offering) {
    // Unmarks the prior offering so that only one offering carries the selected flag.
    if(selectedOffering != null)
      selectedOffering.setSelected(false);
    this.selectedOffering = offering;
    this.selectedOffering.setSelected(true);
    sendSelectedOfferingUpdatedEvent(selectedOffering);
  }

  private void sendSelectedOfferingUpdatedEvent(@NonNull OfferingDetail.Offering offering) {
    PassRequest passRequest = new PassRequest();
    passRequest.setOffering(offering);
    EventBus.getDefault().post(new PassDataUpdated(passRequest));
  }

  public void onSelectValuePack(@NonNull OfferingDetail.ValuePack valuePack) {
    // Toggles membership by equals(): starting from [A], selecting B gives [A, B], and selecting A
    // then gives [B]. The whole list is posted each time, not just the change.
    int index = valuePacks.indexOf(valuePack);
    if(index == -1) {
      valuePack.setSelected(true);
      valuePacks.add(valuePack);
    } else {
      valuePack.setSelected(false);
      valuePacks.remove(index);
    }
    sendSelectedValuePacksUpdatedEvent(valuePacks);
  }

  private void sendSelectedValuePacksUpdatedEvent(@NonNull List<OfferingDetail.ValuePack> list) {
    PassRequest passRequest = new PassRequest();
    passRequest.setSelectedValuePacks(list);
    EventBus.getDefault().post(new PassDataUpdated(passRequest));
  }

  private void loadAddons(String routeGroupId, String returnRouteGroupId) {
    // Without a route there are no pickup and destination ids to query, so nothing is requested.
    if(route == null)
      return;
    Observable<OfferingDetail> observable = api.getCorporateApi().getOfferings(routeGroupId, returnRouteGroupId,
      route.getPickup().getId(), route.getDestination().getId(), false)
      .compose(ObservableUtils.applyIoSchedulers())
      .flatMap(offeringDetail -> {
        // Restore the selection state of the previously chosen offering and value packs
        List<OfferingDetail.Offering> offerings = offeringDetail.getOfferings();
        // Swaps selectedOffering for the equal instance in the new response, so a later
        // onSelectOffering unmarks the object the view actually shows.
        int index = offerings.indexOf(selectedOffering);
        if(index != -1) {
          selectedOffering = offerings.get(index);
          selectedOffering.setSelected(true);
        }
        List<OfferingDetail.ValuePack> valuePacksList = offeringDetail.getValuePacks();
        // Marks matching packs in the response but leaves valuePacks holding the earlier
        // instances; toggling still works because lookups use equals().
        if(valuePacks != null) {
          for(OfferingDetail.ValuePack valuePack : valuePacks) {
            int packIndex = valuePacksList.indexOf(valuePack);
            if (packIndex != -1)
              valuePacksList.get(packIndex).setSelected(true);
          }
        }
        return Observable.just(offeringDetail);
      })
      .compose(ObservableUtils.applyComputeSchedulers());

    subscribe(observable.subscribe(new NetworkSubscriber<OfferingDetail>(context) {
      @Override
      public void onError(Throwable e) {
        super.onError(e);
      }

      @Override
      public void onNext(OfferingDetail offeringDetail) {
        AddonsPresenter.this.offeringDetail = offeringDetail;
        // Runs after the restore in flatMap, so a default offering found in the pass details
        // overrides any restored selection and is also posted as a PassDataUpdated.
        selectDefaultOffering(offeringDetail.getOfferings());
        showOfferings(offeringDetail);

        // Timings are copied into new ArrayLists because the view methods take ArrayList.
        pickupTimeList = new ArrayList<>();
        pickupTimeList.addAll(offeringDetail.getPickupTimings());
        getView().setPickupTimeList(pickupTimeList);

        returnPickupTimeList = new ArrayList<>();
        returnPickupTimeList.addAll(offeringDetail.getReturnPickupTimings());
        getView().setReturnPickupTimeList(returnPickupTimeList);
      }
    }));
  }

  private void selectDefaultOffering(@NonNull List<OfferingDetail.Offering> offeringList) {
    if(selectStopsData == null || selectStopsData.getCompanyDetailsResponse() == null
      || selectStopsData.getCompanyDetailsResponse().getResponse() == null)
      return;
    CompanyDetailsResponse.Response response = selectStopsData.getCompanyDetailsResponse().getResponse();
    if(response.getPassDetails() == null || response.getPassDetails().isEmpty())
      return;

    // The default is the offering whose price rule id matches the first pass details entry; with
    // no match the current selection is left alone.
    PassDetails passDetails = response.getPassDetails().get(0);
    OfferingDetail.Offering defaultOffering = findOfferingById(passDetails.getOfferingPriceRuleId(), offeringList);
    if(defaultOffering != null)
      onSelectOffering(defaultOffering);
  }

  @Nullable
  private static OfferingDetail.Offering findOfferingById(@NonNull String offeringId, @NonNull List<OfferingDetail.Offering> offeringList) {
    // Linear scan that returns the first match by string equality, or null when none matches.
    for(OfferingDetail.Offering offering : offeringList) {
      if(offering.getOfferingPriceRuleId().equals(offeringId)) {
        return offering;
      }
    }
    return null;
  }

  private void showOfferings(@NonNull OfferingDetail offeringDetail) {
    // This helper and showPreferredTime skip the call when no view is attached, for example after
    // detachView.
    if(getView() != null)
      getView().showOfferings(offeringDetail);
  }

  private void showPreferredTime(@NonNull SelectStopsContent.PreferredTime preferredTime) {
    if(getView() != null)
      getView().showPreferredTime(preferredTime);
  }

  /**
   * The four time-selected callbacks set the matching flag for the confirm check and post just
   * that choice: string ranges go into timeRange or returnTimeRange, and CorporatePassTime slots
   * go into the pickup or return pickup field.
   */
  public void startingTimeSelected(String sign){
    fromSelected = true;
    PassRequest passRequest = new PassRequest();
    passRequest.setTimeRange(sign);
    EventBus.getDefault().post(new PassDataUpdated(passRequest));
  }

  public void startingCorporatePassTimeSelected(CorporatePassTime corporatePassTime){
    fromSelected = true;
    PassRequest passRequest = new PassRequest();
    passRequest.setCorporatePassTimePickup(corporatePassTime);
    EventBus.getDefault().post(new PassDataUpdated(passRequest));
  }

  public void returningTimeSelected(String sign){
    toSelected = true;
    PassRequest passRequest = new PassRequest();
    passRequest.setReturnTimeRange(sign);
    EventBus.getDefault().post(new PassDataUpdated(passRequest));
  }

  public void returningCorporatePassTimeSelected(CorporatePassTime corporatePassTime){
    toSelected = true;
    PassRequest passRequest = new PassRequest();
    passRequest.setCorporatePassTimeReturnPickup(corporatePassTime);
    EventBus.getDefault().post(new PassDataUpdated(passRequest));
  }

}
