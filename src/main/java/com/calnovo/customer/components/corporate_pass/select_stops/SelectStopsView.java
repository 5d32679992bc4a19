/*
 * Declares what the select-stops presenter can ask of its screen: loading state, list content,
 * office and time pickers, the stop picker, error output, help panel visibility and moving on. It
 * also fixes the request codes shared by activity results and time-picker callbacks.
 */
package com.calnovo.customer.components.corporate_pass.select_stops;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.calnovo.customer.components.MvpView;
import com.calnovo.customer.models.Office;
import com.calnovo.customer.models.SelectStopsContent;

import java.util.Date;
import java.util.List;

public interface SelectStopsView extends MvpView {
    /**
     * These codes must stay distinct, because one value tags both the stop-picker result and which
     * time picker answered.
     */
    int REQUEST_SELECT_HOME = 0;
    int REQUEST_STARTING_TIME = 1;
    int REQUEST_RETURNING_TIME = 2;

    void showSignUpDatePassedError(@NonNull Date signUpDate, @NonNull Date passDate);
    void showLoading();
    void hideLoading();
    @NonNull Bundle getBundle();
    void showContent(@NonNull List<SelectStopsContent> items);
    void showOfficePicker(@NonNull List<Office> offices);
    void launchStopPickerActivity();
    void showTimePicker(@NonNull List<String> times, int requestCode);
    void showError(@NonNull String string);
    void showGeneralErrorPopup(@NonNull String message, @NonNull String technicalDetails);
    void goToNextScreen();
    void showNeedHelp();
    void hideNeedHelp();
}
