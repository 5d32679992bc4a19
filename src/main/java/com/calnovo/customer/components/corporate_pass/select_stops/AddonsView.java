/*
 * Contract the add-ons page implements so its presenter can read launch arguments, render
 * offerings and preferred times, open a time picker, and receive the pickup and return timing
 * lists.
 */
package com.calnovo.customer.components.corporate_pass.select_stops;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.calnovo.customer.components.MvpView;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.corporate_pass.CorporatePassTime;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;

import java.util.ArrayList;
import java.util.List;

public interface AddonsView extends MvpView {
  /**
   * Request codes passed to showTimePicker and handed back to AddonsPresenter.onSelectTime, where
   * they tell which time the pick sets.
   */
  int REQUEST_STARTING_TIME = 1;
  int REQUEST_RETURNING_TIME = 2;
  @NonNull
  Bundle getBundle();

  void showOfferings(@NonNull OfferingDetail offeringDetail);

  void showPreferredTime(@NonNull SelectStopsContent.PreferredTime preferredTime);

  void showTimePicker(@NonNull List<String> preferredTimeList, int requestCode);

  void setPickupTimeList(ArrayList<CorporatePassTime> corporatePassTimes);

  void setReturnPickupTimeList(ArrayList<CorporatePassTime> corporatePassTimes);
}
