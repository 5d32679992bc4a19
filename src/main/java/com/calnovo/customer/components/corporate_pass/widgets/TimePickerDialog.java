/*
 * Shows a full-width, untitled dialog with its own title view and a vertical list of time strings.
 * Tapping a row passes that string to an optional listener and closes the dialog. setTimes keeps
 * the list and hands the same list to the adapter, so the position the adapter reports indexes the
 * same entries. It must be called before a row can be tapped.
 */
package com.calnovo.customer.components.corporate_pass.widgets;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.customer.components.corporate_pass.adapters.TimePickerAdapter;

import java.util.List;

public class TimePickerDialog extends Dialog {
  private TimePickerAdapter adapter;
  private List<String> times;
  /**
   * May be null: setListener accepts null, and the click handler checks for it before calling.
   */
  private OnTimeSelectedListener listener;
  private TextView title;

  public TimePickerDialog(Context context) {
    super(context);

    init(context);
  }

  public TimePickerDialog(Context context, int themeResId) {
    super(context, themeResId);

    init(context);
  }

  public TimePickerDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);

    init(context);
  }

  private void init(@NonNull final Context context) {
    final TimePickerDialog dialog = this;

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View view = inflater.inflate(R.layout.dialog_corporate_pass_time_picker, null, false);
    setCanceledOnTouchOutside(false);
    setContentView(view);
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    layoutParams.copyFrom(getWindow().getAttributes());
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    getWindow().setAttributes(layoutParams);

    // The window title is switched off above, so this view in the layout is the only title shown.
    title = (TextView) view.findViewById(R.id.title);

    adapter = new TimePickerAdapter(context);
    RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
    list.setAdapter(adapter);
    list.setLayoutManager(new LinearLayoutManager(context));
    list.setItemAnimator(new DefaultItemAnimator());

    // Looks up the tapped position in the held list. The dialog closes after every tap, even when
    // no listener is set.
    adapter.setOnItemClickListener((itemView, position) -> {
      if (listener != null)
        listener.onTimeSelected(times.get(position));
      dialog.dismiss();
    });
  }

  @Nullable
  public OnTimeSelectedListener getListener() {
    return listener;
  }

  public void setListener(@Nullable OnTimeSelectedListener listener) {
    this.listener = listener;
  }

  public void setTimes(@NonNull List<String> times) {
    this.times = times;
    adapter.swapData(times);
  }

  /**
   * Takes a String, so a call with a String argument picks this overload over Dialog's
   * setTitle(CharSequence). The text goes into the layout's title view instead of the hidden
   * window title.
   */
  public void setTitle(@NonNull String value) {
    title.setText(value);
  }

  public interface OnTimeSelectedListener {
    void onTimeSelected(@NonNull String time);
  }
}
