/*
 * Shows a bottom-sheet offer for an optional add-on, built from only the first element of the
 * add-on list it is given. The constructor inflates the layout, binds the views, fills them, then
 * wires the clicks, and later steps need the views that earlier ones found. The fields
 * itemSelected and finalPrice hold the selection and the total shown on the proceed button, which
 * setViews and the add-icon click both change. On proceed, the listener gets the add-on id and
 * price when the add-on is selected, or two nulls when it is not, and the sheet closes.
 */
package com.calnovo.customer.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calnovo.customer.R;
import com.calnovo.customer.models.wallet.WalletSubscription;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PopupZee5 extends BottomSheetDialog {

    private PopupZee5(@NonNull Context context) {
        super(context);
    }

    private PopupZee5(@NonNull Context context, int theme) {
        super(context, theme);
    }

    private PopupZee5(@NonNull Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    // region interfaces
    interface ProceedClickListener {

        /**
         * Both arguments are non-null together when the add-on was chosen and null together when
         * it was declined.
         */
        void onProceedClickListener(@Nullable String addOnId, @Nullable Double addOnPrice);
    }
    //endregion

    private TextView header, price, body, proceed;
    private ImageView icon, addIcon;
    /**
     * True while the add-on is counted in the total and reported on proceed.
     */
    private boolean itemSelected;
    String id;
    private double finalPrice;
    private Locale INDIA = new Locale("en", "IN");
    /**
     * Formats amounts with the Indian English locale and default fraction digits, so 598.0 shows
     * as "598" and 1234.5 as "1,234.5".
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance(INDIA);

    public PopupZee5(@NonNull Context context, double finalPrice, @NonNull WalletSubscription.Addon addon, boolean cancelable, @Nullable ProceedClickListener proceedClickListener, @Nullable OnCancelListener onCancelListener) {
        // Wraps the single add-on in a one-element list so both public constructors share one
        // setup path.
        this(context, finalPrice, new ArrayList<WalletSubscription.Addon>() {{
            add(addon);
        }}, cancelable, proceedClickListener, onCancelListener);
    }

    /**
     * Only addon.get(0) is ever read, so the list must hold at least one element; an empty list
     * throws on the first lookup in initializeVariables.
     */
    public PopupZee5(@NonNull Context context, double finalPrice, @NonNull List<WalletSubscription.Addon> addon, boolean cancelable, @Nullable ProceedClickListener proceedClickListener, @Nullable OnCancelListener onCancelListener) {
        super(context, R.style.ZEE5Dialog);
        LayoutInflater i = LayoutInflater.from(context);
        View view = i.inflate(R.layout.popup_zee_5, null);
        // The content view must be set before initializeVariables, because findViewById resolves
        // against it.
        setContentView(view);
        setCancelable(cancelable);
        setOnCancelListener(onCancelListener);

        initializeVariables(addon);
        setViews(context, addon, finalPrice);
        addListeners(context, addon, finalPrice, proceedClickListener);
    }

    @SuppressLint("SetTextI18n")
    private void addListeners(Context context, List<WalletSubscription.Addon> addon, double originalPrice, ProceedClickListener proceedClickListener) {
        addIcon.setOnClickListener(iconView -> {
            // Each click first resets to the base price, so repeated toggles never add the add-on
            // price twice.
            finalPrice = originalPrice;
            if (!itemSelected) {
                itemSelected = true;
                addIcon.setImageResource(R.drawable.bg_z5_added);
                // With a base of 499 and an add-on of 99, selecting makes the total 598, and
                // deselecting brings it back to 499.
                finalPrice += addon.get(0).getPrice();
            } else {
                itemSelected = false;
                addIcon.setImageResource(R.drawable.bg_z5_add);
                finalPrice = originalPrice;
            }

            proceed.setText(String.format("PROCEED TO PAY RS. %s", numberFormat.format(finalPrice)));
        });

        proceed.setOnClickListener(v -> {
            // Reports the add-on's own price, not finalPrice, together with the id taken from the
            // first add-on.
            if (proceedClickListener != null && itemSelected) proceedClickListener.onProceedClickListener(id, addon.get(0).getPrice());
            else if (proceedClickListener != null) proceedClickListener.onProceedClickListener(null, null);
            // Runs whether or not a listener was given, so proceed always closes the sheet.
            this.dismiss();
        });
    }

    @SuppressLint("SetTextI18n")
    private void setViews(Context context, List<WalletSubscription.Addon> addon, double originalPrice) {
        FrameLayout bottomSheet = (FrameLayout) findViewById(R.id.design_bottom_sheet); //android.support.design.R.id.design_bottom_sheet
        // Opens the sheet fully expanded rather than at its default peek height.
        if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);

        finalPrice = originalPrice;
        double price = addon.get(0).getPrice();
        header.setText(addon.get(0).getHeader());
        this.price.setText(String.format("Rs. %s", numberFormat.format(price)));

        if (addon.get(0).getExternalLink() != null) {
            String description = addon.get(0).getDescription();
            int descriptionLength = description.length();
            String learnMore = context.getString(R.string.learn_more);
            int learnMoreLength = learnMore.length();

            // The text is the description, one space, then the learn-more string; only the
            // learn-more part becomes a link.
            SpannableString spannableString = new SpannableString(String.format("%s %s", description, learnMore));

            // With a 10-character description and a 10-character learn-more string, the text is 21
            // characters long, ++descriptionLength moves past the space to 11, and the span covers
            // 11 to 21.
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intents.openWebViewActivity(context, addon.get(0).getExternalLink(), context.getString(R.string.pass_info));
                }

                @Override
                public void updateDrawState(TextPaint ds) { // override updateDrawState
                    // linkColor is set before super, which colours the text from linkColor.
                    ds.linkColor = context.getResources().getColor(R.color.gray_17);
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true); // set to false to remove underline
                }
            }, ++descriptionLength, descriptionLength + learnMoreLength /* description + " " + learn_more */, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            body.setText(spannableString);
            // Without a link movement method, the TextView does not pass taps to the
            // ClickableSpan.
            body.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            body.setText(addon.get(0).getDescription());
        }

        boolean selected = addon.get(0).getAutoselect();
        if (selected) {
            itemSelected = true;
            addIcon.setImageResource(R.drawable.bg_z5_added);
            // An add-on marked autoselect starts selected, so the first total already includes its
            // price.
            finalPrice += price;
        } else {
            itemSelected = false;
            addIcon.setImageResource(R.drawable.bg_z5_add);
            finalPrice = originalPrice;
        }

        // Picasso loads the logo URL into the icon view asynchronously.
        Picasso.with(context)
                .load(Uri.parse(addon.get(0).getLogo()))
                .into(icon);

        proceed.setText(String.format("PROCEED TO PAY RS. %s", numberFormat.format(finalPrice)));
    }

    private void initializeVariables(List<WalletSubscription.Addon> addon) {
        id = addon.get(0).getId();
        header = (TextView) findViewById(R.id.header);
        price = (TextView) findViewById(R.id.price);
        body = (TextView) findViewById(R.id.body);
        proceed = (TextView) findViewById(R.id.proceed);
        icon = (ImageView) findViewById(R.id.icon);
        addIcon = (ImageView) findViewById(R.id.add_icon);
    }
}
