/*
 * Formats amounts so that whole values print without decimals and all others print with exactly
 * two, and parses numbers with a sentinel on failure instead of an exception.
 */
package com.calnovo.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public final class DecimalFormating {
    /**
     * One shared static formatter with a two-decimal pattern: 5.5 becomes "5.50", using
     * DecimalFormat's default HALF_EVEN rounding.
     */
    private static DecimalFormat df = new DecimalFormat("#0.00");

    public static String getStringFormatted(BigDecimal bigDecimalAmount) {
        if (bigDecimalAmount == null)
            return "";

        long intPart = bigDecimalAmount.longValue();

        double amount = bigDecimalAmount.doubleValue();
        // The value is whole when the truncated long equals it, so 5.0 gives "5" while 5.25 gives
        // "5.25".
        if (intPart == amount) {
            return String.valueOf(intPart);
        } else {
            return df.format(amount);
        }
    }

    public static String getStringFormatted(double amount) {
        long intPart = (long) amount;


        if (intPart == amount) {
            return String.valueOf(intPart);
        } else {
            return df.format(amount);
        }
    }

    /**
     * Null or non-numeric input returns Long.MIN_VALUE, which callers must check for; parseInt
     * likewise returns Integer.MIN_VALUE.
     */
    public static long parseLong(String numberStr) {
        try {
            return Long.parseLong(numberStr);
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    public static int parseInt(String numberStr) {
        try {
            return Integer.parseInt(numberStr);
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }
}
