/*
 * Returns the rupee sign for "Rs" in any case, otherwise a dollar sign.
 */
package com.calnovo.utils;

public class CurrencyUtils {
    public static String getSymbol(String currency){
        if("Rs".equalsIgnoreCase(currency)) {
            return "₹";
        }
        else {
            return "$";
        }
    }
}
