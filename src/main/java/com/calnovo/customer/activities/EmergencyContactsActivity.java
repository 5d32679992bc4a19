/*
 * Lets the customer view, add and remove emergency contacts and send the edited list to the
 * server. On start it reads the list cached in preferences and calls the API only when that cache
 * is empty, then hands the list to the adapter. New contacts come from the system phone picker or,
 * when the picked row cannot be read, from a manual entry screen; both routes end in
 * checkAndUpdateContact. The shared list and the changed flag drive saving: the update button
 * posts only when changed is set, and leaving with unsaved edits first opens a save-or-discard
 * popup.
 */
package com.calnovo.customer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.EmergencyContactAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.models.EmergencyContact;
import com.calnovo.customer.models.EmergencyContactList;
import com.calnovo.customer.utils.LeakUtils;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EmergencyContactsActivity extends BaseCustomerActivity implements EmergencyContactAdapter.SelectOptionCallback {

    @InjectView(R.id.update_emergency)
    private Button mUpdateEmergency;

    @InjectView(R.id.emergency_list)
    private ExpandableHeightListView mEmergencyList;

    @InjectView(R.id.header)
    private HeaderWidget mHeaderWidget;

    @Inject
    private PreferencesStorage mPreferencesStorage;

    @InjectView(R.id.progress_bar)
    private ProgressBar mProgressBar;

    @Inject
    private LoginPreferences loginPreferences;

    @Inject
    private AnalyticsProvider analyticsProvider;

    private EmergencyContactAdapter mEmergencyContactAdapter;
    /**
     * Kept in step with the adapter: every add and remove changes both this list and the adapter,
     * so positions match. Loading replaces it entirely.
     */
    private ArrayList<EmergencyContact> emergencyContactList = new ArrayList<>();

    @Inject
    private Api api;

    /**
     * Request code for the picker; switch labels in onActivityResult require it to differ from the
     * Intents codes.
     */
    private final static int PICK_CONTACT = 0;
    /**
     * Set by add and remove; cleared after loading, after a successful send and when the discard
     * popup returns OK. Both saving and back navigation read it.
     */
    public boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts a screen-timing log that onDestroy ends.
        if (analyticsProvider != null) {
            analyticsProvider.startLogOpenScreen("Emergency_Contact_Edit");
            analyticsProvider.logOpenScreenEvent("Emergency Contacts");
        }
        setContentView(R.layout.activity_emergency_contact);

        mHeaderWidget.initialize(this, "single_mode", true,
                getString(R.string.emergency_contacts));

        mEmergencyContactAdapter = new EmergencyContactAdapter(this, this);
        mEmergencyList.setAdapter(mEmergencyContactAdapter);
        mEmergencyList.setExpanded(true);

        mUpdateEmergency.setOnClickListener(view -> storeEmergencyContacts());

        loadEmergencyContact();
    }

    private void loadEmergencyContact() {
        showProgressBar();
        // The cache is checked first; an empty cached list is the only case that triggers a
        // network fetch.
        emergencyContactList = mPreferencesStorage.loadEmergencyContactList();
        if (emergencyContactList.size() == 0) {
            // Fetches on an IO thread and delivers on the main thread, because the callbacks touch
            // views.
            subscribe(api.getCustomerApi().getEmergencyContactList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new NetworkSubscriber<List<EmergencyContact>>(this, true) {
                        @Override
                        public void onError(Throwable e) {
                            hideProgressBar();
                            ToastFactory.showErrorToast(EmergencyContactsActivity.this,
                                    "Some error encountered while fetching the contacts");
                        }

                        @Override
                        public void onNext(List<EmergencyContact> response) {
                            // Replaces the list with the server response; nothing is shown until
                            // onCompleted.
                            emergencyContactList = (ArrayList<EmergencyContact>) response;
                        }

                        @Override
                        public void onCompleted() {
                            // Shows the fetched list, then caches it so the next opening skips the
                            // network.
                            afterContactFetch();
                            storeContactsInPreferences();
                        }
                    }));
        } else {
            afterContactFetch();
        }
    }

    private void afterContactFetch() {
        mEmergencyContactAdapter.setEmergencyContactList(emergencyContactList);
        // A freshly loaded list matches storage, so there is nothing unsaved.
        changed = false;
        hideProgressBar();
    }

    private void storeEmergencyContacts() {
        // When nothing changed, no request is sent; it shows the success toast and leaves.
        if (changed) {
            showProgressBar();
            // The cache is written before the server call, so local storage holds the edits even
            // if the post fails.
            storeContactsInPreferences();
            EmergencyContactList emergencyContactList = new EmergencyContactList();
            emergencyContactList.setContactList(this.emergencyContactList);
            subscribe(api.getCustomerApi().sendContactList(emergencyContactList)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(() -> {
                    })
                    .doOnCompleted(() -> {
                        // changed is cleared before onBackPressed, so back navigation finishes the
                        // screen instead of opening the discard popup.
                        hideProgressBar();
                        changed = false;
                        onBackPressed();
                    })
                    .subscribe(customerEmergencyList -> {
                        // The success toast is shown only when the server returned a body.
                        if (customerEmergencyList != null) {
                            ToastFactory.showSuccessToast(EmergencyContactsActivity.this, "Contacts successfully updated");
                        }
                    }, error -> {
                        hideProgressBar();
                        ToastFactory.showErrorToast(EmergencyContactsActivity.this,
                                "Some error encountered while updating the contacts");
                    }));
        } else {
            ToastFactory.showSuccessToast(this, "Contacts successfully updated");
            onBackPressed();
        }
    }

    private void storeContactsInPreferences() {
        mPreferencesStorage.storeEmergencyContacts(emergencyContactList);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAddClicked() {
        readContact();
    }

    @Override
    public void onRemoveClicked(int position) {
        // Removes by the same position from both list and adapter, so the two stay aligned.
        emergencyContactList.remove(position);
        mEmergencyContactAdapter.removeEmergencyContact(position);
        changed = true;
    }

    public void readContact() {
        try {
            // Picking from the phone content URI returns a URI for one phone row, which
            // onActivityResult then queries.
            Intent contact = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(contact, PICK_CONTACT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, final Intent data) {
        switch (reqCode) {
            case PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Reads name and number from the picked row; a security or null failure
                        // here falls back to the manual entry screen.
                        @SuppressWarnings("deprecation")
                        final Cursor c = managedQuery(data.getData(), new String[]{
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                        startManagingCursor(c);

                        // An empty cursor adds nothing.
                        if (c.moveToFirst()) {
                            final String name = c.getString(c.getColumnIndexOrThrow(
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            final String number = c.getString(c.getColumnIndexOrThrow(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER));
                            checkAndUpdateContact(name, number);
                        }
                    } catch (SecurityException | NullPointerException e) {
                        // Without contacts access, ask for the contact manually
                        startActivityForResult(new Intent(this, EmergencyContactPopup.class), Intents.MANUAL_EMERGENCY);
                    }

                }
                break;

            case Intents.MANUAL_EMERGENCY:
                // Only a null result is filtered here; the result code is not checked.
                if (data != null) {
                    checkAndUpdateContact(data.getStringExtra("emergency_contact_name"),
                            data.getStringExtra("emergency_contact_number"));
                }
                break;

            case Intents.EMERGENCY_DISCARD:
                // RESULT_OK clears changed, so the onBackPressed call that follows closes the
                // screen without asking again; other results leave the screen open.
                if (resultCode == Activity.RESULT_OK) {
                    changed = false;
                    onBackPressed();
                }
        }
    }

    private void checkAndUpdateContact(String name, String number) {
        EmergencyContact contact = new EmergencyContact(name, number);
        boolean isExisting = false;
        for (EmergencyContact c : emergencyContactList) {
            // Duplicates are detected by equal getCoreNum values: picking a contact whose core
            // number matches an existing entry only shows an info toast.
            if (c.getCoreNum().equals(contact.getCoreNum())) {
                ToastFactory.showInfoToast(EmergencyContactsActivity.this, "Contact already exists");
                isExisting = true;
                break;
            }
        }
        if (!isExisting) {
            emergencyContactList.add(contact);
            mEmergencyContactAdapter.addEmergencyContact(contact);
            changed = true;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onBackPressed() {
        // The header widget gets the back press first; the changed check runs only if the header
        // does not consume it.
        if (!mHeaderWidget.onBackPressed()) {
            if (changed)
                contactsChanged();
            else
                super.onBackPressed();
        }
    }

    /**
     * Opens the save-or-discard popup; its result returns through onActivityResult under
     * EMERGENCY_DISCARD.
     */
    public void contactsChanged() {
        Intent intent = new Intent(this, GenericPopup.class);
        intent.putExtra("popup_resource", R.layout.new_popup_dialog);
        intent.putExtra("btn_yes", true);
        intent.putExtra("btn_no", true);
        intent.putExtra("yes_btn_txt", getString(R.string.save_changes));
        intent.putExtra("yes_no_txt", getString(R.string.discard_changes));
        intent.putExtra("title", getString(R.string.discard_header));
        intent.putExtra("mess", getString(R.string.discard_message));
        intent.putExtra("image", false);
        intent.putExtra("two_button_equal", true);
        intent.putExtra("open_class", "emergency_discard_confirm");
        startActivityForResult(intent, Intents.EMERGENCY_DISCARD);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHeaderWidget.onDestroy();
        analyticsProvider.endLogOpenScreen();
        // Clears the text line cache through LeakUtils after the header and analytics are
        // released.
        LeakUtils.clearTextLineCache();
    }
}
