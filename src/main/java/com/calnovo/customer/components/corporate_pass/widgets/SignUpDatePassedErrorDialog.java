/*
 * Shows a full-width, untitled error dialog whose only action is a cancel button that dismisses
 * it. setMessage fills a string resource with three values built from two dates: the month and
 * year of each date, and the first day of the first date's month.
 */
package com.calnovo.customer.components.corporate_pass.widgets;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SignUpDatePassedErrorDialog extends Dialog {
  private TextView message;

  public SignUpDatePassedErrorDialog(Context context) {
    super(context);

    init(context);
  }

  public SignUpDatePassedErrorDialog(Context context, int themeResId) {
    super(context, themeResId);

    init(context);
  }

  public SignUpDatePassedErrorDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);

    init(context);
  }

  private void init(@NonNull final Context context) {
    final SignUpDatePassedErrorDialog dialog = this;

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View view = inflater.inflate(R.layout.dialog_sign_up_date_passed, null, false);
    setCanceledOnTouchOutside(false);
    setContentView(view);
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    layoutParams.copyFrom(getWindow().getAttributes());
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    getWindow().setAttributes(layoutParams);

    // setMessage writes into this view, so it can only be called after construction has finished
    // init.
    message = (TextView) view.findViewById(R.id.message);

    Button cancel = (Button) view.findViewById(R.id.cancel);
    cancel.setOnClickListener(v -> dialog.dismiss());
  }

  public void setMessage(@NonNull Date firstDate, @NonNull Date lastDate) {
    // The values fill the resource's placeholders in order: the first date's month and year, the
    // last date's month and year, then the start of the first date's month.
    String message = getContext().getString(R.string.corporate_pass_error_sign_up_date_passed_error,
                formatDateWithoutDay(firstDate), formatDateWithoutDay(lastDate),
                formatDateWithoutYear(firstDate));
    this.message.setText(message);
  }

  @NonNull
  private static String formatDateWithoutDay(@NonNull Date date) {
    // Locale.US keeps month names in English whatever the device language. The pattern gives the
    // full month name followed by the four-digit year.
    SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy", Locale.US);
    return format.format(date);
  }

  // Formats the first day of the given date's month.
  @NonNull
  private static String formatDateWithoutYear(@NonNull Date date) {
    // The calendar from DateUtils is set to the given date before its day is changed.
    Calendar calendar = DateUtils.getCalender();
    calendar.setTime(date);
    // Moves to day 1 and keeps the month and year. A date on the 15th of March becomes the 1st,
    // which "dd MMMM" renders as "01 March" with a zero-padded day.
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    date = calendar.getTime();
    SimpleDateFormat format = new SimpleDateFormat("dd MMMM", Locale.US);
    return format.format(date);
  }
}
