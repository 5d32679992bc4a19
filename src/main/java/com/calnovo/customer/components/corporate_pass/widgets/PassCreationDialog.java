/*
 * Builds a full-width, untitled confirmation dialog that sums up a pass: pickup and destination
 * stops, a price breakdown, dates and a list of terms. init looks up every view once, and the
 * public setters then write text or toggle visibility on those views. The setters can therefore be
 * called in any order after construction, before or after show. The create and edit-details
 * actions each pass the click to an optional listener and then dismiss, while cancel only
 * dismisses. setTerms adds rows rather than replacing them.
 */
package com.calnovo.customer.components.corporate_pass.widgets;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.entity.Stop;
import com.calnovo.utils.DecimalFormating;

import java.util.List;

public class PassCreationDialog extends Dialog {
  private TextView pickupCode;
  private TextView pickupName;
  private TextView destinationCode;
  private TextView destinationName;
  private TextView price;
  private TextView date;
  private TextView youPay;
  private TextView companyPay;
  private TextView passAmount;
  private Button create;
  /**
   * Wraps the price section so that setDisplayPrice can hide or show it as one unit.
   */
  private ViewGroup priceContainer;
  private LinearLayout terms;
  private LinearLayout editDetails;
  @Nullable
  private View.OnClickListener createClickListener;
  @Nullable
  private View.OnClickListener editClickListener;
  private RelativeLayout fareDetails;
  private TextView passDate;

  public PassCreationDialog(Context context) {
    super(context);

    init(context);
  }

  public PassCreationDialog(Context context, int themeResId) {
    super(context, themeResId);

    init(context);
  }

  public PassCreationDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);

    init(context);
  }

  private void init(@NonNull final Context context) {
    final PassCreationDialog dialog = this;

    // Has to come before setContentView, because a window refuses feature requests once its
    // content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View view = inflater.inflate(R.layout.dialog_corporate_pass_creation, null, false);
    setCanceledOnTouchOutside(false);
    setContentView(view);
    // Keeps the window's existing attributes and changes only the width and height. The dialog
    // fills the screen width and is as tall as its content.
    final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    layoutParams.copyFrom(getWindow().getAttributes());
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    getWindow().setAttributes(layoutParams);

    // Each setter below depends on these fields being assigned here, since the setters touch the
    // views directly and look nothing up themselves.
    pickupCode = (TextView) view.findViewById(R.id.pickup_code);
    pickupName = (TextView) view.findViewById(R.id.pickup_name);
    destinationCode = (TextView) view.findViewById(R.id.destination_code);
    destinationName = (TextView) view.findViewById(R.id.destination_name);
    price = (TextView) view.findViewById(R.id.price);
    date = (TextView) view.findViewById(R.id.date);
    youPay = (TextView) view.findViewById(R.id.you_pay);
    companyPay = (TextView) view.findViewById(R.id.company_pay);
    passAmount = (TextView) view.findViewById(R.id.pass_amount);
    create = (Button) view.findViewById(R.id.create);
    priceContainer = (ViewGroup) view.findViewById(R.id.price_container);
    terms = (LinearLayout) view.findViewById(R.id.terms);
    editDetails = (LinearLayout) view.findViewById(R.id.edit_details);
    fareDetails = (RelativeLayout) view.findViewById(R.id.fare_details);
    passDate = (TextView) view.findViewById(R.id.pass_date);

    // The listener is called before dismiss, so the edit handler runs while the dialog is still on
    // screen. The dialog closes whether or not a listener is set.
    editDetails.setOnClickListener(view1 -> {
      if (editClickListener != null)
        editClickListener.onClick(view1);
      dialog.dismiss();
    });

    // Same order as edit details: pass the click on first, then close.
    create.setOnClickListener(view1 -> {
      if (createClickListener != null)
        createClickListener.onClick(view1);
      dialog.dismiss();
    });

    Button cancel = (Button) view.findViewById(R.id.cancel);
    // This button calls dismiss rather than cancel. An OnCancelListener given to the constructor
    // is therefore not triggered by this button.
    cancel.setOnClickListener(view1 -> dialog.dismiss());
  }

  @Nullable
  public View.OnClickListener getCreateClickListener() {
    return createClickListener;
  }

  public void setCreateClickListener(@Nullable View.OnClickListener createClickListener) {
    this.createClickListener = createClickListener;
  }

  @Nullable
  public View.OnClickListener getEditClickListener() {
    return editClickListener;
  }

  public void setEditClickListener(@Nullable View.OnClickListener editClickListener) {
    this.editClickListener = editClickListener;
  }

  /**
   * Only changes the create button's label; its click behaviour stays the same.
   */
  public void setButtonText(@NonNull String text) {
    create.setText(text);
  }

  public void setPickup(@NonNull Stop pickup) {
    pickupCode.setText(pickup.getCode());
    pickupName.setText(pickup.getName());
  }

  public void setDestination(@NonNull Stop destination) {
    destinationCode.setText(destination.getCode());
    destinationName.setText(destination.getName());
  }

  /**
   * All amount setters pass the raw double through DecimalFormating, so every amount shown uses
   * the same format.
   */
  public void setPrice(double price) {
    this.price.setText(DecimalFormating.getStringFormatted(price));
  }

  public void setCustomerPay(double youPay) {
    this.youPay.setText(DecimalFormating.getStringFormatted(youPay));
  }

  public void setCompanyPay(double companyPay) {
    this.companyPay.setText(DecimalFormating.getStringFormatted(companyPay));
  }

  public void setPassAmount(double passAmount) {
    this.passAmount.setText(DecimalFormating.getStringFormatted(passAmount));
  }

  public void setDate(@NonNull String date) {
    this.date.setText(date);
  }

  /**
   * Uses GONE rather than INVISIBLE, so a hidden section takes no space and the WRAP_CONTENT
   * dialog gets shorter.
   */
  public void setDisplayPrice(boolean displayPrice) {
    priceContainer.setVisibility(displayPrice ? View.VISIBLE : View.GONE);
  }

  public void setDisplayEditDetails(boolean visible) {
    editDetails.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void setDisplayFareDetails(boolean visible) {
    fareDetails.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void setDisplayPassDate(boolean displayPassDate) {
    passDate.setVisibility(displayPassDate ? View.VISIBLE : View.GONE);
  }

  /**
   * Sets the text only; setDisplayPassDate controls whether it is visible.
   */
  public void setPassDateText(@NonNull String passDate) {
    this.passDate.setText(passDate);
  }

  /**
   * Each call adds one row per string without clearing earlier rows, so calling it twice shows
   * both lists. An empty list adds nothing.
   */
  public void setTerms(@NonNull List<String> terms) {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    for (String term : terms) {
      // Inflates against the terms container with attachToRoot false. The row gets that
      // container's layout parameters without being attached, so the addView below attaches it
      // exactly once.
      View view = inflater.inflate(R.layout.item_corporate_pass_term, this.terms, false);
      TextView text = (TextView) view.findViewById(R.id.text);
      text.setText(term);
      this.terms.addView(view);
    }
  }
}
