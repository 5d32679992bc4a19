/*
 * Lets the user share a ride in two ways: by asking the API to message selected emergency contacts
 * about the order, or through a ShareWidget that pulls its text and links from the ShareCallback
 * methods here. Contacts come from the preferences cache, or from the API when the cache is empty,
 * and are then cached. emergencyContactList and emergencySelected are parallel lists matched by
 * index, and the adapter reports taps through onContactToggle. The order in the "order" intent
 * extra must be present, because the emergency message and the share strings all read from it.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.inject.Inject;
import com.calnovo.api.ApiConstants;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.EmergencyContactAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.models.EmergencyContact;
import com.calnovo.customer.models.EmergencyMessageSend;
import com.calnovo.customer.utils.LeakUtils;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.ShareWidget;
import com.calnovo.entity.Order;
import com.calnovo.utils.DateUtils;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ShareRideActivity extends BaseCustomerActivity implements EmergencyContactAdapter.SelectToggleCallback, ShareWidget.ShareCallback
{
    /**
     * Replaced wholesale by the cached list or by the API result; it is never edited in place.
     */
    private ArrayList<EmergencyContact> emergencyContactList = new ArrayList<>();
    /**
     * One flag per contact, at the same index as emergencyContactList. afterContactFetch rebuilds
     * it with every flag false.
     */
    private ArrayList<Boolean> emergencySelected = new ArrayList<>();
    private EmergencyContactAdapter mEmergencyContactAdapter;
    @InjectView(R.id.header)
    private HeaderWidget mHeaderWidget;
    @InjectView(R.id.emergency_list)
    private ExpandableHeightListView mEmergencyList;
    @InjectView(R.id.emergency_contacts_text)
    private TextView emergencyContactsText;
    @InjectView(R.id.or_share_via_text)
    private TextView orShareViaText;
    @InjectView(R.id.button_layout)
    private RelativeLayout buttonLayout;
    @InjectView(R.id.share_widget)
    private ShareWidget shareWidget;
    @InjectView(R.id.share_emergency)
    private Button mShareEmergency;
    @InjectView(R.id.progress_bar)
    private ProgressBar mProgressBar;
    @Inject
    private Api api;
    @Inject
    private LoginPreferences loginPreferences;
    @Inject
    private PreferencesStorage mPreferencesStorage;
    private Order order;
    @Inject
    private AnalyticsProvider analyticsProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (analyticsProvider != null)
        {
            analyticsProvider.startLogOpenScreen("Share_Ride");
            analyticsProvider.logOpenScreenEvent("Share Ride");
        }
        // The layout is set here instead of by annotation, and the injected views are used only
        // after this call.
        setContentView(R.layout.activity_share_ride);
        mHeaderWidget.initialize(this, "single_mode", true, getString(R.string.share_journey_link));
        shareWidget.initialize(this, getString(R.string.share_ride_via_text), true, getString(R.string.share_ride_text),
                getString(R.string.share_ride_detail_text), R.drawable.ride_details_share, true, analyticsProvider, true);
        shareWidget.setShareCallBack(this);
        order = getIntent().getParcelableExtra("order");
        mEmergencyContactAdapter = new EmergencyContactAdapter(this, this);
        mEmergencyList.setAdapter(mEmergencyContactAdapter);
        mEmergencyList.setExpanded(true);
        mShareEmergency.setOnClickListener((o) -> sendEmergencyContactsSMS());
        // The whole contact section starts hidden and is revealed by afterContactFetch only when
        // at least one contact exists.
        emergencyContactsText.setVisibility(View.GONE);
        mEmergencyList.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);
        orShareViaText.setVisibility(View.GONE);
        loadEmergencyContact();
    }

    /**
     * Builds the message request from the order id and the numbers of the flagged contacts. With
     * no contact flagged it shows a warning and makes no call.
     */
    private void sendEmergencyContactsSMS()
    {
        EmergencyMessageSend emergencyMessageSend = new EmergencyMessageSend();
        emergencyMessageSend.setOrderId(order.getOrderId());
        ArrayList<String> contactList = new ArrayList<>();
        // Walks the flags by index, so it relies on emergencySelected having the same order as
        // emergencyContactList. For example, flags [false, true, true] send the numbers of
        // contacts 1 and 2.
        for (int i = 0; i < emergencySelected.size(); i++)
        {
            if (emergencySelected.get(i))
                contactList.add(emergencyContactList.get(i).getContactNum());
        }
        if (!contactList.isEmpty())
        {
            emergencyMessageSend.setPhoneNumbers(contactList);
            // The progress bar appears on subscribe and hides on completion. doOnCompleted does
            // not run when the call errors, so the error handler hides the bar itself.
            Subscription subscription = api.getCustomerApi().sendEmergencyMessage(emergencyMessageSend)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::showProgressBar)
                    .doOnCompleted(this::hideProgressBar)
                    .subscribe(res -> ToastFactory.showSuccessToast(this, "Messages sent by Shuttlr"), e -> {
                                hideProgressBar();
                                ToastFactory.showErrorToast(this, "Some error encountered while sending the message to contacts");
                            }
                    );
            // The subscription is handed to the inherited subscribe method.
            subscribe(subscription);
        }
        else
        {
            ToastFactory.showWarningToast(this, "Please select at least one contact");
        }
    }

    /**
     * The progress bar is shown before the cache check and hidden by afterContactFetch or by
     * onError. Only an empty cache triggers the network request.
     */
    private void loadEmergencyContact()
    {
        showProgressBar();
        emergencyContactList = mPreferencesStorage.loadEmergencyContactList();
        if (emergencyContactList.size() == 0)
        {
            Subscription subscription = api.getCustomerApi().getEmergencyContactList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new NetworkSubscriber<List<EmergencyContact>>(this, true)
                    {
                        @Override
                        public void onError(Throwable e)
                        {
                            ShareRideActivity.this.hideProgressBar();
                            ToastFactory.showErrorToast(ShareRideActivity.this, "Some error encountered while fetching the contacts");
                        }

                        @Override
                        public void onNext(List<EmergencyContact> emergencyContactList)
                        {
                            // This only stores the list. The UI is updated in onCompleted, after
                            // the whole stream has ended.
                            ShareRideActivity.this.emergencyContactList = (ArrayList<EmergencyContact>) emergencyContactList;
                        }

                        @Override
                        public void onCompleted()
                        {
                            // The fetched list is shown first and then written to preferences, so
                            // the next visit can use the cache and skip the network.
                            ShareRideActivity.this.afterContactFetch();
                            ShareRideActivity.this.storeContactsInPreferences();
                        }
                    });
            subscribe(subscription);
        }
        else
        {
            // A non-empty cache is shown at once, with no network request.
            afterContactFetch();
        }
    }

    private void storeContactsInPreferences()
    {
        mPreferencesStorage.storeEmergencyContacts(emergencyContactList);
    }

    private void afterContactFetch()
    {
        hideProgressBar();
        // With zero contacts the section stays hidden and emergencySelected is not rebuilt.
        if (emergencyContactList.size() != 0)
        {
            emergencyContactsText.setVisibility(View.VISIBLE);
            mEmergencyList.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);
            orShareViaText.setVisibility(View.VISIBLE);
            mEmergencyContactAdapter.setEmergencyContactList(emergencyContactList);
            // Resetting the flags here keeps their count equal to the contact count. For example,
            // 3 contacts give [false, false, false].
            emergencySelected = new ArrayList<>();
            for (int i = 0; i < emergencyContactList.size(); i++)
            {
                emergencySelected.add(false);
            }
        }
    }

    private void hideProgressBar()
    {
        mProgressBar.setVisibility(View.GONE);
    }

    private void showProgressBar()
    {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onContactToggle(int position)
    {
        // Flips the flag at the tapped index, so two taps on the same contact leave it unselected.
        emergencySelected.set(position, !emergencySelected.get(position));
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) { }

    @Override
    public void onBackPressed()
    {
        // The header widget can consume back first; only when it does not does the screen close in
        // the normal way.
        if (!mHeaderWidget.onBackPressed())
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        shareWidget.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mHeaderWidget.onDestroy();
        // Ends the open-screen logging that onCreate started with startLogOpenScreen.
        analyticsProvider.endLogOpenScreen();
        LeakUtils.clearTextLineCache();
    }

    @Override
    public Uri getShareContentUrl() {
        // The tracking_link string is formatted with the web base URL and the order's track id.
        return Uri.parse(getString(R.string.tracking_link, ApiConstants.API_WEB_URL, order.getTrackId()));
    }

    @Override
    public Uri getShareImageUrl() {
        return Uri.parse("http://shuttlr.example/assets/new_logo.png");
    }

    @Override
    public String getShareContentTitle() {
        String trackingLink = getString(R.string.tracking_link, ApiConstants.API_WEB_URL, order.getTrackId());
        // The arguments are positional and must follow the placeholder order in
        // tracking_send_text: pickup stop, destination stop, driver name, driver phone,
        // registration, formatted pickup time, and tracking link.
        return getString(R.string.tracking_send_text,
                order.getPickupStop().getName(),
                order.getDestinationStop().getName(),
                order.getDriver().getName(),
                order.getDriver().getPhone(),
                order.getDriver().getRegistration(),
                DateUtils.formatTime(order.getActualPickupTime()),
                trackingLink);
    }

    @Override
    public String getShortSubject() {
        return getString(R.string.track_short_subject_text);
    }

    @Override
    public void onNoAppCallback() {
        ToastFactory.showErrorToast(this, R.string.app_not_found);
    }

    @Override
    public void onShareSuccessCallback(String packageName, String name) {
        // Only the clipboard target gets a confirmation toast; other successful shares show
        // nothing here.
        if (packageName.equals("copy_to_clipboard"))
            ToastFactory.showInfoToast(this, R.string.copied_to_clipboard);
    }

    @Override
    public Uri getImageStream()
    {
        return null;
    }

    @Override
    public String getSubject() {
        return "Shuttlr";
    }

    @Override
    public void onShareCancelCallback() {

    }

    @Override
    public void onShareFailCallback() {

    }

    @Override
    public void onShareSuccessCallback() {

    }
}
