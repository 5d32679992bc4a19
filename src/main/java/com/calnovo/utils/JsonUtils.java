package com.calnovo.utils;

import android.support.annotation.Nullable;

import com.google.gson.JsonElement;

/**
 * Json utils.
 */
public final class JsonUtils {

    /**
     * Gets as long or zero.
     *
     * @param element For checking.
     * @return Long or zero.
     */
    public static long getAsLongOrZero(@Nullable final JsonElement element) {
        // Null, JSON null, arrays and objects give 0. A non-numeric string primitive throws
        // NumberFormatException.
        return null == element || !element.isJsonPrimitive() ? 0 : element.getAsJsonPrimitive().getAsLong();
    }

    /**
     * Gets as float or zero.
     *
     * @param element For checking.
     * @return Float or zero.
     */
    public static float getAsFloatOrZero(@Nullable final JsonElement element) {
        return null == element || !element.isJsonPrimitive() ? 0 : element.getAsJsonPrimitive().getAsFloat();
    }

    /**
     * Gets as int or zero.
     *
     * @param element For checking.
     * @return Int or zero.
     */
    public static int getAsIntOrZero(@Nullable final JsonElement element) {
        // Fractional numbers are narrowed, so 2.7 gives 2.
        return null == element || !element.isJsonPrimitive() ? 0 : element.getAsJsonPrimitive().getAsInt();
    }

    public static String getAsStringOrEmpty(JsonElement element) {
        // Null and JSON null give "". Numbers come back as text, so 5 becomes "5". An object or
        // array throws IllegalStateException.
        return element == null || element.isJsonNull() ? "" : element.getAsJsonPrimitive().getAsString();
    }

}
