/*
 * Maps between dialing codes, country codes, display names and flag drawables. The lookups read
 * string-array resources whose entries are comma-separated, with the dialing code before the first
 * comma and the country code after it. Some helpers read the SIM country from TelephonyManager and
 * fall back to fixed defaults when it is missing. Position-based helpers index straight into an
 * array, so a position must come from that same array and be in range. Flags resolve by name as
 * drawable/flag_ plus the lower-cased code, and getIdentifier gives 0 when no such drawable
 * exists.
 */
package com.calnovo.customer.api;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.calnovo.customer.R;

import java.util.Locale;

public class CountryCodes {

    /**
     * Returns the dialing code for the SIM country, or "91" when the SIM country is missing or
     * matches no entry. The SIM code is upper-cased before comparing with the trimmed second
     * field, e.g. SIM "gb" matches an entry "44,GB" and returns "44", untrimmed.
     */
    public static String getCountryZipCode(Context context) {
        String ISO = "IND";
        String CountryZipCode = "91";
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getSimCountryIso() != null)
            ISO = manager.getSimCountryIso().toUpperCase();

        String[] rl = context.getResources().getStringArray(R.array.CountryCodes);
        for (String g : rl) {
            // Every entry needs at least one comma; an entry without one throws
            // ArrayIndexOutOfBoundsException on g2[1].
            String[] g2 = g.split(",");
            if (g2[1].trim().equals(ISO.trim())) {
                CountryZipCode = g2[0];
                break;
            }
        }
        return CountryZipCode;
    }

    /**
     * The SIM code is lower-cased into a drawable name, e.g. "gb" looks up drawable/flag_gb.
     * Without SIM data it uses "US". A result of 0 means no drawable has that name.
     */
    public static int getCountryFlag(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String ISO = "US";
        if (manager != null && manager.getSimCountryIso() != null)
            ISO = manager.getSimCountryIso();

        return context.getResources()
                .getIdentifier("drawable/flag_" + ISO.toLowerCase(), null, context
                        .getPackageName());
    }

    /**
     * Builds names in array order, so index i lines up with getAllFlags and the position helpers.
     * Locale supplies the names in the device's current language.
     */
    public static String[] getAllCountries(Context context) {
        String[] rl = context.getResources().getStringArray(R.array.CountryCodes);
        String[] arr = new String[rl.length];
        for (int i = 0; i < rl.length; i++) {
            String[] g = rl[i].split(",");
            arr[i] = new Locale("", g[1].trim()).getDisplayCountry();
        }
        return arr;
    }

    public static Integer[] getAllFlags(Context context) {
        String[] rl = context.getResources().getStringArray(R.array.CountryCodes);
        Integer[] arr = new Integer[rl.length];
        for (int i = 0; i < rl.length; i++) {
            String[] g = rl[i].split(",");
            arr[i] = context.getResources().getIdentifier("drawable/flag_" + g[1].trim().toLowerCase(), null, context.getPackageName());
        }
        return arr;
    }

    /**
     * position indexes the CountryCodes array directly; a value out of range throws.
     */
    public static int getCountryFlag(Activity activity, int position) {
        String[] rl = activity.getResources().getStringArray(R.array.CountryCodes);
        String[] g = rl[position].split(",");
        return activity.getResources().getIdentifier("drawable/flag_" + g[1].trim().toLowerCase(), null, activity.getPackageName());
    }

    /**
     * Takes the first entry whose untrimmed first field equals code exactly. It returns 0 when
     * none matches, the same value getIdentifier gives for a missing drawable.
     */
    public static int getCountryFlag(Activity activity, String code) {
        String ISO = "";
        String[] rl = activity.getResources().getStringArray(R.array.CountryCodes);
        String[] arr = new String[rl.length];
        for (int i = 0; i < rl.length; i++) {
            if (code.equals(rl[i].split(",")[0])) {
                ISO = rl[i].split(",")[1];
                break;
            }
        }

        return !ISO.equals("") ?
                activity.getResources().getIdentifier("drawable/flag_" + ISO.trim().toLowerCase(), null, activity.getPackageName())
                : 0;
    }

    public static String getCountryZipCode(Context context, int position) {
        String[] rl = context.getResources().getStringArray(R.array.CountryCodes);
        return rl[position].split(",")[0];
    }

    /**
     * Returns the second field as stored, without the trimming the other lookups apply.
     */
    public static String getISO31661Code(Context context, int position) {
        String[] rl = context.getResources().getStringArray(R.array.CountryCodes);
        return rl[position].split(",")[1];
    }

    public static String getCountryName(Context context, int position) {
        String[] rl = context.getResources().getStringArray(R.array.CountryCodes);
        String[] g = rl[position].split(",");
        return new Locale("", g[1].trim()).getDisplayCountry();
    }

    /**
     * Reads CountryCodesFull, whose second field is returned as a name. Positions here therefore
     * belong to that array, not to CountryCodes.
     */
    public static String getEngCountryNameByPosition(Context context, int position) {
        String[] rl = context.getResources().getStringArray(R.array.CountryCodesFull);
        String[] g = rl[position].split(",");
        return g[1].trim();
    }

    /**
     * Matches by prefix, so the first entry that starts with ZipCode wins; e.g. "1" also matches
     * an entry beginning "123" if that entry comes first. Returns an empty string when nothing
     * matches.
     */
    public static String getCountryname(Context context, String ZipCode) {
        String[] rl = context.getResources().getStringArray(R.array.CountryCodes);
        String[] g = null;
        for (String s : rl) {
            if (s.startsWith(ZipCode)) {
                g = s.split(",");
                break;
            }
        }
        if (g != null)
            return new Locale("", g[1].trim()).getDisplayCountry();
        return "";
    }

    /**
     * Uses the same prefix match on CountryCodesFull after turning the number into text. Returns
     * the trimmed name or an empty string.
     */
    public static String getEngCountryName(Context context, int code) {
        String[] rl = context.getResources().getStringArray(R.array.CountryCodesFull);
        String[] g = null;
        for (String s : rl) {
            if (s.startsWith(Integer.toString(code))) {
                g = s.split(",");
                break;
            }
        }
        if (g != null)
            return g[1].trim();
        return "";
    }

    /**
     * Matches name anywhere in an entry, not only in its name field. Returns the trimmed first
     * field of the first hit, or an empty string.
     */
    public static String getCountryCodeFromCountryName(Context context, String name) {
        String[] rl = context.getResources().getStringArray(R.array.CountryCodesFull);
        String[] g = null;
        for (String s : rl) {
            if (s.contains(name)) {
                g = s.split(",");
                break;
            }
        }
        if (g != null)
            return g[0].trim();
        return "";
    }

    /**
     * Substring search on CountryCodesShortFull: returns the trimmed first field of the first
     * entry containing code, or an empty string.
     */
    public static String getShort(Context context, String code) {
        String[] rl = context.getResources().getStringArray(R.array.CountryCodesShortFull);
        String[] g = null;
        for (String s : rl) {
            if (s.contains(code)) {
                g = s.split(",");
                break;
            }
        }
        if (g != null)
            return g[0].trim();
        return "";
    }
}
