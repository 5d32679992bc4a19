/*
 * Shows the corporate-pass stop selection screen as the passive half of a presenter pair. The
 * fragment holds only widgets: each tap on the list adapter, the help panel or a picker dialog
 * goes to the presenter, and the presenter answers by calling the SelectStopsView methods here.
 * Input arrives as newInstance arguments exposed through getBundle. Content is rendered by giving
 * item lists to the adapter. Output leaves as an activity result routed back to the presenter, or
 * as a move to the host activity's next page. Adapter listeners are attached in onViewCreated, so
 * clicks reach the presenter only once the view exists.
 */
package com.calnovo.customer.components.corporate_pass.select_stops;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.StopPickerActivity;
import com.calnovo.customer.components.BaseRoboFragment;
import com.calnovo.customer.components.corporate_pass.adapters.SelectStopsContentAdapter;
import com.calnovo.customer.components.corporate_pass.widgets.ErrorDialog;
import com.calnovo.customer.components.corporate_pass.widgets.OfficeSelectionDialog;
import com.calnovo.customer.components.corporate_pass.widgets.TimePickerDialog;
import com.calnovo.customer.models.Office;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.corporate_pass.SelectStopsData;
import com.calnovo.utils.ProgressDialogFactory;
import com.calnovo.widget.ToastFactory;

import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class SelectStopsFragment extends BaseRoboFragment<SelectStopsView, SelectStopsPresenter> implements SelectStopsView {
    /**
     * createPresenter obtains the presenter from this provider rather than holding an instance
     * itself.
     */
    @Inject private Provider<SelectStopsPresenter> presenter;
    @Inject private SelectStopsContentAdapter adapter;

    @InjectView(R.id.list) private RecyclerView list;
    @InjectView(R.id.need_help) private ViewGroup needHelp;

    /**
     * Progress dialog for showLoading; null until the first call, then kept and reused.
     */
    private Dialog dialog;

    @NonNull
    public static SelectStopsFragment newInstance(@NonNull SelectStopsData data, boolean isNewCompany) {
        SelectStopsFragment result = new SelectStopsFragment();
        Bundle args = new Bundle();
        args.putParcelable("select_stops_data", data);
        args.putBoolean("new_company", isNewCompany);
        result.setArguments(args);
        return result;
    }

    @NonNull
    @Override
    public SelectStopsPresenter createPresenter() {
        return presenter.get();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_corporate_pass_select_stops, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands every result to the presenter, including the home stop picked in the activity that
        // launchStopPickerActivity starts with REQUEST_SELECT_HOME.
        getPresenter().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Vertical list with default animations for item changes.
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setItemAnimator(new DefaultItemAnimator());

        adapter.setOnHomeClickListener((v, position) -> {
            getPresenter().onSelectHomeClick();
        });
        adapter.setOnWorkClickListener((v, position) -> {
            getPresenter().onSelectWorkClick();
        });
        // Route and offering clicks are the only handlers followed by a redraw of every row, so
        // what the presenter changed for them shows at once. The other handlers rely on the
        // presenter calling showContent.
        adapter.setOnRouteClickListener((v, type) -> {
            getPresenter().onRouteClick(type);
            adapter.notifyDataSetChanged();
        });
        adapter.setOnEditDetailsClickListener((v, position) -> {
            getPresenter().onEditClick();
        });
        adapter.setOnConfirmClickListener((v, position) -> {
            getPresenter().onNextButtonClick();
        });
        adapter.setOnStartingTimeClickListener((v, position) -> {
            getPresenter().onStartingTimeSelectorClick();
        });
        adapter.setOnReturningTimeClickListener((v, position) -> {
            getPresenter().onReturningTimeSelectorClick();
        });
        adapter.setOnOfferingSelectedListener((v, type) -> {
            getPresenter().onOfferingSelectorClick(type);
            adapter.notifyDataSetChanged();
        });
        needHelp.setOnClickListener(v -> {
            getPresenter().onNeedHelpClick();
        });
    }

    @Override
    public void showSignUpDatePassedError(@NonNull Date signUpDate, @NonNull Date passDate) {
    }

    @Override
    public void showLoading() {
        // Builds the progress dialog on the first call only; later calls show the same instance
        // again.
        if (dialog == null) {
            dialog = ProgressDialogFactory.showSimpleProgressDialog(getContext());
        }
        dialog.show();
    }

    @Override
    public void hideLoading() {
        // Does nothing if loading was never shown. The dialog is dismissed but kept, so
        // showLoading can reuse it.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @NonNull
    @Override
    public Bundle getBundle() {
        // Returns the arguments set by newInstance, with the select_stops_data parcel and the
        // new_company flag.
        return getArguments();
    }

    @Override
    public void showContent(@NonNull List<SelectStopsContent> items) {
        // Replaces the adapter's whole item list with the given one.
        adapter.swapData(items);
    }

    @Override
    public void showOfficePicker(@NonNull List<Office> offices) {
        // Builds a new dialog on each call. This local name hides the loading-dialog field, which
        // stays untouched.
        OfficeSelectionDialog dialog = new OfficeSelectionDialog(getContext());
        dialog.setOfficeSelectedListener((v, o) -> {
            getPresenter().selectOffice(o);
        });
        dialog.setOffices(offices);
        dialog.show();
    }

    @Override
    public void showTimePicker(@NonNull List<String> times, int requestCode) {
        TimePickerDialog dialog = new TimePickerDialog(getContext());
        dialog.setTimes(times);
        // The request code is captured so the presenter can tell whether the starting or the
        // returning time was picked.
        dialog.setListener(time -> {
            getPresenter().onSelectTime(time, requestCode);
        });

        // Any request code other than these two leaves the dialog without a title.
        switch (requestCode) {
            case REQUEST_STARTING_TIME:
                dialog.setTitle(getString(R.string.corporate_pass_starting_time));
                break;
            case REQUEST_RETURNING_TIME:
                dialog.setTitle(getString(R.string.corporate_pass_returning_time));
                break;
        }
        dialog.show();
    }

    @Override
    public void showError(@NonNull String string) {
        ToastFactory.showErrorToast(getContext(), string);
    }

    @Override
    public void showGeneralErrorPopup(@NonNull String message, @NonNull String technicalDetails) {
        // The user-facing message becomes the title and the technical details become the body. An
        // empty message keeps the layout's own title text, since ErrorDialog.setTitle skips empty
        // strings.
        ErrorDialog errorDialog = new ErrorDialog(getContext());
        errorDialog.setTitle(message);
        errorDialog.setMessage(technicalDetails);
        errorDialog.show();
    }

    @Override
    public void launchStopPickerActivity() {
        // Passes the localized home label as the place_label extra; the result comes back through
        // onActivityResult under REQUEST_SELECT_HOME.
        Intent launcher = new Intent(getActivity(), StopPickerActivity.class);
        launcher.putExtra("place_label", getString(R.string.corporate_pass_home));
        startActivityForResult(launcher, REQUEST_SELECT_HOME);
    }

    @Override
    public void goToNextScreen() {
        // Only a host implementing SwipeableActivity can advance. With any other activity, or when
        // detached and getActivity is null, the call does nothing.
        if (getActivity() instanceof SwipeableActivity) {
            ((SwipeableActivity) getActivity()).onNextButtonClick();
        }
    }

    @Override
    public void showNeedHelp() {
        needHelp.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideNeedHelp() {
        // GONE rather than INVISIBLE, so the hidden panel gives up its layout space.
        needHelp.setVisibility(View.GONE);
    }
}
