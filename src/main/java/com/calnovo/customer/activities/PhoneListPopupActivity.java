/*
 * Shows a floating phone list built from the city details stored for India in PreferencesStorage,
 * and closes when the user touches outside it. onCreate sizes the window and the list, then
 * getCityDetails finds the matching country entry. If that entry is missing or has no cities, the
 * popup calls customer care directly and closes instead. Window flags make outside touches reach
 * onTouchEvent as ACTION_OUTSIDE, which finishes the activity.
 */
package com.calnovo.customer.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.PhoneListAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.models.CityDetail;
import com.calnovo.customer.models.CountryCities;

import java.util.List;

import roboguice.inject.InjectView;

public class PhoneListPopupActivity extends BaseCustomerActivity {

	@InjectView(R.id.list_phone_city)
	ExpandableHeightListView listPhoneCity;

	@Inject
	private PreferencesStorage preferencesStorage;

	@Inject
	private AnalyticsProvider analyticsProvider;

	@Inject
	private LoginPreferences loginPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone_list_popup);
		getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

		LayoutParams params = new LayoutParams();
		params.copyFrom(this.getWindow().getAttributes());
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		params.x = -20;
		getWindow().setAttributes(params);
		// Not-touch-modal lets touches outside the window pass to what lies behind it, and
		// watch-outside-touch still delivers an ACTION_OUTSIDE event here for onTouchEvent to
		// close the popup.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		int phonelistH = 0;

		// getDimension returns pixels for the current screen density, so the list gets a fixed
		// pixel height. Its width reuses params.width, which is MATCH_PARENT.
		phonelistH = (int) getResources().getDimension(R.dimen.phone_list_h);
		Log.d("Phonelist", " px: " + phonelistH);

		LinearLayout.LayoutParams lp_phonelist= new LinearLayout.LayoutParams(
				params.width, phonelistH);

		PhoneListAdapter phoneListAdapter = new PhoneListAdapter(this);
		listPhoneCity.setAdapter(phoneListAdapter);
		// The list is not expanded, so it scrolls inside that fixed height.
		listPhoneCity.setExpanded(false);
		listPhoneCity.setLayoutParams(lp_phonelist);

		if (analyticsProvider != null)
			analyticsProvider.logOpenScreenEvent("Phone List Popup");


		List<CountryCities> countryCitiesList = preferencesStorage.getCountryCities();
		// With no stored country data at all, the list is left empty and the popup stays open.
		// Only a missing or city-less India entry falls back to calling customer care.
		if (countryCitiesList != null && countryCitiesList.size() > 0) {
			List<CityDetail> cityDetailList = getCityDetails(countryCitiesList, "India");
			if (cityDetailList != null && cityDetailList.size() > 0) {
				phoneListAdapter.setPhoneList(cityDetailList);
			} else {
				Intents.callCustomerCare(mContext, loginPreferences.getPreferredCity(), preferencesStorage, true);
				finish();
			}
		}

	}

	/**
	 * Linear search by country name, ignoring case, so "india" matches a stored "India". It
	 * returns the first match's city list, or null when no entry matches.
	 */
	public static List<CityDetail> getCityDetails(List<CountryCities> countryCitiesList, String country) {
		for (int i = 0; i < countryCitiesList.size(); i++) {
			if (countryCitiesList.get(i).getCountry().equalsIgnoreCase(country)) {
				return countryCitiesList.get(i).getCityDetails();
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

			this.finish();
			return false;
		}
		// Any other touch event is consumed here by returning true.
		return true;
	}
}
