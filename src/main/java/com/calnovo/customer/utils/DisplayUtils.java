package com.calnovo.customer.utils;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.calnovo.utils.DateUtils;

import java.text.NumberFormat;
import java.util.Locale;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The text with every occurrence of section in bold. A null or empty section leaves the text
     * plain.
     */
    public static CharSequence makeSectionOfTextBold(String text, String section) {
        SpannableString spannable = new SpannableString(text);
        if (TextUtils.isEmpty(section)) {
            return spannable;
        }
        int start = text.indexOf(section);
        while (start >= 0) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + section.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = text.indexOf(section, start + section.length());
        }
        return spannable;
    }

    /**
     * A journey duration in seconds as shown on a bus card, e.g. 3900 gives "1 hr 05 min journey".
     */
    public static String convertSecondsToJourneyTime(long seconds) {
        return DateUtils.getReadableRemainingTime(seconds) + " journey";
    }

    /**
     * A whole rupee amount with the rupee sign and Indian digit grouping, e.g. 100000 gives
     * "₹1,00,000".
     */
    public static String iCurrencyFormat(int amount) {
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("en", "IN"));
        format.setMaximumFractionDigits(0);
        return format.format(amount);
    }
}
