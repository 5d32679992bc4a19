/*
 * Lets the user pick one corporate pass time from a list in a dialog-styled window and returns it
 * to the caller. onCreate copies the parcelled list from the intent and builds
 * CorporateTimeAdapter with this activity as its selection callback. It marks a row as previously
 * selected when the row equals the passed-in time, or when the list has only one entry. The
 * adapter reports taps through corporatePassTimeSelected, which records the position.
 * submitTimeRequest then returns the item at that position under corporate_time with RESULT_OK.
 */
package com.calnovo.customer.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.CorporateTimeAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.corporate_pass.CorporatePassTime;
import com.calnovo.entity.Stop;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;

public class CorporateTimeRequestActivity extends BaseCustomerActivity implements
        CorporateTimeAdapter.CorporatePassTimeSelectCallback {

    private static final String TAG = CorporateTimeRequestActivity.class.getSimpleName();

    @Inject private AnalyticsProvider analyticsProvider;
    @Inject private Api api;
    @Inject private LoginPreferences loginPreferences;

    private ArrayList<CorporatePassTime> corporatePassTimeArrayList;
    private CorporateTimeAdapter corporateTimeAdapter;

    String cabId = null;
    TextView pickUpStopName;
    TextView destinationStopName;

    private ExpandableHeightListView listTime;
    Button submitButton, cancelButton;
    TimePicker timePicker;
    TextView headerTv, bodyTv;
    int hour, minutes;
    String header;
    LinearLayout linearLayout;
    RelativeLayout relativeLayout;
    LinearLayout stopInfoLayout;
    Stop selectedPickup, selectedDestination;
    /**
     * Position chosen through the adapter callback, -1 while none; submit is refused at -1. It
     * changes only in corporatePassTimeSelected, so the preselection below does not set it.
     */
    private int selectedCorporatePassTimePosition = -1;
    ProgressBar progressBar;
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (analyticsProvider != null) {
            analyticsProvider.logOpenScreenEvent("Corporate Time Request");
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.request_corporate_time_popup);

        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.copyFrom(getWindow().getAttributes());
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(windowParams);

        listTime = (ExpandableHeightListView) findViewById(R.id.list_time);
        submitButton = (Button) findViewById(R.id.submit_new_bus_request);

        // The current choice is optional, but the list extra is iterated directly, so the caller
        // must supply corporate_time_list.
        CorporatePassTime corporatePassTime = getIntent().getParcelableExtra("corporate_time");
        ArrayList<Parcelable> timeList = getIntent().getParcelableArrayListExtra("corporate_time_list");
        corporatePassTimeArrayList = new ArrayList<>();
        // Each entry is cast back to CorporatePassTime, so the list must hold only that type.
        for (Parcelable obj : timeList) {
            CorporatePassTime corporatePassTime1 = (CorporatePassTime) obj;
            corporatePassTimeArrayList.add(corporatePassTime1);
        }

        corporateTimeAdapter = new CorporateTimeAdapter(this, corporatePassTimeArrayList, this);
        listTime.setAdapter(corporateTimeAdapter);
        // Expanded mode lets the list grow to show all its rows instead of scrolling within a
        // fixed height.
        listTime.setExpanded(true);

        if (corporatePassTime != null) {
            for (int i = 0; i < corporatePassTimeArrayList.size(); i++) {
                CorporatePassTime timeItem = corporatePassTimeArrayList.get(i);
                // Matching relies on CorporatePassTime.equals, and the first equal entry wins.
                if (timeItem.equals(corporatePassTime)) {
                    corporateTimeAdapter.setPrevSelected(i);
                    break;
                }
            }
        }
        // A single-entry list is preselected even when nothing matched above; for such a list a
        // match would also be at 0.
        if (corporatePassTimeArrayList.size() == 1) {
            corporateTimeAdapter.setPrevSelected(0);
        }

        submitButton.setOnClickListener(v -> submitTimeRequest());
    }

    /**
     * Shows a warning and stays open until a position has been chosen; otherwise returns the
     * selected item and closes.
     */
    private void submitTimeRequest() {
        Intent resultIntent = new Intent();
        if (selectedCorporatePassTimePosition == -1) {
            ToastFactory.showWarningToast(this, R.string.please_select_time);
        } else {
            resultIntent.putExtra("corporate_time",
                    corporatePassTimeArrayList.get(selectedCorporatePassTimePosition));
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Repeated taps on the same row are ignored; a new position is stored and the adapter redraws
     * so the highlight follows it.
     */
    @Override
    public void corporatePassTimeSelected(int position) {
        if (position != selectedCorporatePassTimePosition) {
            selectedCorporatePassTimePosition = position;
            corporateTimeAdapter.notifyDataSetChanged();
        }
    }
}
