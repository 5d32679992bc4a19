/*
 * Shows a full-width, untitled dialog that lists offices in a vertical RecyclerView, lets the user
 * mark one, and reports it when the confirm button is pressed. setOffices supplies the list and
 * takes the current selection from whichever office already carries the selected flag. Row clicks
 * move that flag between the Office objects in the caller's list and refresh the adapter. Confirm
 * passes the current office, which may be null, to the registered listener and then dismisses.
 * setOffices must be called before any row can be clicked, because the click handler reads the
 * held list by position.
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
import android.widget.Button;

import com.calnovo.customer.R;
import com.calnovo.customer.components.corporate_pass.adapters.OfficesAdapter;
import com.calnovo.customer.models.Office;

import java.util.List;

public class OfficeSelectionDialog extends Dialog {
  private List<Office> offices;
  private OfficesAdapter adapter;
  @Nullable
  private OnOfficeSelectedListener officeSelectedListener;
  @Nullable
  private Office selectedOffice;

  public OfficeSelectionDialog(Context context) {
    super(context);

    init(context);
  }

  public OfficeSelectionDialog(Context context, int themeResId) {
    super(context, themeResId);

    init(context);
  }

  public OfficeSelectionDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);

    init(context);
  }

  private void init(@NonNull final Context context) {
    final OfficeSelectionDialog dialog = this;
    adapter = new OfficesAdapter(context);

    // Must run before setContentView, because an Android window rejects feature requests once
    // content has been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View view = inflater.inflate(R.layout.dialog_corporate_pass_offices, null, false);
    setCanceledOnTouchOutside(false);
    setContentView(view);
    // Copies the current window attributes and overrides only the size. The dialog then spans the
    // screen width and grows to fit its content, while the theme's other settings are kept.
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    layoutParams.copyFrom(getWindow().getAttributes());
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    getWindow().setAttributes(layoutParams);

    RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
    list.setAdapter(adapter);
    list.setLayoutManager(new LinearLayoutManager(context));
    list.setItemAnimator(new DefaultItemAnimator());

    // Clears the old office's flag before setting the new one, so each click leaves one office
    // flagged. For offices A, B, C with B selected, clicking position 2 unflags B, flags C and
    // redraws every row through notifyDataSetChanged.
    adapter.setOnItemClickListener((itemView, position) -> {
      if (selectedOffice != null)
        selectedOffice.setSelected(false);
      Office office = offices.get(position);
      office.setSelected(true);
      selectedOffice = office;
      adapter.notifyDataSetChanged();
    });

    Button confirm = (Button) view.findViewById(R.id.confirm);
    // The listener runs before dismiss, so it is called while the dialog is still showing. The
    // dialog closes even when no listener is set.
    confirm.setOnClickListener(view1 -> {
      if (officeSelectedListener != null)
        officeSelectedListener.onOfficeSelected(view1, selectedOffice);
      dialog.dismiss();
    });
  }

  public void setOffices(@NonNull List<Office> offices) {
    this.offices = offices;
    selectedOffice = null;

    // Stops at the first flagged office. An empty list, or one with no flags, leaves the selection
    // null.
    for (Office office : offices) {
      if (office.isSelected()) {
        selectedOffice = office;
        break;
      }
    }

    adapter.swapData(offices);
  }

  @Nullable
  public OnOfficeSelectedListener getOfficeSelectedListener() {
    return officeSelectedListener;
  }

  public void setOfficeSelectedListener(@Nullable OnOfficeSelectedListener officeSelectedListener) {
    this.officeSelectedListener = officeSelectedListener;
  }

  public interface OnOfficeSelectedListener {
    void onOfficeSelected(@NonNull View view, @Nullable Office office);
  }
}
