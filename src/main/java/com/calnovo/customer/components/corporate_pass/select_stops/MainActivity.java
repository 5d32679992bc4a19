/*
 * Hosts the multi-step pass setup as a ViewPager of fragments, with a row of page indicators. The
 * page count stays zero until the presenter calls showDemandGenerationViews or
 * showPassCreationViews. Those calls fix the mode, store the SelectStopsData every page fragment
 * is built from, and reveal the indicators. Pages exchange choices over the default EventBus as
 * PassDataUpdated events, and this activity posts the chosen month's start and end dates itself.
 * Next and back move one page at a time, while the presenter drives loading, errors, the header
 * and the jumps to the confirmation, viewer or company selection screens.
 */
package com.calnovo.customer.components.corporate_pass.select_stops;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.squareup.picasso.Picasso;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.adapters.MonthlyOfferingAdapter;
import com.calnovo.customer.components.BaseRoboActivity;
import com.calnovo.customer.components.corporate_pass.select_stops.events.PassDataUpdated;
import com.calnovo.customer.components.corporate_pass.widgets.ErrorDialog;
import com.calnovo.customer.components.corporate_pass.widgets.SignUpDatePassedErrorDialog;
import com.calnovo.customer.fragments.SelectHomeOfficeFragment;
import com.calnovo.customer.fragments.SelectMonthCommentFragment;
import com.calnovo.customer.interfaces.ProcessingCallback;
import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.OfferingMonth;
import com.calnovo.customer.models.corporate_pass.PassRequest;
import com.calnovo.customer.models.corporate_pass.PassRequestData;
import com.calnovo.customer.models.corporate_pass.SelectStopsData;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.utils.ProgressDialogFactory;
import com.calnovo.widget.ToastFactory;

import de.greenrobot.event.EventBus;

import java.util.Date;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_select_stops)
public class MainActivity extends BaseRoboActivity<MainView, MainPresenter> implements MainView, SwipeableActivity, ProcessingCallback, SelectHomeOfficeFragment
  .DisplayNextCallback, MonthlyOfferingAdapter.MonthlyOfferingSelectCallback {
  @SuppressWarnings("unused")
  private static final String TAG = "MainActivity";

  @Inject private LayoutInflater layoutInflater;
  @Inject private Provider<MainPresenter> presenter;

  @InjectView(R.id.header) private HeaderWidget headerWidget;
  @InjectView(R.id.change_company) private TextView changeCompany;
  @InjectView(R.id.pages) private LinearLayout pages;
  @InjectView(R.id.page1) private TextView page1;
  @InjectView(R.id.page2) private TextView page2;
  @InjectView(R.id.page3) private TextView page3;
  @InjectView(R.id.page4) private TextView page4;
  @InjectView(R.id.page5) private TextView page5;
  @InjectView(R.id.logo) private ImageView logo;
  @InjectView(R.id.email) private TextView email;
  @InjectView(R.id.user_name) private TextView userName;
  @InjectView(R.id.view_pager) private ViewPager viewPager;

  private ScreenPagerAdapter adapter;
  private Dialog dialog;
  private SelectStopsData selectStopsData;
  /**
   * Only read in pass creation mode; when true it adds the two route pages, giving a count of 5.
   */
  private boolean showRoutes;
  private int fragmentsCount = 0;
  private boolean isDemandGenerationMode = false;
  /**
   * Reference to the page 0 fragment, needed to map a month index to its dates.
   */
  private SelectMonthCommentFragment selectMonthCommentFragment;

  @NonNull
  @Override
  public MainPresenter createPresenter() {
    return presenter.get();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    headerWidget.initialize(this, "single_mode", false, getString(R.string.corporate_pass_set_pass_preferences));
    adapter = new ScreenPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(adapter);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // Tells the presenter first, then marks only the indicator whose child index equals the
        // page; for example, page 2 selects the third indicator.
        getPresenter().onNewPageOpened();
        for (int i = 0; i < pages.getChildCount(); i++) {
          pages.getChildAt(i).setSelected(i == position);
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
    changeCompany.setOnClickListener(v -> getPresenter().onChangeCompanyClick());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    headerWidget.onDestroy();
  }

  @Override
  public void showLoading() {
    // Created on first use and reused for every later show.
    if (dialog == null) {
      dialog = ProgressDialogFactory.showSimpleProgressDialog(this);
    }
    dialog.show();
  }

  @Override
  public void hideLoading() {
    if (dialog != null) dialog.dismiss();
  }

  @Override
  public void showLoading(@StringRes int stringResource) {
    // Shows the same progress dialog as showLoading().
    showLoading();
  }

  @NonNull
  @Override
  public Bundle getBundle() {
    return getIntent().getExtras();
  }

  @Override
  public void runOnUIThread(Runnable runnable) {
    runOnUiThread(runnable);
  }

  @Override
  public void showError(@NonNull String errorMessage) {
    ToastFactory.showErrorToast(this, errorMessage);
  }

  @Override
  public void showGeneralErrorPopup(@NonNull String title, @NonNull String message) {
    ErrorDialog errorDialog = new ErrorDialog(this);
    errorDialog.setTitle(title);
    errorDialog.setMessage(message);
    errorDialog.show();
  }

  @Override
  public void showSignUpDatePassedError(@NonNull Date startDate, @NonNull Date endDate) {
    SignUpDatePassedErrorDialog errorDialog = new SignUpDatePassedErrorDialog(this);
    errorDialog.setMessage(startDate, endDate);
    errorDialog.show();
  }

  @Override
  public void showDemandGenerationViews(@Nullable SelectStopsData selectStopsData) {
    this.selectStopsData = selectStopsData;
    isDemandGenerationMode = true;
    // Demand generation always uses three pages: month, stops and add-ons.
    fragmentsCount = 3;
    // The adapter must learn of the new count before the pager is configured for it.
    adapter.notifyDataSetChanged();
    // Keeps every other page in memory (for example, 2 for three pages), so pages are not
    // destroyed and rebuilt while swiping.
    viewPager.setOffscreenPageLimit(fragmentsCount - 1);
    createPages();
  }

  @Override
  public void showRouteRequestViews(@Nullable SelectStopsData selectStopsData) {
    // Only stores the data; the page count and indicators are not changed here.
    this.selectStopsData = selectStopsData;
  }

  @Override
  public void showPassCreationViews(@Nullable SelectStopsData selectStopsData, boolean showRoutes) {
    this.selectStopsData = selectStopsData;
    isDemandGenerationMode = false;
    this.showRoutes = showRoutes;
    // With routes the pages are month, stops, home-to-office route, office-to-home route and
    // add-ons; without routes they are month, stops and add-ons.
    fragmentsCount = showRoutes ? 5 : 3;
    adapter.notifyDataSetChanged();
    viewPager.setOffscreenPageLimit(fragmentsCount - 1);
    createPages();
  }

  @Override
  public void showHeader(@NonNull Company company, @NonNull String title, @NonNull String userName) {
    Picasso.with(MainActivity.this).load(company.getLogo()).into(logo);
    this.userName.setText(title);
    this.email.setText(userName);
  }

  @Override
  public void showCreatingPassInfo(@NonNull PassRequestData passRequestData) {
    Intents.openCorporatePassConfirmationActivity(this, passRequestData);
  }

  @Override
  public void launchPassViewerActivity(@NonNull CompanyDetailsResponse companyDetailsResponse) {
    Intents.openCorporatePassViewerActivity(this, companyDetailsResponse);
    // Finishes so that back from the viewer does not return to this flow.
    finish();
  }

  @Override
  public void launchSelectCompanyActivity(boolean removeTopActivityState) {
    Intents.openCorporatePassSelectCompanyActivity(this, removeTopActivityState);
    finish();
  }

  @Override
  public void onNextButtonClick() {
    // Advances one page with animation; on the last page it does nothing.
    if(viewPager.getCurrentItem() + 1 < adapter.getCount())
      viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
  }

  @Override
  public void onBackPressed() {
    // Back steps to the previous page; only on the first page does it leave the activity.
    if(viewPager.getCurrentItem() > 0)
      viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    else
      super.onBackPressed();
  }

  private void createPages() {
    // Reveals the first fragmentsCount indicators and marks page1 selected; for example, 3 shows
    // page1 to page3. It never hides any indicator.
    if(fragmentsCount > 0) {
      page1.setSelected(true);
      page1.setVisibility(View.VISIBLE);
    }
    if(fragmentsCount > 1)
      page2.setVisibility(View.VISIBLE);
    if(fragmentsCount > 2)
      page3.setVisibility(View.VISIBLE);
    if(fragmentsCount > 3)
      page4.setVisibility(View.VISIBLE);
    if(fragmentsCount > 4)
      page5.setVisibility(View.VISIBLE);
  }

  @Override
  public void displayNext() {

  }

  @Override
  public void displayNext(boolean isNext) {

  }

  @Override
  public void hideNext() {

  }

  @Override
  public void monthlyOfferingSelected(int index) {
     // The month fragment reference is set when the adapter instantiates page 0. Until then no
     // dates are posted.
     if(selectMonthCommentFragment != null && selectMonthCommentFragment.monthlyOfferings != null) {
       // The index picks a month from the fragment's list, and its pass start and end dates are
       // posted as a PassDataUpdated for the other pages.
       OfferingMonth.MonthList monthList = selectMonthCommentFragment.monthlyOfferings.get(index);
       PassRequest passRequest = new PassRequest();
       passRequest.setStartDate(monthList.getPassStartDate());
       passRequest.setEndDate(monthList.getPassEndDate());
       EventBus.getDefault().post(new PassDataUpdated(passRequest));
     }
  }

  private class ScreenPagerAdapter extends FragmentStatePagerAdapter {

    public ScreenPagerAdapter(@NonNull FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int index) {
      // Case 2 is add-ons in demand mode or when routes are hidden, and the home-to-office route
      // page otherwise; cases 3 and 4 occur only in the five-page layout. Indexes outside 0 to 4
      // return null.
      switch (index) {
        case 0: {
          // Stores the new month fragment so monthlyOfferingSelected can read its offerings.
          selectMonthCommentFragment = new SelectMonthCommentFragment();
          return selectMonthCommentFragment;
        }
        case 1: {
          return SelectStopsFragment.newInstance(selectStopsData, true);
        }
        case 2: {
          if(isDemandGenerationMode || !showRoutes)
            return AddonsFragment.newInstance(selectStopsData, isDemandGenerationMode);
          else
            return SelectRouteFragment.newInstance(selectStopsData, null, "Home to Office", true);
        }
        case 3: {
          return SelectRouteFragment.newInstance(selectStopsData, null, "Office to Home", false);
        }
        case 4: {
          return AddonsFragment.newInstance(selectStopsData, isDemandGenerationMode);
        }
      }
      return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int index) {
      // After a state restore the pager can return a saved fragment without calling getItem, so
      // the month fragment reference is captured here too.
      Object item = super.instantiateItem(container, index);
      if (item instanceof SelectMonthCommentFragment)
        selectMonthCommentFragment = (SelectMonthCommentFragment) item;
      return item;
    }

    @Override
    public int getCount() {
      // Zero until a show*Views call, so no page is built before the mode is known.
      return fragmentsCount;
    }
  }
}
