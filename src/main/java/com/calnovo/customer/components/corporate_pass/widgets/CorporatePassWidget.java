/*
 * Renders a corporate pass card showing company, grouped card number, holder name, validity, an
 * optional price, a logo and a bus icon. init inflates the card layout into this RelativeLayout
 * and caches its text and image views, and each setter writes straight into one of them. Disabling
 * greys the card out: direct children and the bus icon are disabled and the logo is desaturated.
 * Enabling restores both.
 */
package com.calnovo.customer.components.corporate_pass.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.utils.DecimalFormating;

import java.math.BigDecimal;

public class CorporatePassWidget extends RelativeLayout {
    private View view;
    private TextView company;
    private TextView cardNumber;
    private TextView name;
    private TextView validDate;
    private TextView price;
    private ImageView logo;
    private ImageView bus;

    public CorporatePassWidget(Context context) {
        super(context);
        init(context);
    }

    public CorporatePassWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CorporatePassWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CorporatePassWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(@NonNull Context context) {
        // Inflating with this as the root attaches the layout to the widget and returns the widget
        // itself, so the lookups below search the newly added children.
        view = inflate(context, R.layout.widget_corporate_pass, this);
        this.company = (TextView) view.findViewById(R.id.company);
        this.cardNumber = (TextView) view.findViewById(R.id.card_number);
        this.name = (TextView) view.findViewById(R.id.name);
        this.validDate = (TextView) view.findViewById(R.id.valid_date);
        this.price = (TextView) view.findViewById(R.id.price);
        this.logo = (ImageView) view.findViewById(R.id.logo);
        this.bus = (ImageView) view.findViewById(R.id.bus_icon);
    }

    public void setCompany(@NonNull String company) {
        this.company.setText(company);
    }

    public void setCardNumber(@NonNull String cardNumber) {
        // Splits the digits into groups of four, each followed by a space, with a shorter last
        // group when needed. For example, "1234567890" becomes "1234 5678 90 " with a trailing
        // space. An empty number gives empty text.
        StringBuilder formatedNumber = new StringBuilder();
        for (int i = 0; i < cardNumber.length(); i += 4) {
            formatedNumber.append(cardNumber.substring(i, Math.min(i + 4, cardNumber.length())));
            formatedNumber.append(" ");
        }
        this.cardNumber.setText(formatedNumber.toString());
    }

    public void setName(@NonNull String name) {
        this.name.setText(name);
    }

    public void setValidDate(@NonNull String validDate) {
        this.validDate.setText(validDate);
    }

    public void setPrice(@NonNull BigDecimal price) {
        // Text comes from the shared decimal formatter; setDisplayPrice decides whether it is
        // visible at all.
        this.price.setText(DecimalFormating.getStringFormatted(price));
    }

    public void setDisplayPrice(boolean displayPrice) {
        // GONE lets the card close up the space the price took.
        price.setVisibility(displayPrice ? VISIBLE : GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Skips repeat calls, so child states and the logo filter are not reapplied when nothing
        // changes.
        if (enabled == isEnabled()) return;

        // Set both background and children enabled //
        for (int i = 0; i < getChildCount(); i++) {
            // Only direct children are toggled here; setWidgetsState also sets the bus icon and
            // logo wherever they sit in the hierarchy.
            getChildAt(i).setEnabled(enabled);
        }
        setWidgetsState(enabled);

        // The widget's own flag is set last, so isEnabled still reports the old value while the
        // children change.
        super.setEnabled(enabled);
    }

    private void setWidgetsState(boolean enabled) {
        bus.setEnabled(enabled);

        if (enabled) {
            resetImageView(logo);
        } else {
            makeImageViewGrayscale(logo);
        }
    }

    private void makeImageViewGrayscale(@NonNull ImageView view) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 removes all colour and leaves a grayscale image. The filter affects only
        // drawing; the logo's drawable itself is unchanged.
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        view.setColorFilter(filter);
    }

    private void resetImageView(@NonNull ImageView view) {
        // Clearing the filter brings back the logo's original colours.
        view.setColorFilter(null);
    }
}
