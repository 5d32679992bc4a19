/*
 * Shows a searchable list of companies and passes user actions to SelectCompanyPresenter, which
 * decides what happens next. onCreate wires the list and the search field: each item tap calls the
 * presenter's onCompanyClick with the adapter position, and each edit passes the whole field text
 * to the presenter's search, whose result comes back through showCompaniesList. The presenter
 * calls the other view methods to show a progress dialog, error popups or a confirmation dialog,
 * or to open the next screen. The pass viewer and stop selection launches first read the corporate
 * profile trigger from PreferencesStorage. When it is set, they show an "account already exists"
 * popup instead, and leaving the screen with back clears the flag.
 */
package com.calnovo.customer.components.corporate_pass;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.components.BaseRoboActivity;
import com.calnovo.customer.components.corporate_pass.adapters.CompaniesAdapter;
import com.calnovo.customer.components.corporate_pass.widgets.ConfirmCompanyChangeDialog;
import com.calnovo.customer.components.corporate_pass.widgets.ErrorDialog;
import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.utils.ProgressDialogFactory;

import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_corporate_pass_select_company)
public class SelectCompanyActivity extends BaseRoboActivity<SelectCompanyView, SelectCompanyPresenter> implements SelectCompanyView {

    /**
     * Message format for showCompanyError; the single %s receives the company name.
     */
    private static final String COMPANY_MESSAGE = "You have already registered with %s,\n Please select a different company.";

    /**
     * createPresenter obtains the presenter from this provider rather than holding an instance
     * itself.
     */
    @Inject
    private Provider<SelectCompanyPresenter> presenter;
    @Inject
    private CompaniesAdapter adapter;
    @Inject
    PreferencesStorage preferencesStorage;

    @InjectView(R.id.progress_bar)
    private ProgressBar progressBar;
    @InjectView(R.id.search)
    private EditText search;
    @InjectView(R.id.company_list)
    private RecyclerView list;
    @InjectView(R.id.header)
    private HeaderWidget headerWidget;

    /**
     * Progress dialog built on the first showLoading and reused after that, so hideLoading and
     * later showLoading act on the same dialog.
     */
    private Dialog dialog;

    @NonNull
    @Override
    public SelectCompanyPresenter createPresenter() {
        return presenter.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        headerWidget.initialize(this, "single_mode", false, getString(R.string.select_your_company));

        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        list.setItemAnimator(new DefaultItemAnimator());
        // The position indexes the presenter's filtered list, which is the list last handed to
        // showCompaniesList; the adapter is refreshed only after the presenter has handled the
        // tap.
        adapter.setOnItemClickListener((view, position) -> {
            getPresenter().onCompanyClick(position);
            adapter.notifyDataSetChanged();
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Filtering runs after every edit with the field's full current text, not just the
            // changed characters.
            @Override
            public void afterTextChanged(Editable s) {
                getPresenter().search(s.toString());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The header widget gets back presses first; only when it returns false does the activity
        // close and clear the corporate profile trigger.
        if (!headerWidget.onBackPressed()) {
            super.onBackPressed();
            preferencesStorage.setCorporateProfileTrigger(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        headerWidget.onDestroy();
    }

    @NonNull
    @Override
    public Bundle getBundle() {
        return getIntent().getExtras();
    }

    @Override
    public void showLoading() {
        if (dialog == null) {
            dialog = ProgressDialogFactory.showSimpleProgressDialog(this);
        } else {
            dialog.show();
        }
    }

    @Override
    public void hideLoading() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void showCompaniesList(@NonNull List<Company> companies) {
        // Replaces the initial progress bar with the list; this runs both for the first load and
        // for every search result.
        progressBar.setVisibility(View.INVISIBLE);
        list.setVisibility(View.VISIBLE);
        adapter.swapData(companies);
    }

    @Override
    public void showConfirmationDialog(@NonNull String currentCompanyName, @NonNull String selectedCompanyName) {
        ConfirmCompanyChangeDialog dialog = new ConfirmCompanyChangeDialog(this);
        dialog.setCompanies(currentCompanyName, selectedCompanyName);
        // Confirming asks the presenter to open email verification for the newly picked company.
        dialog.setConfirmClickListener(v -> getPresenter().onConfirmClick());
        dialog.show();
    }

    @Override
    public void launchPassViewerActivity(@NonNull CompanyDetailsResponse details) {
        // With the trigger set, the pass viewer stays closed and the user sees the company error
        // instead; if the details carry no response, nothing is shown.
        if (!preferencesStorage.getCorporateProfileTrigger()) {
            Intents.openCorporatePassViewerActivity(this, details);
        } else if (details.getResponse() != null) {
            showCompanyError(details.getResponse().getCompanyName());
        }
    }

    @Override
    public void launchVerifyEmailActivity(@Nullable Company company, @Nullable CompanyDetailsResponse details, boolean changeCompany) {
        // Unlike the pass viewer and stop selection launches, this one also closes the picker.
        Intents.openCorporatePassVerifyMailActivity(this, company, details, changeCompany);
        finish();
    }

    @Override
    public void launchSelectStopsActivity(@NonNull Company company, @NonNull String corporateEmail, boolean changeJob) {
        if (!preferencesStorage.getCorporateProfileTrigger()) {
            Intents.openCorporatePassSelectStopsActivity(this, company, corporateEmail, false, changeJob);
        } else {
            showCompanyError(company.getName());
        }
    }

    @Override
    public void showGeneralErrorPopup(String title) {
        ErrorDialog dialog = new ErrorDialog(this);
        dialog.setTitle("Error");
        dialog.setMessage(title);
        dialog.show();
    }

    /**
     * With companyName Foo the popup reads "You have already registered with Foo," then a line
     * break, then the request to pick a different company.
     */
    private void showCompanyError(String companyName) {
        ErrorDialog dialog = new ErrorDialog(this);
        dialog.setTitle("Account already exist");
        dialog.setMessage(String.format(COMPANY_MESSAGE, companyName));
        dialog.show();
    }

    /**
     * Forwards to Activity.runOnUiThread so code running off the main thread can post UI work.
     */
    @Override
    public void runOnUIThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
