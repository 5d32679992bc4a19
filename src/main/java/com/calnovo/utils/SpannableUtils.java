package com.calnovo.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.Spannable;
import android.text.style.TextAppearanceSpan;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public final class SpannableUtils {

    private SpannableUtils() {}

    /**
     * Formats a String by applying a TextAppearanceSpan on the String.
     *
     * @param context Context to use to get styling attributes.
     * @param text Text to format.
     * @param text1 Text to apply span to.
     * @param style style reosource ID.
     * @return formatted and span applied CharSequence.
     */
    public static Spannable formatStyles(@NonNull Context context, @NonNull String text,
                                             @NonNull String text1, @StyleRes int style) {

        Spannable sbt = Spannable.Factory.getInstance().newSpannable(text);
        // Only the first occurrence is styled; in "10 min 10 sec" with text1 "10", only characters
        // 0 to 2 get the span.
        int text1Start = text.indexOf(text1);
        // If text1 is absent the text is returned unstyled.
        if (text1Start != -1) {
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
            sbt.setSpan(new TextAppearanceSpan(context, style),
                    text1Start, text1Start + text1.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sbt;
    }

    /**
     * Formats a String by applying a TextAppearanceSpan on the String.
     *
     * @param context Context to use to get styling attributes.
     * @param text Text to format.
     * @param text1 Text to apply span to first.
     * @param style1 style reosource ID for text1.
     * @param text2 Text to apply span to second.
     * @param style2 style reosource ID for text2.
     * @return formatted and span applied CharSequence.
     */
    public static Spannable formatStyles(@NonNull Context context, @NonNull String text,
                                             @NonNull String text1, @StyleRes int style1,
                                             @NonNull String text2, @StyleRes int style2) {

        Spannable sbt = Spannable.Factory.getInstance().newSpannable(text);
        int text1Start = text.indexOf(text1);
        if (text1Start != -1) {
            sbt.setSpan(new TextAppearanceSpan(context, style1),
                    text1Start, text1Start + text1.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Searched from the start of text, not after text1, so both spans can cover the same
        // characters.
        int text2Start = text.indexOf(text2);
        if (text2Start != -1) {
            sbt.setSpan(new TextAppearanceSpan(context, style2),
                    text2Start, text2Start + text2.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sbt;
    }
}
