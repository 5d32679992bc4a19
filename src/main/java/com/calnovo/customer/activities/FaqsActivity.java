/*
 * Shows a searchable list of FAQs fetched from the API, with a footer of terms and privacy links,
 * plus call, email and Facebook actions and a logout item in the header. getFaqs drives the flow:
 * a successful response builds the adapter in setUpFaqsListView, which then attaches the search
 * watcher; an error reveals the retry button, which calls getFaqs again. Filtering rewrites
 * mFilteredFaqs in place, the same list the adapter holds, and then notifies it. Group click and
 * expand callbacks keep one group open and tell the adapter which group was last clicked.
 */
package com.calnovo.customer.activities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.calnovo.customer.CustomerConstants;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.FaqsExpandableListAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.models.Faq;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.MenuUtility;
import com.calnovo.http.LogoutEvent;
import com.calnovo.widget.ToastFactory;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rx.android.schedulers.AndroidSchedulers;

@ContentView(R.layout.activity_faqs)
public class FaqsActivity extends BaseCustomerActivity implements View.OnClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener {
    /**
     * The adapter holds this exact list, so filtering must change it in place and never reassign
     * it.
     */
    private List<Faq> mFilteredFaqs;
    /**
     * The full response; null until the first successful fetch.
     */
    private List<Faq> mAllFaqs;
    private final static String CALNOVO_FB_PAGE_URL = "https://www.facebook.com/ExampleApp/";

    FaqsExpandableListAdapter faqsExpandableListAdapter;
    /**
     * Group count taken when the list was first set up; onGroupExpand loops over this many groups.
     */
    private int expandableListSize = 0;
    /**
     * -1 means no group has been clicked yet.
     */
    private int lastClickGroupIndex = -1;

    private String query = "";
    @InjectView(R.id.outer_layout)
    RelativeLayout outerLayout;
    @InjectView(R.id.search_bar)
    EditText searchBar;
    @InjectView(R.id.elv_faqs)
    ExpandableListView faqsExpandableListView;

    @Inject
    private AnalyticsProvider analyticsProvider;

    @InjectView(R.id.hw_toolbar)
    HeaderWidget headerWidget;

    private View logout;

    @InjectView(R.id.progress_bar_container)
    LinearLayout progressBarLayout;

    View privacyLayout;

    @Inject
    private Api api;

    @InjectView(R.id.progress_bar_faqs)
    ProgressBar progressBar;

    @InjectView(R.id.retry_button)
    Button retryButton;

    private View emailUs, chatUs, fbUs, callUs, footerView;

    @Inject
    private PreferencesStorage preferencesStorage;

    @Inject
    private LoginPreferences loginPreferences;

    View tncLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent and attached to the list only in setUpFaqsListView.
        footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_faqs_new, null, false);
        // The contact actions are looked up in the activity layout, while the terms and privacy
        // rows come from the footer.
        callUs = findViewById(R.id.call_us);
        emailUs = findViewById(R.id.email_us);
        chatUs = findViewById(R.id.chat_us);
        fbUs = findViewById(R.id.fb_us);
        tncLayout = footerView.findViewById(R.id.tnc_layout);
        privacyLayout = footerView.findViewById(R.id.privacy_layout);
        if (analyticsProvider != null)
            analyticsProvider.logOpenScreenEvent("Faqs");
        // The header's logout item posts a LogoutEvent on the default EventBus for its
        // subscribers.
        headerWidget.initialize(this, "single_mode", false, MenuUtility.MenuItem.MORE, getString(R.string.header_logout), view -> {
            EventBus.getDefault().post(new LogoutEvent());
        });
        // Tints the spinner green by multiplying the drawable with the colour.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), android.graphics.PorterDuff.Mode.MULTIPLY);

        callUs.setOnClickListener(this);
        emailUs.setOnClickListener(this);
        fbUs.setOnClickListener(this);
        chatUs.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        faqsExpandableListView.setOnGroupExpandListener(this);
        faqsExpandableListView.setOnGroupClickListener(this);

        tncLayout.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
        getFaqs();
        setIndicatorBoundsInExpandableView();
    }

    /**
     * Puts the group indicator in a band from 80 dp to 27 dp before the right edge. Example: a
     * 1080 px wide screen at density 3 gives left 1080 - 240 = 840 and right 1080 - 81 = 999.
     * Before API 18 absolute bounds are used; later versions use the start/end-relative call.
     */
    private void setIndicatorBoundsInExpandableView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int rightMargin = getPixelFromDp(27.0f);
        int leftMargin = width - getPixelFromDp(80.0f);
        int rightEdge = width - rightMargin;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            faqsExpandableListView.setIndicatorBounds(leftMargin, rightEdge);
        else
            faqsExpandableListView.setIndicatorBoundsRelative(leftMargin, rightEdge);
    }

    /**
     * Multiplies dp by the display density and truncates; for example, 27 dp at density 2.625
     * gives 70.875, which becomes 70 px.
     */
    public int getPixelFromDp(float dps) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyWebengage.trackScreen("More");
    }

    private void getFaqs() {
        // The spinner appears when the request is subscribed; results are observed on the main
        // thread because every callback changes views.
        subscribe(api.getFaqsApi().getFaqs()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showProgressBar)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkSubscriber<List<Faq>>(this) {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        hideProgressBar();
                        retryButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(List<Faq> faqList) {
                        super.onNext(faqList);
                        hideProgressBar();
                        // Hides the retry button after a retry succeeds.
                        if (retryButton.getVisibility() == View.VISIBLE)
                            retryButton.setVisibility(View.GONE);

                        setUpFaqsListView(faqList);
                    }
                }));
    }

    private void setUpFaqsListView(List<Faq> faqList) {
        // Copies into a new list so filtering never alters mAllFaqs.
        mFilteredFaqs = new ArrayList<>();
        mAllFaqs = faqList;
        mFilteredFaqs.addAll(mAllFaqs);
        faqsExpandableListView.addFooterView(footerView);
        faqsExpandableListAdapter = new FaqsExpandableListAdapter(this, mFilteredFaqs);
        faqsExpandableListView.setAdapter(faqsExpandableListAdapter);
        expandableListSize = mFilteredFaqs.size();
        setSearchBar();
    }

    @Override
    public void onClick(View v) {
        if (v == callUs) {
            // Calling needs a preferred city; without one, only a warning toast is shown.
            if (loginPreferences != null && loginPreferences.getPreferredCity() != null)
                Intents.callCustomerCare(this, loginPreferences.getPreferredCity(), preferencesStorage);
            else
                ToastFactory.showWarningToast(FaqsActivity.this, "Please select preferred city");
        } else if (v == emailUs) {
            StringBuilder stringBuilder = new StringBuilder();
            // The title stays empty when no name is stored; body lines are added only for the name
            // and phone values that exist.
            String emailTitle = "";
            if (loginPreferences != null) {
                if (loginPreferences.getName() != null) {
                    stringBuilder.append(getString(R.string.email_template_name, loginPreferences.getName())).append("\n");
                    emailTitle = getString(R.string.email_template_title, loginPreferences.getName(), loginPreferences.getPreferredCity());
                }
                if (loginPreferences.getPhoneNumber() != null)
                    stringBuilder.append(getString(R.string.email_template_contact, loginPreferences.getPhoneNumber()));

                if (loginPreferences.getPreferredCity() != null) {
                    loginPreferences.getPreferredCity();
                }
            }
            Intents.sendEmailCustomerCare(this, emailTitle, stringBuilder.toString());
        } else if (v == fbUs) {
            Intents.openFacebookPage(this);
        } else if (v == tncLayout) {
            Intents.openWebViewActivity(this, CustomerConstants.URL_TERMS);
        } else if (v == privacyLayout) {
            Intents.openWebViewActivity(this, CustomerConstants.URL_PRIVACY);
        } else if (v == retryButton) {
            getFaqs();
        } else if (v == logout) {
            EventBus.getDefault().post(new LogoutEvent());
        }
    }

    private void setSearchBar() {
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the bar itself, lowercased and trimmed; an empty query keeps every FAQ,
                // since any string contains the empty string.
                query = searchBar.getText().toString().toLowerCase().trim();
                mFilteredFaqs.clear();

                if (mAllFaqs != null) {
                    if (mAllFaqs.size() != 0) {
                        for (Faq faq : mAllFaqs) {
                            // Case-insensitive match against either the question or the answer.
                            if (faq.getQuestion().toLowerCase().contains(query) || faq.getAnswer().toLowerCase().contains(query)) {
                                mFilteredFaqs.add(faq);
                            }
                        }
                    }
                }
                // The list changed in place, so the adapter must be told to redraw.
                faqsExpandableListAdapter.notifyDataSetChanged();
            }
        });
    }

    public void showProgressBar() {
        progressBarLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBarLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (!headerWidget.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Passes the position, or -1 when it equals the last clicked group; clicking group 2 and
        // then group 2 again passes 2, then -1.
        if (lastClickGroupIndex != groupPosition)
            faqsExpandableListAdapter.setParentViewCLickedPosition(groupPosition);
        else
            faqsExpandableListAdapter.setParentViewCLickedPosition(-1);
        lastClickGroupIndex = groupPosition;
        // Returning false lets the list run its own expand and collapse.
        return false;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Keep only one group expanded at a time
        for (int i = 0; i < expandableListSize; i++) {
            if (i != groupPosition) {
                if (faqsExpandableListView.isGroupExpanded(i)) {
                    faqsExpandableListView.collapseGroup(i);
                }
            }
        }
    }
}
