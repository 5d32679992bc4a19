/*
 * Lets a rider pick outbound and return pickup times, one pass offering and optional value packs,
 * and forwards each choice to the presenter. A time row opens a corporate time list screen when
 * the presenter has supplied a non-empty list for that direction, and otherwise opens a free
 * hour-and-minute screen. fromSelect records which direction was tapped, so onActivityResult can
 * apply a free time result to the right side. Each result fills the row texts, builds a
 * CorporatePassTime and passes its range string and the object to the presenter. Offerings behave
 * as a single-choice group tracked by lastSelectedOffering, while value packs toggle
 * independently.
 */
package com.calnovo.customer.components.corporate_pass.select_stops;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.ActiveSubscriptionActivity;
import com.calnovo.customer.activities.CorporateTimeRequestActivity;
import com.calnovo.customer.activities.TimeRequestActivity;
import com.calnovo.customer.components.BaseRoboFragment;
import com.calnovo.customer.components.corporate_pass.widgets.TimePickerDialog;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.corporate_pass.CorporatePassTime;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;
import com.calnovo.customer.models.corporate_pass.SelectStopsData;
import com.calnovo.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class AddonsFragment extends BaseRoboFragment<AddonsView, AddonsPresenter> implements AddonsView {
	/**
	 * Request codes that tell onActivityResult which screen returned. Any other code with an OK
	 * result is handled as a free time pick.
	 */
	private static final int TIME_REQUEST = 717;
	private static final int CORPORATE_DEPART_TIME_REQUEST = 718;
	private static final int CORPORATE_ARRIVAL_TIME_REQUEST = 719;

	@InjectView(R.id.starting_time_text)private TextView startingTimeText;
	@InjectView(R.id.returning_time_text)private TextView returningTimeText;
	@InjectView(R.id.no_starting_time)private View noStartingTime;
	@InjectView(R.id.no_returning_time)private View noReturningTime;

	@InjectView(R.id.button)private Button button;
	
	@InjectView(R.id.addons)private LinearLayout addons;
	@InjectView(R.id.addons_header)private TextView addonsHeader;
	@InjectView(R.id.offerings)private LinearLayout offerings;
	@InjectView(R.id.pass_type_header)private TextView passTypeHeader;
	@Inject
	private LayoutInflater inflater;
	@InjectView(R.id.starting_time_container)private ViewGroup startingTimeContainer;
	@InjectView(R.id.returning_time_container)private ViewGroup returningTimeContainer;
	@InjectView(R.id.sub_starting_from_tv)TextView startingFromTV;

	@InjectView(R.id.sub_starting_to_tv)TextView startingToTV;
	@InjectView(R.id.sub_starting_from_lv)View startingFromLV;
	@InjectView(R.id.sub_starting_to_lv)View startingToLV;
	@InjectView(R.id.sub_ending_from_tv)TextView endingFromTV;
	@InjectView(R.id.sub_ending_to_tv)TextView endingToTV;
	@InjectView(R.id.sub_ending_from_lv)View endingFromLV;
	@InjectView(R.id.sub_ending_to_lv)View endingToLV;

	/**
	 * Radio button of the chosen offering. The offering rows are separate inflated views with no
	 * shared group, so this field is how the previous choice gets unchecked.
	 */
	private RadioButton lastSelectedOffering;
	/**
	 * Set by the outbound and return time rows just before a picker is launched, and true means
	 * the outbound side. onActivityResult reads it for a free time result, which carries no
	 * direction of its own.
	 */
	boolean fromSelect;

	@InjectView(R.id.pickup_header)TextView pickupHeader;



	@InjectView(R.id.return_pickup_header)TextView returnPickupHeader;
	/**
	 * The last corporate time chosen for each direction, sent to the list screen along with the
	 * options when it is opened again.
	 */
	private CorporatePassTime corporatePassTimePickup;
	private CorporatePassTime corporatePassTimeReturnPickup;
	/**
	 * Options supplied by the presenter through the setters below. When a list is null or empty,
	 * the free time picker is used instead.
	 */
	private ArrayList<CorporatePassTime> pickupTimeList;
	private ArrayList<CorporatePassTime> returnPickupTimeList;
	/**
	 * Reused in onActivityResult to compute the start of the displayed window.
	 */
	private  Calendar mCustomCalendar;

	/**
	 * Mark that a direction has a chosen time. Each is set on every OK result for its side.
	 */
	boolean fromSelected;
	boolean toSelected;

	@NonNull
	public static AddonsFragment newInstance(@NonNull SelectStopsData data,boolean isDemandGeneration) {
		final AddonsFragment fragment = new AddonsFragment();
		final Bundle bundle = new Bundle();
		bundle.putParcelable("select_stops_data", data);
		bundle.putBoolean("is_demand_generation_mode",isDemandGeneration);
		fragment.setArguments(bundle);
		return fragment;
    }
	
	@Inject
	private Provider<AddonsPresenter> presenter;
    
    @Override
    @NonNull
    public AddonsPresenter createPresenter() {
        // Each call takes a new presenter from the injected provider.
        return presenter.get();
    }
    
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_corporate_pass_select_stops_addons, container, false);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		startingTimeContainer.setOnClickListener(v -> getPresenter().onStartingTimeSelectorClick());

		returningTimeContainer.setOnClickListener(v -> getPresenter().onReturningTimeSelectorClick());

		button.setOnClickListener(v -> {
			getPresenter().onConfirmClickListener();

		});

		// Initial value only, because its time is overwritten before every read in
		// onActivityResult.
		mCustomCalendar = DateUtils.getCalender();

		startingFromLV.setOnClickListener(v -> {
					// Recorded before the branch, so that a free time result is applied to the
					// outbound side.
					fromSelect = true;

					if (pickupTimeList != null && pickupTimeList.size() > 0) {

				Intent intent = new Intent(getContext(), CorporateTimeRequestActivity.class);
				intent.putExtra("corporate_time", corporatePassTimePickup);
				intent.putParcelableArrayListExtra("corporate_time_list", pickupTimeList);


				startActivityForResult(intent, CORPORATE_DEPART_TIME_REQUEST);


			}

			else {
				showTimePickerDialog();
			}

		});

		// Same flow as the outbound row, but for the return direction, with its own list and
		// request code.
		startingToLV.setOnClickListener(v -> {
			fromSelect = false;

			if (returnPickupTimeList != null && returnPickupTimeList.size() > 0) {

				Intent intent = new Intent(getContext(), CorporateTimeRequestActivity.class);
				intent.putExtra("corporate_time", corporatePassTimeReturnPickup);
				intent.putExtra("corporate_time_list", returnPickupTimeList);


				startActivityForResult(intent, CORPORATE_ARRIVAL_TIME_REQUEST);


			}

			else {
				showTimePickerDialog();
			}
		});
	}

	/**
	 * The free time screen's result falls into the last branch of onActivityResult, which reads
	 * the hour_of_day and minute extras.
	 */
	private void showTimePickerDialog() {
		Intent intent = new Intent(getContext(), TimeRequestActivity.class);
		startActivityForResult(intent, TIME_REQUEST);
	}

	@Override
	@NonNull
	public Bundle getBundle() {
		return getArguments();
	}

	@Override
	public void showTimePicker(@NonNull List<String> timeSlots, final int timeType) {
        final TimePickerDialog timePickerDialog = new TimePickerDialog(getContext());
        timePickerDialog.setTimes(timeSlots);
        // timeType is captured so the presenter learns which direction the chosen string belongs
        // to.
        timePickerDialog.setListener(time -> {
            getPresenter().onSelectTime(time, timeType);
        });

	    // Any other timeType leaves the dialog without a title.
	    switch (timeType) {
            case REQUEST_STARTING_TIME:
                timePickerDialog.setTitle(getString(R.string.corporate_pass_starting_time));
                break;
            case REQUEST_RETURNING_TIME:
                timePickerDialog.setTitle(getString(R.string.corporate_pass_returning_time));
                break;
        }
        
        timePickerDialog.show();
    }

	@Override
public void setPickupTimeList(ArrayList<CorporatePassTime> arrayList) {

		pickupTimeList = arrayList;

}

	@Override
	public void setReturnPickupTimeList(ArrayList<CorporatePassTime> arrayList) {

		returnPickupTimeList = arrayList;
	}

	@Override
	public void showPreferredTime(@NonNull SelectStopsContent.PreferredTime preferredTime) {
        // Each side shows either its time text or, when the time is null, the placeholder view,
        // and never both.
        if (preferredTime.getStartingTime() != null) {
            startingTimeText.setText(preferredTime.getStartingTime());
            startingTimeText.setVisibility(View.VISIBLE);
            noStartingTime.setVisibility(View.GONE);
        } else {
            startingTimeText.setVisibility(View.GONE);
            noStartingTime.setVisibility(View.VISIBLE);
        }

        if (preferredTime.getReturningTime() != null) {
            returningTimeText.setText(preferredTime.getReturningTime());
            returningTimeText.setVisibility(View.VISIBLE);
            noReturningTime.setVisibility(View.GONE); 
        } else {
            returningTimeText.setVisibility(View.GONE);
            noReturningTime.setVisibility(View.VISIBLE);
        }
	}

    @Override
    public void showOfferings(@NonNull OfferingDetail offeringDetail) {        
        showOfferingsList(offeringDetail.getOfferings());
        showValuePacksList(offeringDetail.getValuePacks());
    }

    private void showOfferingsList(@NonNull List<OfferingDetail.Offering> offeringList) {
        // Rebuilds every row on each call. lastSelectedOffering is reassigned only when an
        // offering in the new list is marked selected.
        offerings.removeAllViews();
        
        if (offeringList.isEmpty()) {
            passTypeHeader.setVisibility(View.GONE);
        } else {
            passTypeHeader.setVisibility(View.VISIBLE);
        }
        
        for (final OfferingDetail.Offering offering : offeringList) {
            final View view = inflater.inflate(R.layout.item_corporate_pass_addons_offering, offerings, false);
            final RadioButton button = (RadioButton) view.findViewById(R.id.selected);
            final TextView name = (TextView) view.findViewById(R.id.offering_name);
            final TextView rides = (TextView) view.findViewById(R.id.rides);
            
            if (offering.isSelected()) {
                lastSelectedOffering = button;
            }

            button.setChecked(offering.isSelected());
            name.setText(offering.getDescription());
            rides.setText(String.valueOf(offering.getOfferingRides()));
            // Shared by the radio button and the whole row. A click is ignored while the model
            // marks this offering as selected. Otherwise the previous button is unchecked, this
            // one is checked and the presenter is told.
            View.OnClickListener onSelectListener = v -> {
                if (!offering.isSelected()) {
                    if (lastSelectedOffering != null) {
                        lastSelectedOffering.setChecked(false);
                    }
                    lastSelectedOffering = button;
                    button.setChecked(true);
                    getPresenter().onSelectOffering(offering);
                }
            };
            button.setOnClickListener(onSelectListener);
            view.setOnClickListener(onSelectListener);
            
            offerings.addView(view);
        }
    }
    
    private void showValuePacksList(@NonNull List<OfferingDetail.ValuePack> valuePackList) {
        // Value pack rows are also rebuilt on each call, with their check states taken from the
        // model.
        addons.removeAllViews();
        
        if (valuePackList.isEmpty()) {
            addonsHeader.setVisibility(View.GONE);
        } else {
            addonsHeader.setVisibility(View.VISIBLE);
        }        

        for (final OfferingDetail.ValuePack valuePack : valuePackList) {
            final View view = inflater.inflate(R.layout.item_corporate_pass_addons_addon, addons, false);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            final TextView name = (TextView) view.findViewById(R.id.name);
            
            checkBox.setChecked(valuePack.isSelected());
            name.setText(valuePack.getDescription());
            // A CheckBox toggles its own state when clicked, so only the presenter needs to be
            // told here.
            checkBox.setOnClickListener(v -> {
                getPresenter().onSelectValuePack(valuePack);
            });
            view.setOnClickListener(v -> {
                // A tap elsewhere on the row flips the checkbox by hand, so both paths reach the
                // same state before the presenter is notified.
                checkBox.setChecked(!checkBox.isChecked());
                getPresenter().onSelectValuePack(valuePack);
            });

            addons.addView(view);
        }
        
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		// Results that are not OK change nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CORPORATE_DEPART_TIME_REQUEST) {
				// The list screen returns the chosen CorporatePassTime under the same key it was
				// sent with.
				corporatePassTimePickup = data.getParcelableExtra("corporate_time");
				fromSelected = true;
				pickupHeader.setTextColor(getResources().getColor(R.color.gray_55));
				startingFromTV.setText(ActiveSubscriptionActivity.displayTime(corporatePassTimePickup.getPickupTime()));
				startingFromTV.setTextColor(getResources().getColor(R.color.black));
				// A corporate time shows a single pickup time, so the end-of-window line is
				// hidden. The presenter receives both the range string and the object.
				endingFromLV.setVisibility(View.GONE);
				getPresenter().startingTimeSelected(corporatePassTimePickup.getArrivalDepartureTimeRange());
				getPresenter().startingCorporatePassTimeSelected(corporatePassTimePickup);
			}
			else if (requestCode == CORPORATE_ARRIVAL_TIME_REQUEST)
			{
				corporatePassTimeReturnPickup = data.getParcelableExtra("corporate_time");
				toSelected = true;
				returnPickupHeader.setTextColor(getResources().getColor(R.color.gray_55));
				startingToTV.setText(ActiveSubscriptionActivity.displayTime(corporatePassTimeReturnPickup.getPickupTime()));
				startingToTV.setTextColor(getResources().getColor(R.color.black));
				endingToLV.setVisibility(View.GONE);
				getPresenter().returningTimeSelected(corporatePassTimeReturnPickup.getArrivalDepartureTimeRange());
				getPresenter().returningCorporatePassTimeSelected(corporatePassTimeReturnPickup);
			} else {


				// Free time result: the hour and minute are set on a fresh calendar, and each
				// defaults to 0 when its extra is missing, so a result with neither extra gives
				// midnight.
				Calendar calendar = DateUtils.getCalender();
				calendar.set(Calendar.HOUR_OF_DAY, data.getIntExtra("hour_of_day", 0));
				calendar.set(Calendar.MINUTE, data.getIntExtra("minute", 0));


				if(fromSelect){

					// On the outbound side the displayed window starts after the route's travel
					// time, which is taken in seconds. For example, a pick of 8:00 with a travel
					// time of 1200 gives 8:20.
					Date startDate = new Date((calendar.getTime().getTime())+((long) getPresenter().route.getTravelTime()*1000L));

					mCustomCalendar.setTime(startDate);

				}else {
					// The return window starts at the picked time itself, with no offset.
					Date startDate = new Date((calendar.getTime().getTime()));

					mCustomCalendar.setTime(startDate);
				}

				Date startTime = mCustomCalendar.getTime();

				// Every window lasts 1800 seconds, which is 30 minutes, so a start of 8:20 gives
				// an end of 8:50.
				Date endDate = new Date((startTime.getTime() + ((long) (1800) * 1000)));

				String startTimeString = DateUtils.timeToString12Hour(startTime);
				String endTimeString = DateUtils.timeToString12Hour(endDate);


				// The range string sent to the presenter, with start and end joined by a spaced
				// dash.
				String time = startTimeString + " - " + endTimeString;

				if(fromSelect){

					// The outbound pickup window is not offset. With 8:00 picked it runs 8:00 to
					// 8:30, while time holds the 8:20 to 8:50 window.
					Date startDatePickup = calendar.getTime();

					Date endDatePickup = new Date((startDatePickup.getTime() + ((long) (1800) * 1000)));

					String startTimeStringPickup = DateUtils.timeToString12Hour(startDatePickup);
					String endTimeStringPickup = DateUtils.timeToString12Hour(endDatePickup);

					String timePickup = startTimeStringPickup + " - " + endTimeStringPickup;

					fromSelected = true;
					pickupHeader.setTextColor(getResources().getColor(R.color.gray_55));
					startingFromTV.setText((startTimeStringPickup));
					startingFromTV.setTextColor(getResources().getColor(R.color.black));
					// Unlike a corporate time, a free pick shows both ends, so the end line is
					// made visible.
					endingFromLV.setVisibility(View.VISIBLE);
					endingFromTV.setText(endTimeStringPickup);
					endingFromTV.setTextColor(getResources().getColor(R.color.black));
					getPresenter().startingTimeSelected(time);
					// Built from the pickup window, the travel time, the route id and the shifted
					// window, then handed to the presenter the same way as a list choice.
					corporatePassTimePickup = new CorporatePassTime(timePickup, getPresenter().route.getTravelTime(), getPresenter().route.getRouteId(),time);
					getPresenter().startingCorporatePassTimeSelected(corporatePassTimePickup);
				}else {


					toSelected = true;
					returnPickupHeader.setTextColor(getResources().getColor(R.color.gray_55));
					startingToTV.setText((startTimeString));
					startingToTV.setTextColor(getResources().getColor(R.color.black));
					endingToLV.setVisibility(View.VISIBLE);
					endingToTV.setText(endTimeString);
					endingToTV.setTextColor(getResources().getColor(R.color.black));
					getPresenter().returningTimeSelected(time);
					// The return object uses the same window for both strings, together with the
					// return route group id.
					corporatePassTimeReturnPickup = new CorporatePassTime(time, getPresenter().route.getTravelTime(), getPresenter().route.getReturnRouteGroupId(),time);
					getPresenter().returningCorporatePassTimeSelected(corporatePassTimeReturnPickup);
				}



			}
		}





	}
}
