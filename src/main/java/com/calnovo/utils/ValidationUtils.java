package com.calnovo.utils;

import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

public final class ValidationUtils {
	
	/**
	 * validates the given e-mail
	 * 
	 * @param email
	 * @return true if email is valid else false
	 */
	public static boolean isValidEmail(CharSequence email) {
		// Null or empty fails before the pattern runs.
		return !TextUtils.isEmpty(email)
				&& Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

    /**
     * validates the given name
     *
     * @param name
     * @return true if name is valid else false
     */
    public static boolean isValidName(String name) {
        Log.d("name valid", name);
        boolean isValidName = false;
        isValidName = !TextUtils.isEmpty(name) && (name.length() >= 2);
        // \p{Alnum} matches only ASCII letters and digits, so names with accented letters fail.
        // Spaces, dots, apostrophes, underscores and hyphens are allowed.
        isValidName = isValidName && name.matches("^[\\p{Alnum} .'_-]+$");
        Log.d("name valid l", name.length() + "");
        return isValidName;
    }
}
